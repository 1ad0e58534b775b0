/*
 * Android entry activity whose application listener is an AndroidMaterialZalvirex subclass that
 * takes this activity and supplies a BomberGameScreen as its game screen.
 */
package zalvirex;

import com.badlogic.gdx.ApplicationListener;

import zalvirex.screen.BomberGameScreen;
import zalvirex.screen.GameScreen;

public class AndroidLauncher extends ZalvirexAndroidApplication {
    @Override
    protected ApplicationListener getNewApplicationListener() {
        return new AndroidMaterialZalvirex(this) {
            @Override
            protected GameScreen getNewGameScreen() {
                return new BomberGameScreen(this);
            }
        };
    }

}
