/*
 * Tests the call screen, reached two ways: an outgoing call dialled from the main screen, and an
 * incoming call announced through Receiver.onState. Each test that builds InCallScreen keeps its
 * controller in inCall, so closeScreen can take that screen through pause, stop and destroy
 * afterwards. The outgoing test also checks the rate, the in-call controls and the billed call
 * details. Other tests check session failover and the contact list's call and text choices.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.dralario.util.APIBean;
import org.junit.After;
import org.junit.Test;
import org.obvelia.media.RtpStreamReceiver;
import org.obvelia.sipua.ObveliaEngine;
import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** In a call, an incoming call, and contacts. */
public class CallTest extends AppTest {

	/**
	 * Set only by showInCallScreen; stays null in tests that never open the call screen.
	 */
	private ActivityController<InCallScreen> inCall;

	/**
	 * Logs in, dials the number, and waits for the InCallScreen intent that the Call button
	 * starts.
	 */
	private View callScreen(String number) {
		BelviRixMain main = loginToMain();
		((TextView) main.findViewById(R.id.txtNumber)).setText(number);
		click(main.getWindow().getDecorView(), R.id.btnCall);
		return showInCallScreen();
	}

	private View showInCallScreen() {
		inCall = Robolectric.buildActivity(InCallScreen.class, waitForStart(InCallScreen.class)).setup();
		return inCall.get().getWindow().getDecorView();
	}

	@After
	public void closeScreen() {
		if (inCall != null)
			inCall.pause().stop().destroy(); // stops its timer thread
	}

	/** The engine brought the screen to the front again, as a new intent to the running one. */
	private void refresh() {
		inCall.pause().resume();
	}

	@Test
	public void outgoingCallShowsRateAndControlsThenCallDetails() {
		View screen = callScreen("447700900123");
		assertShows(screen, R.id.uppertitle, "Dialing");
		assertShows(screen, R.id.caller_name, "Alice Moss");
		assertShows(screen, R.id.phone_number, "447700900123");
		// The rate and country come from the local server's data for this number and arrive after
		// the screen opens, so the test waits for them.
		waitFor("rate", () -> text(screen, R.id.txtRateText).equals("0.0800"));
		assertShows(screen, R.id.txtCountryName, "United Kingdom Mobile");

		// Kept so that its muted flag and sent digits can be checked after the clicks below.
		ObveliaEngine engine = Receiver.mObveliaEngine;
		engine.connected(); // the far end answers
		refresh();
		assertShows(screen, R.id.call_status, "Current call");
		click(screen, R.id.speaker);
		// After one speaker click, the receiver's speaker mode is AudioManager.MODE_NORMAL.
		assertEquals(AudioManager.MODE_NORMAL, RtpStreamReceiver.speakermode);
		click(screen, R.id.mute);
		assertTrue(engine.muted);
		click(screen, R.id.keypad);
		click(screen, R.id.five);
		click(screen, R.id.pound);
		assertEquals("5#", engine.sentDigits.toString());

		APIBean.getInstance().last_call_delay = "0";
		// A 95-second call, so the details expect 00:01:35; the expected cost of 0.16 equals two
		// minutes at the 0.0800 rate shown earlier.
		server.addCall("1001", 95, "447700900123"); // the switch bills the call
		click(screen, R.id.btnEndCall);
		// The latest dialog may be a different one, so the wait checks that the cost view exists
		// before reading its text.
		waitFor("call details", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d.findViewById(R.id.txtCost) != null && text(d.findViewById(R.id.widget32), R.id.txtCost).equals("0.16");
		});
		assertShows(ShadowDialog.getLatestDialog().findViewById(R.id.widget32), R.id.txtDuration, "00:01:35");
		waitFor("hang up", () -> Receiver.call_state == Receiver.UA_STATE_IDLE);
	}

	@Test
	public void incomingCallRingsAndAnswerStartsTimer() {
		loginToMain();
		// 442071234567 is Alice Moss's home number in CONTACTS, so the phone lookup supplies her
		// name and the Home label.
		Receiver.onState(Receiver.UA_STATE_INCOMING_CALL, "442071234567");
		View screen = showInCallScreen();
		assertShows(screen, R.id.uppertitle, "Incoming call");
		assertShows(screen, R.id.caller_name, "Alice Moss");
		assertShows(screen, R.id.label_my, "Home");
		assertTrue(screen.findViewById(R.id.btnRejectCall).isShown());
		click(screen, R.id.btnAnsCall);
		waitFor("answer", () -> Receiver.call_state == Receiver.UA_STATE_INCALL);
		assertShows(screen, R.id.call_status, "Current call");
		assertTrue(screen.findViewById(R.id.elapsed_time).isShown());
	}

	@Test
	public void rejectEndsIncomingCall() {
		loginToMain();
		// Bob Tran's work number, looked up the same way.
		Receiver.onState(Receiver.UA_STATE_INCOMING_CALL, "15551234567");
		View screen = showInCallScreen();
		assertShows(screen, R.id.caller_name, "Bob Tran");
		click(screen, R.id.btnRejectCall);
		waitFor("reject", () -> Receiver.call_state == Receiver.UA_STATE_IDLE);
		assertShows(screen, R.id.call_status, "Call ended");
	}

	@Test
	public void sessionFailoverWrapsToFirstAuthUrl() {
		callScreen("15551234567");
		// Two auth URLs: the local server first, then one that nothing listens on. With the
		// request number at 1, the last entry, the error response moves past the end and wraps to
		// index 0. The newest request the server logged is therefore a new auth request with a
		// nonce.
		BelviRixMain.arAuthList = new ArrayList<String>(Arrays.asList(server.url("/auth"), "http://127.0.0.1:9/auth"));
		BelviRixMain.arSessionRequestNo = 1;
		inCall.get().handleSessionResponse("error java.net.ConnectException");
		String last = server.requests.get(server.requests.size() - 1);
		assertTrue(last, last.startsWith("/auth?username=") && last.contains("&nonce="));
	}

	@Test
	public void contactsListCallsAndTexts() {
		BelviRixMain main = loginToMain();
		// The third tab holds the contact list, filled from the two rows of the /contacts query.
		main.getTabWidget().getChildAt(2).performClick();
		ListView contacts = (ListView) main.findViewById(R.id.contact_list);
		waitFor("contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
		assertEquals("Alice Moss\n447700900123", ((TextView) ((ViewGroup) contacts.getAdapter()
				.getView(0, null, contacts)).getChildAt(1)).getText().toString());

		shadowOf(contacts).performItemClick(0);
		Dialog detail = ShadowDialog.getLatestDialog();
		assertShows(detail.findViewById(R.id.listDetail).getRootView(), R.id.txtContactName, "Alice Moss");
		ListView choices = (ListView) detail.findViewById(R.id.listDetail);
		// Choice 2 calls Alice's home number; later, choice 1 opens a text message to her mobile
		// number.
		assertEquals("Call home ~442071234567", ((IconifiedText) choices.getAdapter().getItem(2)).getText());
		shadowOf(choices).performItemClick(2);
		waitForStart(InCallScreen.class);
		assertEquals("442071234567", Receiver.ccConn.getAddress());

		// Ends the placed call before the contact is opened again.
		Receiver.mObveliaEngine.rejectcall();
		shadowOf(contacts).performItemClick(0);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listDetail)).performItemClick(1);
		assertShows(ShadowDialog.getLatestDialog().findViewById(R.id.edtTo).getRootView(), R.id.edtTo, "447700900123");
	}
}
