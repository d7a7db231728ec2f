/*
 * Immutable pair of a list row's text and icon, which IconifiedTextListAdapter draws side by side.
 */
package org.belvirix.ui;

import android.graphics.drawable.Drawable;

/** A list row's text ("name~number") and icon. */
public class IconifiedText {

	private final String text;
	private final Drawable icon;

	public IconifiedText(String text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}
}
