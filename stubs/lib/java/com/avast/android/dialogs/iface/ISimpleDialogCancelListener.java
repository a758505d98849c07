// Replacement for the dialog library's listener (com.avast.android.dialogs), written from this project's callers.
package com.avast.android.dialogs.iface;

/**
 * Called when the user cancels a dialog (back key, or a touch outside when that is allowed).
 */
public interface ISimpleDialogCancelListener {
    void onCancelled(int requestCode);
}
