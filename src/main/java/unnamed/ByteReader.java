package unnamed;

import java.io.ByteArrayInputStream;

/**
 * 
 * This class holds an input stream and a position in it
 * 
 */

public final class ByteReader {

    public ByteArrayInputStream input;
    public int position;

    private ByteReader(byte unused) {
    }

    public ByteReader() {
        this((byte) 0);
    }

}
