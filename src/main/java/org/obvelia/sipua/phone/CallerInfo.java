package org.obvelia.sipua.phone;

import android.graphics.drawable.Drawable;

/** What the phone's contacts know of a call's other party. */
public class CallerInfo {
	public String name;
	public String phoneNumber;
	public String phoneLabel;
	public long person_id;
	public int photoResource;
	public boolean isCachedPhotoCurrent;
	public Drawable cachedPhoto;
}
