package unnamed;

public final class GlyphRecord {
	short code;
	byte[] data;
	byte flag;

	public final void set(int code, byte[] data, byte flag) {
		// Only the low 16 bits survive, so 70000 becomes 4464.
		this.code = (short) code;
		// Stores the caller's array itself; later changes to it show here.
		this.data = data;
		this.flag = flag;
	}
}
