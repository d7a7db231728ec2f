/*
 * Resolves a connection's number to a contact and picks a display name. startGetCallerInfo queries
 * the contacts provider on the calling thread, stores the token on the connection as user data and
 * returns it already final. getCompactNameFromCallerInfo then chooses what to show.
 */
package org.obvelia.sipua.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;

import org.belvirix.ui.R;

public class PhoneUtils {

	/** The caller info of a connection, and whether its lookup has finished. */
	public static class CallerInfoToken {
		public boolean isFinal;
		public CallerInfo currentInfo;
	}

	/** Looks the connection's number up in the phone's contacts and keeps the result on it. */
	public static CallerInfoToken startGetCallerInfo(Context context, Connection c,
			CallerInfoAsyncQuery.OnQueryCompleteListener listener, Object cookie) {
		CallerInfoToken token = new CallerInfoToken();
		CallerInfo info = new CallerInfo();
		info.phoneNumber = c.getAddress();
		// A null or empty number skips the query, leaving a token with no name.
		if (info.phoneNumber != null && info.phoneNumber.length() > 0) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(info.phoneNumber)),
						new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL },
						null, null, null);
				// Only the first matching contact is used; with no match name stays null and the
				// display falls back to the number.
				if (cursor != null && cursor.moveToFirst()) {
					info.person_id = cursor.getLong(0);
					info.name = cursor.getString(1);
					info.phoneLabel = CommonDataKinds.Phone.getTypeLabel(context.getResources(),
							cursor.getInt(2), cursor.getString(3)).toString();
				}
			} catch (RuntimeException e) {
				// no contacts to look in
			} finally {
				// Closing in finally releases the cursor even when reading a column throws.
				if (cursor != null)
					cursor.close();
			}
		}
		token.currentInfo = info;
		token.isFinal = true;
		c.setUserData(token);
		return token;
	}

	public static String getCompactNameFromCallerInfo(CallerInfo ci, Context context) {
		// Order is name, then number, then the unknown string: no contact for "447700900123" shows
		// that number.
		if (ci != null && ci.name != null && ci.name.length() > 0)
			return ci.name;
		if (ci != null && ci.phoneNumber != null && ci.phoneNumber.length() > 0)
			return ci.phoneNumber;
		return context.getString(R.string.unknown);
	}
}
