/*
 * Stand-in for the Egret runtime (an engine that no registry serves). It runs no script and draws
 * nothing: it keeps what the app hands it, so that a host (the start, the tests) can play the
 * game's part: the interfaces by name, the loaded URL and each message sent to the game.
 */
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    /** The folder that the game's resources are read from before the network. */
    public String preloadPath;
    /** The game's URL once initialize has started it, else null. */
    public String loadedUrl;
    /** Native functions the game's script may call, by name. */
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    /** Each message sent to the game, as "name: message". */
    public final List<String> sentToGame = new ArrayList<>();

    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean initialize(String url) {
        loadedUrl = url;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        sentToGame.add(name + ": " + message);
    }
}
