/*
 * Wraps either a DataInputStream over a slice of a byte array, made through open, or a
 * DataOutputStream into a growing buffer, made through the constructor. Single byte and short
 * reads turn any I/O error into an EOFException. readInt and readBoolean throw
 * IllegalStateException when the data runs out. The writes discard IOException, since they go into
 * an in-memory buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Big-endian reader over a byte array (data files, the menu script, saved state),
 * and writer of the saved state when made with new DataReader().
 */
public final class DataReader {
    public DataInputStream stream;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    /**
     * Length of the slice given to open, not the bytes left to read.
     */
    private int size;

    public DataReader() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    public static DataReader open(byte[] data, int offset, int length) {
        DataReader reader = new DataReader();
        reader.stream = new DataInputStream(new ByteArrayInputStream(data, offset, length));
        reader.size = length;
        return reader;
    }

    public int getSize() {
        return size;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public int readUnsignedByte() throws EOFException {
        try {
            return stream.readUnsignedByte();
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            throw new EOFException(e.getMessage());
        }
    }

    public byte readByte() throws EOFException {
        return (byte) readUnsignedByte();
    }

    public short readShort() throws EOFException {
        // Two unsigned bytes form a big-endian value. For example, 0xFF then 0x10 gives 0xFF10,
        // which as a short is -240.
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public int readInt() {
        try {
            return stream.readInt();
        } catch (IOException e) {
            throw new IllegalStateException("data ends early");
        }
    }

    public boolean readBoolean() {
        try {
            return stream.readBoolean();
        } catch (IOException e) {
            throw new IllegalStateException("data ends early");
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    public void writeBoolean(boolean value) {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
        }
    }
}
