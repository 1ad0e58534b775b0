/*
 * Stores per-game World.Info snapshots as local files and keeps a few settings in libGDX
 * Preferences opened under the name given to the constructor. Snapshots are serialized and
 * deserialized through Helper. Each file name is built from the game id plus an optional save
 * name. Reading a named save falls back to the unnamed file for the same game. Saving is skipped
 * when the info carries no game id. The sound and TCP setters flush immediately, while putBoolean
 * leaves flushing to a later call.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;

import zalvirex.model.World;

public class SavedData {
	public static final String SAVE_NAME_PAUSED = "paused";
	
	private String soundOnKey = "soundOn";
	protected Preferences prefs;

	public SavedData(String saveName) {
		prefs = Gdx.app.getPreferences(saveName);
	}

	public World.Info getWorldInfo(String gameId) {
		return getWorldInfo(gameId, SAVE_NAME_PAUSED);
	}

	/**
	 * A null save name is rejected, so the unnamed file that getWorldInfo falls back to cannot be
	 * removed through this method.
	 */
	public void deleteWorldInfo(String gameId, String saveName) {
		if (saveName == null) {
			throw new Error("Invalid saveName=" + saveName);
		}
		FileHandle file = getSaveFile(gameId, saveName);
		if (file.exists()) {
			file.delete();
		}
	}

	public boolean saveExists(String gameId) {
		FileHandle file = getSaveFile(gameId, SAVE_NAME_PAUSED);
		// Checks only the default "paused" save, not the unnamed fallback file.
		D.w("file.exists()=" + file.exists());
		return file.exists();
	}

	public FileHandle getSaveFile(String gameId, String saveName) {
		return Gdx.files.local(getSaveFilename(gameId, saveName));
	}

	/**
	 * The lookup has three outcomes: the named file if it exists, else the unnamed one, else null.
	 * A null saveName goes straight to the unnamed file.
	 */
	public World.Info getWorldInfo(String gameId, String saveName) {
		FileHandle file = getSaveFile(gameId, saveName);
		// fall back to the save without a name
		if (saveName != null && !file.exists()) {
			file = getSaveFile(gameId, null);
		}
		byte[] bytes = file.exists() ? file.readBytes() : null;

		if (bytes == null) {
			return null;
		} else {
			return (World.Info) Helper.getObject(bytes);
		}
	}

	public void saveWorldInfo(World.Info worldInfo, String saveName) {
		D.w("saveName="+saveName);
		// The gameId check below sends a null info no further, and a null info is rejected here
		// first.
		if (worldInfo == null) {
			throw new Error("Invalid info="+worldInfo);
		}
		if (worldInfo.gameId == null) {
			D.w("this is a client device, do not save");
			return;
		}
		byte[] bytes = Helper.getBytes(worldInfo);
		// With append false the file is overwritten, so each save name holds one snapshot per
		// game.
		getSaveFile(worldInfo.gameId, saveName).writeBytes(bytes, false);
	}

	String getSaveFilename(String gameId, String saveName) {
		return gameId.replace(":", "_") + 
				(saveName != null ? "__" + saveName : "") + ".sav";
	}

	public boolean getSoundOn() {
		// Sound defaults to on when the key has never been written.
		return prefs.getBoolean(soundOnKey, true);
	}

	public void saveSoundOn(boolean soundOn) {
		prefs.putBoolean(soundOnKey, soundOn);
		prefs.flush();
	}

	public String getTcpIp() {
		// Returns "?" until setTcpIp has stored an address.
		return prefs.getString("tcp_ip", "?");
	}

	public void setTcpIp(String tcpIp) {
		prefs.putString("tcp_ip", tcpIp);
		prefs.flush();
	}

	public void setTcpPort(int tcpPort) {
		prefs.putInteger("tcp_port", tcpPort);
		prefs.flush();
	}

	public boolean getBoolean(String key, boolean def) {		
		return prefs.getBoolean(key, def);
	}

	public void putBoolean(String key, boolean val) {		
		// Unlike the other setters this does not call flush, so the value reaches storage only
		// when a later flush runs on the same Preferences.
		prefs.putBoolean(key, val);
	}

	public void checkSettings() {
	}

	public void saveDefaultSettings() {
	}
}
