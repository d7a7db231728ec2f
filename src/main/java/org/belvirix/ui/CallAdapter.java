/*
 * Fills each call history row from a CallBean, reusing the row the list passes back when there is
 * one and inflating the given layout otherwise.
 */
package org.belvirix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.dralario.bean.CallBean;

/** One call history row: date, name or number, duration and cost. */
public class CallAdapter extends ArrayAdapter<CallBean> {

	private final int layout;

	public CallAdapter(Context context, int layout, ArrayList<CallBean> calls) {
		super(context, layout, calls);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView spares an inflation per scrolled row; the new row is not attached to
		// parent, since the list attaches it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		CallBean call = getItem(position);
		// A null or empty destination name falls back to the number, so the name field is never
		// left blank.
		String name = call.getDestinationName();
		((TextView) row.findViewById(R.id.txtDate)).setText(call.getDate());
		((TextView) row.findViewById(R.id.txtName)).setText(name == null || name.equals("") ? call.getNumber() : name);
		((TextView) row.findViewById(R.id.txtDuration)).setText(call.getDuration());
		((TextView) row.findViewById(R.id.txtCost)).setText(call.getCost());
		return row;
	}
}
