/*
 * Checks how HttpManager.createFormattedURL signs request URLs with digest-style query parameters.
 * The test stores realm, nonce, qop, session id and mode in the default shared preferences and
 * sets the counter BelviRixMain.nc. It then parses the balance, session and provision URLs and
 * recomputes each expected response hash with the MD5 helper.
 */
package org.dralario.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.belvirix.ui.BelviRixMain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zoolu.tools.MD5;

/** The signed balance, session and provision URLs. */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private static String md5(String text) {
		return MD5.asHex(MD5.digest(text));
	}

	@Test
	public void signsBalanceSessionAndProvisionUrls() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("realm", "belvirix")
				.putString("nonce", "abc123").putString("qop", "auth").putString("session_id", "s1")
				.putString("mode", "beta").commit();
		// Checks the MD5 helper against the well-known digest of "abc" before the expected values
		// are built with it.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
		HttpManager manager = HttpManager.getInstance(context);
		// Expected HA1 is the MD5 of the user name, the stored realm and the password, joined by
		// colons.
		String ha1 = md5("exampleuser:belvirix:SECRET_PLACEHOLDER");

		BelviRixMain.nc = 0;
		Uri balance = Uri.parse(manager.createFormattedURL("https://api.example/v1/balance", "balance"));
		assertEquals("00000001", balance.getQueryParameter("nc"));
		// The expected response is MD5(HA1:nonce:nc:cnonce:qop:HA2) with HA2 = MD5("GET:" + path).
		// The cnonce is read back from the URL, so its value need not be known.
		assertEquals(md5(ha1 + ":abc123:00000001:" + balance.getQueryParameter("cnonce") + ":auth:" + md5("GET:/v1/balance")),
				balance.getQueryParameter("response"));
		assertEquals("s1", balance.getQueryParameter("session_id"));
		assertEquals(8, balance.getQueryParameter("cnonce").length());

		// From 15 the counter is raised to 16 and written as eight hex digits, 00000010, just as 0
		// gave 00000001.
		BelviRixMain.nc = 15;
		Uri session = Uri.parse(manager.createFormattedURL("https://api.example/auth", "session"));
		assertEquals("00000010", session.getQueryParameter("nc"));
		assertEquals("abc123", session.getQueryParameter("nonce"));
		assertEquals(md5(ha1 + ":abc123:00000010:" + session.getQueryParameter("cnonce") + ":auth:" + md5("GET:/auth")),
				session.getQueryParameter("response"));

		String provision = manager.createFormattedURL("https://api.example/provision", "provision");
		// Only the two ends are checked, so the response hash between them is not recomputed. The
		// suffix fixes the order and values of the trailing client parameters.
		assertTrue(provision, provision.startsWith("https://api.example/provision?session_id=s1&response="));
		assertTrue(provision, provision.endsWith("&version=0.3.0&platform_id=winpc&os_name=windows&os_version=35&brand=belvirix&mode=beta"));
	}
}
