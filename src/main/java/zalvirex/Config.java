/*
 * Holds UI colours, labels and flags, which getNewConfig reads with libGDX Json from the internal
 * file data/skin/config.json.
 */
package zalvirex;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Json;

public class Config {
	public Color padBackgroundColor = Color.BLACK;
	public Color menuBackgroundColor = Color.WHITE;
	public Color gameMarginColor = Color.WHITE;
	public Color gameBackgroundColor = Color.WHITE;
	public Color gameTextColor = Color.BLACK;

	public String appName;
	public String devName;
	public String pointsLabel;
	public String stageLabel;
	public Color padIconColor;
	public Color menuIconColor;
	public float marginLabelsPadding;
	public boolean edit;
	public String font;

	/**
	 * Without the file every field keeps its initialiser, so the strings and icon colours stay
	 * null. With the file, keys missing from the JSON also keep their defaults.
	 */
	public static Config getNewConfig() {
		Json json = new Json();
		FileHandle configFile = Gdx.files.internal("data/skin/"+"config.json");
		Config config;
		if(!configFile.exists())config = new Config();
		else config = json.fromJson(Config.class, configFile);
		return config;
	}

}
