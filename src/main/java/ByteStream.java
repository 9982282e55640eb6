/*
 * Declares a byte channel that is connected by device name, reads and writes ints, booleans and
 * byte ranges, and is then closed and released.
 */
import java.io.IOException;

public interface ByteStream {

	public void release();

	public void writeInt(int value) throws IOException;

	public int readInt() throws IOException;

	public void writeBoolean(boolean value) throws IOException;

	public boolean readBoolean() throws IOException;

	public void writeBytes(byte[] data, int offset, int length) throws IOException;

	public void readBytes(byte[] data, int offset, int length) throws IOException;

	public void connect(String deviceName);

	public void close();
}
