/*
 * Tests the More tab's About, FAQ, logout and exit actions after a full login. assertStopped holds
 * the checks that logout and exit share. The engine captured before the action must be
 * unregistered, Receiver must no longer hold an engine, and RegisterService must have been
 * stopped.
 */
package org.belvirix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.obvelia.sipua.ObveliaEngine;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.robolectric.Robolectric;

/** About and FAQ, logout and exit. */
public class MoreTest extends AppTest {

	private View more(BelviRixMain main) {
		// The More tab is the fifth tab.
		main.getTabWidget().getChildAt(4).performClick();
		return main.findViewById(R.id.parentMore);
	}

	@Test
	public void aboutAndFaqShowProvisionedContent() {
		View more = more(loginToMain());
		click(more, R.id.btnAbt);
		Intent about = waitForStart(About.class);
		// The About button sends view id 1 in the extra; the FAQ button opens the same About
		// screen with different content.
		assertEquals(1, about.getIntExtra(About.viewId, 0));
		Activity screen = Robolectric.buildActivity(About.class, about).setup().get();
		assertShows(screen.getWindow().getDecorView(), R.id.web_content, "BelviRix calls any phone over the internet.");
		click(more, R.id.btnFaq);
		screen = Robolectric.buildActivity(About.class, waitForStart(About.class)).setup().get();
		assertShows(screen.getWindow().getDecorView(), R.id.web_content,
				"How do I call? Dial the number with its country code and press Call.");
	}

	private void assertStopped(ObveliaEngine engine) {
		assertFalse(engine.isRegistered());
		assertNull(Receiver.mObveliaEngine);
		assertEquals(RegisterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void logoutClearsCredentialsAndShowsLogin() {
		BelviRixMain main = loginToMain();
		ObveliaEngine engine = Receiver.mObveliaEngine;
		click(more(main), R.id.btnLogout);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Joining both values gives "" only when both keys are present and empty; a missing key
		// would add "x".
		assertEquals("", prefs.getString("username", "x") + prefs.getString("password", "x"));
		assertStopped(engine);
		assertTrue(main.isFinishing());
		waitForStart(Login.class);
	}

	@Test
	public void exitAsksThenHaltsAndCloses() {
		BelviRixMain main = loginToMain();
		ObveliaEngine engine = Receiver.mObveliaEngine;
		// Exit is a menu item, and it asks for confirmation before closing.
		shadowOf((Activity) main).clickMenuItem(BelviRixMain.EXIT_MENU_ID);
		waitForAlert("Are you sure want to exit the application?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("exit", () -> main.isFinishing());
		assertStopped(engine);
	}
}
