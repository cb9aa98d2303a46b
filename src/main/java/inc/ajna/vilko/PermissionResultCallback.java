/*
 * Routes activity results back to the chrome client's listeners. Kind 0 takes a map of permission
 * grants, reduces it to one boolean that is true only when every value is true, and passes it to
 * the client's permissionListener. Any other kind forwards an ActivityResult to the client's
 * activityResultListener. In both cases nothing happens when the relevant listener is null.
 */
package inc.ajna.vilko;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Collection;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionResultCallback implements ActivityResultCallback {
    public final RustWebChromeClient client;
    public final int kind;

    public PermissionResultCallback(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override // ActivityResultCallback
    public final void onActivityResult(Object obj) {
        RustWebChromeClient.ActivityResultListener activityResultListener;
        switch (this.kind) {
            case 0:
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(map, "isGranted");
                if (this.client.permissionListener != null) {
                    Collection<Boolean> grants = map.values();
                    // Because it starts from true, an empty map reports granted, and any false
                    // value keeps the result false. Example: grants of true and false give false.
                    boolean ok = true;
                    for (Boolean bool : grants) {
                        ok = bool.booleanValue() && ok;
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    Intrinsics.checkNotNull(permissionListener);
                    permissionListener.onPermissionResult(ok);
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                activityResultListener = this.client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }
}
