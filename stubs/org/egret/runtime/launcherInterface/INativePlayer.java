/*
 * Stand-in for the Egret runtime's player interface (an engine that no registry serves): only the
 * member that the app calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native function that the game's script calls by name with one string. */
    interface INativeInterface {
        void callback(String message);
    }
}
