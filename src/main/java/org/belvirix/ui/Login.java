/*
 * Prefills the saved user name and password and refuses a blank one. On OK it saves both, then, on
 * a worker thread, switches the account on and has the engine update DNS, start and register. Back
 * on the UI thread it starts RegisterService and opens BelviRixMain with a balance-request flag.
 * The progress dialog covers the background work.
 */
package org.belvirix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;

/** Asks for the account's user name and password, registers it, then opens the main screen. */
public class Login extends Activity {

	/**
	 * Intent extra key; Login puts 1 under it on the main-screen intent.
	 */
	public static final String BALANCE_API_CALL_NEEDED = "balance_api_call_needed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		final EditText edtUser = (EditText) findViewById(R.id.edtUser);
		final EditText edtPwd = (EditText) findViewById(R.id.edtPwd);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edtUser.setText(prefs.getString("username", ""));
		edtPwd.setText(prefs.getString(BelviRixMain.PASSWORD, ""));

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed, so input of only spaces counts as empty and no
				// surrounding spaces are saved.
				final String user = edtUser.getText().toString().trim();
				final String password = edtPwd.getText().toString().trim();
				if (user.equals("")) {
					Toast.makeText(Login.this, "Please enter user name.", Toast.LENGTH_SHORT).show();
				} else if (password.equals("")) {
					Toast.makeText(Login.this, "Please enter password.", Toast.LENGTH_SHORT).show();
				} else {
					final ProgressDialog pd = new ProgressDialog(Login.this);
					pd.setMessage("Registering....");
					pd.show();
					// Saving and the engine calls run off the UI thread; the dialog stays up until
					// they return.
					new Thread() {
						public void run() {
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
							edit.putString("username", user);
							edit.putString(BelviRixMain.PASSWORD, password);
							// commit writes synchronously, so the values are stored before the
							// engine calls below run.
							edit.commit();
							BelviRixMain.on(Login.this, true);
							Receiver.engine(Login.this).updateDNS();
							Receiver.engine(Login.this).StartEngine();
							Receiver.engine(Login.this).register();
							// Dismissing the dialog and starting components must happen on the UI
							// thread. finish takes Login off the back stack, so Back from the main
							// screen does not return here.
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									startService(new Intent(Login.this, RegisterService.class));
									Intent main = new Intent(Login.this, BelviRixMain.class);
									main.putExtra(BALANCE_API_CALL_NEEDED, 1);
									startActivity(main);
									finish();
								}
							});
						}
					}.start();
				}
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
