package com.mirovo.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.mirovo.getset.CountryCodeGetSet;

import java.util.ArrayList;

public class countryAdapter extends ArrayAdapter<CountryCodeGetSet> {
	public countryAdapter(Context context, int resource, ArrayList<CountryCodeGetSet> objects, Resources res) {
		super(context, resource, objects);
	}
}
