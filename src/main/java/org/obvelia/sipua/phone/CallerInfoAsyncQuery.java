/*
 * Declares only the callback type through which a caller info lookup reports its result.
 */
package org.obvelia.sipua.phone;

public class CallerInfoAsyncQuery {

	public interface OnQueryCompleteListener {
		void onQueryComplete(int token, Object cookie, CallerInfo ci);
	}
}
