/*
 * Package-private state record; the constructor creates a fresh Box and zeroes or clears every
 * other field.
 */
package unnamed;

final class Session
{

	Box timer;
	int index;
	boolean active;
	boolean dirty;
	byte kind;
	int count;
	byte mode;

	public Session()
	{
		timer = new Box();
		index = 0;
		active = false;
		dirty = false;
		kind = 0;
		count = 0;
		mode = 0;
	}
}
