package zalvirex.model;

import zalvirex.MaterialZalvirex;
import zalvirex.SavedData;
import zalvirex.screen.GameScreen;
import zalvirex.view.MaterialWorldRenderer;

/**
 * World drawn by a MaterialWorldRenderer. On its own it holds no objects; subclasses generate the
 * level and score the players.
 */
public class MaterialWorld<I extends World.Info> extends World<MaterialWorldRenderer, I> {
	/**
	 * Passed to the level generator, which lets the screen pick each player's texture.
	 */
	protected GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener;

	public MaterialWorld(MaterialZalvirex game, SavedData prefs, int playersCount, boolean isServerWorld,
						 GameScreen.UpdatePlayerInfoTextureListener updatePlayerInfoTextureListener, int width, int height) {
		// The listener is held here, not passed up, so subclasses can hand it to the level
		// generator.
		super(game, prefs, playersCount, isServerWorld, width, height);
		this.updatePlayerInfoTextureListener = updatePlayerInfoTextureListener;
	}

	/**
	 * A world without players' scores counts 0 for everyone.
	 */
	public int getPoints(int playerIndex) {
		// Gives 0 for any index, including one with no player.
		return 0;
	}
}
