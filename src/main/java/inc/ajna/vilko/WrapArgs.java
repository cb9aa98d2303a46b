/*
 * Holds the two string arguments of a Tauri plugin command, aad and data, both required: each
 * getter throws an uninitialized-property exception if its field was never set, and each setter
 * rejects null through a not-null check.
 */
package inc.ajna.vilko;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class WrapArgs {
    public String aad;
    public String data;

    public final String getAad() {
        String str = this.aad;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("aad");
        return null;
    }

    public final String getData() {
        String str = this.data;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("data");
        return null;
    }

    public final void setAad(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.aad = str;
    }

    public final void setData(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.data = str;
    }
}
