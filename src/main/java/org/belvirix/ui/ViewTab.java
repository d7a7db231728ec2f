/*
 * Tab indicator view that inflates the tab layout into itself and sets its icon and label from the
 * constructor's arguments.
 */
package org.belvirix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A tab's indicator: its icon above its label. */
public class ViewTab extends LinearLayout {

	public ViewTab(Context context, Drawable icon, String label) {
		super(context);
		// With this as root the layout's views become children of this view.
		LayoutInflater.from(context).inflate(R.layout.tab, this);
		((ImageView) findViewById(R.id.imgTab)).setImageDrawable(icon);
		((TextView) findViewById(R.id.textTab)).setText(label);
	}
}
