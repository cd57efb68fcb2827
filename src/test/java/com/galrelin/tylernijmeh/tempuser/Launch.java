/*
 * Runs MainActivity under Robolectric from the comma-separated "taps" system property and prints
 * the screen after launch and after each tap. The loop sends each tap to a widget field of the
 * current activity, or to the latest dialog's positive button, and then idles the main looper
 * before calling screen. With no taps given, the split yields one empty entry, which reaches the
 * default case and throws. Because relaunch replaces the activity variable, later taps go to the
 * new instance.
 */
package com.galrelin.tylernijmeh.tempuser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start. Robolectric stands in for Android, the host: this launches MainActivity as Android does,
 * applies the taps that -Dtaps lists, comma-separated and in order (timeout=N, create, switch, delete,
 * ok, relaunch), and after each prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run()
    {
        MainActivity activity = launch();
        System.out.println("launch -> " + screen(activity));

        for(String tap : System.getProperty("taps", "").split(","))
        {
            // The limit of 2 keeps any further '=' in the value; a "timeout" tap needs "=value",
            // or parts[1] is out of range.
            String[] parts = tap.split("=", 2);
            switch(parts[0])
            {
                case "timeout":
                    activity.timeout.setText(parts[1]);
                    break;
                case "create":
                    activity.create.performClick();
                    break;
                case "switch":
                    activity.switch_button.performClick();
                    break;
                case "delete":
                    activity.delete.performClick();
                    break;
                case "ok":
                    // Press the shown dialog's button
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    break;
                case "relaunch":
                    // Finish the old activity first, so the next launch is the only live one.
                    activity.finish();
                    activity = launch();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown tap " + tap);
            }

            // Let the screen settle, then show it
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(tap + " -> " + screen(activity));
        }
    }

    // Starts MainActivity as Android does
    static MainActivity launch()
    {
        // setup() takes the activity through create, start and resume, so its fields are ready
        // when returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // What the screen shows: the shown dialog's title and message, else the timeout field
    static String screen(MainActivity activity)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog can be one already dismissed, or one left by an earlier activity, so
        // isShowing decides whether it still counts.
        if(dialog != null && dialog.isShowing())
        {
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            return title.getText() + ": " + message.getText();
        }
        return "timeout: " + activity.timeout.getText();
    }
}
