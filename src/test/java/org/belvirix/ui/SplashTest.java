/*
 * Tests Splash's start-up: an auth request to the first working URL in the stored list, a
 * provision request, a version check, and then either the Login screen or an alert. The failure
 * cases are unreachable auth or provision URLs, nonce and session challenges, and an empty
 * encryption key. Other tests check how provision XML is parsed and whether a downloaded update is
 * passed to the installer or fails its check.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.RandomAccessFile;

import org.dralario.parser.ProvisionHandler;
import org.dralario.util.APIBean;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The handshake and the app update. */
public class SplashTest extends AppTest {

	/** A port on this machine that nothing listens on, so a request to it fails. */
	private static final String DEAD = "http://127.0.0.1:9/auth";

	/**
	 * Each value is a list whose entries end in "~~~~", as built in errorFailsOverToNextAuthUrl.
	 */
	private void setUrls(String auth, String provision) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auth_key_url", auth)
				.putString("provision_key_url", provision).commit();
	}

	/**
	 * Starts a new Splash on each call, so one test can check several start-ups in turn.
	 */
	private AlertDialog startAndAlert(String message) {
		Robolectric.buildActivity(Splash.class).setup();
		return waitForAlert(message);
	}

	private Splash startUpdate() {
		// A newer latest version brings up the optional update prompt; its positive button starts
		// the download.
		server.set("latest_version", "0.4.0");
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitForAlert("Optional update is available.Do you want to update?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return splash;
	}

	@Test
	public void latestVersionGoesToLogin() {
		Login login = handshakeToLogin();
		// The saved domain is the local server's host.
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(app).getString("domain", ""));
		// Two requests come before provision, which is the third.
		assertTrue(server.requests.get(2).startsWith("/provision?session_id="));
		assertTrue(login.findViewById(R.id.edtUser).isShown());
	}

	@Test
	public void newerVersionsPromptForUpdate() {
		server.set("latest_version", "0.4.0");
		startAndAlert("Optional update is available.Do you want to update?");
		// Raising the minimum above the installed version makes the prompt mandatory.
		server.set("minimum_version", "0.3.1");
		startAndAlert("Mandatory update is available.Do you want to update?");
	}

	@Test
	public void olderLatestVersionShowsBetaNoticeThenLogin() {
		// 0.2.100 is older than the installed 0.3.0, though its build part is large
		server.set("latest_version", "0.2.100");
		startAndAlert("This version of the app is not intended for distribution. Please report bugs or other problems.")
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStart(Login.class);
	}

	@Test
	public void noNetworkShowsNotFast() {
		setNetwork(false);
		startAndAlert(app.getString(R.string.notfast));
	}

	@Test
	public void errorFailsOverToNextAuthUrl() {
		// The dead URL fails and the handshake moves on to the second entry; reaching Login is the
		// whole check.
		setUrls(DEAD + "~~~~" + server.url("/auth") + "~~~~", server.url("/provision") + "~~~~");
		handshakeToLogin();
	}

	@Test
	public void errorWithOneUrlShowsConfigurationError() {
		// With a single dead auth URL there is no entry to fail over to; the second case fails at
		// the provision step instead.
		setUrls(DEAD + "~~~~", server.url("/provision") + "~~~~");
		startAndAlert("Error loading configuration <4444>");
		setUrls(server.url("/auth") + "~~~~", "http://127.0.0.1:9/provision~~~~");
		startAndAlert("Error loading configuration <4444>");
	}

	@Test
	public void builtInAuthEndpointErrorShowsConfigurationError() {
		// Without the stored list the app uses its own auth endpoint, and the test expects the
		// configuration error.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("auth_key_url").commit();
		startAndAlert("Error loading configuration <4444>");
	}

	@Test
	public void nonceChallengeRefreshesNonceAndAsksAgain() {
		// The nonce may be used once, so the first provision request is challenged and repeated
		// with a fresh nonce, giving two provision requests.
		server.set("nonce_uses", "1");
		handshakeToLogin();
		assertEquals(2, server.requests.stream().filter(r -> r.startsWith("/provision")).count());
	}

	@Test
	public void challengeWithoutStaleGetsNewSessionThenProvisionsOnce() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitForStart(Login.class);
		server.expireSessions(); // the service restarted: the provision request is challenged
		server.requests.clear();
		// The provision request runs on its own thread and is joined, so every request it makes
		// has finished before the log is checked.
		Thread provision = new Thread(splash::doProvisionRequest);
		provision.start();
		provision.join();
		waitForStart(Login.class);
		// Request 0 is the challenged provision, request 1 a new auth session and request 2 the
		// repeated provision. The null check after idling shows that only one Login was started.
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(1).startsWith("/auth?username="));
		assertTrue(server.requests.get(2).startsWith("/provision?"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void provisionUrlsAreKeptWholeWithAuthBeforeSip() throws Exception {
		// Each &amp; must come through as & inside its URL. The auth URL is stored as a one-entry
		// list, and the balance URL goes to APIBean.
		Xml.parse("<provision><auth><url>http://h/auth?a=1&amp;b=2</url></auth><sip><server>h</server></sip>"
				+ "<balance><url>http://h/balance?a=1&amp;b=2</url></balance></provision>", new ProvisionHandler(app));
		assertEquals("http://h/auth?a=1&b=2~~~~", PreferenceManager.getDefaultSharedPreferences(app).getString("auth_key_url", ""));
		assertEquals("http://h/balance?a=1&b=2", APIBean.getInstance().getBalanceUrls().get(0));
	}

	@Test
	public void emptyEncryptionKeyStops() {
		server.set("encryption_key", "");
		startAndAlert("Error loading key.Error<4005>.");
	}

	@Test
	public void updateIsDownloadedCheckedAndHandedToInstaller() {
		startUpdate();
		Intent install = waitForIntent("installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a file the same length as target/resources.ap_, which shows the whole
		// file was written.
		assertEquals(new File("target/resources.ap_").length(), new File(install.getData().getPath()).length());
	}

	@Test
	public void largeUpdateThatFailsItsCheckShowsUpgradeFailed() throws Exception {
		File big = File.createTempFile("update", ".apk");
		big.deleteOnExit();
		// setLength makes a 22 MiB file without writing its contents.
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(22 * 1024 * 1024);
		}
		server.set("update_file", big.getPath());
		Splash splash = startUpdate();
		waitForAlert("Optional upgrade failed (<4444>) Continue?");
		// The download finishes before the check fails, so progress stands at 100.
		assertEquals(100, splash.progressDialog.getProgress());
	}
}
