package org.obvelia.sipua.phone;

/** The phone whose calls the call card shows. */
public interface Phone {

	enum State {
		IDLE, RINGING, OFFHOOK
	}

	State getState();

	Call getForegroundCall();

	Call getBackgroundCall();

	Call getRingingCall();
}
