package unnamed;

final class Settings {
    Counter store;
    boolean dirty;
    int index;

    public Settings() {
        this.store = new Counter();
        this.dirty = false;
        this.index = 0;
    }
}
