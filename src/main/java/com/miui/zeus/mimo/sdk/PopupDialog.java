/*
 * Shows a dialog on the activity that ActivityTracker reports as current. It fills the dialog's
 * message with the target package's app label and forwards button taps, show and dismiss events to
 * a Listener. The style only picks the window gravity. The dialog is held in a field until dismiss
 * closes it.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.activate.ActivatePopupInfo;
import com.miui.zeus.mimo.sdk.activate.ActivatePopupStyleType;
import com.miui.zeus.mimo.sdk.view.MimoTemplateDeepLinkTipsView;

// The activation popup: asks to open a freshly installed app. One class serves both styles.
public class PopupDialog {
    private static final String TAG = "PopupDialog";

    private final ActivatePopupStyleType styleType;
    private Dialog dialog;

    public PopupDialog(ActivatePopupStyleType styleType) {
        this.styleType = styleType;
    }

    public void show(ActivatePopupInfo info, final Listener listener) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (ActivityUtils.isInvalid(activity)) {
            // Lets the manager resume its loop.
            listener.onDismiss();
            return;
        }
        // If the package is not installed or the label lookup fails, the exception is logged and
        // the message view keeps whatever the layout sets, but the popup still shows.
        MimoTemplateDeepLinkTipsView view = MimoTemplateDeepLinkTipsView.create(activity);
        try {
            PackageManager pm = activity.getPackageManager();
            CharSequence label = pm.getApplicationInfo(info.getPackageName(), 0).loadLabel(pm);
            ((TextView) view.findViewById(R.id.mimo_deeplink_tips_message)).setText(label);
        } catch (Exception e) {
            Logger.e(TAG, "no app label", e);
        }
        view.setClickOkBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        view.setClickCancelBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose(v);
            }
        });
        dialog = new Dialog(activity, R.style.MimoDialogStyle);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // POPUP_B puts the window at the top, and any other style, including POPUP_A, is
            // centered.
            window.setGravity(styleType == ActivatePopupStyleType.POPUP_B ? Gravity.TOP : Gravity.CENTER);
        }
        // This listener fires both for dismiss() and for closes by the user, such as back, so
        // onDismiss reaches the listener however the dialog ends.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss();
            }
        });
        dialog.show();
        // onShow runs after dialog.show() returns, on the same thread.
        listener.onShow();
    }

    public void dismiss() {
        // The null check makes repeated calls no-ops, and clearing the field keeps a later call
        // from dismissing the same dialog again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface Listener {
        void onClick(View anchorView);

        void onClose(View anchorView);

        void onShow();

        void onDismiss();
    }
}
