import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A big-endian byte buffer that is either a reader over part of an array (wrap) or a growing
 * writer (create). Reads past the end throw EOFException, undeclared, as the callers' catch
 * blocks expect; the write methods return the buffer so that save blocks can be chained.
 */
public final class DataBuffer {
    public boolean wrapped;
    public byte[] bytes;
    public int offset;
    public int length;
    public DataInputStream in;
    public ByteArrayOutputStream byteStream;
    public DataOutputStream out;

    public static DataBuffer wrap(byte[] data, int start, int size) {
        DataBuffer buf = new DataBuffer();
        buf.wrapped = true;
        buf.bytes = data;
        buf.offset = start;
        buf.length = size;
        buf.in = new DataInputStream(new ByteArrayInputStream(data, start, size));
        return buf;
    }

    public static DataBuffer create() {
        DataBuffer buf = new DataBuffer();
        buf.byteStream = new ByteArrayOutputStream();
        buf.out = new DataOutputStream(buf.byteStream);
        return buf;
    }

    public boolean readBoolean() {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw DataBuffer.<RuntimeException>rethrow(e);
        }
    }

    public int readUnsignedByte() {
        try {
            return in.readUnsignedByte();
        } catch (IOException e) {
            throw DataBuffer.<RuntimeException>rethrow(e);
        }
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw DataBuffer.<RuntimeException>rethrow(e);
        }
    }

    public short readShort() {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw DataBuffer.<RuntimeException>rethrow(e);
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw DataBuffer.<RuntimeException>rethrow(e);
        }
    }

    public DataBuffer writeBoolean(boolean value) {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
        }
        return this;
    }

    public DataBuffer writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
        return this;
    }

    // Throws a checked exception without declaring it (the EOFException the callers catch).
    private static <T extends Throwable> T rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
