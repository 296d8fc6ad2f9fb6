/*
 * Reads a packed resource file from the classpath. Its header holds a 4-byte big-endian header
 * length, a one-byte entry count, the length-prefixed entry names, then every entry's 4-byte
 * offset, then every entry's 4-byte length. open parses only this header into a name-to-index
 * table. Each later read reopens the stream, skips headerSize plus the entry's offset, and decodes
 * either a byte grid or a list of 16-bit characters split by a delimiter. indexOf returns -1 for
 * an unknown name; the readers then throw on the array lookup, catch it, and return null.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceLoader {
    private int headerSize;
    private Hashtable nameIndex;
    private byte[][] offsets;
    private byte[][] lengths;
    private String path;
    private ResourceLoader() {
    }
    public static ResourceLoader open(String resPath) {
        DataInputStream s = null;
        try {
            ResourceLoader self = new ResourceLoader();
            self.path = resPath;
            // "QN".getClass() is String.class, used only to reach getResourceAsStream; the leading
            // "/" makes the path absolute.
            s = new DataInputStream("QN".getClass().getResourceAsStream("/" + resPath));
            byte b0 = (byte) s.read();
            byte b1 = (byte) s.read();
            byte b2 = (byte) s.read();
            byte b3 = (byte) s.read();
            int headerLen =
                ( ( (b0 & 255) << 24) | ( (b1 & 255) << 16) |
                 ( (b2 & 255) << 8) | (b3 & 255));
            self.headerSize = headerLen;
            System.out.println("Headlen " + headerLen);
            // The entry count is a single unsigned byte, so a file holds at most 255 entries.
            int count = s.read();
            self.nameIndex = new Hashtable();
            byte[][] names = new byte[count][];
            self.offsets = new byte[count][];
            self.lengths = new byte[count][];
            for (int i = 0; i < count; ++i) {
                // Each name is prefixed by a one-byte length; the bytes become the lookup key
                // through new String with the platform default encoding.
                names[i] = new byte[s.read()];
                self.offsets[i] = new byte[4];
                self.lengths[i] = new byte[4];
                s.readFully(names[i]);
            }
            // All offsets follow all names, so a name is registered only once its offset has been
            // read.
            for (int i = 0; i < count; ++i) {
                s.readFully(self.offsets[i]);
                self.nameIndex.put(new String(names[i]), new Integer(i));
            }
            for (int i = 0; i < count; ++i) {
                s.readFully(self.lengths[i]);
            }
            return self;
        } catch (final Exception ex) {
            GameCanvas.logPrint("rBHead err");
            ex.printStackTrace();
            return null;
        } finally {
            close(s);
        }
    }

    public final String[] readStringsNamed(String name, char delim) {
        System.out.println(name + " Arr     ok");
        return readStringsAt(indexOf(name), delim);
    }

    public final byte[][] readBytesNamed(String name) {
        System.out.println(name + "     Tok");
        return readBytesAt(indexOf(name));

    }
    /**
     * The returned grid is indexed [row][column].
     */
    private byte[][] readBytesAt(int idx) {
        byte[][] result = null;
        InputStream s = null;
        try {
            s = "QN".getClass().getResourceAsStream("/" + this.path);
            s.skip(headerSize);
            s.skip(readInt(offsets[idx], 0));
            byte b0 = (byte) s.read();
            byte b1 = (byte) s.read();
            byte b2 = (byte) s.read();
            byte b3 = (byte) s.read();
            // An entry starts with its height and then its width as big-endian ints, followed by
            // height × width bytes row by row. For example, height 2 and width 3 is followed by 6
            // data bytes.
            int height = (((b0 & 255) << 24) | ((b1 & 255) << 16) | ((b2 & 255) << 8) | (b3 & 255));
            b0 = (byte) s.read();
            b1 = (byte) s.read();
            b2 = (byte) s.read();
            b3 = (byte) s.read();
            int width = (((b0 & 255) << 24) | ((b1 & 255) << 16) | ((b2 & 255) << 8) | (b3 & 255));
            System.out.println("w=" + width + " h=" + height);
            result = new byte[height][width];
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    result[i][j]=(byte) s.read();
                }
            }
            // One more byte after the grid is read and discarded before closing.
            s.read();
                        s.close();
                    } catch (final Exception ex) {
            GameCanvas.reportError(ex, "gMBD");
            result = null;
            ex.printStackTrace();
            close(s);
                    }
        return result;
    }

    private String[] readStringsAt(int idx, char delim) {
        InputStream s = null;
        try {
            boolean finish;
            StringBuffer buf = new StringBuffer();
            Vector items = new Vector();
            s = "QN".getClass().getResourceAsStream("/" + path);
            DataInputStream ds = new DataInputStream(s);
            s.skip(headerSize);
            s.skip(readInt(offsets[idx], 0));
            // len is a byte count, and the loop reads len / 2 16-bit characters.
            int len = readInt(this.lengths[idx], 0);
            for (int i = 0; i < (len >> 1); i++) {
                int c = ds.readShort();
                // With len of 2 or more, i stays below len - 1, so an item is added only when
                // delim is read, and characters after the last delim are not returned.
                finish = (c == delim) | (i >= len - 1);
                if (finish) {
                    items.addElement(new String(buf));
                    System.out.println(buf);
                    // Deleting up to the capacity clears the whole buffer, because the end is
                    // limited to the current length.
                    buf.delete(0, buf.capacity());
                } else {
                    buf.append( (char) c);
                }
            }
            String[] result = new String[items.size()];
            items.copyInto(result);
            return result;
        } catch (final Exception ex) {
            System.out.println("err " + idx);
            GameCanvas.reportError(ex, "gTBD");
            ex.printStackTrace();
            return null;
        } finally {
            close(s);
        }
    }

    /**
     * Closing the resource stream also closes its wrappers; a missing stream or a failed close is
     * ignored.
     */
    private static void close(InputStream s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unknown names give -1 after logging the name.
     */
    private int indexOf(String name) {
        Integer result = (Integer) nameIndex.get(name);
        if (result != null)
            return result.intValue();
        else System.out.println("*err*"+name);
        return -1;
    }

    /**
     * Decodes four bytes at offset as a big-endian int, the same layout open decodes inline.
     */
    private static int readInt(byte[] data, int offset) {
        return ( (data[offset] & 255) << 24) | ( (data[offset + 1] & 255) << 16) |
            ( (data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }
}
