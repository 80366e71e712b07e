/*
 * Builds one help-tour page as a padded TextView. Its text is the entry of the helpPages string
 * array at the index held in the fragment's arguments.
 */
package com.normera.handsfreeanswerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the help tour; its text is the page's entry of the helpPages array.
 */
public class HelpScreenSlidePageFragment extends Fragment {
	static final String ARG_PAGE = "page";

	/**
	 * The index is put in the arguments bundle, not a field, so it is still there when the system
	 * recreates the fragment.
	 */
	public static HelpScreenSlidePageFragment create(int position) {
		HelpScreenSlidePageFragment fragment = new HelpScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView page = new TextView(getActivity());
		// The stored position indexes helpPages directly, so it must lie within the array's
		// bounds.
		page.setText(getResources().getStringArray(R.array.helpPages)[getArguments().getInt(ARG_PAGE)]);
		page.setTextSize(20);
		page.setPadding(48, 48, 48, 48);
		return page;
	}
}
