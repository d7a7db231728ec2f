/*
 * Tests the main screen after a full login: the saved password, registration and the start of
 * RegisterService, the dial pad's keys, the Call button's alerts and outgoing call, and the mode
 * dialog opened by dialling "****". The mode test then starts Splash again to check that the saved
 * mode and debug setting reach the provision request and the log file. It uploads the logs twice,
 * once with the server running and once after stopping it.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, the dial pad, placing a call, and the mode and debug log. */
public class MainScreenTest extends AppTest {

	/**
	 * Takes the decor view, not the activity.
	 */
	private void dial(View main, String number) {
		((TextView) main.findViewById(R.id.txtNumber)).setText(number);
		click(main, R.id.btnCall);
	}

	@Test
	public void loginSavesAccountRegistersAndShowsBalance() {
		BelviRixMain main = loginToMain();
		assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(app).getString(BelviRixMain.PASSWORD, ""));
		assertTrue(Receiver.mObveliaEngine.isRegistered());
		assertEquals(RegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertShows(main.getWindow().getDecorView(), R.id.txtUser, "1001");
	}

	@Test
	public void loginWithEmptyFieldShowsItsToast() {
		Login login = handshakeToLogin();
		((TextView) login.findViewById(R.id.edtUser)).setText("");
		click(login.getWindow().getDecorView(), R.id.btnOk);
		assertEquals("Please enter user name.", ShadowToast.getTextOfLatestToast());
		((TextView) login.findViewById(R.id.edtUser)).setText("1001");
		((TextView) login.findViewById(R.id.edtPwd)).setText(" ");
		click(login.getWindow().getDecorView(), R.id.btnOk);
		assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialPadKeysDeleteAndPlus() {
		View main = loginToMain().getWindow().getDecorView();
		// Keys 4, 4, 7, star and hash, in that order.
		for (int key : new int[] { R.id.n04, R.id.n04, R.id.n07, R.id.btnStar, R.id.btnHash })
			click(main, key);
		assertShows(main, R.id.txtNumber, "447*#");
		click(main, R.id.del);
		assertShows(main, R.id.txtNumber, "447*");
		// A long click on delete clears the whole number, and a long click on 0 enters a plus
		// sign.
		main.findViewById(R.id.del).performLongClick();
		assertShows(main, R.id.txtNumber, "");
		main.findViewById(R.id.n00).performLongClick();
		assertShows(main, R.id.txtNumber, "+");
	}

	@Test
	public void callButtonPlacesCallOrExplains() {
		View main = loginToMain().getWindow().getDecorView();
		// With no active network, the Call button shows the notfast alert instead of dialling.
		setNetwork(false);
		dial(main, "447700900123");
		AlertDialog notFast = waitForAlert(app.getString(R.string.notfast));
		notFast.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal from the click run before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notFast.isShowing());
		setNetwork(true);
		dial(main, "");
		waitForAlert(app.getString(R.string.empty));
		dial(main, "447700900123");
		waitForStart(InCallScreen.class);
		assertEquals(Receiver.UA_STATE_OUTGOING_CALL, Receiver.call_state);
		assertEquals("447700900123", Receiver.ccConn.getAddress());
	}

	@Test
	public void modeAndDebugAreSavedUsedAndLogIsSent() throws Exception {
		View main = loginToMain().getWindow().getDecorView();
		// Dialling "****" opens the mode dialog instead of placing a call.
		dial(main, "****");
		Dialog mode = ShadowDialog.getLatestDialog();
		((TextView) mode.findViewById(R.id.edtMode)).setText("beta");
		((TextView) mode.findViewById(R.id.edtDebug)).setText("1");
		mode.findViewById(R.id.btnModeOk).performClick();

		// the next start provisions with the mode and writes the debug log
		server.requests.clear();
		Robolectric.buildActivity(Splash.class).setup();
		waitForStart(Login.class);
		// Index 2 is the provision request, the third request the server received after the clear.
		assertTrue(server.requests.get(2), server.requests.get(2).endsWith("&mode=beta"));
		String log = new String(Files.readAllBytes(new File("/sdcard/belvirixLog.txt").toPath()));
		assertTrue(log.contains("Provision url"));

		// A real call attempt makes the engine write the SIP log, whose INVITE the upload check
		// below looks for.
		dial(main, "447700900123"); // the engine writes its SIP log
		dial(main, "****");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSendLog).performClick();
		waitFor("upload", () -> "Log file upload successful.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.logs.get("belvirixLog.txt").contains("Provision url"));
		assertTrue(server.logs.get("belvirixLog_sip_old.txt").contains("INVITE"));

		// With the server stopped, the upload fails and the failure toast carries the error code.
		server.stop();
		dial(main, "****");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSendLog).performClick();
		waitFor("failure", () -> "Log file upload unsuccessful.error <4444>".equals(ShadowToast.getTextOfLatestToast()));
	}
}
