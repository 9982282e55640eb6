/*
 * Finds a nearby Bluetooth device that offers a given L2CAP service, connects to it, then sends
 * and receives single values over that link. The constructor starts a thread that runs a device
 * inquiry and then a service search on each device found. Each step blocks until its listener
 * calls notify. The outcome goes to the midlet through syncState, or, when several hosts match, as
 * a list of names for its menu. Once connected, every write sends one packet built in byteOut, and
 * every read takes one packet into buffer and parses it from the start. close() cancels the
 * running phase and sets cancelled, which stops a failure from being reported; release() closes
 * the streams and drops every reference.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Bluetooth L2CAP client: discovers nearby devices offering the service,
 * connects to one and exchanges values over the connection.
 */
public final class BluetoothClient implements ByteStream, Runnable {

	/**
	 * Protocol UUID that is paired with the service UUID, so the search only matches records that
	 * have both.
	 */
	private static long L2CAP_PROTOCOL_ID = 0x100L;
	private GameMidlet midlet;
	private InquiryListener inquiryListener;
	private ServiceListener serviceListener;
	private L2CAPConnection connection;
	private DiscoveryAgent discoveryAgent;
	private String serviceUuid;
	private String connectionUrl;
	private DataInputStream dataIn;
	private DataOutputStream dataOut;
	private ByteArrayInputStream byteIn;
	private ByteArrayOutputStream byteOut;
	private byte[] buffer;
	/**
	 * Kept so that close() can cancel the search that is running.
	 */
	private int searchTransactionId;
	private int mtu;
	/**
	 * These flags tell close() which discovery phase is active, so it cancels only that phase.
	 */
	private boolean inquiryStarted;
	private boolean inquiryDone;
	private boolean searchStarted;
	private boolean searchDone;
	private boolean cancelled;

	public BluetoothClient(GameMidlet midlet, String serviceUuid) {
		this.midlet = midlet;
		this.serviceUuid = serviceUuid;
		this.connection = null;
		// Discovery blocks on wait(), so it runs on its own thread rather than the caller's.
		new Thread(this).start();
	}

	public final void run() {
		discoverDevices();
	}

	public final void discoverDevices() {
		cancelled = false;
		try {
			LocalDevice localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

			inquiryListener = new InquiryListener();
			// The lock is held from startInquiry until wait() releases it, and inquiryCompleted
			// must take the same lock before it can notify, so the wake-up cannot arrive before
			// the wait starts.
			synchronized (inquiryListener) {
				inquiryStarted = discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
				inquiryListener.wait();
			}
			inquiryDone = true;

			UUID[] uuids = new UUID[2];
			uuids[0] = new UUID(L2CAP_PROTOCOL_ID);
			// The false argument makes the string a full 128-bit UUID rather than a short one.
			uuids[1] = new UUID(serviceUuid, false);
			Enumeration devices = inquiryListener.devices.elements();
			int[] attrs = new int[1];
			attrs[0] = 0x100;

			serviceListener = new ServiceListener();
			searchStarted = true;
			// Devices are searched one at a time, each waiting for serviceSearchCompleted; the
			// loop ends early once close() sets searchDone.
			while (devices.hasMoreElements() && !searchDone) {
				RemoteDevice device = (RemoteDevice) devices.nextElement();
				synchronized (serviceListener) {
					searchTransactionId = discoveryAgent.searchServices(attrs, uuids, device, serviceListener);
					serviceListener.wait();
				}
			}

			// If close() already set searchDone, nothing is reported; otherwise one match connects
			// at once and several are handed to the midlet as menu names.
			if (!searchDone) {
				String[] devNames = getDeviceNames();
				if (devNames != null && devNames.length > 0) {
					if (devNames.length == 1) {
						connect(devNames[0]);
					} else {
						midlet.setMenuItems(devNames);
					}
				} else if (!cancelled) {
					midlet.syncState(false);
				}
			}
			searchDone = true;
		} catch (Exception e) {
			// Bluetooth off or a refused inquiry or search ends the discovery as failed, as when
			// nothing is found.
			if (!cancelled) {
				midlet.syncState(false);
			}
		}
	}

	/**
	 * Names follow the order of serviceListener.services; a host whose cached friendly name cannot
	 * be read gets an empty string, so the array length always equals the record count.
	 */
	public final String[] getDeviceNames() {
		RemoteDevice device = null;
		Vector services = serviceListener.services;
		int size = services.size();
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			try {
				ServiceRecord record = (ServiceRecord) services.elementAt(i);
				device = record.getHostDevice();
				names[i] = device.getFriendlyName(false);
			} catch (Exception e) {
				names[i] = "";
			}
		}
		System.gc();
		return names;
	}

	public final void connect(String deviceName) {
		try {
			// If no record matches, record is null and the next call throws, which the catch below
			// reports as a failed connection.
			ServiceRecord record = serviceListener.findService(deviceName);
			connectionUrl = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			// The scheme is the text before the first ':'; any scheme other than btl2cap counts as
			// a failure.
			int idx = connectionUrl.indexOf(':');
			String protocol = connectionUrl.substring(0, idx);
			if (!protocol.equals("btl2cap")) {
				midlet.syncState(false);
				return;
			}

			connection = (L2CAPConnection) Connector.open(connectionUrl);
			if (connection == null) {
				midlet.syncState(false);
			} else {
				mtu = connection.getReceiveMTU();
				connection.getTransmitMTU();
				// The buffer is sized to the receive MTU so that one receive() holds a whole
				// incoming packet.
				buffer = new byte[mtu];
				byteIn = new ByteArrayInputStream(buffer);
				dataIn = new DataInputStream(byteIn);
				byteOut = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteOut);
				midlet.syncState(true);
			}
		} catch (Exception e) {
			midlet.syncState(false);
		}
	}

	/**
	 * Close errors are ignored, and every reference is still cleared afterward.
	 */
	public final void release() {
		try {
			if (dataIn != null) dataIn.close();
			if (dataOut != null) dataOut.close();
			if (byteIn != null) byteIn.close();
			if (byteOut != null) byteOut.close();
			if (connection != null) connection.close();
		} catch (Exception e) {
		}
		connection = null;
		inquiryListener = null;
		serviceListener = null;
		discoveryAgent = null;
		dataIn = null;
		dataOut = null;
		byteIn = null;
		byteOut = null;
		buffer = null;
		System.gc();
	}

	/**
	 * Only one phase is cancelled: the inquiry if it is still running, otherwise the service
	 * search.
	 */
	public final void close() {
		cancelled = true;
		if (inquiryStarted && !inquiryDone) {
			discoveryAgent.cancelInquiry(inquiryListener);
			inquiryDone = true;
		} else if (searchStarted && !searchDone) {
			discoveryAgent.cancelServiceSearch(searchTransactionId);
			searchDone = true;
		}
	}

	// ByteStream implementation

	public final void writeInt(int value) throws IOException {
		// Resetting first makes each packet carry only this value; an int, for example, goes out
		// as 4 bytes.
		byteOut.reset();
		dataOut.writeInt(value);
		connection.send(byteOut.toByteArray());
	}

	public final int readInt() throws IOException {
		connection.receive(buffer);
		// Rewinds to the start of buffer so that each read parses the packet that was just
		// received.
		byteIn.reset();
		return dataIn.readInt();
	}

	public final void writeBoolean(boolean value) throws IOException {
		byteOut.reset();
		dataOut.writeBoolean(value);
		connection.send(byteOut.toByteArray());
	}

	public final boolean readBoolean() throws IOException {
		connection.receive(buffer);
		byteIn.reset();
		return dataIn.readBoolean();
	}

	public final void writeBytes(byte[] data, int offset, int length) throws IOException {
		byteOut.reset();
		dataOut.write(data, 0, length);
		connection.send(byteOut.toByteArray());
	}

	public final void readBytes(byte[] data, int offset, int length) throws IOException {
		connection.receive(buffer);
		byteIn.reset();
		dataIn.read(data, offset, length);
	}

	// Collects devices found during the inquiry
	private static class InquiryListener implements DiscoveryListener {
		public Vector devices = new Vector();

		public final void deviceDiscovered(RemoteDevice device, DeviceClass devClass) {
			try {
				// The inquiry can report the same device more than once, so a device is added only
				// the first time.
				if (!devices.contains(device)) {
					devices.addElement(device);
				}
			} catch (Exception e) {
			}
		}

		public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		}

		public final void serviceSearchCompleted(int transID, int respCode) {
		}

		public final void inquiryCompleted(int discType) {
			synchronized (this) {
				notify();
			}
		}
	}

	// Collects L2CAP service records found during the service search
	private static class ServiceListener implements DiscoveryListener {
		public Vector services = new Vector();

		public final void servicesDiscovered(int transID, ServiceRecord[] records) {
			for (int i = 0; i < records.length; i++) {
				try {
					records[i].getAttributeIDs();
					String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					int idx = url.indexOf(':');
					String protocol = url.substring(0, idx);
					// Keeps only records whose connection URL uses the btl2cap scheme; a record
					// whose URL cannot be built is skipped by the catch.
					if (protocol.equals("btl2cap") && !services.contains(records[i])) {
						services.addElement(records[i]);
					}
				} catch (Exception e) {
				}
			}
		}

		public final void serviceSearchCompleted(int transID, int respCode) {
			synchronized (this) {
				notify();
			}
		}

		public final void deviceDiscovered(RemoteDevice device, DeviceClass devClass) {
		}

		public final void inquiryCompleted(int discType) {
		}

		/**
		 * There is no break, so when several records share the name, the last match wins; null is
		 * returned when none match.
		 */
		public final ServiceRecord findService(String deviceName) {
			RemoteDevice device = null;
			ServiceRecord result = null;
			for (int i = 0; i < services.size(); i++) {
				try {
					ServiceRecord record = (ServiceRecord) services.elementAt(i);
					device = record.getHostDevice();
					if (deviceName.equals(device.getFriendlyName(false))) {
						result = (ServiceRecord) services.elementAt(i);
					}
				} catch (Exception e) {
				}
			}
			return result;
		}
	}
}
