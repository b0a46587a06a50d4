package com.cydara.cueme.device.biometrics.fingerprint;

/**
 * Posted by showError: puts the status message back to the default text and colour.
 */
final class ResetMessageRunnable implements Runnable {

    private final FingerprintDialog dialog;

    ResetMessageRunnable(FingerprintDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.resetMessage();
    }
}
