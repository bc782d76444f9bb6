package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with an icon and one button that closes it. The window is an application overlay,
 * so a service can show it.
 */
public class MessageDialog {
    final AlertDialog dialog;
    final TextView messageView;

    public MessageDialog(Context context, String message, int iconId) {
        messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(18);
        messageView.setPadding(40, 30, 40, 10);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(messageView);

        dialog = new AlertDialog.Builder(context)
                .setIcon(iconId)
                .setView(layout)
                .setPositiveButton("OK", null)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    public void show() {
        dialog.show();
    }
}
