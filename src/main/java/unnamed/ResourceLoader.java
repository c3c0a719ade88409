package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * This is class contains methods for loading resources from the resource pack.
 * 
 */

public final class ResourceLoader {
    private static final ResourcePack archive = new ResourcePack();

    // Scratch buffers shared by all sprite loads
    private static boolean[] bits;
    private static byte[] codes;
    private static short[] values;
    // Offset of the data behind the last chunk header found
    private static int position;

    private ResourceLoader() {
    }

    /**
     * Loads sprite data.
     */
    public static Sprite[] loadSprites(int id) {
        return ResourceLoader.parseSprites(id);
    }

    /**
     * Parses sprite data from raw file.
     * 
     * @param id
     *            raw resource id
     * @return array of sprite instances
     */
    private static Sprite[] parseSprites(int id) {
        Sprite[] sprites = null;
        try {
            DataInputStream stream = archive.openStream(id);
            // Header: image id, one skipped byte, then a length that counts the 4 bytes of the
            // next two chars; a length of 104 gives a 100-byte buffer.
            char imageId = stream.readChar();

            stream.readByte();
            byte[] buffer = new byte[stream.readShort() - 4];

            char layoutBits = stream.readChar();
            char frames = stream.readChar();
            stream.readFully(buffer);

            // The buffers are allocated once and overwritten by every load.
            if (bits == null) {
                bits = new boolean[20];
                codes = new byte[10];
                values = new short[10];
            }

            // Decode header
            for (int mask = 0x8000, i = 0; i < 4; i++, mask >>= 1) {
                // The top 4 bits of frames become bits[16] to bits[19].
                bits[i + 16] = ((frames & mask) != 0x0);
            }

            // The low 12 bits hold the frame count, so at most 4095 frames.
            int frameCount = frames & 0xfff;

            // bits[i] is true when layout bit i is clear.
            for (int i = 0; i < 16; i++) {
                bits[i] = ((layoutBits >> i) & 0x1) == 0x0;
            }

            // Ten fields in groups of 2, 4 and 4; bits[0..2] enable a group, and each field of an
            // enabled group takes the next bits[k] from 5 up: 2 means two bytes, 1 means one byte,
            // 0 means absent and loaded as 0.
            for (int k = 5, l = 0, i = 0; i < 3; i++) {
                for (int j = 0; j < ((i == 0) ? 2 : 4); j++) {
                    codes[l++] = bits[i] ? (bits[k++] ? (byte) 2 : (byte) 1) : 0;
                }
            }

            sprites = new Sprite[frameCount];
            for (int f = 0; f < frameCount; f++) {
                sprites[f] = new Sprite();
            }

            Sprite.setImage(sprites, imageId);
            for (int f = 0; f < frameCount; f++) {
                int p = 0;
                for (int i = 0; i < values.length; i++) {
                    int value = 0;
                    int type = codes[i] - 1;
                    if (type >= 0) {
                        // Each field is stored for all frames in turn; with 3 frames of 2 bytes,
                        // frame 1 reads at p + 2 and the next field starts at p + 6.
                        int index = p + (f << type);
                        if (type == 0) {
                            value = buffer[index];
                            if (i > 1 && i != 6 && i != 7) { // Only fields 0, 1, 6 and 7 are signed
                                value &= 0xff;
                            }
                        } else {
                            // Big-endian 16 bits; the short cast below turns values from 0x8000 up
                            // into negatives.
                            value = ((buffer[index] & 0xff) << 8) | (buffer[index + 1] & 0xff);
                        }

                        p = index + ((frameCount - f) << type);
                    }
                    values[i] = (short) value;
                }
                sprites[f].load(values);
            }
        } catch (Exception e) {
            // Any failure returns null, never a partly filled array.
            sprites = null;
        }

        return sprites;
    }

    /**
     * Loads image data.
     */
    public static Image createImage(byte[] imageData, int offset, int length) {
        return Image.createImage(imageData, offset, length);
    }

    /**
     * Loads image data.
     */
    public static Image loadImage(int id, byte[] buffer) {
        return archive.loadImage(id, buffer);
    }

    /**
     * Swaps the palette data of the png file with the given bytes.
     */
    public static void swapBytes(byte[] imageData, int offset, byte[] newData) {
        if (newData == null) {
            return;
        }

        DataInputStream dataInput = openInput(imageData, offset, imageData.length - offset);
        try {
            if (findChunk(dataInput) == -1) {
                return;
            }

            // position is relative to offset and points at the PLTE data.
            for (int i = 0, p = offset + position; i < newData.length; i++) {
                byte temp = imageData[p];
                // Bytes are swapped, not copied, so newData ends up with the old palette and a
                // second call with it restores the image.
                imageData[p++] = newData[i];
                newData[i] = temp;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the palette data of a png resource, followed by its CRC.
     */
    public static byte[] loadBytes(int id) {
        byte[] data = null;

        DataInputStream src = archive.openStream(id);
        try {
            int length;
            if ((length = findChunk(src)) >= 0) {
                // The extra 4 bytes read the CRC that follows the chunk data.
                data = new byte[length + 4];
                src.readFully(data);
            }
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Finds the PLTE chunk inside png data. Returns its length, or -1 if IEND comes first.
     */
    private static int findChunk(DataInputStream dataInput) throws IOException {
        int length = -1;
        // Skips the 8-byte PNG signature.
        dataInput.skipBytes(8);
        position = 8;
        while (true) {
            // If neither PLTE nor IEND is found, the read runs past the end and throws.
            int chunkLength = dataInput.readInt();
            int chunkType = dataInput.readInt();
            position += 8;
            if (0x504C5445 == chunkType) { // PLTE
                length = chunkLength;
                break;
            }

            if (0x49454E44 == chunkType) { // IEND
                break;
            }
            // The extra 4 bytes skip the chunk CRC.
            dataInput.skipBytes(chunkLength + 4);
            position += chunkLength + 4;
        }

        return length;
    }

    /**
     * Loads raw data from the resource pack.
     */
    public static byte[] loadRaw(int id) {
        return archive.readBytes(id);
    }

    /**
     * Returns the length of a file stored in the resource pack.
     */
    public static int getLength(int id) {
        return archive.getSize(id);
    }

    /**
     * This opens the strings resource.
     */
    public static DataInputStream openStream() {
        // Same id that loadTable uses for the string table.
        return archive.openStream(1030);
    }

    public static byte getByte(int i) {
        return archive.getFlag(i);
    }

    /**
     * this returns the number of items in the resource pack.
     */
    public static int getCount() {
        return archive.getStringTableSize();
    }

    /**
     * Flushes the resource pack.
     */
    public static void flush() {
        archive.loadAll();
    }

    /**
     * Create data input from raw data, offset and data length.
     */
    public static DataInputStream openInput(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /**
     * Creates a string table from strings resource.
     */

    public static StringTable loadTable() {
        DataInputStream internalStream = archive.openStream(1030);
        int count = archive.getStringTableSize();

        return new StringTable(internalStream, count);
    }
}
