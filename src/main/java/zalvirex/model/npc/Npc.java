package zalvirex.model.npc;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.Random;

import zalvirex.D;
import zalvirex.ExtParticleEffect;
import zalvirex.controller.Client;
import zalvirex.controller.Server;
import zalvirex.model.Bomb;
import zalvirex.model.BomberMaterialWorld;
import zalvirex.model.BomberWorldObject;
import zalvirex.model.Brick;
import zalvirex.model.Player;
import zalvirex.model.WorldObject;

/**
 * Enemy that wanders tile by tile, turns at walls and bombs, chases players in sight when
 * aggressive, and kills a player it overlaps closely.
 */
public abstract class Npc extends BomberWorldObject<Npc.State, WorldObject.Info<Npc.State>> {

	/**
	 * Static, so the value written by the most recent subclass init applies to every Npc.
	 */
	public static float SPEED = 2;
	public Direction direction;
	
	protected Rectangle bounds;
	
	// set by subclasses
	protected int points = 0;

	public Npc() { }

	
	public Npc(BomberMaterialWorld world, Vector3 position) {
		super(world, position, State.getDefault());
	}
	
	
	@Override
	public void init() {
		super.init();
		// Bounds must exist before setPosition(x, y) runs, since that override moves them.
		bounds = new Rectangle();
		bounds.width = size;
		bounds.height = size;
		direction = Direction.NONE;
	}
	
	@Override
	public void setStateOnly(State newState) {
		D.w("newState=" + newState);
		super.setStateOnly(newState);
	}
	
	@Override
	public void setState(State newState) {
		// Reference comparison: a freshly built state of the same type still counts as a change.
		if(getState() != newState) {
			super.setState(newState);
			// When the dying animation ends, switch to DEAD through setStateOnly, so this override
			// is not entered again.
			if(newState instanceof State.DYING) {
				ExtParticleEffect.setOnAnimationEndListener(particleEffect, new ExtParticleEffect.OnAnimationEndListener() {
					@Override public void onAnimationEnd() { Npc.this.setStateOnly(new Npc.State.DEAD()); }
				});
			}
		}
	}
	
	@Override
	public void updateParticleEffect() {
		super.updateParticleEffect();
		if(getState() instanceof Npc.State.MOVING) {
			// A moving Npc keeps its particle effect at a 400 duration on every update.
			ExtParticleEffect.setDuration(particleEffect, 400);
		}
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	/**
	 * true forces a direction different from the current one; false picks any direction and
	 * restarts the tick counter.
	 */
	public void changeDirection(boolean newDir) {
		if(newDir) {
			//Pick a direction different from the current one
			Direction newDirection;
			do {
				newDirection = getRandomDirection();
			} while(newDirection == direction);
			direction = newDirection;
		} else {
			direction = getRandomDirection();
		}
		if(!newDir) {
			counter = 0;
		}
		
		// Velocity is zeroed first so only the axis of the new direction carries speed.
		stopMoving();
		if(direction == Direction.UP) {
			getVelocity().y = SPEED;
			direction = Direction.UP;
		} else if (direction == Direction.DOWN) {
			getVelocity().y = -SPEED;
		} else if (direction == Direction.RIGHT) {
			getVelocity().x = SPEED;
		} else if (direction == Direction.LEFT) {
			getVelocity().x = -SPEED;
		}
	}
	
	Random generator = new Random();
	public Direction getRandomDirection() {
		// nextInt(4) gives 0..3, so rand is 1..4 and each direction is equally likely.
		int rand = generator.nextInt(4) + 1;
		switch(rand) {
		case 1: return Direction.UP;
		case 2: return Direction.DOWN;
		case 3: return Direction.RIGHT;
		default:return Direction.LEFT;
		}
	}
	
	boolean isAggressive = false;
	
	protected int counter = 0;
	/**
	 * Called each tick while MOVING: chase a visible player, else wander, then react to bombs and
	 * walls.
	 */
	public void changeDirection(float delta) {

		//Check if we can see a bomberman to go after him
		Player bomber = getBombermanInSight();
		if(bomber != null){
			stopMoving();
			goToPlayer(bomber, delta, SPEED);
			
		//Npc counter for the change of a direction
		} else {
			counter++;
			//Calculation to work on every tile
			//Check if Npc is on a tile and has been for some ticks
			if(Math.abs(getPosition().x - (int) getPosition().x) / ((int)getPosition().x) < 0.01 && 
					Math.abs(getPosition().y - (int) getPosition().y) / ((int)getPosition().y) < 0.01 && 
					counter>50){
				// Reached only after more than 50 ticks since the counter was last reset.
				changeDirection(false); //Change the moving direction
			}
		}
		
		//Check if Npc colide a bomb
		checkBombColision();
		
		//Check direction of around blocks to change direction if is possible
		checkBlockColision(false, delta, SPEED);
	}
	
	
	/**
	 * Players are killed only while MOVING or IDLE; any other state stops the Npc in place.
	 */
	public void update(Server server, final int index, float deltaTime) {
		if(getState() instanceof Npc.State.MOVING || getState() instanceof Npc.State.IDLE) {
			
			Player bomber = getKillableBomber();
			if(bomber != null){
				// kill bomber
				BomberMaterialWorld.setBombermanState(server, world.players.indexOf(bomber), new Player.State.DYING());
				stopMoving();
			}else{
				if(getState() instanceof Npc.State.MOVING) changeDirection(deltaTime);
			}
		} else {
			stopMoving();
		}
		// Per-tick displacement; for example speed 2 and deltaTime 0.016 give 0.032 tiles.
		Vector2 movementVector = velocity.cpy().scl(deltaTime);
		if (getState() instanceof Npc.State.MOVING) {
			// only collision detection if we are actually moving
			movementVector = getMovableDistance(world, getPosition(), movementVector, false, size);
			// No possible movement means the way is blocked, so force a different direction.
			if (movementVector.x == 0 && movementVector.y == 0) changeDirection(true);
		}
		// The new position is applied through the server to the client world by index.
		setPosition(server, index, getPosition().x + movementVector.x, getPosition().y + movementVector.y);
	}


	@Override
	public void setPosition(float x, float y){
		super.setPosition(x, y);
		bounds.setX(getPosition().x);
		bounds.setY(getPosition().y);
	}

	Vector2 velocity = new Vector2();
	public Vector2 getVelocity() {
		return velocity;
	}
	protected void stopMoving() {
		getVelocity().x = 0;
		getVelocity().y = 0;
	}
	
	/**
	 * Collision detection with blocks
	 * @param passable whether bricks can be passed through
	 */
	private void checkBlockColision(boolean passable, float deltaTime, float deltaVelocity){
		
		// blockStatus[r][c]: row 0 is the map row above (j+1), column 0 is the tile to the left; 1
		// means blocked, and cells off the map count as 1.
		int[][] blockStatus = new int[3][3];
		//We calculate how many blocks we have around the Npc (row 0 is the row above it)
		int i = (int)getPosition().x;
		int j = (int)getPosition().y;
		for(int k=-1; k<=1; k++){
			for(int l=-1; l<=1; l++) {
				//Check array positions
				if(j-k<0 || l+i<0 || j-k>=world.map.length || l+i>=world.map[j-k].length){
					//This position is not in the array map
					blockStatus[1+k][1+l] = 1;
				}else{
					//Is in a block or trespassable block?
					if(world.map[j-k][l+i] == 2){
						//Check the property of brick if the Npc can pass through
						//If true, we set the variable in blockstatus to 0
						//False -> 1
						blockStatus[1+k][1+l] = ((passable)?0:1);
					}else{
						//Is a block
						blockStatus[1+k][1+l] = world.map[j-k][l+i];
					}
				}
			}
		}
		
		//Has Npc a direction to move?
		//If not, try to get one
		if(direction == Direction.NONE) {
			// A Npc without a direction gets a new one before its offset in the tile is checked.
			changeDirection(true);
		}
		
		boolean changed = true;
		
		//Dependent from the direction, we have to check the offset of the Npc inside its tile
		//Delta is twice the distance moved per frame
		float delta = deltaTime * deltaVelocity * 2;
		
		//UP?
		if(direction == Direction.UP){
			if(getPosition().y-j > delta){
				//Offset is more than delta
				if(blockStatus[0][1] == 1){
					//Pick another direction
					changeDirection(true);
					changed = false;
				}else{
					if(blockStatus[0][2] == 1 && getPosition().x-i>delta){
						changeDirection(true);
						changed = false;
					}
				}
			}
		}
		
		//DOWN?
		if(direction == Direction.DOWN){
			if(getPosition().y-j < delta){
				//Offset is less than delta
				if(blockStatus[2][1] == 1){
					//Pick another direction
					changeDirection(true);
					changed = false;
				}else{
					if(blockStatus[2][2] == 1 && getPosition().x-i>delta){
						changeDirection(true);
						changed = false;
					}
				}
			}
		}
		
		//RIGHT?
		if(direction == Direction.RIGHT){
			if(getPosition().x-i > delta){
				//Offset is more than delta
				if(blockStatus[1][2] == 1){
					//Pick another direction
					changeDirection(true);
					changed = false;
				}else{
					if(blockStatus[0][2] == 1 && getPosition().y-j>delta){
						changeDirection(true);
						changed = false;
					}
				}
			}
		}
		
		//LEFT?
		if(direction == Direction.LEFT){
			if(getPosition().x-i < delta){
				//Offset is less than delta
				if(blockStatus[1][0] == 1){
					//Pick another direction
					changeDirection(true);
					changed = false;
				}else{
					if(blockStatus[0][0] == 1 && getPosition().y-j>delta){
						changeDirection(true);
						changed = false;
					}
				}
			}
		}
		
		//Direction was changed: check if the new direction is blocked as well
		if(!changed){
			// Re-check the new direction with the same tests; if it is also blocked, the Npc stops
			// with direction NONE.
			boolean blocked = true;
			//Go up !
			if(direction == Direction.UP){
				if(getPosition().y-j > delta){
					//Offset is more than delta
					if(blockStatus[0][1] == 1){
						//Still blocked
					}else{
						if(blockStatus[0][2] == 1 && getPosition().x-i>delta){
							//Still blocked
						}else{
							blocked = false;
						}
					}
				}else{
					//We have to move up, in this case we want not to go down
					blocked = false;
				}
			}
			
			//Go down!
			if(direction == Direction.DOWN){
				if(getPosition().y-j < delta){
					//Offset is less than delta
					if(blockStatus[2][1] == 1){
						//Still blocked
					}else{
						if(blockStatus[2][2] == 1 && getPosition().x-i>delta){
							//Still blocked
						}else{
							blocked = false;
						}
					}
				}else{
					//We have to move down, in this case we want not to go up
					blocked = false;
				}
			}
			
			//Go right!
			if(direction == Direction.RIGHT){
				if(getPosition().x-i > delta){
					//Offset is more than delta
					if(blockStatus[1][2] == 1){
						//Still blocked
					}else{
						if(blockStatus[0][2] == 1 && getPosition().y-j>delta){
							//Still blocked
						}else{
							blocked = false;
						}
					}
				}else{
					//We have to move right, in this case we want not to go left
					blocked = false;
				}
			}
			
			//Go left!
			if(direction == Direction.LEFT){
				if(getPosition().x-i < delta){
					//Offset is less than delta
					if(blockStatus[1][0] == 1){
						//Still blocked
					}else{
						if(blockStatus[0][0] == 1 && getPosition().y-j>delta){
							//Still blocked
						}else{
							blocked = false;
						}
					}
				}else{
					//We have to move left, in this case we want not to go right
					blocked = false;
				}
			}
			
			//No free direction
			if(blocked){
				stopMoving();
				direction = Direction.NONE;
			}
		}
	}


	/**
	 * True when the fractional part of x is below delta, meaning the Npc sits close to a tile
	 * column.
	 */
	public boolean checkX(float delta){
		return (getPosition().x-(int)getPosition().x < delta);
	}


	/**
	 * True when the fractional part of y is below delta.
	 */
	public boolean checkY(float delta){
		return (getPosition().y-(int)getPosition().y < delta);
	}

	
	/**
	 * Positions are rounded to whole tiles; the Npc turns toward the player only when aligned with
	 * a tile, otherwise it first moves back onto the rounded column or row.
	 */
	public void goToPlayer(Player player, float deltaTime, float deltaVelocity){
		int bombmanX = Math.round(player.getPosition().x);
		int bombmanY = Math.round(player.getPosition().y);
		int npcX = Math.round(this.getPosition().x);
		int npcY = Math.round(this.getPosition().y);
		float delta = deltaTime * deltaVelocity * 2;
		
		
		if(bombmanX == npcX){
			if(checkX(delta)){
				if(bombmanY > npcY){
					direction = Direction.UP;
					getVelocity().y = deltaVelocity;
				}else{
					direction = Direction.DOWN;
					getVelocity().y = -deltaVelocity;
				}
			}else{
				//Npc has overstepped then he move in other direction on the same y row
				if(getPosition().x-npcX > 0){
					direction = Direction.LEFT;
					getVelocity().x = -deltaVelocity;
				}
				if(getPosition().x-npcX < 0){
					direction = Direction.RIGHT;
					getVelocity().x = deltaVelocity;
				}
			}
		}
		
		if(bombmanY == npcY){
			if(checkY(delta)){
				if(bombmanX > npcX){
					direction = Direction.RIGHT;
					getVelocity().x = deltaVelocity;
				}else{
					direction = Direction.LEFT;
					getVelocity().x = -deltaVelocity;
				}
			}else{
				//Npc has overstepped then he can goes in other direction on the same x row
				if(getPosition().y-npcY > 0){
					direction = Direction.DOWN;
					getVelocity().y = -deltaVelocity;
				}
				if(getPosition().y-npcY < 0){
					direction = Direction.UP;
					getVelocity().y = deltaVelocity;
				}
			}
		}
	}
	
	/**
	 * Collision detection to check if the Npc colides against a bomb
	 */
	protected void checkBombColision() {
		float positionX = this.getPosition().x;
		float positionY = this.getPosition().y;
		for(Bomb b : world.getBombs()){
			
			float bombPosX = b.getPosition().x;
			float bombPosY = b.getPosition().y;
			
			//UP?
			if(direction == Direction.UP){
				if(positionY + size*1.1 > bombPosY && 
						positionY + size*1.1 < bombPosY + size){
					if(positionX+size*0.4 > bombPosX &&
							positionX + size*0.4f < bombPosX + size){
						changeDirection(true);
					}
				}
			}
			
			//DOWN?
			if(direction == Direction.DOWN){
				if(positionY - size*0.2 > bombPosY && 
						positionY - size*0.2 < bombPosY + size){
					if(positionX+size*0.4 > bombPosX &&
							positionX + size*0.4f < bombPosX + size){
						changeDirection(true);
					}
				}
			}
			
			//RIGHT?
			if(direction == Direction.RIGHT){
				if(positionY + size*0.4 > bombPosY &&
						positionY + size*0.4 < bombPosY + size){
					if(positionX + size*1.1 > bombPosX &&
							positionX + size*1.1 < bombPosX + size){
						changeDirection(true);
					}
				}
			}
			
			//LEFT?
			if(direction == Direction.LEFT){
				if(positionY + size*0.4 > bombPosY &&
						positionY + size*0.4 < bombPosY + size){
					if(positionX - size*0.1 > bombPosX &&
							positionX - size*0.1 < bombPosX + size){
						changeDirection(true);
					}
				}
			}
		}
	}
	
	
	/**
	 * Only aggressive Npcs look for players; the first player in sight is returned.
	 */
	protected Player getBombermanInSight() {
		if (isAggressive) {
			for (Player p : world.players)
				if (isBombermanInSight(p)) return p;
		}
		return null;
	}
	
	/**
	 * Needs the same rounded row or column; a brick in between clears the flag, while a bomb in
	 * between returns false at once.
	 */
	protected boolean isBombermanInSight(Player p){
		int bombmanX = Math.round(p.getPosition().x);
		int bombmanY = Math.round(p.getPosition().y);
		int npcX = Math.round(this.getPosition().x);
		int npcY = Math.round(this.getPosition().y);

		/*Check Npc line of sight*/
		//Check the Npc and bomberman are on the same row or column
		if(bombmanX == npcX || bombmanY == npcY){
			boolean clear = true;

			//Have we a element between Npc and Bomberman?
			for(Brick b : world.getBlocks()){
				//Check for a block on the vertical line of sight
				if(b.getPosition().y > npcY &&
						b.getPosition().y < bombmanY ||
						b.getPosition().y < npcY && 
						b.getPosition().y > bombmanY){
					if(Math.round(b.getPosition().x) == npcX){
						clear = false;
						break;
					}
				}
				//Check for a block on the horizontal line of sight
				if(b.getPosition().x > npcX && 
						b.getPosition().x < bombmanX ||
						b.getPosition().x < npcX && 
						b.getPosition().x > bombmanX){
					if(Math.round(b.getPosition().y) == npcY){
						clear = false;
						break;
					}
				}
			}
			//Check for any bomb
			for(Bomb bomb : world.getBombs()){
				//Check for a vertical line of sight with a bomb
				if(bomb.getPosition().y > npcY &&
						bomb.getPosition().y < bombmanY ||
						bomb.getPosition().y < npcY &&
						bomb.getPosition().y > bombmanY){
					if(Math.round(bomb.getPosition().x) == npcX){
						return false;
					}
				}
				//Check for a horizontal line of sight with a bomb
				if(bomb.getPosition().x > npcX &&
						bomb.getPosition().x < bombmanX ||
						bomb.getPosition().x < npcX &&
						bomb.getPosition().x > bombmanX){
					if(Math.round(bomb.getPosition().y) == npcY){
						return false;
					}
				}
			}
			return clear;
		}
		return false;
	}
	
	protected Player getKillableBomber() {
		for(Player p : world.players) {
			if (canKillBomber(p)) return p;
		}
		return null;
	}
	
	
	/**
	 * Requires bounds to overlap and the centres to be closer than half a tile size.
	 */
	protected boolean canKillBomber(Player p) {
		if(bounds.overlaps(p.getBounds())){
			if(Math.sqrt((p.getPosition().x - this.getPosition().x) * (p.getPosition().x - this.getPosition().x) +
					(p.getPosition().y - this.getPosition().y) * (p.getPosition().y - this.getPosition().y)) < size/2f){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs on the client world; the index guard skips Npcs that no longer exist there.
	 */
	private static void setPosition(final Server server, final int index, final float x, final float y) {
		server.runOnClient(new Client.WorldRunnable<BomberMaterialWorld>() {
			@Override public void run(BomberMaterialWorld world) {
				if (index < world.getNpcs().size()) world.getNpcs().get(index).setPosition(x, y);
			}
		}, false);
	}
	
	
	public int getPoints() { return points; }
	
	
	public enum Direction {
		LEFT, RIGHT, UP, DOWN, NONE
	}
	
	public static class State extends WorldObject.State {
		@SuppressWarnings("unused") State() { }
		@SuppressWarnings("WeakerAccess") State(String name) { super(name); }
		
		public static State getDefault() { return new MOVING(); }
		
		
		public static class MOVING extends State {
			public MOVING() { super("breath"); }
		}
		
		public static class DEAD extends State {
		}
		
		public static class DYING extends State {
			public DYING() { super("shrink"); }
		}
		
		public static class IDLE extends State {
			public IDLE() { super("breath"); }
		}
	}
}
