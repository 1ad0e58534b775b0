package zalvirex.model;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/**
 * Base class for objects in the bomber world. It also holds the tile collision checks that every
 * moving object uses.
 */
public class BomberWorldObject<S extends WorldObject.State, I extends WorldObject.Info<S>> extends WorldObject<BomberMaterialWorld, S, I> {

    public BomberWorldObject() {
        super();
    }

    public BomberWorldObject(BomberMaterialWorld world, Vector3 position) {
        super(world, position);
    }

    public BomberWorldObject(BomberMaterialWorld world, Vector3 position, S state) {
        super(world, position, state);
    }

    /**
     * Limits one move step so the object stops offsetFromwall short of the first obstacle found in
     * its path. Only the row and column of the rounded current tile are scanned, on the side the
     * object moves to (both sides for an axis without speed). If no obstacle is
     * hit, the full velocity is returned. For example, at x=3.0 moving +1.5 with a wall at 5 and
     * an offset of 1, distance.x becomes 1.0.
     */
    public static Vector2 getMovableDistance(BomberMaterialWorld world, Vector3 position, Vector2 velocity, boolean insideBomb, float offsetFromwall) {
        float fx = position.x + velocity.x;
        float fy = position.y + velocity.y;
        int ix = Math.round(position.x);
        int iy = Math.round(position.y);
        Vector2 distance = velocity.cpy();
        for (int x = ix - 1; velocity.x <= 0 && x >= (int) fx; x--) {
            if (isObstacleAt(world, x, iy, insideBomb)) {
                distance.x = x - position.x + offsetFromwall;
                break;
            }
        }
        for (int x = ix + 1; velocity.x >= 0 && x <= (int) Math.ceil(fx); x++) {
            if (isObstacleAt(world, x, iy, insideBomb)) {
                distance.x = x - position.x - offsetFromwall;
                break;
            }
        }
        for (int y = iy - 1; velocity.y <= 0 && y >= (int) fy; y--) {
            if (isObstacleAt(world, ix, y, insideBomb)) {
                distance.y = y - position.y + offsetFromwall;
                break;
            }
        }
        for (int y = iy + 1; velocity.y >= 0 && y <= (int) Math.ceil(fy); y++) {
            if (isObstacleAt(world, ix, y, insideBomb)) {
                distance.y = y - position.y - offsetFromwall;
                break;
            }
        }
        // An obstacle found beyond the step must not lengthen the move, so the distance is capped
        // at the velocity.
        if (velocity.x > 0 && distance.x > velocity.x || velocity.x < 0 && distance.x < velocity.x) {
            distance.x = velocity.x;
        }
        if (velocity.y > 0 && distance.y > velocity.y || velocity.y < 0 && distance.y < velocity.y) {
            distance.y = velocity.y;
        }
        return distance;
    }

    protected static boolean isObstacleAt(BomberMaterialWorld world, int x, int y, boolean insideBomb) {
        return isBrickAt(world.map, x, y, insideBomb) || isBombAt(world, x, y);
    }

    private static boolean isBombAt(BomberMaterialWorld world, int x, int y) {
        for (Bomb bomb : world.getBombs()) {
            // Exact float equality is used here, so only a bomb whose position is exactly on this
            // whole tile counts.
            if (bomb.getPosition().x == x && bomb.getPosition().y == y) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isBrickAt(int[][] map, int x, int y, boolean insideBomb) {
        int valueInsideMap;
        // A cell past the right or bottom edge counts as a wall. Negative indexes are not checked
        // here.
        if (y < map.length && x < map[y].length) {
            if (map[y][x] == 2) {
                if (insideBomb) {
                    valueInsideMap = 0; // soft brick shouldn't be an obstacle
                } else {
                    valueInsideMap = 1;
                }
            } else {
                valueInsideMap = map[y][x];
            }
        } else {
            valueInsideMap = 1;
        }
        return valueInsideMap > 0;
    }

}
