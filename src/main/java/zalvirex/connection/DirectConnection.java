/*
 * Connects two in-process endpoints without a network. setTargetConnection links a pair in both
 * directions. Each send then starts a new thread that first waits for the thread of the previous
 * send, then hands the bytes to the peer's onBytesReceived. Messages therefore arrive in the order
 * they were sent, without blocking the caller. The target device id passed to sendBytes is
 * ignored.
 */
package zalvirex.connection;

import zalvirex.D;
import zalvirex.Helper;

public class DirectConnection extends Connection {
	DirectConnection targetConnection;
	private Thread lastDelivery;
	
	public <R> DirectConnection(String msg, 
			Class<R> classToUnserializeTo, OnObjectReceivedListener<R> onObjectReceivedListener) {
		super(msg,
				classToUnserializeTo, onObjectReceivedListener);
	}
	
	/**
	 * Must be called before any send; otherwise the delivery thread dereferences a null
	 * targetConnection.
	 */
	public void setTargetConnection(DirectConnection connection2) {
		targetConnection = connection2;
		targetConnection.targetConnection = this;
	}

	String getDeviceId() {
		return this.toString();
	}

	@Override
	public void sendBytes(String targetDeviceId, final byte[] bytesToSend, boolean reliable) {
		if (bytesToSend == null) {
			throw new Error("Invalid bytesToSend="+bytesToSend);
		}
		synchronized (this) { // GL and receiving threads send; each message is handed over after the one sent before it
			// Each delivery thread joins its predecessor, so deliveries form a chain. For example,
			// if sends A then B happen, B's thread waits for A's thread to finish before
			// delivering.
			final Thread previous = lastDelivery;
			lastDelivery = Helper.getNewThread("Receiving for " + this, new Runnable() { 
				public void run() {
					try {
						if (previous != null) previous.join();
					} catch (InterruptedException e) {
						throw new Error(e);
					}
					targetConnection.onBytesReceived(targetConnection.getDeviceId(), bytesToSend);
				};
			});
			lastDelivery.start();
		}
	}

	@Override
	public void dispose() {		
		D.w("");
	}

}
