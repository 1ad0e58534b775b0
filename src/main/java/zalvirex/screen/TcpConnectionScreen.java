/*
 * Lets a device either host a TCP session or join one. A host shows the last part of its own
 * address and counts ready players. A joining device picks the last part of the target address
 * with swipes and then connects. initViews builds the labels, a ReadyListener subclass and a
 * TcpConnection, and links the listener to the connection. Ready notices feed readyPlayers, the
 * count label and the play icon. A join shows the wait screen and runs connectNow on a new thread,
 * which posts its UI changes to the render thread. When everyone is ready, startGame hands the
 * connection and session values to the game and opens the loading screen.
 */
package zalvirex.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

import zalvirex.BaseScreen;
import zalvirex.D;
import zalvirex.MaterialZalvirex;
import zalvirex.Zalvirex;
import zalvirex.connection.ReadyListener;
import zalvirex.connection.TcpConnection;
import zalvirex.controller.Client;

public class TcpConnectionScreen extends BaseScreen<MaterialZalvirex> {

    String targetIp;
    /**
     * targetIpLastByte is the last part of the target address; setIp(int) wraps it into 1..255 for
     * steps of up to 255.
     */
    int targetPort = TcpConnection.DEFAULT_PORT, targetIpLastByte = 0;
    TcpConnection connection;
    TextureRegion highlightTextureRegion, arrowTextureRegion, iconTextureRegion, loadingTextureRegion, titleTextureRegion;
    Label targetIpTextField, deviceIpLabel, infoLabel, connectedLabel;
    boolean isServerDevice = false;
    /**
     * playersCount is sent with ready notices and shown as the denominator of the count label;
     * devicePortLabel holds the port reported through onPortSet.
     */
    int playersCount = 8, devicePortLabel;

    /**
     * Fraction of the screen height where the address label, arrow and device icons sit.
     */
    float midlinePerc = 0.45f;
    /**
     * Mirrors the size of readyListener.readyDevices and is refreshed on each setPlayerAsReady.
     */
    private int readyPlayers;
    ReadyListener readyListener;

    Sprite plusOneIconSprite = new Sprite(), minusOneIconSprite = new Sprite(), plusTenIconSprite = new Sprite(),
            minusTenIconSprite = new Sprite();

    /**
     * Set on the render thread after a failed join; it makes the joining side draw the host icon.
     */
    boolean connectionFailed = false;
    /**
     * Threshold for showing the count label and the play icon, drawing the loading sprite and
     * letting the host start.
     */
    private int minPlayersCount = 2;


    public TcpConnectionScreen(MaterialZalvirex game, boolean isServerDevice) {
        super(game);
        this.isServerDevice = isServerDevice;
    }

    @Override
    protected String getTextureAtlasPath() {
        return "data/icons";
    }

    @Override
    protected void initTextures() {
        super.initTextures();
        // These sprites come from the game's gamepad atlas, not from this screen's own atlas.
        plusOneIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("plus_one"));
        minusOneIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("minus_one"));
        plusTenIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("plus_ten"));
        minusTenIconSprite.setRegion(game.gamepadTextureAtlas.findRegion("minus_ten"));
    }

    @Override
    public void show() {
        super.show();
        // A host has no left-button actions and only back on the right, while a joining device
        // gets four step icons on the left and a done icon on the right.
        if (isServerDevice) {
            game.setGamepadLeftButtonIcons((Sprite) null);
            game.setGamepadRightButtonIcons(new Sprite(game.arrowLeftIconSprite), null, null, null, null);
        } else {
            game.setGamepadLeftButtonIcons(minusOneIconSprite, plusOneIconSprite, plusTenIconSprite, minusTenIconSprite);
            game.setGamepadRightButtonIcons(new Sprite(game.arrowLeftIconSprite), null, null, null, game.doneIconSprite);
        }
    }

    @Override
    public void render(float delta) {
        drawTitlebar(titleTextureRegion, false);

        // With a height of 720, the midline is at 324.
        float centerY = height * midlinePerc;
        game.setGameViewport();
        pixelSpriteBatch.begin();
        // The highlight is centred horizontally and shifted down by a quarter of its height, so
        // that quarter lies below the midline.
        pixelSpriteBatch.draw(highlightTextureRegion, (width - highlightTextureRegion.getRegionWidth()) / 2, centerY - highlightTextureRegion.getRegionHeight() / 4,
                highlightTextureRegion.getRegionWidth(), highlightTextureRegion.getRegionHeight());
        // The arrow sits right of centre on a host and left of centre when joining; the other
        // device's icon goes at 0.7 or 0.2 of the width.
        pixelSpriteBatch.draw(arrowTextureRegion, width * (isServerDevice ? 0.6f : 0.31f), centerY,
                arrowTextureRegion.getRegionWidth(), arrowTextureRegion.getRegionHeight());
        // A joining device shows the host icon only after connectionFailed has been set.
        if (isServerDevice || connectionFailed) {
            pixelSpriteBatch.draw(iconTextureRegion, width * (isServerDevice ? 0.7f : 0.2f), centerY,
                    iconTextureRegion.getRegionWidth(), iconTextureRegion.getRegionHeight());
        }
        if (isServerDevice && (readyPlayers >= minPlayersCount)) {
            pixelSpriteBatch.draw(loadingTextureRegion, width * 0.605f, height * 0.29f,
                    loadingTextureRegion.getRegionWidth(), loadingTextureRegion.getRegionHeight());
        }
        pixelSpriteBatch.end();
        // The full viewport is restored so the stage drawn by super.render is not limited to the
        // game viewport.
        game.setFullViewport();

        super.render(delta);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleTextureRegion = textureAtlas.findRegion(isServerDevice ? "phone_server" : "phone_client");
        // A stored value of "?" counts as no target and is replaced further down.
        targetIp = game.getPrefs().getTcpIp();
        if (isServerDevice) {
            deviceIpLabel = new Label("?", game.skin);
            deviceIpLabel.setX(width * 0.455f);
            deviceIpLabel.setY(height * midlinePerc);
            setFont(deviceIpLabel);
            stage.addActor(deviceIpLabel);
        } else {
            targetIpTextField = new Label(targetIp, game.skin);
            targetIpTextField.setX(width * 0.455f);
            targetIpTextField.setY(height * midlinePerc);
            setFont(targetIpTextField);
            stage.addActor(targetIpTextField);
        }
        infoLabel = new Label("", game.skin);
        infoLabel.setX(width * 0.1f);
        infoLabel.setY(height * 0.1f);
        game.setFont(infoLabel, game.smallBitmapFont);
        stage.addActor(infoLabel);

        // Placeholder text stays hidden until at least minPlayersCount devices are ready.
        connectedLabel = new Label("x 1/8", game.skin);
        connectedLabel.setX(width * 0.7f);
        connectedLabel.setY(height * 0.295f);
        stage.addActor(connectedLabel);
        connectedLabel.setVisible(false);

        readyListener = new ReadyListener(new ReadyListener.OnReadyConfirmedListener() {
            @Override
            public void onReadyConfirmed() {
                D.w("game.screen=" + game.screen);
                if (isServerDevice) {
                    throw new Error("OnReadyConfirmedListener must be sent only to clients!");
                }
                // The wait screen is set only if this screen is still current, so a late
                // confirmation does not replace another screen; the change runs through
                // runOnRenderThreadDelayed.
                if (game.screen == TcpConnectionScreen.this) {
                    game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable() {
                        @Override
                        public void run() {
                            game.setWaitScreen();
                        }
                    });
                }
            }
        }, new ReadyListener.OnAllReadyListener() {
            @Override
            public void onAllReady(String gameID, int playersCount, int playerId) {
                D.w("playerId=" + playerId);
                TcpConnectionScreen.this.startGameOnRenderThread(playerId, playersCount, gameID);


            }
        }) {
            @Override
            protected void setPlayerAsReady(String deviceId) {
                super.setPlayerAsReady(deviceId);

                // With the host and one joined device ready, readyPlayers is 2, which meets the
                // minimum of 2, so the label reads "x 2/8".
                readyPlayers = readyListener.readyDevices.size();
                if (readyPlayers >= minPlayersCount) {
                    connectedLabel.setText("x " + readyPlayers + "/" + playersCount);
                    connectedLabel.setVisible(true);
                    // The right button's done slot becomes a play icon; on a host, the next right
                    // release then calls notifyAllAsReady.
                    game.setGamepadRightButtonIcons(new Sprite(game.arrowLeftIconSprite), null, null, null, game.playIconSprite);
                }

            }
        };
        // On disconnect the events listener returns the game to this screen through the render
        // thread.
        connection = new TcpConnection(isServerDevice ? "server con." : "client con.", ReadyListener.ReadyMessage.class, readyListener, new TcpConnection.OnEventsListener() {

            @Override
            public void onPortSet(int port) {
                devicePortLabel = port;
            }

            @Override
            public void onDisconnected() {
                game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable() {
                    @Override
                    public void run() {
                        game.setScreen(TcpConnectionScreen.this);
                    }
                });
            }
        });
        // The listener needs the connection before any notice is sent, including the host's own
        // notice below.
        readyListener.setConnection(connection);
        if (deviceIpLabel != null) {
            deviceIpLabel.setText(getLastByte(connection.getDeviceIp()));
        }
        if (targetIpTextField != null) {
            // With no stored target, setIp(1) builds the target from the device's own address, so
            // a.b.c.17 becomes a.b.c.1.
            if (targetIp.equals("?")) {
                setIp(1);
            } else {
                targetIpTextField.setText(getLastByte(targetIp));
                // parseInt throws NumberFormatException if the stored address does not end in
                // digits.
                targetIpLastByte = Integer.parseInt(getLastByte(targetIp));
            }
        }
        if (isServerDevice) {
            // The host marks itself ready at once, so it already counts toward readyPlayers.
            readyListener.notifyPlayerAsReady(connection.getDeviceId(), isServerDevice, playersCount);
        }
        // render draws these regions, so they must be set before the first frame.
        highlightTextureRegion = textureAtlas.findRegion("highlight");
        arrowTextureRegion = textureAtlas.findRegion("arrow_right");
        iconTextureRegion = textureAtlas.findRegion(isServerDevice ? "phone_client" : "phone_server");
        loadingTextureRegion = textureAtlas.findRegion("loading");
    }

    /**
     * Acts only on release. On the left button, swipes up and down step the last address part by
     * 10 and swipes left and right step it by 1; a release with no swipe shows help. On the right
     * button, a swipe left disposes the connection and opens the intro screen; any other release
     * starts the game on a host (or shows a waiting message) and starts a join on a joining
     * device.
     */
    @Override
    public void buttonPressed(int playerId, BaseScreen.ButtonType buttonType, SwipeType swipeType, PressType pressType, int source) {
        if (buttonType == BaseScreen.ButtonType.LEFT) {
            if (pressType == PressType.UP) {
                if (swipeType == SwipeType.UP) {
                    setIp(targetIpLastByte + 10);
                } else if (swipeType == SwipeType.DOWN) {
                    setIp(targetIpLastByte - 10);
                } else if (swipeType == SwipeType.LEFT) {
                    setIp(targetIpLastByte - 1);
                } else if (swipeType == SwipeType.RIGHT) {
                    setIp(targetIpLastByte + 1);
                } else {
                    game.showGamepadButtonSwipeHelp(playerId, buttonType);
                }
            }
        } else if (buttonType == BaseScreen.ButtonType.RIGHT) {
            if (pressType == PressType.UP) {
                if (swipeType == SwipeType.LEFT) {
                    connection.dispose();
                    connection = null;
                    showIntro();
                } else {
                    if (isServerDevice) {
                        if (readyPlayers >= minPlayersCount) {
                            readyListener.notifyAllAsReady();
                        } else {
                            infoLabel.setText("waiting players...");
                        }
                    } else {
                        connect(targetIp, targetPort);
                    }
                }
            }
        }
    }

    void setFont(Label label) {
        // The style is copied so that setting the font colour does not change the skin's shared
        // style.
        Label.LabelStyle style = new Label.LabelStyle(label.getStyle());
        style.fontColor = Color.WHITE;
        label.setStyle(style);
        label.setWidth(width * 0.1f);
        label.setAlignment(Align.center);
    }

    /**
     * Defers startGame through runOnRenderThreadDelayed so the game and screen fields change on
     * the render thread.
     */
    private void startGameOnRenderThread(int playerId, int playersCount, String gameId) {
        D.w("playerId=" + playerId);
        game.runOnRenderThreadDelayed(new Zalvirex.DelayedRunnable() {
            @Override
            public void run() {
                startGame(playerId, playersCount, gameId);
            }
        });
    }

    private void startGame(int playerId, int playersCount, String gameId) {
        D.w("playerId=" + playerId);
        D.w("isServerDevice=" + isServerDevice);
        // Session values are copied onto the game and game screen before showLoadingScreen; the
        // live connection is handed to the game, not disposed.
        game.setSecondPlayerControlsActive(false);
        game.gameScreen.connectionMode = Client.ConnectionMode.TCP;
        game.connection = connection;
        game.gameScreen.isServerDevice = isServerDevice;
        game.gameScreen.playersCount = playersCount;
        game.gameScreen.gameId = gameId;
        game.playerId = playerId;
        game.showLoadingScreen();
    }

    void showIntro() {
        game.setScreen(game.introScreen);
    }

    /**
     * Stores the full address, shows only its last part and saves it to prefs.
     */
    void setIp(String ip) {
        targetIp = ip;
        if (targetIpTextField != null) {
            targetIpTextField.setText(getLastByte(ip));
        }
        game.getPrefs().setTcpIp(ip);
    }

    /**
     * The wrap works like this: 0 becomes 255, -5 becomes 250, 256 becomes 1 and 265 becomes 10.
     */
    void setIp(int ipLastByte) {
        targetIpLastByte = ipLastByte;
        if (targetIpLastByte < 1) {
            targetIpLastByte += 255;
        }
        if (targetIpLastByte > 255) {
            targetIpLastByte -= 255;
        }
        String prefix = connection.getDeviceIp();
        // The first three parts come from this device's own address; an address with no dot makes
        // substring throw.
        prefix = prefix.substring(0, prefix.lastIndexOf("."));
        setIp(prefix + "." + targetIpLastByte);
    }

    void setPort(int port) {
        targetPort = port;
        game.getPrefs().setTcpPort(port);
    }

    private void connect(String ip, int port) {
        // The wait screen is shown first, then the connection work leaves the render thread.
        game.setWaitScreen();
        connectAsync(ip, port);
    }

    private void connectAsync(final String targetIp, final int targetPort) {
        // connect to target in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectNow(targetIp, targetPort);
            }
        }).start();
    }

    /**
     * Runs on a background thread; the labels, prefs and screen state are changed on the render
     * thread.
     */
    private boolean connectNow(String targetIp, int targetPort) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                infoLabel.setText("connecting to " + targetIp);
                setIp(targetIp);
                setPort(targetPort);
            }
        });
        // The remote device is registered outside the try; it is removed again only in the failure
        // path below.
        connection.addRemoteDevice(targetIp, targetPort);
        try {
            readyListener.notifyPlayerAsReady(connection.getDeviceId(), isServerDevice, playersCount);
            return true;
        } catch (Throwable e) {
            // On failure this sets the flag, returns to this screen, unregisters the target,
            // resets it to the .1 address, shows the right-swipe help and reports the address.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    connectionFailed = true;
                    game.switchToScreen(TcpConnectionScreen.this);
                    connection.removeRemoteDevice(targetIp, targetPort);
                    setIp(1);
                    game.showGamepadButtonSwipeHelp(game.gamepad1PLeftButtonSprite, SwipeType.RIGHT);
                    infoLabel.setText("can not connect to " + targetIp);
                }
            });
            D.w("Error: e=" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the text after the last dot: "a.b.c.42" gives "42", and a string with no dot such as
     * "?" comes back whole, because lastIndexOf returns -1.
     */
    public static String getLastByte(String ip) {
        return ip.substring(ip.lastIndexOf(".") + 1);
    }

}
