package unnamed;

/**
* This is a DataChunk class.
* It holds a byte array and an offset into it.
*/


final class DataChunk
{
	
	byte[] data;
	int offset;

}
