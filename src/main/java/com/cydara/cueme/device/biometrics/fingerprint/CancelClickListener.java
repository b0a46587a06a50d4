package com.cydara.cueme.device.biometrics.fingerprint;

import android.content.DialogInterface;
import android.view.View;

/**
 * CANCEL closes the dialog and tells the listener the person tapped it; a cancel by other means,
 * such as the back key, tells the listener with false.
 */
final class CancelClickListener implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final FingerprintDialog dialog;

    CancelClickListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.logger.debug("FingerprintDialog : cancel button clicked");
        dialog.dismiss();
        dialog.listener.onFingerprintDialogCanceled(true);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialog.logger.debug("FingerprintDialog : canceled");
        dialog.listener.onFingerprintDialogCanceled(false);
    }
}
