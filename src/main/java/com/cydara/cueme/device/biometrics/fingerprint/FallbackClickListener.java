package com.cydara.cueme.device.biometrics.fingerprint;

import android.view.View;

/**
 * The fallback button closes the dialog and tells the listener the person chose the fallback.
 */
final class FallbackClickListener implements View.OnClickListener {

    private final FingerprintDialog dialog;

    FallbackClickListener(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.logger.debug("FingerprintDialog : fallback button clicked");
        dialog.dismiss();
        dialog.listener.onFingerprintDialogFallback(true);
    }
}
