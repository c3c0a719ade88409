/*
 * Pulls bytes from a source picked by mode and assembles little-endian integers from them, with
 * readInt built on single-byte reads through readBytes.
 */
package unnamed;

/**
* This is a StreamReader class.
* It reads the input stream
*/


public final class StreamReader
{
	public byte mode = 0;
	public Object source = null;


	public final int readBytes( byte[] bytes, int length )
	{
		int i = 0;

		switch( this.mode )
		{
		case 1:
			i = ( (ByteReader)source ).input.read( bytes, 0, length );
			// Position advances only on a positive count, so a zero or negative result leaves it
			// unchanged.
			if( i > 0 )
				( (ByteReader)source ).position += i;
			break;
		case 3:
			i = ( (StreamReader)source ).readBytes( bytes, length );
			break;
		default:
			break;
		}

		return i;
	}

	private byte readByte()
	{
		byte[] bytes = new byte[ 1 ];
		this.readBytes( bytes, 1 );
		// If nothing was read, the new array's default zero is returned.
		return bytes[ 0 ];
	}

	//! Reads a little-endian 32-bit integer.
	public final int readInt()
	{
		int i = 0;

		i |= this.readByte() & 0xff;
		i |= ( this.readByte() & 0xff ) << 8;
		i |= ( this.readByte() & 0xff ) << 16;
		i |= ( this.readByte() & 0xff ) << 24;

		return i;
	}
}
