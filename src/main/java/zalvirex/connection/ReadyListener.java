/*
 * Runs the lobby handshake that decides when every player is ready and which player id each device
 * gets. Each device calls notifyPlayerAsReady. The server records itself directly, while clients
 * send a SetAsReadyMessage over the connection. The server keeps readyDevices in arrival order and
 * confirms each remote device with a ReadyConfirmationMessage. Once the count reaches
 * playersCount, it builds one game id from all device ids and sends each remote device an
 * AllAreReadyMessage whose player id is that device's index, calling onAllReady locally for
 * itself. setConnection must be called before any message is sent.
 */
package zalvirex.connection;

import java.io.Serializable;
import java.util.ArrayList;

import zalvirex.D;

public class ReadyListener implements Connection.OnObjectReceivedListener {
	Connection connection;
	public ArrayList<String> readyDevices = new ArrayList<String>();
	/**
	 * Set by notifyPlayerAsReady; decides whether incoming SetAsReadyMessages are counted and
	 * whether server-only messages are rejected.
	 */
	public boolean isServerDevice = false;
	private OnAllReadyListener onAllReadyListener;
	private OnReadyConfirmedListener onReadyConfirmedListener;
	public String deviceId;
	public int playersCount;

	public interface OnReadyConfirmedListener {
		void onReadyConfirmed();
	}

	public interface OnAllReadyListener {
		void onAllReady(String gameId, int playersCount, int playerId);
	}

	public interface ReadyMessage {

	}

	public static class SetAsReadyMessage implements ReadyMessage, Serializable {
		public SetAsReadyMessage(String deviceId2) {
			deviceId = deviceId2;
		}

		public String deviceId;
	}

	public static class ReadyConfirmationMessage implements ReadyMessage, Serializable {

	}

	public static class AllAreReadyMessage implements ReadyMessage, Serializable {
		public AllAreReadyMessage(String gameId1, int playersCount1, int playerId1) {
			gameId = gameId1;
			playersCount = playersCount1;
			playerId = playerId1;
		}
		public String gameId;
		public int playersCount;
		public int playerId;
	}

	public ReadyListener(OnReadyConfirmedListener onReadyConfirmedListener,
			OnAllReadyListener onAllReadyListener) {
		this.onReadyConfirmedListener  = onReadyConfirmedListener;
		this.onAllReadyListener = onAllReadyListener;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * On the server, playersCount is the target that areAllDevicesReady compares against. On a
	 * client it is only stored.
	 */
	public void notifyPlayerAsReady(String deviceId2, boolean isServerDevice2, int playersCount1) {
		isServerDevice = isServerDevice2;
		deviceId = deviceId2;
		playersCount = playersCount1;
		if (isServerDevice2) {
			setPlayerAsReady(deviceId2);
		} else {
			connection.sendObjectReliably(new SetAsReadyMessage(deviceId2));
		}
	}

	/**
	 * Returning false for an unrecognised type makes OnBytesReceivedListener throw, so this
	 * listener must only be registered for ReadyMessage objects.
	 */
	public boolean onObjectReceived(Object object2) {
		D.w("object=" + object2);
		if (object2 instanceof SetAsReadyMessage) {
			SetAsReadyMessage readyMessage = (SetAsReadyMessage) object2;
			D.w("readyMessage.deviceId=" + readyMessage.deviceId);
			D.w("isServerDevice=" + isServerDevice);
			setPlayerAsReady(readyMessage.deviceId);
		} else if (object2 instanceof AllAreReadyMessage) {
			if (isServerDevice) {
				throw new Error("Invalid isServerDevice="+isServerDevice
						+ ", send only from server to clients");
			}
			
			AllAreReadyMessage allAreReadyMessage = (AllAreReadyMessage) object2;
			onAllReadyListener.onAllReady(allAreReadyMessage.gameId, 
					allAreReadyMessage.playersCount, allAreReadyMessage.playerId);
		} else if (object2 instanceof ReadyConfirmationMessage) {
			if (isServerDevice) {
				throw new Error("Invalid isServerDevice="+isServerDevice
						+ ", send only from server to clients");
			}
			onReadyConfirmedListener.onReadyConfirmed(); 
		} else {
			D.w("Connection listener not changed! Received object=" + object2);
			return false;
		}
		return true;
	}

	/**
	 * A device id that is already listed is rejected, so each device can report ready only once.
	 */
	protected synchronized void setPlayerAsReady(String deviceId1) {
		D.w("deviceId=" + deviceId1);
		
		if (readyDevices.indexOf(deviceId1) != -1) {
			throw new Error("Device " + deviceId1 + " already sent SetAsReadyMessage");
		}
		
		readyDevices.add(deviceId1);
		D.w("isServerDevice=" + isServerDevice);
		if (isServerDevice) {
			// The server's own entry gets no confirmation message, since deviceId holds this
			// device's own id.
			if (!deviceId1.equals(deviceId)) {
				connection.sendObjectReliably(deviceId1, new ReadyConfirmationMessage());
			}
			if (areAllDevicesReady()) {
				D.w("all players are ready");
				notifyAllAsReady();
			} else {
				D.w("not all players are ready");
			}
		} else {
			D.w(("is client, do nothing"));
		}
	}

	public void notifyAllAsReady() {
		// When reached through setPlayerAsReady the list size already equals playersCount.
		playersCount = readyDevices.size();
		for (String deviceId1 : readyDevices) {
			// For readyDevices ["A", "B", "C"] this yields gameId "A__B__C" on every pass of the
			// loop. A gets player id 0, B gets 1 and C gets 2.
			String gameId = getGameId();
			int playerId1 = readyDevices.indexOf(deviceId1);
			if (deviceId1.equals(deviceId)) {				
				onAllReadyListener.onAllReady(gameId, playersCount, playerId1);
			} else {
				AllAreReadyMessage allAreReadyMessage = 
						new AllAreReadyMessage(gameId, playersCount, playerId1);
				connection.sendObjectReliably(deviceId1, allAreReadyMessage);
			}
		}
	}

	private String getGameId() {
		// Ids are joined with "__" in arrival order, so every device receives the same string.
		String gameId = "";
		for (int i=0; i<readyDevices.size(); i++) {
			String readyDeviceId1 = readyDevices.get(i);
			if (gameId.length() > 0) {
				gameId += "__";
			}
			gameId += readyDeviceId1;
		}
		D.w("gameId=" + gameId);
		return gameId;
	}

	boolean areAllDevicesReady() {
		D.w("readyDevices.size()=" + readyDevices.size());
		D.w("playersCount=" + playersCount);
		// Exact equality means the all-ready step runs when the count is hit, not for devices
		// added after it.
		return readyDevices.size() == playersCount;
	}

	public void dispose() {
		connection = null;
	}
}
