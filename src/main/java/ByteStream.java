import java.io.IOException;

/**
 * Readers must take values back in the same order and types they were written.
 */
public interface ByteStream {

	public void flush();

	public void writeByte(int value) throws IOException;

	public int readByte() throws IOException;

	public void writeBoolean(boolean value) throws IOException;

	public boolean readBoolean() throws IOException;

	public void writeBytes(byte[] data, int offset, int length) throws IOException;

	public void readBytes(byte[] data, int offset, int length) throws IOException;

	public void writeString(String text);

	public void close();
}
