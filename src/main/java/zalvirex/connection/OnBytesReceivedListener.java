/*
 * Turns received byte messages back into objects and passes each one to the listener registered
 * for a class the object is an instance of. Objects with no matching listener are queued. They are
 * delivered when a listener for a matching class is added. Both onBytesReceived and
 * addOnBytesReceivedListener synchronize on this instance, so delivery and registration never
 * interleave.
 */
package zalvirex.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import zalvirex.D;
import zalvirex.Helper;

class OnBytesReceivedListener {
	private final HashMap<Class<?>, Connection.OnObjectReceivedListener> onObjectReceivedListeners = new HashMap<Class<?>, Connection.OnObjectReceivedListener>();
	/**
	 * Holds objects in arrival order until a listener for their class is registered.
	 */
	private ArrayList<Object> unprocessedReceivedObjectMessages = new ArrayList<Object>();
	String name;

	public OnBytesReceivedListener(String msg) {
		this.name = msg;
	}

	@SuppressWarnings("unchecked")
	synchronized void onBytesReceived(byte[] bytes) {
		if (bytes == null) {
			throw new Error("Invalid bytes="+bytes);
		}
		if (bytes.length == 0) {
			throw new Error("Invalid bytes.length="+bytes.length);
		}
		Object object = Helper.getObject(bytes);		
		
		if (object == null) {
			throw new Error("Invalid object="+object+", bytes.length="+bytes.length+", bytes=@"+new String(bytes)+"@");
		}
		// When more than one registered class matches, such as an interface and its implementing
		// class, the listener used is the one reached last in the HashMap's iteration order.
		Connection.OnObjectReceivedListener listener = null;

		synchronized (onObjectReceivedListeners) {
			Set<Class<?>> classes = onObjectReceivedListeners.keySet();
			for (Class cls : classes) {
				if (cls.isInstance(object)) {
					listener = onObjectReceivedListeners.get(cls);
				}
			}
		}
		if (listener == null) {
			D.w("WILL PROCCESS LATER: no onObjectReceivedListeners set to process message object=" + object);
			unprocessedReceivedObjectMessages.add(object);
			return;
		}
		// An exception from the listener is only logged, which leaves messageProcessed false. That
		// case, like a listener returning false, ends in the Error below on the receiving thread.
		boolean messageProcessed = false;
		try {
			messageProcessed = listener.onObjectReceived(object);
		} catch (Throwable e) {
			D.w("ERROR (adding to unprocessedReceivedObjectMessages) e=" + e + "; object=" + object);
			e.printStackTrace();
		}
		if (!messageProcessed) {
			throw new Error("Message was not processed object="+object + " by onObjectReceivedListener=" + listener);
		}
	}

	synchronized <R> void addOnBytesReceivedListener(Class<R> cls, Connection.OnObjectReceivedListener<R> listener) {
		synchronized (onObjectReceivedListeners) {
			// put replaces any earlier listener for exactly this class.
			onObjectReceivedListeners.put(cls, listener);
		}
		
		D.w("(previously)unprocessedReceivedObjectMessages.size()=" + unprocessedReceivedObjectMessages.size());
		// Iterates over a copy because matching objects are removed from the list during the loop.
		// The listener's return value is not checked on this path.
		for (Object object : new ArrayList<Object>(unprocessedReceivedObjectMessages)) {
			if (cls.isInstance(object)) {
				unprocessedReceivedObjectMessages.remove(object);
				D.w("Processing now(later than when added): " + object);
				listener.onObjectReceived((R) object);
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())+"#"+name;
	}
}
