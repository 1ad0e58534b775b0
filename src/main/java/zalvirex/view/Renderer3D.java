/*
 * Renders a 3D scene of model instances through a perspective camera after its assets finish
 * loading. The constructor places the camera and creates the batch and asset manager, with
 * loadingAssets true. Each render call polls the manager until it reports done, then calls
 * onFinishLoadingAssets, which adds one instance. Only later frames draw the instances list.
 * setSize keeps the viewport height at 1 and widens the field of view for narrow sides. dispose
 * releases the batch, the manager and the model built after loading.
 */
package zalvirex.view;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;

import java.util.ArrayList;

import zalvirex.D;
import zalvirex.Zalvirex;
import zalvirex.model.d3.F;

public class Renderer3D {
    public PerspectiveCamera cam3D;
    public ModelBatch modelBatch;
    public AssetManager assetMng;
    public boolean loadingAssets = true;
    boolean isFullScreen;
    public ArrayList<ModelInstance> instances = new ArrayList<ModelInstance>();
    public ModelInstance axesInstance;
    /**
     * Base vertical field of view in degrees; setSize scales it.
     */
    public static float camFOV = 16.75f;
    Zalvirex game;


    public Renderer3D(Zalvirex zalvirex) {
        game = zalvirex;
        cam3D = new PerspectiveCamera();
        cam3D.fieldOfView = camFOV;
        cam3D.far = 100f;
        // The frustum covers depths 0.1 to 100; the camera sits about 2.6 units from the origin,
        // along the -1, -1, -1 direction.
        cam3D.near = 0.1f;
        setStartGameCamPos();

        modelBatch = new ModelBatch();
        loadingAssets = true;
        initAssetMngr();
    }

    /**
     * sideSize acts as the aspect ratio against a height of 1. Below 1 the field of view grows by
     * 1 / sideSize: 0.5 gives 16.75 * 2 = 33.5 degrees, while 1 or more keeps 16.75.
     */
    public void setSize(float sideSize, boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        this.cam3D.viewportWidth = sideSize;
        this.cam3D.viewportHeight = 1f;
        final float fovRelativeToSize = sideSize < 1f ? 1f / sideSize : 1f;
        this.cam3D.fieldOfView = camFOV * fovRelativeToSize;
        this.cam3D.update();
    }

    public void addTexture(String pathToTextureFile) {
        // Render calls update only while loadingAssets is true, so assets queued after loading
        // finishes are not polled by render.
        F.loadAssetLater(assetMng, pathToTextureFile, Texture.class);
    }

    public void addModel(String pathToModel) {
        F.loadAssetLater(assetMng, pathToModel, Model.class);
    }

    public void setStartGameCamPos() {

        this.cam3D.position.set(1.5f, 1.5f, 1.5f);
        cam3D.direction.set(-1f, -1f, -1f);
        // The up vector is the z axis, so z is vertical in the scene.
        cam3D.up.set(0.f, 0.f, 1f);
        cam3D.update();
    }

    public void render(float deltaTime) {
        if (this.loadingAssets) {
            // update returns true once the queue is empty. finishLoading then returns without
            // waiting, and the finish hook runs exactly once because the flag turns off first.
            if (this.assetMng.update()) {
                this.loadingAssets = false;
                this.assetMng.finishLoading();
                onFinishLoadingAssets();
            }
        } else {
            // In windowed mode the game viewport is set for the draw and the full viewport is
            // restored after, matching the 2D renderer.
            if (!this.isFullScreen)
                game.setGameViewport();

            this.modelBatch.begin(cam3D);
            // draw all the elements
            this.modelBatch.render(this.instances);

            this.modelBatch.end();

            if (!this.isFullScreen)
                game.setFullViewport();
        }

    }

    public void onFinishLoadingAssets() {
        // Runs once loading is done; the model from F.createAxesModel is kept in axesInstance so
        // dispose can release it.
        axesInstance = new ModelInstance(F.createAxesModel(1f, 10, 10));
        instances.add(axesInstance);
    }

    private void initAssetMngr() {
        assetMng = new AssetManager();
        assetMng.setErrorListener(new AssetErrorListener() {
            @Override
            public void error(AssetDescriptor assetDescriptor, Throwable e) {
                D.w("ERROR for asset=" + assetDescriptor);
                D.w("ERROR e=" + e);
                e.printStackTrace();
            }
        });
        // This static call sets the asset manager for all Textures, so a later Renderer3D replaces
        // this one's manager there.
        Texture.setAssetManager(assetMng);
    }

    public void dispose() {
        cam3D = null;
        modelBatch.dispose();
        assetMng.dispose();
        // axesInstance exists only if loading finished, so the null check skips the model when
        // dispose comes earlier.
        if (axesInstance != null)
            axesInstance.model.dispose();
    }

}
