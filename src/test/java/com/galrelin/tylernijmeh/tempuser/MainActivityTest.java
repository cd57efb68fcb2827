/*
 * Runs MainActivity under Robolectric against a device folder named by TEMPUSER_DEVICE, whose
 * files ("users", "foreground", "root-denied") the tests set up and then read. newDevice empties
 * the folder before each test, and some tests call it again to reset between cases. createUser
 * adds users to that folder through "pm", and device reads the files back as trimmed text.
 * timedTap checks a timed Create or Switch over its full minute: the owner comes back and TempUser
 * is removed.
 */
package com.galrelin.tylernijmeh.tempuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // The stand-in device's folder, as surefire names it
    static final File DEVICE = new File(System.getenv("TEMPUSER_DEVICE"));

    @Before
    public void newDevice() throws Exception
    {
        // Each test starts on a device with only the owner, and root granted
        DEVICE.mkdirs();
        // Only direct files are removed, and removing "root-denied" is what leaves root granted.
        for(File file : DEVICE.listFiles())
            file.delete();
    }

    // Reads one of the device's files
    static String device(String name) throws Exception
    {
        File file = new File(DEVICE, name);
        // A missing file reads as "", so an absent "users" file means no users. trim drops a
        // trailing newline.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : "";
    }

    // Creates a user on the device, as another app could
    static void createUser(String name) throws Exception
    {
        // waitFor makes sure the user exists before the next tap checks for it.
        new ProcessBuilder("pm", "create-user", name).start().waitFor();
    }

    // Taps a timed Create or Switch, which gives the screen back at once, and follows its minute
    static void timedTap(Button button) throws Exception
    {
        long start = System.nanoTime();
        button.performClick();
        // The tap must return within 10 s, so the minute's wait cannot run on the calling thread.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));

        // Halfway through the minute, TempUser is in the foreground
        Thread.sleep(30000);
        assertEquals("10", device("foreground"));

        // After it, the owner is back and TempUser is gone
        while(!device("users").isEmpty() && System.nanoTime() - start < TimeUnit.SECONDS.toNanos(90))
            Thread.sleep(500);
        // Cleanup must not happen before the 60 s timeout has passed.
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(60));
        assertEquals("0", device("foreground"));
        assertEquals("", device("users"));
    }

    @Test
    public void screenOpensWithItsButtonsAndTheSavedTimeout()
    {
        // commit writes synchronously, so the launch below reads "7".
        RuntimeEnvironment.getApplication().getSharedPreferences("TempUser", Context.MODE_PRIVATE)
                .edit().putString("timeout", "7").commit();
        MainActivity activity = Launch.launch();

        assertEquals("timeout: 7", Launch.screen(activity));
        assertEquals("Create Temp User", activity.create.getText().toString());
        assertEquals("Switch To Temp User", activity.switch_button.getText().toString());
        assertEquals("Delete Temp User", activity.delete.getText().toString());
    }

    @Test
    public void typedTimeoutIsSavedAndShownOnTheNextLaunch()
    {
        // Typing alone saves the value; no button is tapped.
        Launch.launch().timeout.setText("5");

        assertEquals("5", RuntimeEnvironment.getApplication().getSharedPreferences("TempUser", Context.MODE_PRIVATE).getString("timeout", null));
        assertEquals("timeout: 5", Launch.screen(Launch.launch()));
    }

    @Test
    public void deniedRootShowsRootRequiredAndLeavesTheButtonsIdle() throws Exception
    {
        // This marker file makes the device refuse root.
        new File(DEVICE, "root-denied").createNewFile();
        MainActivity activity = Launch.launch();
        activity.create.performClick();

        // The dialog is not dismissed: that ends the app
        assertEquals("Root Required: Root is required to use this application.", Launch.screen(activity));
        assertEquals("", device("users"));
    }

    @Test
    public void createMakesTempUserAndSwitchesToIt() throws Exception
    {
        Launch.launch().create.performClick();

        // The form is id:name:flags, here user 10, named TempUser, with flags 0.
        assertEquals("10:TempUser:0", device("users"));
        assertEquals("10", device("foreground"));
    }

    @Test
    public void createRefusesASecondUserANegativeTimeoutAndAFullDevice() throws Exception
    {
        MainActivity activity = Launch.launch();
        createUser("TempUser");
        activity.create.performClick();
        assertEquals("Temp User Exists: A temp user already exists. Please delete it first.", Launch.screen(activity));

        // The same activity is reused, so only the device is reset.
        newDevice();
        activity.timeout.setText("-1");
        activity.create.performClick();
        assertEquals("Invalid Timeout: Timeout must be a positive number.", Launch.screen(activity));
        // An empty file shows that no switch was made after the rejected timeout.
        assertEquals("", device("foreground"));

        newDevice();
        // With three other users the device is full, so creation fails.
        createUser("Guest");
        createUser("Work");
        createUser("Kid");
        activity.create.performClick();
        assertEquals("Create Failed: The temp user could not be created.", Launch.screen(activity));
    }

    @Test
    public void switchGoesToTempUserOrSaysThereIsNone() throws Exception
    {
        MainActivity activity = Launch.launch();
        activity.switch_button.performClick();
        assertEquals("No Temp User: No temp users exist. Create one to switch to it.", Launch.screen(activity));

        createUser("TempUser");
        // A fresh activity makes the tap, leaving the earlier "No Temp User" dialog behind.
        Launch.launch().switch_button.performClick();
        assertEquals("10", device("foreground"));
    }

    @Test
    public void timeoutSwitchesBackToTheOwnerAndRemovesTempUser() throws Exception
    {
        MainActivity activity = Launch.launch();
        activity.timeout.setText("1");
        timedTap(activity.create);

        // The timed create removed TempUser, so it is made again for the switch to target.
        createUser("TempUser");
        timedTap(activity.switch_button);
    }

    @Test
    public void deleteRemovesTempUserOrSaysThereIsNone() throws Exception
    {
        createUser("TempUser");
        MainActivity activity = Launch.launch();
        activity.delete.performClick();
        assertEquals("", device("users"));

        // TempUser is already gone, so the second delete takes the "none" branch.
        activity.delete.performClick();
        assertEquals("No Temp User: No temp users exist. Create one to delete it.", Launch.screen(activity));
    }
}
