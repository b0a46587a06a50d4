package com.cydara.cueme.device.biometrics.fingerprint;

/**
 * Posted by showErrorMessage: once the error has been read, closes the dialog (dismiss true) or
 * puts the default message back.
 */
final class ErrorResetRunnable implements Runnable {

    private final FingerprintDialog dialog;
    private final boolean dismiss;

    ErrorResetRunnable(FingerprintDialog dialog, boolean dismiss) {
        this.dialog = dialog;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        if (dismiss) {
            dialog.dismiss();
        } else {
            dialog.resetMessage();
        }
    }
}
