/*
 * Builds the two-player menu as an options screen. The superclass receives a null list, and the
 * constructor then fills listItems with an optional same-device entry, a controllers entry and a
 * LAN entry. The LAN entry opens a second generic options screen offering a server or client TCP
 * connection. Choosing same-device play configures gameScreen for a direct two-player game and
 * then shows either the loading screen or the win screen.
 */
package zalvirex.screen;

import java.util.ArrayList;

import zalvirex.MaterialZalvirex;
import zalvirex.Option;
import zalvirex.controller.Client;

public class MultiPlayerOptionsScreen<T extends MaterialZalvirex> extends OptionsScreen<T> {

    public MultiPlayerOptionsScreen(T zalvirex) {
        super(zalvirex, "two_players", null, zalvirex.introScreen);

        listItems = new ArrayList<>();
        // The same-device entry is added only when the platform allows it; otherwise the menu has
        // two entries.
        if (zalvirex.canPlayOnSameDevice()) {
            listItems.add(new Option("mp_ondevice", new Runnable() {
                @Override
                public void run() {
                    start2POnSameDevice();
                }
            }));
        }
        listItems.add(new Option("mp_ondevice_wc", new Runnable() {
            @Override
            public void run() {
                showMPOnSameDeviceOptionsScreen();
            }
        }));
        listItems.add(new Option("mp_lan", new Runnable() {
            @Override
            public void run() {
                showTcpOptions();
            }
        }));
    }

    private void showTcpOptions() {
        // Builds a fresh list for the submenu, whose back target is the intro screen rather than
        // this menu.
        ArrayList<Option> listItems = new ArrayList<>();
        listItems.add(new Option("phone_server", new Runnable() {
            @Override
            public void run() {
                // The flag is true for the phone_server entry and false for phone_client.
                game.showScreen(new TcpConnectionScreen(game, true));
            }
        }));
        listItems.add(new Option("phone_client", new Runnable() {
            @Override
            public void run() {
                game.showScreen(new TcpConnectionScreen(game, false));
            }
        }));

        game.showOptionsScreen("mp_lan", listItems, game.introScreen);
    }

    protected void start2POnSameDevice() {
        // Player controls, connection mode, player count, game id and player id are all set before
        // changing screens, because the next screen reads this state from gameScreen.
        game.setSecondPlayerControlsActive(true);
        game.gameScreen.connectionMode = Client.ConnectionMode.DIRECT;
        game.gameScreen.playersCount = 2;
        game.gameScreen.gameId = "2";
        game.playerId = 0;

        // A stage id of 51 goes straight to the win screen instead of loading a level.
        if(game.gameScreen.getStageId() != 51) {
            game.showLoadingScreen();
        }
        else {
            game.goToWinScreen();
        }
    }

    protected void showMPOnSameDeviceOptionsScreen() {
        game.showScreen(new ControllersConnectionScreen(game));
    }
}
