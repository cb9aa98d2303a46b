// Stand-in for the app's native Rust core (loaded from a shared library on a device): the calls the
// Java side makes into it, each logged under the tag "Rust".
package inc.ajna.vilko;

import android.util.Log;

public final class Rust {
    private static void log(String call) {
        Log.i("Rust", call);
    }

    public static void create() {
        log("create");
    }

    public static void wryCreate() {
        log("wryCreate");
    }

    public static void start() {
        log("start");
    }

    public static void resume() {
        log("resume");
    }

    public static void pause() {
        log("pause");
    }

    public static void stop() {
        log("stop");
    }

    public static void ipc(int webViewId, String host, String message) {
        log("ipc " + webViewId + " " + host + " " + message);
    }

    public static void onEval(String label, int id, String value) {
        log("onEval " + label + " " + id + " " + value);
    }
}
