package org.obvelia.sipua.phone;

import android.content.Context;
import android.view.View;

public class SlidingCardManager {

	/** An empty view whose attachment to a window tells the card manager that the window is up. */
	public static class WindowAttachNotifierView extends View {
		public WindowAttachNotifierView(Context context) {
			super(context);
		}
	}
}
