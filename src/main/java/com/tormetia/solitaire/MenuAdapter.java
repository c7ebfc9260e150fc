package com.tormetia.solitaire;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a popup menu list: the label, then the toggle glyph ("n" on, "o" off), the chosen
 * option of an option list, or a chooser row's subtitle.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

	private GameActivity activity;

	public MenuAdapter(GameActivity context, int resource, ArrayList<MenuItem> items) {
		super(context, resource, items);
		activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new row is inflated only when none is given.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.option_listitem, parent, false);
		}
		MenuItem item = getItem(position);
		// Text scales from the bar's short side, as the daily choice rows in GameLayout do.
		int size = 0;
		if (activity.cardRenderer.screenWidth < activity.cardRenderer.screenHeight) {
			size = ((GameMenuView) activity.findViewById(R.id.game_menu_id)).getHeight();
		} else {
			size = ((GameMenuView) activity.findViewById(R.id.game_menu_id)).getWidth();
		}
		TextView textView = (TextView) convertView.findViewById(R.id.listtext);
		textView.setTypeface(CardRenderer.defaultTypeface);
		textView.setTextColor(activity.cardRenderer.accentColor);
		textView.setText(item.label);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.26f);

		textView = (TextView) convertView.findViewById(R.id.optiontext);
		// The typeface is set again because a reused row may still have the rank typeface from a
		// toggle row.
		textView.setTypeface(CardRenderer.defaultTypeface);
		textView.setTextColor(activity.cardRenderer.accentColor);
		// The option text is cleared first because rows are reused; otherwise a row would keep
		// another row's text.
		textView.setText("");
		if (item.kind == 1 && item.mode == 2) {
			textView.setTypeface(CardRenderer.rankTypeface);
			textView.setText(item.value == 1 ? "n" : "o");
		}
		if (item.kind == 1 && item.mode == 1)
			textView.setText(item.options.get(item.value));
		if (item.kind == 2)
			textView.setText(item.subtitle);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.21f);

		convertView.setMinimumHeight((int) (size * 0.6f));
		return convertView;
	}
}
