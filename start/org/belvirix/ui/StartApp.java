package org.belvirix.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host as a user would: Splash against the API stand-in (started by AppTest
 * on 127.0.0.1 and a free port, which the auth_key_url and provision_key_url settings point at),
 * the handshake to Login, login with the stand-in's account 1001, then the main screen. It prints
 * what each screen shows.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		System.out.println("API stand-in at " + server.url("/"));
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		show("Splash", splash.getWindow().getDecorView());
		Login login = Robolectric.buildActivity(Login.class, waitForStart(Login.class)).setup().get();
		show("Login", login.getWindow().getDecorView());
		((TextView) login.findViewById(R.id.edtUser)).setText("1001");
		((TextView) login.findViewById(R.id.edtPwd)).setText("4321");
		System.out.println("-- logging in as 1001");
		click(login.getWindow().getDecorView(), R.id.btnOk);
		BelviRixMain main = Robolectric.buildActivity(BelviRixMain.class, waitForStart(BelviRixMain.class)).setup().get();
		waitFor("balance", () -> text(main.getWindow().getDecorView(), R.id.txtBalance).length() > 0);
		show("Main", main.getWindow().getDecorView());
	}

	private static void show(String screen, View root) {
		System.out.println("== " + screen);
		print(root);
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			if (!shown.equals("null"))
				System.out.println("   [" + view.getClass().getSimpleName() + "] " + shown.replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
