package com.galrelin.tylernijmeh.tempuser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Single screen that creates, deletes and switches to one secondary Android user named TempUser
 * through root shell commands, with an optional timeout in minutes.
 */
public class MainActivity extends AppCompatActivity
{
    Button create, delete, switch_button;
    EditText timeout;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Capture UI elements
        create = findViewById(R.id.create_temp_user);
        delete = findViewById(R.id.delete_temp_user);
        switch_button = findViewById(R.id.switch_temp_user);
        timeout = findViewById(R.id.timeout);

        // Get shared preferences
        sharedPref = getApplicationContext().getSharedPreferences("TempUser", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Populate timeout box
        timeout.setText(sharedPref.getString("timeout", ""));

        // Set timeout change handler
        timeout.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Update shared preferences
                editor.putString("timeout", timeout.getText().toString());
                // This saves on every keystroke. apply() writes asynchronously, so the last text
                // typed wins.
                editor.apply();
            }
        });

        // Check if root exists
        if(!checkRoot())
        {
            // Show root required dialog
            AlertDialog.Builder root = new AlertDialog.Builder(this);
            root.setTitle("Root Required");
            root.setMessage("Root is required to use this application.");
            root.setPositiveButton("Ok", null);
            // Any dismissal, including the Ok button, ends the app. The button handlers below are
            // only attached when root was found.
            root.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Exit application
                    exit();
                }
            });
            root.show();
        }
        else
        {
            // Create temp user button handler
            create.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check if a temp user already exists
                    String output = sudo("pm list users | grep -i TempUser");

                    // sudo returns null only when the command printed nothing, so null means grep
                    // found no matching user. -i makes the match case-insensitive.
                    if(output != null)
                        {
                            // Temp user already exists, show dialog
                            AlertDialog.Builder exists = new AlertDialog.Builder(MainActivity.this);
                            exists.setTitle("Temp User Exists");
                            exists.setMessage("A temp user already exists. Please delete it first.");
                            exists.setPositiveButton("Ok", null);
                            exists.show();
                        }
                    else
                        {
                            // Create new temp user
                            sudo("pm create-user TempUser");

                            // Extract user number
                            String output2 = sudo("pm list users | grep -i TempUser");
                            // Creation failed, e.g. at the device's user limit
                            if(output2 == null)
                            {
                                // Show failed dialog
                                AlertDialog.Builder failed = new AlertDialog.Builder(MainActivity.this);
                                failed.setTitle("Create Failed");
                                failed.setMessage("The temp user could not be created.");
                                failed.setPositiveButton("Ok", null);
                                failed.show();
                                return;
                            }
                            // This takes the id between "{" and the first ":". For example,
                            // "UserInfo{10:TempUser:0}" gives "10". Only the first matching line
                            // is seen.
                            String user_number = output2.split("\\{")[1].split(":")[0];

                            // Parse timeout value
                            String timeout_value = timeout.getText().toString();
                            Integer timeout_number;
                            try
                            {
                                timeout_number = Integer.parseInt(timeout_value);
                            }
                            catch(NumberFormatException e)
                            {
                                // Empty or non-numeric text counts as 0, which means switching
                                // with no timer.
                                timeout_number = 0;
                            }

                            // Check if there is a timeout
                            if(timeout_value.equals("") || timeout_number == 0)
                            {
                                // Switch to new user
                                sudo("am switch-user " + user_number);
                            }
                            else
                            {
                                // Only negative values reach the else branch, since 0 and
                                // unparsable text were handled above.
                                if(timeout_number > 0)
                                {
                                    // Calculate timeout in seconds
                                    // End temp user after timeout
                                    timeout_value = String.valueOf(timeout_number * 60);
                                    // The chained steps run in order: switch to the temp user,
                                    // wait, return to user 0, then remove the temp user. Each step
                                    // runs only if the previous one succeeded. They run in the
                                    // background with their output dropped, so the screen is not
                                    // held and sudo's cleanup does not end them.
                                    sudo("(am switch-user " + user_number + " && sleep " + timeout_value + " && am switch-user 0 && pm remove-user " + user_number + ") > /dev/null 2>&1 &");
                                }
                                else
                                {
                                    // Bad timeout value

                                    // Show timeout dialog
                                    AlertDialog.Builder invalid = new AlertDialog.Builder(MainActivity.this);
                                    invalid.setTitle("Invalid Timeout");
                                    invalid.setMessage("Timeout must be a positive number.");
                                    invalid.setPositiveButton("Ok", null);
                                    invalid.show();
                                }
                            }
                        }
                }
            });

            // Delete temp user button handler
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check if there is a temp user
                    String output2 = sudo("pm list users | grep -i TempUser");

                    if(output2 != null)
                    {
                        // Get user number
                        String user_number = output2.split("\\{")[1].split(":")[0];

                        // Delete temp user
                        sudo("pm remove-user " + user_number);
                    }
                    else
                    {
                        // No temp user exists

                        // Show no user dialog
                        AlertDialog.Builder missing = new AlertDialog.Builder(MainActivity.this);
                        missing.setTitle("No Temp User");
                        missing.setMessage("No temp users exist. Create one to delete it.");
                        missing.setPositiveButton("Ok", null);
                        missing.show();
                    }
                }
            });

            // Switch to temp user button handler
            switch_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check if temp user exists
                    String output2 = sudo("pm list users | grep -i TempUser");

                    if(output2 == null)
                    {
                        // No temp user exists

                        // Show no user dialog
                        AlertDialog.Builder missing = new AlertDialog.Builder(MainActivity.this);
                        missing.setTitle("No Temp User");
                        missing.setMessage("No temp users exist. Create one to switch to it.");
                        missing.setPositiveButton("Ok", null);
                        missing.show();
                    }
                    else
                        {
                            // Get user number
                            String user_number = output2.split("\\{")[1].split(":")[0];

                            // Parse timeout value
                            String timeout_value = timeout.getText().toString();
                            Integer timeout_number;
                            try
                            {
                                timeout_number = Integer.parseInt(timeout_value);
                            }
                            catch(NumberFormatException e)
                            {
                                timeout_number = 0;
                            }

                            // Check if there is a timeout
                            if(timeout_value.equals("") || timeout_number == 0)
                            {
                                // Switch to new user
                                sudo("am switch-user " + user_number);
                            }
                            else
                            {
                                if(timeout_number > 0)
                                {
                                    // Calculate timeout value
                                    timeout_value = String.valueOf(timeout_number * 60);

                                    // Switch to user and switch back and delete after timeout, in the
                                    // background
                                    sudo("(am switch-user " + user_number + " && sleep " + timeout_value + " && am switch-user 0 && pm remove-user " + user_number + ") > /dev/null 2>&1 &");
                                }
                                else
                                {
                                    // Bad timeout value

                                    // Show bad number dialog
                                    AlertDialog.Builder invalid = new AlertDialog.Builder(MainActivity.this);
                                    invalid.setTitle("Invalid Timeout");
                                    invalid.setMessage("Timeout must be a positive number.");
                                    invalid.setPositiveButton("Ok", null);
                                    invalid.show();
                                }
                            }
                        }
                }
            });
        }
    }

    // Checks if root exists
    boolean checkRoot()
    {
        // Get id from root
        String output = sudo("id");

        // Look for root uid
        if(output != null && output.toLowerCase().contains("uid=0"))
            return true;
        else
            return false;
    }

    // Runs a command with root
    String sudo(String command)
    {
        String result;

        try
        {
            // Shell and command readers
            Process process = Runtime.getRuntime().exec("su -c " + command);
            InputStreamReader su_stream = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(su_stream);

            // Get command output
            result = br.readLine();

            // Cleanup
            process.destroy();
            su_stream.close();
            br.close();
        }
        catch(Exception e)
        {
            // Output error
            Log.d("SUDO_ERROR", "Running " + command + " encountered exception " + e);
            // On an exception this returns a non-null marker string, never null. Callers test only
            // for null.
            result = "{SUDO_ERROR}";
        }

        return result;
    }

    // Runs non-root commands
    String exec(String command)
    {
        String result;

        try
        {
            // Shell and command readers
            Process process = Runtime.getRuntime().exec(command);
            InputStreamReader exec_stream = new InputStreamReader(process.getInputStream());
            BufferedReader br = new BufferedReader(exec_stream);

            // Get command output
            result = br.readLine();

            // Cleanup
            process.destroy();
            exec_stream.close();
            br.close();
        }
        catch(Exception e)
        {
            // Output error
            Log.d("EXEC_ERROR", "Running " + command + " encountered exception " + e);
            // On an exception this returns a non-null marker string.
            result = "{EXEC_ERROR}";
        }

        return result;
    }

    // Terminate the application
    void exit()
    {
        // This sends the task to the background before killing the process, so it leaves the
        // screen first. System.exit(1) runs only if the kill has not already ended the process.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

}
