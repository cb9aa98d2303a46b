/*
 * Cancels the JsResult behind a JavaScript dialog when the dialog is cancelled, dismissing the
 * dialog first. Kinds 0 and 1 run the same steps. Any other kind first casts the result to
 * JsPromptResult, which throws ClassCastException for a plain JsResult, and then cancels it the
 * same way, so every kind ends with cancel and none confirms.
 */
package inc.ajna.vilko;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import kotlin.jvm.internal.Intrinsics;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final JsResult result;
    public final int kind;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                // The null checks run before dismiss, so a null result or dialog throws without
                // closing anything.
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.cancel();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.cancel();
                return;
            default:
                JsResult promptResult = (JsPromptResult) result;
                Intrinsics.checkNotNullParameter(promptResult, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
