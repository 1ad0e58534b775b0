/*
 * Sends and receives Serializable objects over a byte transport that subclasses supply. Outgoing
 * objects are turned into bytes by Helper and passed to the abstract sendBytes. Incoming bytes are
 * handed by the subclass to onBytesReceived, which forwards them to a single
 * OnBytesReceivedListener. That dispatcher deserializes each object and routes it by class to the
 * listeners registered through the constructor or setOnObjectReceivedListener.
 */
package zalvirex.connection;

import java.io.Serializable;

import zalvirex.D;
import zalvirex.Helper;

public abstract class Connection {
	private String name;

	/**
	 * The dispatcher is built here, before any subclass constructor body runs, so a subclass that
	 * starts receiving in its own constructor already has somewhere to deliver bytes.
	 */
	public <R> Connection(String name, Class<R> cls, OnObjectReceivedListener<R> onObjectReceivedListener) {
		this.name = name;

		OnBytesReceivedListener onBytesReceivedListener1 = getOnBytesReceivedListener("inside " +this, cls, onObjectReceivedListener);
		if (onBytesReceivedListener1 == null) {
			throw new Error("onBytesReceivedListener=" + onBytesReceivedListener1);
		}
		else {
			onBytesReceivedListener = onBytesReceivedListener1;
		}
	}

	public OnBytesReceivedListener onBytesReceivedListener;

	/**
	 * Registering a second listener for the same class replaces the first. Any objects of that
	 * class that arrived earlier with no listener are delivered to this one right away.
	 */
	public <R> void setOnObjectReceivedListener(Class<R> cls, OnObjectReceivedListener<R> listener) {
		D.w("ADDING LISTENER for conn this=" + this + ", lis. of cls=" + cls);
		onBytesReceivedListener.addOnBytesReceivedListener(cls, listener);
	}
	
	public interface OnObjectReceivedListener<R> {
		/**
		 * @param object
		 * @return true if the object was processed by this listener
		 */
		boolean onObjectReceived(R object);
	}
	
	public void sendObject(Serializable object) {
		sendObject(null, object, false);
	}
	public void sendObject(String deviceId, Serializable object) {
		sendObject(deviceId, object, false);
	}
	public void sendObjectReliably(Serializable object) {
		sendObject(null, object, true);
	}
	public void sendObjectReliably(String deviceId, Serializable object) {
		sendObject(deviceId, object, true);
	}
	
	public void sendObject(Serializable object, boolean reliable) {
		sendObject(null, object, reliable);
	}
	/**
	 * Every send overload ends here. A null deviceId leaves the choice of recipients to the
	 * subclass; TcpConnection sends to all known remote devices. The reliable flag is passed
	 * through unchanged.
	 */
	public void sendObject(String deviceId, Serializable object, boolean reliable) {
		if (object == null) {
			D.w("ERROR object=" + object);
			throw new Error("Invalid object="+object);
		}
		byte[] bytes = Helper.getBytes(object);
		sendBytes(deviceId, bytes, reliable);
	}

	public abstract void sendBytes(String deviceId, byte[] bytesToSend, boolean reliable);

	public abstract void dispose();

	/**
	 * The sender's deviceId is not passed on, so listeners receive only the object.
	 */
	protected void onBytesReceived(String deviceId, byte[] bytes) {
		onBytesReceivedListener.onBytesReceived( bytes);
	}

	public static <R> OnBytesReceivedListener getOnBytesReceivedListener(String msg, Class<R> cls , 
			OnObjectReceivedListener<R> listener) {
		OnBytesReceivedListener ret = new OnBytesReceivedListener(msg);
		ret.addOnBytesReceivedListener(cls, listener);
		return ret;
	}

	@Override
	public String toString() {
		// Gives names such as "TcpConnection@1b6d3586#lobby". DirectConnection uses this string as
		// its device id.
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())+"#"+name;
	}		
}
