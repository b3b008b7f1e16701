/*
 * Stand-in for the support library's android.support.v7.app.AlertDialog: only its Builder, with the
 * one-letter (obfuscated) methods the app calls, over a framework AlertDialog.Builder. The served
 * support library has no such members, so this stays a stand-in.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Title from a string resource. */
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive ("OK") button: the listener gets DialogInterface.BUTTON_POSITIVE. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative ("Cancel") button: the listener gets DialogInterface.BUTTON_NEGATIVE. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog (create()). */
        public android.app.AlertDialog a() {
            return builder.create();
        }
    }
}
