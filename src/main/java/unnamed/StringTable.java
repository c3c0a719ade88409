package unnamed;

import java.io.DataInputStream;

final public class StringTable {
    private static StringBuffer sharedBuffer;
    private int count;
    private byte[] data;
    private int[] offsets;
    private char[] charOffsets;

    public StringTable(DataInputStream stream, int dataLength) {
        try {
            this.count = stream.readChar() + 1;
            if (dataLength <= 65535) {
                this.charOffsets = new char[count];
            } else {
                this.offsets = new int[this.count];
            }

            this.data = new byte[dataLength - (this.count << 1)];
            this.count--;
            int pos = 0;
            for (int idx = 0; idx < this.count; idx++) {
                if (this.charOffsets != null) {
                    this.charOffsets[idx] = (char) pos;
                } else {
                    this.offsets[idx] = pos;
                }

                short len;
                if ((len = stream.readShort()) > 0) {
                    stream.readFully(this.data, pos, len);
                }

                pos += len;
            }

            if (this.charOffsets != null) {
                this.charOffsets[this.count] = (char) pos;
            } else {
                this.offsets[this.count] = pos;
            }
        } catch (Exception e) {
        }
    }

    public final String getString(int index) {
        int len;
        StringBuffer buffer;
        if ((len = this.length(index)) <= 128) {
            if (sharedBuffer == null) {
                sharedBuffer = new StringBuffer();
            }

            buffer = sharedBuffer;
        } else {
            buffer = new StringBuffer(len);
        }

        buffer.setLength(0);
        return decodeInto(index, buffer).toString();
    }

    private StringBuffer decodeInto(int index, StringBuffer buffer) {
        int start = charOffsets != null ? charOffsets[index]
                : offsets[index];
        int len = this.length(index);

        try {
            byte[] bytes = data;
            int outIndex = 0;
            int pos = 0;


            int ch;
            while (pos < len && (ch = bytes[start + pos] & 255) <= 127) {
                buffer.insert(outIndex, (char) ch);
                pos++;
                outIndex++;
            }

            // Remaining bytes are decoded as modified UTF-8
            while (pos < len) {
                int at = start + pos;
                int lead = bytes[at] & 255;
                ++pos;
                switch (lead >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    ch = (char) lead;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                default:
                    ch = '\u0000';
                    break;
                case 12:
                case 13: {
                    at = start + pos;
                    byte secondByte = bytes[at];
                    ++pos;
                    ch = (char) ((lead & 31) << 6 | secondByte & 63);
                    break;
                }
                case 14: {
                    byte secondByte = bytes[start + pos++];
                    at = start + pos;
                    byte thirdByte = bytes[at];
                    ++pos;
                    ch = (char) ((lead & 15) << 12 | (secondByte & 63) << 6 | thirdByte
                            & 63);
                }
                }

                buffer.insert(outIndex++, (char) ch);
            }

            return buffer;
        } catch (Exception ex) {
            return buffer;
        }
    }

    private int length(int index) {
        int result;
        if (this.charOffsets != null) {
            result = this.charOffsets[index + 1] - this.charOffsets[index];
            if (this.charOffsets[0] != 0) {
                result -= 2;
            }
        } else {
            result = this.offsets[index + 1] - this.offsets[index];
            if (this.offsets[0] != 0) {
                result -= 2;
            }
        }

        return result;
    }

    private StringTable() {
    }

    public static void replaceAll(StringBuffer buffer, String from, String to) {
        int fromLength;
        if ((fromLength = from.length()) == 0) {
            return;
        }

        int toLength = to.length();

        int found;
        for (found = indexOf(buffer, from, 0); found != -1; found = indexOf(
                buffer, from, found + toLength)) {
            buffer.delete(found, found + fromLength);
            buffer.insert(found, to);
        }

    }

    private static int indexOf(StringBuffer buffer, String target, int from) {
        int bufLen = buffer.length();
        int targetLen = target.length();
        if (from >= bufLen) {
            return targetLen == 0 ? bufLen : -1;
        } else {
            if (from < 0) {
                from = 0;
            }

            if (targetLen == 0) {
                return from;
            } else {
                char first = target.charAt(0);
                int last = bufLen - targetLen;

                for (int i = from; i <= last; ++i) {
                    if (buffer.charAt(i) != first) {
                        while (++i <= last && buffer.charAt(i) != first) {
                        }
                    }

                    if (i <= last) {
                        int j;
                        int end = (j = i + 1) + targetLen - 1;

                        int k;
                        for (k = 1; j < end
                                && buffer.charAt(j) == target.charAt(k); ++k) {
                            ++j;
                        }

                        if (j == end) {
                            return i;
                        }
                    }
                }

                return -1;
            }
        }
    }
}
