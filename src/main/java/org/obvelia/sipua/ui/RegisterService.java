/*
 * Sticky service that, on each start, has the engine update DNS, start and register when the
 * account is on and not yet registered.
 */
package org.obvelia.sipua.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.belvirix.ui.BelviRixMain;

/** Keeps the account registered while it runs. */
public class RegisterService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (BelviRixMain.on(this) && !Receiver.engine(this).isRegistered()) {
			Receiver.engine(this).updateDNS();
			Receiver.engine(this).StartEngine();
			Receiver.engine(this).register();
		}
		// START_STICKY has the system restart the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
