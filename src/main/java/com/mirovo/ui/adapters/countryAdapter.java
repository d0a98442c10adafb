/*
 * Binds country entries to the spinner's rows, both the closed view and the drop-down list,
 * through one row builder. The builder reuses a recycled view or inflates the layout given at
 * construction, then fills in the name and code text fields.
 */
package com.mirovo.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mirovo.getset.CountryCodeGetSet;
import com.mirovo.ui.R;

import java.util.ArrayList;

/**
 * signin's country spinner: each row shows the country's name and its phone code (item 0, the
 * "select country" entry, has no code).
 */
public class countryAdapter extends ArrayAdapter<CountryCodeGetSet> {
	/**
	 * The layout inflated for each row; it must contain txt_country_name and txt_country_code,
	 * because getRow looks up both in every row.
	 */
	private int resource;
	private LayoutInflater inflater;

	public countryAdapter(Context context, int resource, ArrayList<CountryCodeGetSet> objects, Resources res) {
		super(context, resource, objects);
		this.resource = resource;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	private View getRow(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds both text views, so only their texts are replaced.
		View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
		CountryCodeGetSet country = getItem(position);
		((TextView) row.findViewById(R.id.txt_country_name)).setText(country.getName());
		((TextView) row.findViewById(R.id.txt_country_code)).setText(country.getCode());
		return row;
	}
}
