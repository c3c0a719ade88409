package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reader for resource pack files holding several data segments behind a shared header.
 *
 * <h3>Resource ID encoding</h3>
 * {@code id >> 10} selects the pack, {@code id & 1023} selects the segment within that pack.
 *
 * <h3>File naming</h3>
 * Packs are named {@code /RP<pack>.rp} and single segments {@code /RP<pack>part<res>.rp}.
 *
 * <h3>Segment sizes</h3>
 * Sizes are stored as big-endian integers of 2 or 4 bytes each.
 */
public final class ResourcePack {

    /**
     * With EXTENSION, pack 2 maps to "/RP2.rp" and segment 5 of it to "/RP2part5.rp".
     */
    private static final String FILE_PREFIX = "RP";
    private static final String EXTENSION = "rp";

    /** Segment sizes (in bytes). */
    private int[] sizes;

    /** Per-segment flags byte. */
    private byte[] flags;

    /** Whether segment data is served from the in-memory blob. */
    private boolean inMemory;

    /** Whether the data blob is read along with the header. */
    private boolean preloaded;

    /** Contiguous in-memory data blob (only read when {@code preloaded} is true). */
    private byte[] memoryData;

    /** Currently selected pack index (id >> 10); -1 when none is loaded. */
    private static int currentBlock = -1;


    /**
     * Decodes a segment into an image. {@code colorTable} is applied to the
     * segment data before decoding and applied again afterwards.
     *
     * @param id        composite resource ID
     * @param colorTable byte array passed to {@link DataUtil#swapBytes}
     * @return an Image decoded from the segment
     */
    public final Image loadImage(int id, byte[] colorTable) {
        // For example, id 2053 selects pack 2 (2053 >> 10) and segment 5 (2053 & 1023).
        selectBlock(id);
        int idx = id & 1023;
        byte[] data = getData(idx);
        int offset = getOffset(idx);

        // data may be the shared in-memory blob, so the same swap is applied again after decoding,
        // before other reads of those bytes.
        ResourceLoader.swapBytes(data, offset, colorTable);
        Image result = ResourceLoader.createImage(data, offset, sizes[idx]);
        ResourceLoader.swapBytes(data, offset, colorTable);

        return result;
    }

    /**
     * Returns a copy of a segment's bytes, taken from the in-memory blob
     * or read from the segment's own file.
     *
     * @param id composite resource ID
     * @return a new byte array containing the segment data
     * @throws RuntimeException if the segment cannot be read
     */
    public final byte[] readBytes(int id) {
        selectBlock(id);
        int idx = id & 1023;
        byte[] result = new byte[sizes[idx]];

        if (inMemory) {
            // Segments lie back to back in the blob, so the copy starts at the sum of all earlier
            // sizes.
            System.arraycopy(memoryData, getOffset(idx), result, 0, result.length);
        } else {
            // Without the blob, each segment has its own file and is read whole from its start.
            DataInputStream stream = openResource(buildPath(currentBlock, idx));
            try {
                stream.readFully(result);
            } catch (Exception e) {
                // Only the message text of the cause is kept.
                throw new RuntimeException(e.toString());
            } finally {
                // Errors on close are ignored, so they cannot replace the result or the exception
                // being thrown.
                try { stream.close(); } catch (Exception ignored) {}
            }
        }

        return result;
    }

    /**
     * Returns the size of a segment.
     * As a side effect, also populates {@link Globals#lastData} and {@link Globals#lastOffset}
     * with the segment's byte array and offset.
     *
     * @param id composite resource ID
     * @return the segment size in bytes
     */
    public final int getSize(int id) {
        selectBlock(id);
        int idx = id & 1023;
        // Leaves Engine.readBuffer and Engine.readPos at the segment's bytes and start. With the
        // blob, these point into the shared array.
        Engine.readBuffer = getData(idx);
        Engine.readPos = getOffset(idx);
        return sizes[idx];
    }

    /**
     * Opens a data input stream for a segment.
     *
     * @param id composite resource ID
     * @return a new {@link java.io.DataInputStream} over the segment
     */
    public final DataInputStream openStream(int id) {
        selectBlock(id);
        int idx = id & 1023;
        return ResourceLoader.openInput(getData(idx), getOffset(idx), sizes[idx]);
    }

    /**
     * Returns the size of segment 6 in pack 1 (resource id 1030).
     */
    public final int getStringTableSize() {
        // 1030 >> 10 is pack 1, and 1030 & 1023 is segment 6.
        selectBlock(1030);
        return sizes[6];
    }

    /**
     * Returns the flags byte for a segment.
     *
     * @param id composite resource ID
     * @return the flags byte
     */
    public final byte getFlag(int id) {
        selectBlock(id);
        return flags[id & 1023];
    }

    /**
     * Switches to in-memory mode and clears the currently loaded pack.
     *
     * @return always {@code false}
     */
    public final boolean loadAll() {
        inMemory = true;
        preloaded = true;
        // A null stream clears the current pack and always returns false. The next selectBlock
        // then loads with both modes on.
        return readHeader(null);
    }


    /**
     * Selects the pack for the given resource ID, loading the header
     * and the data blob if the pack has changed.
     *
     * @param resourceId composite resource ID
     */
    private void selectBlock(int resourceId) {
        int target = resourceId >> 10;

        // Pack 0 is never loaded: ids below 1024 use whichever pack is already selected. Calls for
        // the current pack skip all file access.
        if (target == 0 || target == currentBlock) {
            return;
        }

        // Flush current state.
        readHeader(null);

        if (target > 0) {
            try {
                // Both modes are forced on before every pack load, so the header read always
                // includes the data blob.
                inMemory = true;
                preloaded = true;
                DataInputStream stream = openResource(buildPath(target, -1));
                // If the pack file is missing, sizes and flags stay null.
                if (stream != null) {
                    readHeader(stream);
                    stream.close();
                }
            } catch (Exception ignored) {}
        }

        // This is set even when loading failed, so the same pack is not reopened on the next call.
        currentBlock = target;
    }

    /**
     * Reads the pack header from a stream: segment count, size table, flags,
     * and optionally the full data blob.
     *
     * @param stream input stream (may be null to just mark the pack as empty)
     * @return {@code true} if the header was read successfully
     */
    private boolean readHeader(DataInputStream stream) {
        sizes = null;
        flags = null;
        memoryData = null;

        if (stream == null) {
            currentBlock = -1;
            return false;
        }

        // Marks a pack as present; selectBlock then overwrites this with the real index.
        currentBlock = 0;

        try {
            // Size field width in bytes: (1 + (firstByte & 1)) << 1 → 2 or 4.
            int sizeFieldBytes = (1 + (stream.read() & 1)) << 1;
            // readChar is unsigned, so the count ranges from 0 to 65535.
            int segmentCount = stream.readChar(); // 16-bit count

            // Read all size values into a temporary buffer.
            byte[] sizeBuffer = new byte[sizeFieldBytes * segmentCount];
            stream.readFully(sizeBuffer);

            // Parse big-endian sizes.
            sizes = new int[segmentCount];
            int cursor = 0;
            for (int i = 0; i < segmentCount; i++) {
                for (int shift = sizeFieldBytes - 1; shift >= 0; shift--) {
                    // Masking with 255 stops sign extension. With width 2, bytes 1 and 44 give (1
                    // << 8) + 44 = 300.
                    sizes[i] |= (255 & sizeBuffer[cursor++]) << (shift << 3);
                }
            }

            // Read flags (1 byte per segment).
            flags = new byte[segmentCount];
            stream.readFully(flags);

            // Read data blob if full preload is active.
            if (preloaded) {
                // The blob is preceded by its own 4-byte big-endian length.
                memoryData = new byte[stream.readInt()];
                stream.readFully(memoryData);
            }

            return true;

        } catch (Exception ignored) {}

        // After a read error, arrays assigned before the failure stay set, but the result is
        // false.
        return false;
    }


    /**
     * Returns the segment data source: either the in-memory blob or a freshly
     * read byte array, depending on the current preload configuration.
     */
    private byte[] getData(int segmentIndex) {
        // Segment indexes are below 1024, so this call never changes the pack.
        selectBlock(segmentIndex);
        return inMemory ? memoryData : readBytes(segmentIndex);
    }

    /**
     * Returns the byte offset within the source data for a segment.
     * When the segment is read fresh (not baked into the data array),
     * the offset is always 0.
     */
    private int getOffset(int segmentIndex) {
        if (!inMemory) {
            return 0;
        }
        int offset = 0;
        // For example, sizes {10, 20, 5} and index 2 give offset 30; index 0 gives 0.
        while (--segmentIndex >= 0) {
            offset += sizes[segmentIndex];
        }
        return offset;
    }


    /**
     * Builds the resource path for a pack file or an individual segment.
     *
     * <pre>
     *   Pack        : /RP&lt;packIndex&gt;.rp
     *   Segment body: /RP&lt;packIndex&gt;part&lt;resIndex&gt;.rp
     * </pre>
     */
    private static String buildPath(int packIndex, int resIndex) {
        // All paths share one static buffer. toString copies its contents, so later calls leave
        // returned strings unchanged.
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append(FILE_PREFIX);

        pathBuffer.append(packIndex);
        if (resIndex != -1) {
            pathBuffer.append("part");
            pathBuffer.append(resIndex);
        }

        pathBuffer.append('.');
        pathBuffer.append(EXTENSION);

        return pathBuffer.toString();
    }

    /** Opens a classloader resource as a DataInputStream. */
    private DataInputStream openResource(String path) {
        InputStream raw = getClass().getResourceAsStream(path);
        // getResourceAsStream returns null for a missing resource, so this method returns null
        // too.
        return raw != null ? new DataInputStream(raw) : null;
    }

    /** Shared string buffer for path construction. */
    private static StringBuffer pathBuffer = new StringBuffer(8);
}
