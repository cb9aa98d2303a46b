/*
 * Settles the JsResult behind a JavaScript dialog when one of its buttons is clicked, dismissing
 * the dialog before answering. Kinds 0 and 2 confirm the result, kind 1 cancels it, and any other
 * kind casts it to JsPromptResult and cancels it. The which argument is ignored, so the answer
 * depends only on the kind chosen when the listener was built.
 */
package inc.ajna.vilko;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import kotlin.jvm.internal.Intrinsics;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final JsResult result;
    public final int kind;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.confirm();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.cancel();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(result, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                result.confirm();
                return;
            default:
                // A result that is not a JsPromptResult fails this cast with ClassCastException
                // before the dialog is dismissed.
                JsResult promptResult = (JsPromptResult) result;
                Intrinsics.checkNotNullParameter(promptResult, "$result");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                promptResult.cancel();
                return;
        }
    }
}
