/*
 * Shows the page's alert, confirm and prompt as AlertDialogs, each dialog completing the page's
 * JsResult. It maps a page's camera and microphone requests to Android permissions and asks for
 * any that are missing. It also runs the file chooser through an activity launcher. The two
 * listener fields hold the callback for the one pending request, which the launchers' result
 * callbacks then reach. AndroidX only lets launchers be registered before the activity starts, so
 * this client must be built during onCreate, as WryActivity does.
 */
package inc.ajna.vilko;

import android.Manifest;
import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

/**
 * Shows the page's JS dialogs natively, asks the user for the camera and microphone a page
 * requests, and opens the file chooser. Both launchers are registered while the activity is
 * created.
 */
public final class RustWebChromeClient extends WebChromeClient {
    public final WryActivity activity;
    /**
     * Only one request is pending at a time: a later request replaces the listener of an earlier
     * one that has not been answered.
     */
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;
    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher activityLauncher;

    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
        // The launchers are created once here and reused for every request this client handles.
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 0));
        activityLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, 1));
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        // Returning true tells the WebView that this client will complete result itself, so the
        // page waits until the dialog is answered.
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Both buttons and cancelling the dialog each complete result, so the page's confirm call
        // always gets an answer.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts out holding defaultValue, so pressing OK without typing returns the
        // page's default.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // The text is read when OK is pressed, not when the dialog is built, so
                    // whatever the user edited is returned.
                    result.confirm(input.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        // Only video and audio capture are mapped. A request for just video asks for CAMERA, and
        // any other resource adds nothing to the list.
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        String[] needed = permissions.toArray(new String[0]);
        if (PermissionHelper.hasPermissions(activity, needed)) {
            // If every permission is already held, all of the requested resources are granted at
            // once and no system prompt appears.
            request.grant(request.getResources());
            return;
        }
        // Whatever the user answers applies to the whole request: either every resource the page
        // listed is granted, or the request is denied.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(needed);
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The chooser's result code and data are parsed by the platform into the Uri array that
        // the page's callback expects.
        activityResultListener = result -> filePathCallback.onReceiveValue(
                FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activityLauncher.launch(fileChooserParams.createIntent());
        // Returning true commits this client to calling filePathCallback once the chooser returns.
        return true;
    }

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }
}
