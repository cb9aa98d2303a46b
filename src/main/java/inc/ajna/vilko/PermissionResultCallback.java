package inc.ajna.vilko;

import java.util.Collection;
import java.util.Map;

/**
 * Kind 0 receives a map of permission to grant flag. Other kinds receive an activity result.
 * Without a listener, either result is dropped.
 */
public final class PermissionResultCallback implements e.b_2 {
    public final RustWebChromeClient client;
    public final int kind;

    public PermissionResultCallback(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override // e.b_2
    public final void f(Object obj) {
        RustWebChromeClient.ActivityResultListener activityResultListener;
        int marker;
        switch (this.kind) {
            case 0:
                Map map = (Map) obj;
                marker = RustWebChromeClient.INIT_MARKER;
                u3.h_2.e("isGranted", map);
                if (this.client.permissionListener != null) {
                    Collection<Boolean> orValues = map.values();
                    // The result is true only if every permission was granted. An empty map gives
                    // true, and a null flag throws NullPointerException.
                    boolean ok = true;
                    for (Boolean bool : orValues) {
                        ok = bool.booleanValue() && ok;
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    u3.h_2.b(permissionListener);
                    permissionListener.onPermissionResult(ok);
                    return;
                }
                return;
            default:
                e.a_2 activityResult = (e.a_2) obj;
                marker = RustWebChromeClient.INIT_MARKER;
                u3.h_2.e("result", activityResult);
                activityResultListener = this.client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }
}
