/*
 * A world bomb that, when auto-detonating, counts unpaused seconds on a background Timer and moves
 * itself from the NONE state to BOOM after more than three ticks. The full constructor sets owner,
 * blast length, state and texture before initBomb starts the countdown. Each tick the timer task
 * checks the current state and stops the timer once it leaves NONE.
 */
package zalvirex.model;

import com.badlogic.gdx.math.Vector3;

import java.util.Timer;
import java.util.TimerTask;

import zalvirex.ExtParticleEffect;
import zalvirex.ZalvirexTextureAtlas;
import zalvirex.controller.WorldController;

public class Bomb extends WorldObject<BomberMaterialWorld, Bomb.State, WorldObject.Info<Bomb.State>> {

    public boolean isAutoBoom = true;
    public int playerId;
    public int length;
    Timer timer;
    TimerTask task;
    int timePassed;

    /**
     * Field initializers run first, so isAutoBoom is already true here and this bomb also starts a
     * countdown.
     */
    public Bomb() {
        initBomb();
    }
    public Bomb(BomberMaterialWorld model, ZalvirexTextureAtlas textures, Vector3 position, boolean isAutoBoom, int length, int playerId) {
        super(model, position, Bomb.State.getDefault());
        this.playerId = playerId;
        this.length = length;
        setStateOnly(new State.NONE());

        // Must be assigned before initBomb, which reads it to decide whether to start the timer.
        this.isAutoBoom = isAutoBoom;
        setTextureRegion(textures);
        initBomb();
    }
    protected void initBomb() {
        if (isAutoBoom)
            createTimer();
    }
    @Override
    public void updateParticleEffect() {
        super.updateParticleEffect();
        // Only NONE bombs get their effect duration reset to 300 after the base update.
        if (getState() instanceof State.NONE)
        ExtParticleEffect.setDuration(particleEffect, 300);
    }

    private void createTimer() {
        timePassed = 0;
        task = new TimerTask() {
            @Override
            public void run() {
                if (!WorldController.paused) timePassed++;
                // The countdown only acts while the state is NONE; once the state changes by other
                // means, such as a chain explosion, the timer is cancelled.
                if (getState() instanceof State.NONE) {
                    // With no pauses, ticks fire at about 1, 1001, 2001 and 3001 ms; the fourth
                    // makes timePassed 4, so BOOM comes about three seconds after creation.
                    if (timePassed > 3) {
                        setState(new State.BOOM());
                        clearTimer();
                    }
                } else {
                    clearTimer();
                }
            }
        };

        timer = new Timer();
        // First run fires after 1 ms, then every 1000 ms, so timePassed counts roughly seconds of
        // unpaused time.
        timer.schedule(task, 1, 1000);
    }
    private void clearTimer() {
        timer.cancel();
        timer.purge();
        timer = null;
    }


    public static class State extends WorldObject.State {
        State() {
            super();
        }
        /**
         * NONE passes the texture key "breath", while BOOM uses the no-key constructor.
         */
        State(String textureKey) {
            super(textureKey);
        }

        public static Bomb.State getDefault() {
            return new State.NONE();
        }

        public static class NONE extends Bomb.State {
            public NONE() {
                super("breath");
            }
        }
        public static class BOOM extends Bomb.State {
            public BOOM() {
                super();
            }
        }
    }
}
