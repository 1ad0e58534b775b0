package zalvirex.model;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import zalvirex.ExtParticleEffect;
import zalvirex.controller.Client;
import zalvirex.controller.Server;
import zalvirex.controller.WorldController;
import zalvirex.model.hiddenobject.HiddenObject;
import zalvirex.model.hiddenobject.Power;

/**
 * The bomber a person steers. The server moves it, lets it take the power-ups it walks over and
 * sends its state to the clients; it dies in flames or at an npc and wins with the last npc.
 */
public class Player extends BomberWorldObject<Player.State, Player.Info> {
	/**
	 * Tiles per second before any SpeedPower.
	 */
	public static final float SPEED = 3f;
	/**
	 * Seconds of invincibility a MysteryPower gives.
	 */
	static final int INVINCIBILITY_TIME = 10;
	/**
	 * Seconds a player lies dead before the game counts as lost.
	 */
	static final float JUST_DIED_TIME = 3f;

	/**
	 * Set by putBomb when the player puts a bomb on his tile. Movement needs no flag for it: the
	 * obstacle scan skips the player's own tile, so the player can always step off that bomb.
	 */
	public boolean isInsideBomb;
	Vector2 velocity = new Vector2();
	/**
	 * One flag per Direction, NONE included, indexed by ordinal.
	 */
	boolean[] heldDirections = new boolean[Direction.values().length];
	private Rectangle bounds;
	/**
	 * Seconds spent in JUSTDIED, measured against JUST_DIED_TIME.
	 */
	private float justDiedTime;
	/**
	 * Class of the state last sent to the clients. It starts null, so the first update always
	 * sends the state.
	 */
	private Class<? extends State> sentStateClass;
	private Timer invincibilityTimer;

	public Player() { }

	public Player(BomberMaterialWorld world, Vector3 position) {
		super(world, position, State.getDefault());
	}

	@Override
	protected void init() {
		super.init();
		// Bounds must exist before setPosition(x, y) runs, since that override moves them.
		bounds = new Rectangle(getPosition().x, getPosition().y, size, size);
	}

	/**
	 * States come as new objects, up to four times a frame, so they are compared by class. The
	 * end of a game is kept: a death only goes on DYING, JUSTDIED, LOSTGAME, and WONGAME stays.
	 * An invincible player does not start dying.
	 */
	@Override
	public void setState(State newState) {
		State state = getState();
		// Setting the same kind of state again leaves the current one in place, so a state set
		// every frame does not start over.
		if (state != null && state.getClass() == newState.getClass()) return;
		if (state instanceof State.WONGAME || state instanceof State.LOSTGAME) return;
		if (state instanceof State.DYING && !(newState instanceof State.JUSTDIED)) return;
		if (state instanceof State.JUSTDIED && !(newState instanceof State.LOSTGAME)) return;
		// Invincibility stops only the start of dying. A player already in DYING still goes on to
		// JUSTDIED.
		if (newState instanceof State.DYING && info.invincibility) return;
		super.setState(newState);
		// Only the server world sets the listener. The clients get JUSTDIED through
		// setBombermanState.
		if (newState instanceof State.DYING && world.isServerWorld) {
			// The server ends the dying animation with JUSTDIED on every world.
			ExtParticleEffect.setOnAnimationEndListener(particleEffect, new ExtParticleEffect.OnAnimationEndListener() {
				@Override
				public void onAnimationEnd() {
					// The player's place in world.players is the index every world uses for it.
					BomberMaterialWorld.setBombermanState(world.server, world.players.indexOf(Player.this), new State.JUSTDIED());
				}
			});
		}
	}

	/**
	 * Runs on the server world each frame; index is the player's place in world.players.
	 */
	public void update(Server server, int index, float deltaTime) {
		// A dead, dying or winning player neither moves nor takes power-ups.
		if (isDeadOrDying() || getState() instanceof State.WONGAME) {
			velocity.setZero();
		} else {
			move(server, index, deltaTime);
			takePowerUps(server);
		}
		if (getState() instanceof State.JUSTDIED) {
			// At a steady 60 frames a second, about 180 frames add up to 3 s.
			justDiedTime += deltaTime;
			if (justDiedTime >= JUST_DIED_TIME) {
				// This is set again on each later frame, but setState ignores a state of the same
				// class.
				BomberMaterialWorld.setBombermanState(server, index, new State.LOSTGAME());
			}
		}
		// Input and the kill of a player inside a brick set the state on the server only, so every
		// change is sent on to the clients.
		if (getState().getClass() != sentStateClass) {
			sentStateClass = getState().getClass();
			BomberMaterialWorld.setBombermanState(server, index, getState());
		}
	}

	/**
	 * Each axis is checked from where the other left the player, so a diagonal step cannot cut
	 * into the corner of a brick, and an axis without speed is left as it is. Soft bricks do not
	 * stop a player with wallpass.
	 */
	private void move(Server server, int index, float deltaTime) {
		// A velocity of (3, 0) with a deltaTime of 0.02 gives a step of (0.06, 0).
		Vector2 step = velocity.cpy().scl(deltaTime);
		Vector3 position = getPosition().cpy();
		if (step.x != 0)
			position.x += getMovableDistance(world, position, new Vector2(step.x, 0), info.wallpass, size).x;
		if (step.y != 0)
			position.y += getMovableDistance(world, position, new Vector2(0, step.y), info.wallpass, size).y;
		// Position is sent only when it changed, so a player standing still sends nothing.
		if (position.x != getPosition().x || position.y != getPosition().y) {
			setPosition(server, index, position.x, position.y);
		}
	}

	/**
	 * A power-up is taken from the player's tile once no brick covers it; the door and the
	 * tutorial marker stay where they are.
	 */
	private void takePowerUps(Server server) {
		// Rounding picks the nearest tile: x 2.5 gives 3, x 2.49 gives 2.
		int x = Math.round(getPosition().x);
		int y = Math.round(getPosition().y);
		// The map is indexed row first. Any non-zero cell has a brick over the tile.
		if (world.map[y][x] != 0) return;
		// The loop runs over a copy, so taking a power may change the world's list without
		// breaking it.
		for (HiddenObject hiddenObject : new ArrayList<HiddenObject>(world.getHiddenObjects())) {
			// Power positions are whole tile numbers, so they are compared exactly with the
			// rounded tile.
			if (hiddenObject instanceof Power && hiddenObject.getPosition().x == x && hiddenObject.getPosition().y == y
					&& !(hiddenObject.getState() instanceof HiddenObject.State.TAKEN)
					&& !(hiddenObject.getState() instanceof HiddenObject.State.DESTROYED)) {
				world.takeAndIncreasePowerUp(server, this, hiddenObject);
			}
		}
	}

	public boolean isDeadOrDying() {
		return getState() instanceof State.DYING || getState() instanceof State.JUSTDIED
				|| getState() instanceof State.LOSTGAME;
	}

	public void resetDirection() {
		for (int i = 0; i < heldDirections.length; i++) heldDirections[i] = false;
	}

	public void setDirection(Direction direction, boolean held) {
		heldDirections[direction.ordinal()] = held;
	}

	public Vector2 getVelocity() {
		return velocity;
	}

	public float getSpeed() {
		return info.speed;
	}

	public void setSpeed(float speed) {
		info.speed = speed;
	}

	public boolean hasTakenPower(Class<? extends Power> power) {
		// Powers are matched by simple class name, so two classes with the same simple name count
		// as one.
		return info.takenPowers.contains(power.getSimpleName());
	}

	public void setTakenPower(String powerSimpleClassName) {
		// Each power is kept once, however often it is taken.
		if (!info.takenPowers.contains(powerSimpleClassName)) info.takenPowers.add(powerSimpleClassName);
	}

	/**
	 * Makes the player invincible for INVINCIBILITY_TIME seconds of unpaused play; a new one
	 * starts the count again.
	 */
	public void createInvincibilityTimer() {
		// The old timer is cancelled first, so only one countdown runs and the full time starts
		// again.
		clearInvincibilityTimer();
		info.invincibility = true;
		// The java.util.Timer ticks on a thread of its own, so info.invincibility is cleared from
		// that thread.
		final Timer timer = new Timer();
		invincibilityTimer = timer;
		// Ticks every second; ticks while WorldController.paused is set do not count.
		timer.schedule(new TimerTask() {
			// With no pause, the first tick comes at 1 s and the tenth at 10 s, which ends the
			// invincibility.
			int timeLeft = INVINCIBILITY_TIME;

			@Override
			public void run() {
				if (!WorldController.paused) timeLeft--;
				if (timeLeft <= 0) {
					info.invincibility = false;
					timer.cancel();
				}
			}
		}, 1000, 1000);
	}

	private void clearInvincibilityTimer() {
		if (invincibilityTimer != null) {
			invincibilityTimer.cancel();
			invincibilityTimer = null;
		}
	}

	@Override
	public void dispose() {
		// The timer's thread is stopped, so it does not outlive the player.
		clearInvincibilityTimer();
	}

	@Override
	public void render(Batch batch) {
		// A dead player draws nothing, not even its last particle frame.
		if (getState() instanceof State.JUSTDIED || getState() instanceof State.LOSTGAME)
			return;
		super.render(batch);
	}

	public Rectangle getBounds() {
		return bounds;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The bounds follow the position; their size stays as it was.
		bounds.setX(getPosition().x);
		bounds.setY(getPosition().y);
	}

	/**
	 * Runs on the server and client worlds; the index guard skips players a world does not hold.
	 */
	private static void setPosition(final Server server, final int index, final float x, final float y) {
		server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
			@Override public void run(BomberMaterialWorld world) {
				// This runs on each world; a world that does not hold the index skips it.
				if (index < world.getPlayers().size()) world.getPlayers().get(index).setPosition(x, y);
			}
		}, false);
	}

	/**
	 * The player wins, on every world.
	 */
	public static void win(Server server, int playerIndex) {
		BomberMaterialWorld.setBombermanState(server, playerIndex, new State.WONGAME());
	}

	public enum Direction {
		LEFT, RIGHT, UP, DOWN, NONE
	}

	public static class Info extends WorldObject.Info<Player.State> {
		private static final long serialVersionUID = -3404520331218337516L;
		public int points;
		// Extra bombs and flame length; a player starts with one bomb of length one.
		public int bombs;
		public int flames;
		public int detonator;
		/**
		 * Every player starts at the base speed.
		 */
		public float speed = SPEED;
		public boolean bombpass;
		public boolean wallpass;
		public boolean flamepass;
		public boolean invincibility;
		// Simple class names of the powers taken.
		ArrayList<String> takenPowers = new ArrayList<String>();

		public Info(String cls) {
			super(cls);
		}

		public Info(Class cls, Vector3 position) {
			super(cls, position, null);
		}
	}

	public static class State extends WorldObject.State {
		@SuppressWarnings("unused")
		State() {
		}

		@SuppressWarnings("WeakerAccess")
		State(String name) {
			super(name);
		}

		public static State getDefault() {
			// Every player starts in a fresh IDLE.
			return new IDLE();
		}

		public static class IDLE extends State {
			public IDLE() {
				super("breath");
			}
		}

		public static class WALKING extends State {
			public WALKING() {
				// Uses the same animation as IDLE.
				super("breath");
			}
		}

		/**
		 * Needs an animation: its end turns the player JUSTDIED.
		 */
		public static class DYING extends State {
			public DYING() {
				super("shrink");
			}
		}

		/**
		 * Has no texture key; render draws nothing in this state.
		 */
		public static class JUSTDIED extends State {
		}

		public static class LOSTGAME extends State {
		}

		public static class WONGAME extends State {
			public WONGAME() {
				super("breath");
			}
		}
	}
}
