/*
 * Stand-in for the SIP user agent of the VoIP engine (see ObveliaEngine): it only tells whether a
 * call has audio.
 */
package org.obvelia.sipua;

public class UserAgent {
	/** Non-null while a call has audio. */
	public Object audio_app;
}
