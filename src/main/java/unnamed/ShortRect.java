/*
 * Holds a rectangle as four short edges (left, top, right, bottom), set by the constructor.
 */
package unnamed;

public final class ShortRect {
	short left, top, right, bottom;

	public ShortRect(short left, short top, short right, short bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
