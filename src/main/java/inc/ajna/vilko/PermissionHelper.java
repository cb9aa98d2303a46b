/*
 * Reports whether every listed permission is granted; any non-zero check fails, and an empty array
 * returns true.
 */
package inc.ajna.vilko;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
