package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

import java.io.Serializable;

/**
 * One burning cell of a Boom. It burns as long as its boom, so it shares the boom's states.
 */
public class BoomPart extends WorldObject<BomberMaterialWorld, Boom.State, WorldObject.Info<Boom.State>> {

	Type type;

	public BoomPart() { }

	public BoomPart(BomberMaterialWorld world, TransferData data) {
		// The sent position is copied, so the part does not hold the vector of the transfer data.
		super(world, data.getPosition().cpy(), Boom.State.getDefault());
		this.type = data.getType();
	}

	/**
	 * MIDDLE is the bomb's cell, HORIZONTAL and VERTICAL are arm cells, and LEFT, RIGHT, UP and
	 * DOWN end an arm that reached the full flame length.
	 */
	public enum Type {
		MIDDLE, HORIZONTAL, VERTICAL, LEFT, RIGHT, UP, DOWN
	}

	/**
	 * What the server sends of a part, so the clients build the same boom.
	 */
	public static class TransferData implements Serializable {
		/**
		 * Server and clients must carry the same value, or the sent data cannot be read back.
		 */
		private static final long serialVersionUID = 2618826374923587212L;
		Vector3 position;
		Type type;

		public TransferData(Vector3 position, Type type) {
			// Kept as given, not copied; the part copies it when built.
			this.position = position;
			this.type = type;
		}

		public Vector3 getPosition() {
			return position;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}
	}
}
