/*
 * Lists IconifiedText items, building each row in code as a horizontal layout of the icon followed
 * by its text. setListItems only swaps the list reference; the list view picks up the change when
 * notifyDataSetChanged is called.
 */
package org.belvirix.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Rows of an icon and a text, whose "~" parts stand on lines of their own. */
public class IconifiedTextListAdapter extends BaseAdapter {

	private final Context context;
	private List<IconifiedText> items = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		this.context = context;
	}

	public void setListItems(List<IconifiedText> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id only names the same item while the list order
		// is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedText item = items.get(position);
		// convertView is not reused: every call builds a fresh row.
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(8, 8, 8, 8);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(item.getIcon());
		row.addView(icon);
		TextView text = new TextView(context);
		text.setPadding(12, 0, 0, 0);
		// Each "~" becomes a line break and trim drops surrounding whitespace: "Ann~555" shows as
		// two lines, "~555" as just "555".
		text.setText(item.getText().replace("~", "\n").trim());
		row.addView(text);
		return row;
	}
}
