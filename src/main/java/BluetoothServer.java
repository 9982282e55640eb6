import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * L2CAP server side of a two-device link.
 */
public final class BluetoothServer implements ByteStream, Runnable {
	private GameMidlet midlet;
	private L2CAPConnection connection;
	private L2CAPConnectionNotifier notifier;
	private String serviceUuid;
	private DataInputStream input;
	private DataOutputStream output;
	private ByteArrayInputStream rxBuffer;
	private ByteArrayOutputStream txBuffer;
	private byte[] buffer;
	private int mtu;

	/**
	 * Stores the owner and service id, then starts the accept thread.
	 *
	 * @param owner Owning midlet.
	 * @param uuid Bluetooth service UUID hex string.
	 */
	public BluetoothServer(GameMidlet owner, String uuid) {
		this.midlet = owner;
		this.serviceUuid = uuid;
		this.connection = null;
		this.notifier = null;
		// The accept runs on its own thread, so the constructor returns before any client
		// connects. The result arrives later through syncState.
		new Thread(this).start();
	}

	/**
	 * Starts advertising and accepting one connection.
	 */
	public final void run() {
		this.acceptConnection();
	}

	/**
	 * Does nothing.
	 *
	 * @param deviceName Ignored.
	 */
	public final void connect(String deviceName) {}

	/**
	 * Opens the L2CAP listener and waits for the client device.
	 */
	public final void acceptConnection() {
		try {
			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);
			// Both MTUs are requested as 53 bytes, so each value sent or received must fit in one
			// packet of that size.
			this.notifier = (L2CAPConnectionNotifier)Connector.open(
				new StringBuffer().append("btl2cap://localhost:").append(this.serviceUuid).append(";ReceiveMTU=").append(53).append(";TransmitMTU=").append(53).toString());
			try {
				// This blocks until a client connects.
				this.connection = this.notifier.acceptAndOpen();
				// The device stops being discoverable once a client is accepted.
				local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				if (this.connection == null) {
					this.midlet.syncState(false);
				} else {
					this.mtu = this.connection.getReceiveMTU();
					this.connection.getTransmitMTU();
					// The receive buffer is sized to the negotiated receive MTU. rxBuffer wraps
					// this same array, so each receive into it can be parsed through input.
					this.buffer = new byte[this.mtu];
					this.rxBuffer = new ByteArrayInputStream(this.buffer);
					this.input = new DataInputStream(this.rxBuffer);
					this.txBuffer = new ByteArrayOutputStream();
					this.output = new DataOutputStream(this.txBuffer);
					this.midlet.syncState(true);
				}
			} catch (IOException exception) {
				// On failure every handle is released and the midlet is told the link is down.
				this.release();
				this.midlet.syncState(false);
			}
			return;
		} catch (Exception exception2) {
			this.release();
			this.midlet.syncState(false);
			return;
		}
	}

	/**
	 * Closes all streams and listener handles.
	 */
	public final void release() {
		try {
			if (this.notifier != null) {
				this.notifier.close();
			}
			if (this.input != null) {
				this.input.close();
			}
			if (this.output != null) {
				this.output.close();
			}
			if (this.rxBuffer != null) {
				this.rxBuffer.close();
			}
			if (this.txBuffer != null) {
				this.txBuffer.close();
			}
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ignored) {}
		this.notifier = null;
		this.connection = null;
		this.input = null;
		this.output = null;
		this.rxBuffer = null;
		this.txBuffer = null;
		// After release the read and write methods have no streams, so they cannot be used until
		// acceptConnection runs again.
		this.buffer = null;
		System.gc();
	}

	/**
	 * Closes the active connection handles.
	 */
	public final void close() {
		try {
			if (this.notifier != null) {
				this.notifier.close();
			}
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ignored) {}
		// Unlike release, this keeps the streams and buffers.
		this.notifier = null;
		this.connection = null;
		System.gc();
	}

	/**
	 * Writes a single integer packet.
	 *
	 * @param value Integer value.
	 * @throws IOException Packet write failed.
	 */
	public final void writeInt(int value) throws IOException {
		// The reset makes each packet carry only this value: four bytes from writeInt.
		this.txBuffer.reset();
		this.output.writeInt(value);
		this.connection.send(this.txBuffer.toByteArray());
	}

	/**
	 * Reads a single integer packet.
	 *
	 * @return Integer value.
	 * @throws IOException Packet read failed.
	 */
	public final int readInt() throws IOException {
		this.connection.receive(this.buffer);
		// The reset rewinds to the start of the buffer, so each packet is parsed from its first
		// byte. Anything left over in the previous packet is dropped.
		this.rxBuffer.reset();
		return this.input.readInt();
	}

	/**
	 * Writes a single boolean packet.
	 *
	 * @param value Boolean value.
	 * @throws IOException Packet write failed.
	 */
	public final void writeBoolean(boolean value) throws IOException {
		this.txBuffer.reset();
		this.output.writeBoolean(value);
		this.connection.send(this.txBuffer.toByteArray());
	}

	/**
	 * Reads a single boolean packet.
	 *
	 * @return Boolean value.
	 * @throws IOException Packet read failed.
	 */
	public final boolean readBoolean() throws IOException {
		this.connection.receive(this.buffer);
		this.rxBuffer.reset();
		return this.input.readBoolean();
	}

	/**
	 * Writes a byte buffer packet, always starting at index 0.
	 *
	 * @param data Packet bytes.
	 * @param start Start index (not used).
	 * @param length Byte length.
	 * @throws IOException Packet write failed.
	 */
	public final void writeBytes(byte[] data, int start, int length) throws IOException {
		this.txBuffer.reset();
		this.output.write(data, 0, length);
		this.connection.send(this.txBuffer.toByteArray());
	}

	/**
	 * Reads a byte buffer packet.
	 *
	 * @param data Packet bytes.
	 * @param start Start index.
	 * @param length Byte length.
	 * @throws IOException Packet read failed.
	 */
	public final void readBytes(byte[] data, int start, int length) throws IOException {
		this.connection.receive(this.buffer);
		this.rxBuffer.reset();
		this.input.read(data, start, length);
	}
}
