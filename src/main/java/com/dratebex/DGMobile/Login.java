package com.dratebex.DGMobile;

import app.dratebex.MenuIds;
import app.dratebex.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Display the Login page and handle login and save credentials.
 */
public class Login extends AppCompatActivity
{
	private String username = null;	// username we log in as
	private String password = null;	// password for username

	/**
	 * Display an alert message
	 * @param message The message to display
	 */
	private void showAlert(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setCancelable(true)
			.setOnCancelListener( (d) -> {d.dismiss();} );
		AlertDialog alert = builder.create();
		alert.show();
	}	

	/**
	 * Read the username and password.
	 * @param pwt password text element
	 * @param a Activity
	 * @param v view of key
	 * @param keyCode keyCode
	 * @param event KeyEvent
	 * @return true if the Enter key down event was handled.
	 */
	private boolean handleEnterKey(EditText pwt, Activity a, View v, int keyCode, KeyEvent event)
	{
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		if (keyCode != KeyEvent.KEYCODE_ENTER) return false;

		EditText usernameT = findViewById(ViewIds.username);

		if (usernameT.getText().length() > 0 && pwt.getText().length() > 0)
		{
			username = usernameT.getText().toString();
			password = pwt.getText().toString();
			saveCredentials();
			
			setResult(RESULT_OK);
			finish();
		}
		else
			Toast.makeText(a, "Please enter username and password.", Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Attempt the login after reading the username and password.
	 * @param pwt password text element
	 * @param a Activity
	 * @param v view of key
	 */
	private void attemptLogin(EditText pwt, Activity a, View v)
	{
		try
		{
			EditText usernameT = findViewById(ViewIds.username);

			if (usernameT.getText().length() > 0 && pwt.getText().length() > 0)
			{
				username = usernameT.getText().toString();
				password = pwt.getText().toString();
				saveCredentials();
				
				setResult(RESULT_OK);
				finish();
			}
			else
				Toast.makeText(a, "Please enter username and password.", Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Display login failed
	 */
	private void showLoginFailed()
	{
		showAlert("Unable to log in. Please try again.");
	}

	/**
	 * Save the login credentials to preferences.
	 */
	private void saveCredentials()
	{
		if (username == null || password == null || username.matches("") || password.matches("")) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("username", username);
		editor.putString("password", password);
		editor.apply();
	}

	/**
	 * Set the app_running flag in the preferences
	 * @param running if true then running.
	 */
	private void setAppRunning(boolean running)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("app_running", running);
		editor.apply();
	}

	/**
	 * Override the "back" of the login Activity to return to MatchList with an EXIT request.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, MatchList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		this.startActivity(intent);
		finish();
	}

	/**
	 * Create the login screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(MenuIds.login);

		EditText pwt = findViewById(ViewIds.password);
		Button login = findViewById(ViewIds.login);
		Activity a = this;

		pwt.setOnKeyListener((v, keyCode, event) -> { return handleEnterKey(pwt, a, v, keyCode, event);});

		login.setOnClickListener((v) -> { attemptLogin(pwt, a, v); });

		Intent intent = getIntent();

		if (intent.hasExtra("loginFailed"))
		{
			boolean lf = intent.getBooleanExtra("loginFailed", false);
			if (lf)
			{
				Log.w("login", "last login failed.");
				try
				{
					EditText ut = findViewById(ViewIds.username);
					// Show the alert once the view is attached.
					ut.post(() -> { showLoginFailed();});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		saveCredentials();
		setAppRunning(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		setAppRunning(true);
		super.onResume();
	}
}
