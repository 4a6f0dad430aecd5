package com.mellero.unity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog with up to three buttons, placed as positive, negative and neutral in the order given.
 */
public class PapoAlert {
    /**
     * Implemented by the game. Gets the index in buttons of the one the player tapped.
     */
    public interface OnCloseListener {
        void onClose(int buttonIndex);
    }

    public static void ShowAlert(final OnCloseListener listener, final Activity activity, final String title, final String message, final String[] buttons) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3.
                        listener.onClose(-1 - which);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
                if (buttons.length > 0)
                    builder.setPositiveButton(buttons[0], onClick);
                if (buttons.length > 1)
                    builder.setNegativeButton(buttons[1], onClick);
                if (buttons.length > 2)
                    builder.setNeutralButton(buttons[2], onClick);
                builder.show();
            }
        });
    }
}
