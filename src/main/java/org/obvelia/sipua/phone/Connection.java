/*
 * Holds the other party's address and direction, both fixed at construction, plus a user data
 * slot. The disconnect cause has no setter, so it stays NOT_DISCONNECTED.
 */
package org.obvelia.sipua.phone;

/** The link to the other party of a call. */
public class Connection {

	public enum DisconnectCause {
		NOT_DISCONNECTED, NORMAL, BUSY, CONGESTION
	}

	private final String address;
	private final boolean incoming;
	/**
	 * Untyped: PhoneUtils.startGetCallerInfo stores a CallerInfoToken here.
	 */
	private Object userData;
	private DisconnectCause cause = DisconnectCause.NOT_DISCONNECTED;

	public Connection(String address, boolean incoming) {
		this.address = address;
		this.incoming = incoming;
	}

	public String getAddress() {
		return address;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public DisconnectCause getDisconnectCause() {
		return cause;
	}
}
