/*
 * Callback contract through which a finished HttpRequest is handed back to whoever started it.
 */
package org.dralario.http;

public interface HttpListener {
	
	public void notifyResponse(HttpRequest req);
}
