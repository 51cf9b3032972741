/*
 * Static helpers that build and show dark-themed AlertDialogs: a message with a single OK button
 * that only closes it, and a confirmation whose "Não" button closes it while "Sim" runs the
 * caller's listener. Both helpers silently show nothing when given null, so callers can pass a
 * WeakReference result straight in.
 */
package br.com.ixdaro.target.app.android.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogUtil {

    public static void showMessageDialog(final Activity activity, String title, String message) {
        // MigrationTask passes activityRef.get(), which is null once the activity has been
        // collected.
        if (activity != null) {
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        // Pressing an AlertDialog button dismisses the dialog on its own, so an
                        // empty handler is enough.
                        public final void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /**
     * A null yesAction still gives a working "Sim" button that just closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener yesAction) {
        if (context != null) {
            new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            //Cancelar não faz nada
                        }
                    })
                    .setPositiveButton("Sim", yesAction)
                    .show();
        }
    }
}
