/*
 * Wraps a platform AlertDialog.Builder. The setters configure the builder and store the three
 * button listeners. showDialog() builds and shows the dialog, and only then attaches those
 * listeners to its buttons, where they replace the builder's own close-on-click handling. Every
 * setter must therefore run before showDialog(), and dismiss() needs the dialog that showDialog()
 * stored.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * A platform dialog with a title, a content layout, an optional action and two buttons. The
 * button listeners run without closing the dialog; they close it with dismiss().
 */
public class ScanDialog {
    final FragmentActivity activity;
    final AlertDialog.Builder builder;
    /**
     * Null until showDialog() sets it, so dismiss() works only after the dialog has been shown.
     */
    AlertDialog dialog;
    View.OnClickListener positiveListener, negativeListener, actionListener;

    public ScanDialog(FragmentActivity activity) {
        this.activity = activity;
        this.builder = new AlertDialog.Builder(activity);
    }

    public void setDialogCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setDialogTitle(String title) {
        builder.setTitle(title);
    }

    public void setActionIcon(int iconId) {
        builder.setIcon(iconId);
    }

    public void setAction(int labelId, View.OnClickListener listener) {
        // The label alone makes the builder add the neutral button; the listener is kept for
        // showDialog() to attach.
        builder.setNeutralButton(labelId, null);
        actionListener = listener;
    }

    public TextView createTextView() {
        return new TextView(activity);
    }

    public void setContentLayout(View view) {
        builder.setView(view);
    }

    public void setPositiveButton(String label, View.OnClickListener listener) {
        builder.setPositiveButton(label, null);
        positiveListener = listener;
    }

    public void setNegativeButton(String label, View.OnClickListener listener) {
        builder.setNegativeButton(label, null);
        negativeListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
    }

    public void showDialog() {
        // Button views exist only once the dialog is shown, so the listeners are attached after
        // show(). Set directly on the buttons, they run instead of the builder's handler, which
        // would otherwise close the dialog.
        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        // The neutral button is wired only when setAction() supplied a listener.
        if (actionListener != null)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(actionListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
