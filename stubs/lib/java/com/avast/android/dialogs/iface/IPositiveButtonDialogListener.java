// Replacement for the dialog library's listener (com.avast.android.dialogs), written from this project's callers.
package com.avast.android.dialogs.iface;

/**
 * Implemented by the hosting activity (or target fragment); called with the dialog's request code.
 */
public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
