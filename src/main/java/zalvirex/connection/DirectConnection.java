package zalvirex.connection;

import zalvirex.D;
import zalvirex.Helper;

public class DirectConnection extends Connection {
	DirectConnection targetConnection;
	
	public <R> DirectConnection(String msg, 
			Class<R> classToUnserializeTo, OnObjectReceivedListener<R> onObjectReceivedListener) {
		super(msg,
				classToUnserializeTo, onObjectReceivedListener);
	}
	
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
		Helper.getNewThread("Receiving for " + this, new Runnable() { 
			public void run() {
				targetConnection.onBytesReceived(targetConnection.getDeviceId(), bytesToSend);
			};
		}).start();
	}

	@Override
	public void dispose() {		
		D.w("");
	}

}
