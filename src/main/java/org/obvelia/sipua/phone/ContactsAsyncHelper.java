package org.obvelia.sipua.phone;

import android.widget.ImageView;

public class ContactsAsyncHelper {

	public interface OnImageLoadCompleteListener {
		void onImageLoadComplete(int token, Object cookie, ImageView iView, boolean imagePresent);
	}

	/** Remembers whose photo the call card shows, so that a lookup runs once a caller. */
	public static class ImageTracker {
		private CallerInfo currentRequest;

		public boolean isDifferentImageRequest(CallerInfo ci) {
			return currentRequest != ci;
		}

		public boolean isDifferentImageRequest(Connection connection) {
			if (connection == null)
				return currentRequest != null;
			Object o = connection.getUserData();
			return !(o instanceof CallerInfo) || isDifferentImageRequest((CallerInfo) o);
		}

		public void setPhotoRequest(CallerInfo ci) {
			currentRequest = ci;
		}

		/** The call card shows no photo, so there is no photo state to keep. */
		public void setPhotoState(int state) {
		}
	}
}
