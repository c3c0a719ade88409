/*
 * Holds a Box, a dirty flag and an index, starting as new Box, false, zero.
 */
package unnamed;

final class Settings {
    Box store;
    boolean dirty;
    int index;

    public Settings() {
        this.store = new Box();
        this.dirty = false;
        this.index = 0;
    }
}
