/*
 * Sets up every screen test with a fresh app. Before each test it clears the static state the
 * app's classes keep, points the auth and provision URLs at a local ApiServer, and installs a
 * Wi-Fi network, a contacts provider and media info; after each test it stops the server. The wait
 * helpers run the main looper until a condition holds or 15 seconds pass. The login helpers chain
 * those waits: Splash's handshake starts Login, Login's OK button starts BelviRixMain, and the
 * main screen then fetches the balance.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.belvirix.stub.ApiServer;
import org.dralario.http.HttpRequest;
import org.dralario.util.APIBean;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.obvelia.sipua.ui.Receiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What every screen test needs: the API stand-in, a phone whose network, contacts and media work
 * as a real one's would, and the steps a user takes to reach the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Created anew for each test from the stubs/api-data.txt data. Tests change its values with
	 * set, read the paths it received from requests, and read its uploads from logs.
	 */
	protected ApiServer server;
	protected Application app;

	/** The phone's contacts: id, name, number, number type. */
	static final Object[][] CONTACTS = { { 1L, "Alice Moss", "447700900123", Phone.TYPE_MOBILE },
			{ 1L, "Alice Moss", "442071234567", Phone.TYPE_HOME }, { 2L, "Bob Tran", "15551234567", Phone.TYPE_WORK } };

	/** Serves CONTACTS under the contacts authority, for the queries the app makes. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }

		/**
		 * Chooses the result by URI path and ignores selection and sort. A /contacts query always
		 * gets the same two contacts. A /phone_lookup query gets a row for each CONTACTS entry
		 * whose number equals the last path segment; each row has four values, so the caller's
		 * projection must have four columns or MatrixCursor rejects the row. Any other path is
		 * treated as a phone data query for the contact id in args[0]: for example, "1" yields
		 * both of Alice Moss's numbers, with their types as strings.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			if (path.startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				c.addRow(new Object[] { 1L, "Alice Moss", "1" });
				c.addRow(new Object[] { 2L, "Bob Tran", "1" });
				return c;
			}
			if (path.startsWith("/phone_lookup")) {
				MatrixCursor c = new MatrixCursor(projection);
				for (Object[] row : CONTACTS)
					if (row[2].equals(uri.getLastPathSegment()))
						c.addRow(new Object[] { row[0], row[1], row[3], "" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "contact_id", "data1", "data2" });
			for (Object[] row : CONTACTS)
				if (row[0].toString().equals(args[0]))
					c.addRow(new Object[] { row[0], row[2], row[3].toString() });
			return c;
		}

		/**
		 * The provider is read-only: writes change nothing and report no rows or URI.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The app keeps this state in static fields, so each one is reset here before any screen is
	 * built. Without the reset, a test could see an earlier test's engine, call state, session
	 * lists, caller id or open dialog.
	 */
	@Before
	public void setUpPhone() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ApiServer("stubs/api-data.txt");
		ReflectionHelpers.setStaticField(APIBean.class, "instance", null);
		Receiver.mContext = null;
		Receiver.mObveliaEngine = null;
		Receiver.call_state = Receiver.UA_STATE_IDLE;
		Receiver.ccCall = null;
		BelviRixMain.arAuthList = null;
		BelviRixMain.arProvisionList = null;
		BelviRixMain.bCallerIdActivated = null;
		BelviRixMain.strCallerId = "";
		ReflectionHelpers.setStaticField(BelviRixMain.class, "m_AlertDlg", null);
		HttpRequest.REQUEST_ID = 0;
		// The debug log goes to /sdcard/belvirixLog.txt, which MainScreenTest reads back, so the
		// directory must exist.
		new File("/sdcard").mkdirs();
		// Each stored URL value is a list whose entries end with "~~~~"; here each list has a
		// single entry, the local server's endpoint.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("auth_key_url", server.url("/auth") + "~~~~")
				.putString("provision_key_url", server.url("/provision") + "~~~~").commit();
		setNetwork(true);
		// Registered under the contacts authority so that the app's contact queries reach the
		// Contacts provider above.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Gives every media data source media info, so MediaPlayer calls for sounds the app plays
		// can proceed under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Wi-Fi connected, or no network at all. */
	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, NetworkInfo.State.DISCONNECTED);
		// NetworkInfo.getTypeName returns mTypeName, so code that checks the type name sees WIFI
		// and MOBILE.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		// Clearing first drops networks set by an earlier call. Both entries always exist and
		// mobile is always disconnected; only the active network changes, to Wi-Fi or to null.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Runs the main thread until the condition holds, while background requests go on. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The looper is idled before each check, so callbacks and results posted to the main
		// thread have run. The 20 ms sleep gives background request threads time between checks.
		// On timeout the test fails, naming what it waited for.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next screen that the app started, of the given class. */
	protected Intent waitForStart(Class<? extends Activity> screen) {
		// Matches by fully qualified class name; the simple name only labels a timeout.
		return waitForIntent(screen.getSimpleName(),
				i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
	}

	/** The next activity intent that the app started and that matches. */
	protected Intent waitForIntent(String what, Predicate<Intent> matches) {
		// A one-element array carries the match out of the lambda. Each pass throws away started
		// intents that do not match, so a later wait cannot find them; the first match ends the
		// wait.
		Intent[] started = new Intent[1];
		waitFor(what, () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			while (i != null && !matches.test(i))
				i = shadowOf(app).getNextStartedActivity();
			started[0] = i;
			return i != null;
		});
		return started[0];
	}

	protected AlertDialog waitForAlert(String message) {
		// Only the latest alert is checked. Its message goes through String.valueOf, so a null
		// message compares as "null" and the wait goes on.
		waitFor("alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String text(View root, int id) {
		// Throws if no view has the id or if the view is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void click(View root, int id) {
		View v = root.findViewById(id);
		// A missing view fails as an assertion, not as a NullPointerException.
		assertNotNull(v);
		v.performClick();
	}

	/** Splash's handshake to the Login screen. */
	protected Login handshakeToLogin() {
		// The Splash is only set up; Login is built from the intent its handshake starts, which
		// waitForStart blocks for.
		Robolectric.buildActivity(Splash.class).setup();
		return Robolectric.buildActivity(Login.class, waitForStart(Login.class)).setup().get();
	}

	/** A user's way to the main screen: handshake, login, and the balance it fetches. */
	protected BelviRixMain loginToMain() {
		return loginToMain("1001", "4321");
	}

	protected BelviRixMain loginToMain(String account, String pin) {
		BelviRixMain main = login(account, pin);
		// toPlainString gives the expected amount in plain decimal form, with no exponent, for
		// comparison with the screen text.
		String balance = server.balance(account).toPlainString();
		waitFor("balance", () -> text(main.getWindow().getDecorView(), R.id.txtBalance).equals(balance));
		return main;
	}

	/** The main screen as the login opens it, while its balance request may still run. */
	protected BelviRixMain login(String account, String pin) {
		Login login = handshakeToLogin();
		((TextView) login.findViewById(R.id.edtUser)).setText(account);
		((TextView) login.findViewById(R.id.edtPwd)).setText(pin);
		click(login.getWindow().getDecorView(), R.id.btnOk);
		// Returns as soon as the main screen is set up; unlike loginToMain, it does not wait for
		// the balance text.
		return Robolectric.buildActivity(BelviRixMain.class, waitForStart(BelviRixMain.class)).setup().get();
	}

	static void assertShows(View root, int id, String expected) {
		assertEquals(expected, text(root, id));
	}
}
