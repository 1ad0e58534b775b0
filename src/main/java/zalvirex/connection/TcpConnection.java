/*
 * Exchanges length-prefixed byte messages with other devices over TCP, using libGDX sockets. The
 * constructor starts a receiving thread that binds a server socket on the first free port from
 * DEFAULT_PORT upward and reports the port through onPortSet. That thread then accepts connections
 * one at a time, registers each sender as a remote device and starts a reader thread per
 * connection that passes each decoded message to onBytesReceived. Outgoing messages go through one
 * client socket per remote device, opened on first use and then reused. Devices are identified by
 * "ip:port" strings, which key remoteDatas. dispose closes the sending sockets, stops the
 * receiving thread and disposes the last accepted socket.
 */
package zalvirex.connection;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.ServerSocket;
import com.badlogic.gdx.net.ServerSocketHints;
import com.badlogic.gdx.net.Socket;
import com.badlogic.gdx.net.SocketHints;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import zalvirex.D;

public class TcpConnection extends Connection {
	public static int DEFAULT_PORT = 11731;
	public interface OnEventsListener {
		void onPortSet(int port);
		void onDisconnected();
	
	}
	public OnEventsListener onEventsListener;
	/**
	 * Keyed by "ip:port" device ids; written from both the receiving thread and sending callers,
	 * hence the concurrent map.
	 */
	ConcurrentHashMap<String, DeviceData> remoteDatas = new ConcurrentHashMap<String, DeviceData>();
	/**
	 * Holds this device's listening port and cached IP, plus the most recently accepted socket.
	 */
	DeviceData localData = new DeviceData();
	
	public static class DeviceData {
		Socket socket;
		int port = DEFAULT_PORT;
		String ip;


		public DeviceData() {
		}
		
		public DeviceData(String ip2, int port2) {
			ip = ip2;
			port = port2;
		}

	}

	public <R> TcpConnection(String msg, Class<R> cls, OnObjectReceivedListener<R> onObjectReceivedListener, 
			OnEventsListener onEventsListener1) {
		super(msg, cls, onObjectReceivedListener);
		initialize(onEventsListener1);
	}

	private void initialize(OnEventsListener onEventsListener1) {
		onEventsListener = onEventsListener1;
		startReceivingMessagesListenerAsync();
	}
	
	public static String getDeviceId(String ip, int port) {
		if (port == 0) {
			throw new Error("invalid port="+port);
		}
		return ip + ":" + port;
	}

	public String getDeviceId() {		
		// The port stays DEFAULT_PORT until the receiving thread binds its server socket, so an id
		// taken earlier may name a port that was not actually bound.
		return getDeviceId(getDeviceIp(), localData.port);
	}

	public String getDeviceIp() {
		if (localData.ip != null) {
			return localData.ip;
		}
		
		List<String> ips = new ArrayList<String>();
	    try {
	        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
	            for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
	            		if (inetAddress instanceof Inet4Address && 
		            			!inetAddress.getHostAddress().equals("127.0.0.1")) {
	            			ips.add(inetAddress.getHostAddress());
	            		}
	            }
	        }
	    } catch (SocketException e) {
	        e.printStackTrace();
	    }

	    // pick the lexicographically smallest address
	    String bestIp = null;
	    for (String ip : ips) {
	    		if (bestIp==null || ip.compareTo(bestIp) < 0) {
	    			bestIp = ip;
	    		}
	    }
	    localData.ip = bestIp;
	    return bestIp;
	}
	
	/**
	 * Unlike the ip/port overload below, an id that is already present is an Error here rather
	 * than returning the existing entry.
	 */
	public void addRemoteDevice(DeviceData data) {
		String deviceId = getDeviceId(data.ip, data.port);
		if (remoteDatas.get(deviceId) != null) {
			throw new Error("Already added: deviceId=" + deviceId);
		}
		remoteDatas.put(deviceId, data);
	}
	
	public void removeRemoteDevice(String ip, int port) {
		remoteDatas.remove(getDeviceId(ip, port));
	}
	
	/**
	 * Get-or-create: repeated calls for the same ip and port return the same DeviceData, and with
	 * it the same open socket.
	 */
	public DeviceData addRemoteDevice(String ip, int port) {
		if (port == 0) {
			throw new Error("invalid targetPort="+port);
		}
		String deviceId = getDeviceId(ip, port);
		DeviceData data = remoteDatas.get(deviceId);
		if (data == null) {
			remoteDatas.put(deviceId, data = new DeviceData());
			data.ip = ip;
			data.port = port;
		}
		return data;
	}
	
	private void disposeSendingSocket() {
		for (DeviceData data : remoteDatas.values()) {
			disposeSocket(data);
		}
	}

	private void disposeSocket(DeviceData data) {
		if (data.socket != null) {
			data.socket.dispose();
		}
		data.socket = null;
	}

	@Override
	public void sendBytes(String targetDeviceId, byte[] bytes, boolean reliable) {
		if (targetDeviceId != null) {
			int i = targetDeviceId.indexOf(":");
			String targetTcpIp = targetDeviceId.substring(0, i);
			int targetTcpPort = Integer.parseInt(targetDeviceId.substring(i+1));
			
			DeviceData data = addRemoteDevice(targetTcpIp, targetTcpPort);
			
			sendBytes(data.ip, data.port, bytes);
		} else {
			// A null target means every known remote device, which must include at least one.
			if (remoteDatas.size() == 0) {
				throw new Error("No remote devices have been added!");
			}
			for (DeviceData data : remoteDatas.values()) {
				sendBytes(data.ip, data.port, bytes);
			}
		}
	}

	@Override
	public void dispose() {
		D.w("");
		// The sending sockets are closed first. Then interrupting and clearing receivingThread
		// makes the accept and read loops return at their next check.
		disposeSendingSocket();
		receivingThread.interrupt();
		receivingThread = null;
		disposeSocket(localData);
	}

	public void sendBytes(String targetTcpIp, final int targetTcpPort, final byte[] bytesToSend) {
		final TcpConnection.DeviceData remoteData = addRemoteDevice(targetTcpIp, targetTcpPort);
		sendBytes(remoteData, bytesToSend);
	}

	/**
	 * Synchronized on the connection so that two threads never interleave their length prefixes
	 * and payloads on the same socket.
	 */
	public synchronized void sendBytes(DeviceData remoteData, final byte[] bytesToSend) {
		if (bytesToSend == null) {
			throw new Error("Invalid bytesToSend="+bytesToSend);
		}
		// The socket is created once per remote device and kept. A failed write below leaves it in
		// place for later sends.
		if (remoteData.socket == null) {
			SocketHints socketHints = new SocketHints();
			// Socket will time out in 4 seconds
			socketHints.connectTimeout = 4000;
			disposeSocket(remoteData);
			remoteData.socket = Gdx.net.newClientSocket(Net.Protocol.TCP, remoteData.ip, remoteData.port, socketHints);
		}

    OutputStream outputStream = remoteData.socket.getOutputStream();
    // 4 byte length prefix followed by the message
    byte[] lengthBytes = toByteArray(bytesToSend.length);
    // A 300-byte message goes out as 00 00 01 2C followed by the 300 bytes. A write failure is
    // only printed and not rethrown.
    try {
    	outputStream.write(lengthBytes);
    	outputStream.write(bytesToSend);
    	outputStream.flush();
    } catch (IOException e) {
    	e.printStackTrace();
    }
	}
	
	Thread receivingThread = null;

	private void startReceivingMessagesListenerAsync() {
		// Started from the constructor, which runs after Connection has built the dispatcher that
		// onBytesReceived uses.
		receivingThread = new Thread(new Runnable() {
			@Override
			public void run() {				
				startReceivingMessagesLoop( );
			}

		});
		receivingThread.start();
	}
	
	private ServerSocket getServerSocket() {
		ServerSocketHints serverSocketHint = new ServerSocketHints();
		// 0 means no timeout
		serverSocketHint.acceptTimeout = 0;

		// Create a socket, trying the next port while the current one is taken
		int port = DEFAULT_PORT;
		boolean portTaken = true;
		ServerSocket serverSocket = null;
		while (portTaken) {
			try {
				serverSocket = Gdx.net.newServerSocket(Net.Protocol.TCP, port, serverSocketHint);
				localData.port = port;
				portTaken = false;
				D.w("ServerSocket is listening on port " + localData.port);
				if (onEventsListener != null) {
					onEventsListener.onPortSet(localData.port);
				}
			} catch (GdxRuntimeException e) {
				// The error is recognised only by its message prefix. Ports DEFAULT_PORT through
				// DEFAULT_PORT + 100 (11731 to 11831 by default) are tried before the error is
				// rethrown; any other error is rethrown at once.
				if (e.getMessage().startsWith("Cannot create a server socket at port ")) {
					D.w(e + " (will try next port)");
					port++;
					if (port > DEFAULT_PORT + 100) {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}
		return serverSocket;
	}
	private void startReceivingMessagesLoop( ) {
		ServerSocket serverSocket = getServerSocket();
		// Loop until the receiving thread is interrupted
		while (true) {
			// The stop check runs only between accepts, so a thread blocked in accept leaves only
			// once accept returns.
			if (receivingThread == null || receivingThread.isInterrupted()) {
				return;
			}
			// Accept a connection and listen for its messages
			localData.socket = serverSocket.accept(null);

			String connected = localData.socket.getRemoteAddress();
			String senderDeviceIp = connected.substring(1, connected.indexOf(":"));
			int senderDevicePort = DEFAULT_PORT;
			// For example, when this device listens on 11731 and has no remote devices yet, a
			// sender on the same address is recorded as port 11732.
			if (senderDeviceIp.equals(getDeviceIp()) && localData.port == DEFAULT_PORT) {
				// hack for local testing: sender on the same device uses a following port
				senderDevicePort = DEFAULT_PORT + (1 + remoteDatas.size());
			}
			
			// The get-or-create overload is used, so a sender that reconnects keeps its existing
			// entry.
			addRemoteDevice(senderDeviceIp, senderDevicePort);
			final InputStream inputStream = localData.socket.getInputStream();
      // The stream is captured before the next accept overwrites localData.socket, so each peer
      // keeps its own reader thread and stream.
      listenForMessagesAsync(senderDeviceIp+":"+senderDevicePort, inputStream);
		}
	}

	private void listenForMessagesAsync(final String senderDeviceId, final InputStream inputStream) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listenForMessages(senderDeviceId, inputStream);
			}
		}).start();
	}

	/**
	 * Like the accept loop, the stop check runs only between messages. Any IOException ends this
	 * peer's thread. "Connection reset", which getBytes also uses for end of stream, triggers
	 * onDisconnected, so onEventsListener must be set whenever a peer can disconnect.
	 */
	private void listenForMessages(String senderDeviceId, final InputStream inputStream) {
		while (true) {
			if (receivingThread == null || receivingThread.isInterrupted() ) {
				return;
			}
			try {
				byte[] bytes = getBytes(inputStream);
				onBytesReceived(senderDeviceId, bytes);
			} catch (IOException e) {
				if (e.getMessage().equals("Connection reset")) {
					D.w("Connection was reset");
					onEventsListener.onDisconnected();
				} else {
					D.w("e=" + e);
					e.printStackTrace();
				}
				D.w("reconnecting socket...");				
				return;
			}
		}
	}
	
	/**
	 * Reads one length-prefixed message from the stream, into buffers of its own, so each
	 * listener thread reads its peer's stream alone.
	 */
	public byte[] getBytes(final InputStream inputStream) throws IOException {
		// The payload is read in chunks of at most 16384 bytes and gathered in buffer, so messages
		// may be longer than one chunk.
		byte[] lengthData = new byte[4];
		byte[] data = new byte[16384];
		int nRead;
		int leftToRead = 0;
		int offset = 0;
		int msgLength = 0;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();				

		offset = 0;
		leftToRead = lengthData.length;
		// Short reads are retried at the advanced offset until all four length bytes are in.
		while ((nRead = inputStream.read(lengthData, offset, 
						Math.min(leftToRead, lengthData.length))) != -1) {
			if (nRead < leftToRead) {
				offset += nRead;
				leftToRead -= nRead;
				continue;
			}
			break;
		}
		if (nRead == -1) {
			// the peer closed the connection: handled as a reset
			throw new SocketException("Connection reset");
		}
		// ByteBuffer's default big-endian order matches toByteArray on the sending side.
		msgLength = fromByteArray(lengthData);
		if (msgLength <= 0) {
			throw new Error("Invalid msgLength="+msgLength);
		}
		leftToRead = msgLength;
		offset = 0;
		// Each chunk is read into the start of data and appended. For a 20000-byte message, the
		// first pass reads at most 16384 bytes and the next at most the remaining 3616.
		while ((nRead = inputStream.read(data, 0, Math.min(leftToRead, data.length))) != -1) {
			buffer.write(data, offset, nRead);
			if (nRead < leftToRead) {
				leftToRead -= nRead;
				continue;
			}
			break;
		}		
		if (nRead == -1) {
			// the peer closed the connection: handled as a reset
			throw new SocketException("Connection reset");
		}
		buffer.flush();
		byte[] bytes = buffer.toByteArray();
		// A mismatch here means the stream ended up out of step with the framing.
		if (bytes.length != msgLength) {
			throw new Error("Invalid msgLength="+msgLength + " but bytes.length=" + bytes.length 
					+ ", nRead=" + nRead + ", leftToRead=" + leftToRead + ", buffer.size()=" + buffer.size());
		}
		buffer.reset();
		return bytes;
	}
		
	/**
	 * For example 300 becomes {0, 0, 1, 44}, big-endian.
	 */
	byte[] toByteArray(int value) {
    return ByteBuffer.allocate(4).putInt(value).array();
  }

  int fromByteArray(byte[] bytes) {
     return ByteBuffer.wrap(bytes).getInt();
  }

}
