/*
 * Robolectric tests that log in to BelviRixMain against the test server and run the call history,
 * coupon recharge, SMS, caller ID, provisioning refresh, session retry and log upload flows. Each
 * test acts through the UI and waits for background replies to land. It then asserts on views,
 * dialogs and toasts, and on the requests and data the server recorded.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Call history, funds, SMS, caller ID and background upkeep. */
public class AccountTest extends AppTest {

	/**
	 * Switches to the second tab and returns its call list, which fills in later.
	 */
	private static ListView history(BelviRixMain main) {
		main.getTabWidget().getChildAt(1).performClick();
		return (ListView) main.findViewById(R.id.list_of_calls);
	}

	/**
	 * Counts recorded requests that start with the path, so "/provision?..." counts for
	 * "/provision".
	 */
	private long count(String path) {
		return server.requests.stream().filter(r -> r.startsWith(path)).count();
	}

	@Test
	public void historyListsCallsOpensDetailsAndLoadsMore() {
		BelviRixMain main = loginToMain();
		ListView calls = history(main);
		// Waits until the background history reply has filled both rows.
		waitFor("history", () -> calls.getAdapter().getCount() == 2);
		View row = calls.getAdapter().getView(0, null, calls);
		assertShows(row, R.id.txtName, "United States");
		assertShows(row, R.id.txtDuration, "00:01:00");
		assertShows(row, R.id.txtCost, "0.01");
		assertEquals("07-12-2025", text(row, R.id.txtDate));

		// Clicking the second row opens its detail dialog; its btnCallDetailCancel button leads to
		// InCallScreen with that row's number.
		shadowOf(calls).performItemClick(1);
		View detail = ShadowDialog.getLatestDialog().findViewById(R.id.widget32);
		assertShows(detail, R.id.txtNumber, "447700900123");
		click(detail, R.id.btnCallDetailCancel);
		waitForStart(InCallScreen.class);
		assertEquals("447700900123", Receiver.ccConn.getAddress());

		// More asks for the next page; the check is that the last request carries count=20.
		shadowOf((Activity) main).clickMenuItem(BelviRixMain.MORE_MENU_ID);
		waitFor("more", () -> server.requests.get(server.requests.size() - 1).contains("&count=20&"));
	}

	@Test
	public void emptyHistorySaysSo() {
		// An account with no calls makes the list area show the empty notice instead of rows.
		BelviRixMain main = loginToMain("1002", "8765");
		history(main);
		waitFor("no calls", () -> hasText((ViewGroup) main.findViewById(R.id.parentCalllog), "No Calls found."));
	}

	@Test
	public void historyOpenedWhileBalanceIsFetchedGetsBoth() {
		// Delays the balance reply so the balance and history requests overlap; both answers must
		// still land.
		server.set("delay:/balance", "300");
		BelviRixMain main = login("1001", "4321");
		ListView calls = history(main);
		waitFor("history", () -> calls.getAdapter() != null && calls.getAdapter().getCount() == 2);
		waitFor("balance", () -> text(main.getWindow().getDecorView(), R.id.txtBalance).equals("9.75"));
	}

	@Test
	public void historyWithoutServerShowsError() {
		BelviRixMain main = loginToMain();
		// With the server down, the history request fails and the alert shows the failure text.
		server.stop();
		history(main);
		waitForAlert("Error getting calllog.error<4444>");
	}

	/**
	 * Checks only the group's direct children, not nested views.
	 */
	private static boolean hasText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof TextView && ((TextView) group.getChildAt(i)).getText().toString().equals(text))
				return true;
		return false;
	}

	private View rechargeWith(BelviRixMain main, String coupon) {
		main.getTabWidget().getChildAt(3).performClick();
		click(main.findViewById(R.id.parentFund), R.id.btnRecharge);
		View recharge = ShadowDialog.getLatestDialog().findViewById(R.id.edtCouponNo).getRootView();
		((TextView) recharge.findViewById(R.id.edtCouponNo)).setText(coupon);
		click(recharge, R.id.btnRechargeOk);
		return recharge;
	}

	@Test
	public void rechargeRedeemsCouponOnce() {
		BelviRixMain main = loginToMain();
		// An empty coupon is refused with a toast.
		rechargeWith(main, "");
		assertEquals("Please enter coupon number.", ShadowToast.getTextOfLatestToast());
		// A valid coupon raises the balance by 5, from 9.75 to 14.75; using it a second time must
		// fail.
		rechargeWith(main, "RC5-1111");
		waitForAlert("Recharge successful.");
		assertShows(main.getWindow().getDecorView(), R.id.txtBalance, "14.75");
		rechargeWith(main, "RC5-1111");
		waitForAlert("ERR: The coupon is not valid or has been used.");
	}

	@Test
	public void smsIsCheckedPricedSentAndBalanceFetched() {
		BelviRixMain main = loginToMain();
		main.getTabWidget().getChildAt(4).performClick();
		click(main.findViewById(R.id.parentMore), R.id.btnSMS);
		Dialog sms = ShadowDialog.getLatestDialog();
		View form = sms.findViewById(R.id.edtTo).getRootView();
		((TextView) form.findViewById(R.id.edtTo)).setText("44");
		click(form, R.id.btnSmsSend);
		assertEquals("Phone number must not be empty.", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.edtTo)).setText("(447)700-900123");
		click(form, R.id.btnSmsSend);
		assertEquals("Message body must not be empty.", ShadowToast.getTextOfLatestToast());
		// 134 characters as typed, though longer once encoded for the request
		String message = "See you at 8, by the café. ".repeat(5).trim();
		((TextView) form.findViewById(R.id.edtMsg)).setText(message);
		click(form, R.id.btnSmsSend);
		waitForAlert("This message will cost $0.05 to send. Would you like to continue?")
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("sent", () -> "Your message has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("447700900123: " + message, server.smsSent.get(0));
		// The 0.05 cost taken from 9.75 leaves 9.70.
		waitFor("balance", () -> text(main.getWindow().getDecorView(), R.id.txtBalance).equals("9.70"));
		assertFalse(sms.isShowing());
	}

	@Test
	public void callerIdIsRegisteredActivatedAndDisabled() {
		BelviRixMain main = loginToMain();
		main.getTabWidget().getChildAt(4).performClick();
		click(main.findViewById(R.id.parentMore), R.id.btnSetting);
		click(main.findViewById(R.id.parentMore), R.id.btnCallerId);
		View cid = ShadowDialog.getLatestDialog().findViewById(R.id.lblCIDtext).getRootView();
		// A fresh account starts with no caller ID set.
		waitFor("status", () -> text(cid, R.id.lblCIDtext).equals("not set."));

		click(cid, R.id.btnCIDMobileSubmit);
		assertEquals("You must provide a phone number before submitting.", ShadowToast.getTextOfLatestToast());
		click(cid, R.id.btnCIDCodeSubmit);
		assertEquals("You must provide a code before activating.", ShadowToast.getTextOfLatestToast());

		((TextView) cid.findViewById(R.id.txtCallerId)).setText("447700900123");
		click(cid, R.id.btnCIDMobileSubmit);
		waitFor("pending", () -> text(cid, R.id.lblCIDtext).equals("pending activation."));

		((TextView) cid.findViewById(R.id.txtCIDValidationCode)).setText(server.activationCode("1001"));
		click(cid, R.id.btnCIDCodeSubmit);
		waitFor("active", () -> cid.findViewById(R.id.btnCIDDisable).isShown());
		assertShows(cid, R.id.lblCIDtext, "447700900123");
		click(cid, R.id.btnCIDDisable);
		// Disabling returns the status to pending, not to unset.
		waitFor("disabled", () -> text(cid, R.id.lblCIDtext).equals("pending activation."));
	}

	@Test
	public void provisionIsRepeatedOnceItsRefreshTimeHasPassed() {
		BelviRixMain main = loginToMain();
		// Login provisions exactly once.
		assertEquals(1, count("/provision"));
		// Moving the server clock 3601 ahead is meant to pass the provisioning refresh time, so
		// the next request provisions again.
		server.advanceClock(3601);
		history(main);
		waitFor("provision", () -> count("/provision") == 2);
	}

	@Test
	public void challengedRequestIsSentAgainAfterNonceRefresh() {
		BelviRixMain main = loginToMain();
		// With sessions expired, the first history request is challenged and sent again after the
		// nonce refresh, giving two history requests.
		server.expireSessions();
		ListView calls = history(main);
		waitFor("history", () -> calls.getAdapter().getCount() == 2);
		assertEquals(2, count("/call_history"));
	}

	@Test
	public void oldDebugLogIsUploadedAfterBalance() throws Exception {
		// A leftover old log must be uploaded and then deleted once login has fetched the balance.
		File old = new File("/sdcard/belvirixLog_old.txt");
		Files.write(old.toPath(), "REGISTER failed\n".getBytes());
		loginToMain();
		waitFor("upload", () -> !old.exists());
		assertEquals("REGISTER failed\n", server.logs.get("belvirixLog_old.txt"));
		// At least one upload request, as later ones may follow.
		assertTrue(count("/logfile") >= 1);
	}
}
