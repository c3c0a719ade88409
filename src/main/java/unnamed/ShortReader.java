package unnamed;

/**
 * 
 * This class is to read the short from the input stream
 * 
 */

public final class ShortReader {

    // The low byte is read first, then the high byte
    public static short readShort() {
        short result = 0;
        byte low = Engine.readByte();
        byte high = Engine.readByte();
        // Masking with 255 stops sign extension; the bytes 0x34 then 0x12 give 0x1234.
        short highBits = (short) (high & 255);
        short shifted = (short) (highBits << 8);
        result = (short) (result | shifted);
        short lowBits = (short) (low & 255);
        result = (short) (result | lowBits);
        return result;
    }
}
