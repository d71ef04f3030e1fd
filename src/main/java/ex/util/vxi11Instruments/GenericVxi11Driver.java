/*
 * Client for the VXI-11 core channel over ONC RPC on TCP. openDevice gets a controller from the
 * factory, which supplies the core-channel port, opens the RPC client and creates a link. That
 * link yields the link id, the maximum transfer size and the abort port. write and read send
 * device_write and device_read through call. call re-creates the link if it is closed, and
 * reconnects and retries once on an RPC failure. query is a write followed by a read. destroyLink
 * releases the link and the client, and discoverDevices probes addresses by reading their status
 * byte.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetDriver;
import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerIfc;
import jGpibEnet.controllers.ControllerType;
import jGpibEnet.dataTypes.ParamsIfc;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;

public class GenericVxi11Driver extends GpibEnetDriver {
	// Class constants
	private final int coreChanProgNumber = 395183;

	// Private data members
	private int linkId;
	/**
	 * Replaced on every reconnect by openNewClient and closed by destroyLink.
	 */
	private OncRpcClient client;
	private ControllerIfc controller;
	/**
	 * Taken from the create_link reply. It caps the length of a write and the byte count requested
	 * by a read.
	 */
	private int maxLenOfWrite;
	private int abortPort;
	/**
	 * The default is replaced by whichever openDevice is called. It is sent as the I/O timeout on
	 * every write, read and status call.
	 */
	private int timeoutms = 30000;
	private int lockTimeout = 10000;
	private boolean lock = false;
	/**
	 * Newline is used as the termination character for reads; it takes effect only because read
	 * sets the termchar flag.
	 */
	private byte readTermChar = 10;
	/**
	 * Kept so that call can rebuild the same link after a failure.
	 */
	private String deviceStr = "";
	/**
	 * Set by createLink and cleared by destroyLink. call checks it to decide whether to reconnect
	 * before sending.
	 */
	private boolean linkOpen = false;
	private static Logger logger = Logger.getLogger("GenericVxi11Driver");

	/**
	 * These public identity fields are filled by subclasses, for example from the four fields of
	 * the F5700A identity reply.
	 */
	public String manufacturer;
	public String model;
	public String serial;
	public String version;
	
	/**
	 * Empty default constructor 
	 */
	public GenericVxi11Driver() {
		super(null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param ipAddress of GPIB-ENET controller
	 */
	public GenericVxi11Driver(String ipAddress) {
		// With only an address, the controller type defaults to ICS8065.
		super(ControllerType.ICS8065, ipAddress);
	}

	public GenericVxi11Driver(ControllerType controllerType, String ipAddress) {
		super(controllerType, ipAddress);
	}
	
	/**
	 * The order matters: the controller must exist before openNewClient asks it for the port, and
	 * lock must be set before createLink puts it into the link request.
	 */
	public void openDevice(String deviceStr, int timeOutms, boolean lock) throws GpibEnetException {
		controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), this.getCommTimeoutParam());
		this.timeoutms = timeOutms;
		this.lock = lock;
		this.openNewClient();
		this.createLink(deviceStr);
	}
	
	public void openDevice(String deviceStr, int timeOutms) throws GpibEnetException {
		controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), this.getCommTimeoutParam());
		this.timeoutms = timeOutms;
		this.lock = false;
		this.openNewClient();
		this.createLink(deviceStr);
	}
	
	/**
	 * The numeric form accepts only GPIB addresses 0 to 30 and builds the device string from the
	 * controller's interface name.
	 */
	public void openDevice(int gpibAddr, int timeOutms) throws GpibEnetException {
		controller = new ControllerFactory().getController(getControllerType(), getIpAddress(), this.getCommTimeoutParam());
		this.timeoutms = timeOutms;
		this.lock = false;
		this.openNewClient();
		this.createLink(gpibAddr);
	}

	private void openNewClient() throws GpibEnetException {
		int coreChanPortNum = controller.getCoreChanPortNum();
		try {
			// This connects to program 395183, version 1, on the port the controller reports, with
			// a 5000 ms timeout.
			client = new OncRpcTcpClient(InetAddress.getByName(getIpAddress()), coreChanProgNumber, 1, coreChanPortNum, 0, 5000);
			logger.fine("Client Open - Prog Num:" + coreChanProgNumber + "  PortNum:" + coreChanPortNum);
		} catch (Exception ex1) {
			throw new GpibEnetException("Error Connecting To Interface " + ex1.getMessage());
		}

	}

	private void createLink(int gpibAddress) throws GpibEnetException {
		if (gpibAddress >= 0 && gpibAddress <= 30) {
			// Address 5 gives the controller's interface name followed by ",5".
			this.deviceStr = controller.getInterfaceName() + "," + gpibAddress;
			this.createLink(deviceStr);
		} else {
			throw new GpibEnetException("GpibAddres Is out of Range");
		}
	}

	private void createLink(String deviceStr) throws GpibEnetException {
		this.deviceStr = deviceStr;
		TypeLinkParams par = new TypeLinkParams(0, lock, lockTimeout, deviceStr);
		TypeLinkResp res = new TypeLinkResp();
		try {
			// Procedure 10 is VXI-11 create_link.
			client.call(10, par, res);
		} catch (OncRpcException ex1) {
			throw new GpibEnetException("Error Creating Link " + ex1.getMessage());
		}
		// Only a zero error code stores the link id and transfer limits and marks the link open.
		if (res.getError() > 0) {
			throw new GpibEnetException("Error Creating Link - ErrorCode:" + res.getError());
		} else {
			logger.fine("Create Link");
			linkOpen = true;
			linkId = res.getLinkId();
			maxLenOfWrite = res.getMaxRecvSize();
			abortPort = res.getAbortPort();
		}
	}

	public void write(String data) throws GpibEnetException {
		// Flag value 8 sets END on the final byte of the write.
		int deviceFlags = createDeviceFlags(false, true, false);

		// The check compares String length in characters; data longer than the limit throws
		// without being sent.
		if (data.length() <= maxLenOfWrite) {
			TypeWriteParams wp = new TypeWriteParams(linkId, timeoutms, lockTimeout, deviceFlags, data);
			TypeWriteResp res = new TypeWriteResp();
			this.call(11, wp, res);
			logger.fine("WRITE:" + data);
			if (res.getError() > 0) {
				throw new GpibEnetException("Error Writing To Device - ErrorCode:" + res.getError());
			}
		} else {
			throw new GpibEnetException("Length Of Data Exceeds Maximum Write Length Of " + maxLenOfWrite);
		}
	}

	public String read(int size) throws GpibEnetException {
		TypeReadResp res;
		String retValue = "";
		int deviceFlags = createDeviceFlags(false, false, true);

		// The requested count is cut to the server's maximum, so one RPC never asks for more than
		// that.
		if (size > maxLenOfWrite) {
			size = maxLenOfWrite;
		}

		// Flag value 128 tells the server to stop at readTermChar.
		TypeReadParams rp = new TypeReadParams(linkId, size, timeoutms, lockTimeout, deviceFlags, readTermChar);
		do {
			res = new TypeReadResp();
			this.call(12, rp, res);
			retValue += res.getData();

			logger.finest("Bytes Read:" + res.getNumByteRec() + "  Reason:" + res.getReason());
			if (res.getError() > 0) {
				throw new GpibEnetException("Error Reading From Device - ErrorCode:" + res.getError());
			}
		} while ((res.getReason() & 7) == 0);
		logger.fine("READ:" + retValue);
		return retValue;
	}

	/**
	 * The link id is set on the parameters inside the loop because a reconnect changes it. Only
	 * transport failures are retried, once; device error codes are left for callers to check.
	 */
	private void call(int procedureNumber, ParamsIfc params, XdrAble results) throws GpibEnetException {
		int counter = 0;
		if (!linkOpen) {
			this.openNewClient();
			this.createLink(deviceStr);
		}
		do {
			try {
				params.setLinkId(linkId);
				client.call(procedureNumber, params, results);
				break;
			} catch (OncRpcException ex1) {
				if (counter > 0) {
					throw new GpibEnetException("Error Communication With Deivice " + ex1.getMessage());
				} else {
					this.destroyLink();
					this.openNewClient();
					this.createLink(deviceStr);
				}
				counter++;
			}
		} while (counter < 2);
	}

	/**
	 * Bits are 1 for waitlock, 8 for END and 128 for termchar set; for example, (false, true,
	 * false) gives 8.
	 */
	private int createDeviceFlags(boolean waitLock, boolean writeEndInd, boolean readTermChrSet) {
		int retValue = 0;
		if (waitLock) {
			retValue++;
		}
		if (writeEndInd) {
			retValue += 8;
		}
		if (readTermChrSet) {
			retValue += 128;
		}
		return retValue;
	}

	public String ident() throws Exception {
		return query("*IDN?\n");
	}

	public String query(String scpi) throws Exception {
		// Because reaching the requested count ends the read loop, this form returns at most 80
		// bytes per reply; longer replies need the two-argument form, such as the 512 used for
		// *OPT?.
		return query(scpi, 80);
	}
	
	public String query(String scpi, int readbackLen) throws Exception {
		write(scpi);
		return read(readbackLen);
	}
	
	public void closeDevice() {
		this.destroyLink();
	}
	
	private void destroyLink() {
		// Procedure 23 is destroy_link, sent only while the link is open. The client is closed
		// either way, errors are only logged, and linkOpen ends up false.
		XdrInt id = new XdrInt(linkId);
		XdrInt res = new XdrInt();

		try {
			if (linkOpen)
				client.call(23, id, res);
		} catch (OncRpcException ex1) {
			logger.log(Level.SEVERE, ex1.getMessage(), ex1);
		}
		try {
			client.close();
		} catch (OncRpcException ex1) {
			logger.log(Level.SEVERE, ex1.getMessage(), ex1);
		}
		logger.fine("Destroy Link");
		linkOpen = false;
	}

	/**
	 * Encodes the device_generic_params fields in wire order: link id, flags, lock timeout, then
	 * I/O timeout.
	 */
	private class StatusParams implements XdrAble, ParamsIfc  {
		public int lid;
		public int flags;
		public int lock_to;
		public int io_to;

		public StatusParams(int lid, int flags, int lock_to, int io_to) {
			this.lid = lid;
			this.flags = flags;
			this.lock_to = lock_to;
			this.io_to = io_to;
		}

		@Override
		public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
			this.lid = xdr.xdrDecodeInt();
			this.flags = xdr.xdrDecodeInt();
			this.lock_to = xdr.xdrDecodeInt();
			this.io_to = xdr.xdrDecodeInt();
		}

		@Override
		public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
			xdr.xdrEncodeInt(this.lid);
			xdr.xdrEncodeInt(this.flags);
			xdr.xdrEncodeInt(this.lock_to);
			xdr.xdrEncodeInt(this.io_to);
		}

		public int getLinkId() {
			return this.lid;
		}
		
		@Override
		public void  setLinkId(int lid) {
			this.lid = lid;
		}
	}

	/**
	 * Decodes the device_readstb reply as an error code followed by the status byte.
	 */
	private class StatusResult implements XdrAble {
		public int error = 0;
		public byte stb = 0;

		@Override
		public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
			this.error = xdr.xdrDecodeInt();
			this.stb = xdr.xdrDecodeByte();
		}

		@Override
		public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
			xdr.xdrEncodeInt(this.error);
			xdr.xdrEncodeByte(this.stb);
		}
	}
	
	/**
	 * Read the status byte
	 * @return returns the status byte
	 * @throws GpibEnetException while failed
	 * @throws OncRpcException 
	 */
	private int readStatus() throws GpibEnetException, OncRpcException {
		// Procedure 13 is device_readstb, sent with no flags and timeoutms for both timeouts.
		StatusParams params = new StatusParams(linkId, 0, timeoutms, timeoutms);
		StatusResult res  = new StatusResult();
		call(13, params, res);
		logger.fine("Read STB");
		if (res.error > 0) {
			throw new GpibEnetException(String.format(Locale.US, "Failed to read STB: %d", res.error));
		}
		return res.stb;
	}
	  
	/**
	 * Tries prefix followed by 0 up to max minus 1, each on its own unlocked link with a 100 ms
	 * timeout. A name is kept only if the link opens and a status byte is read; GpibEnet and ONC
	 * RPC failures just skip that address.
	 */
	public static Collection<String> discoverDevices(String host, String prefix, int max) {
		Collection<String> devices = new ArrayList<String>();
		for(int i=0; i<max; i++) {
			GenericVxi11Driver d = new GenericVxi11Driver(ControllerType.AglientE5810A,host);
			try {
				String dev = String.format(Locale.US, "%s%d", prefix, i);
				d.openDevice(dev, 100, false);
				// a device is present if its status byte can be read
				d.readStatus();
				devices.add(dev);
			} catch(GpibEnetException e) {
			} catch(OncRpcException e) {
			} finally {
				// client stays null when openNewClient failed before assigning it, and then there
				// is nothing to close.
				if (d.client != null)
					d.closeDevice();
			}
		}
		return devices;
	}
}
