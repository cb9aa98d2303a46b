/*
 * Holds the arguments of a Tauri plugin command: a required entries string and an optional
 * previews string that may stay null.
 */
package inc.ajna.vilko;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class TagTableArgs {
    public String entries;
    private String previews;

    /**
     * Reading entries before it was set throws an uninitialized-property exception instead of
     * returning null, so the trailing return is never reached.
     */
    public final String getEntries() {
        String str = this.entries;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("entries");
        return null;
    }

    public final void setEntries(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.entries = str;
    }

    public final String getPreviews() {
        return this.previews;
    }

    public final void setPreviews(String str) {
        this.previews = str;
    }
}
