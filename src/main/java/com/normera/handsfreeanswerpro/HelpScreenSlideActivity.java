package com.normera.handsfreeanswerpro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Help tour of NUM_PAGES swipeable pages with a dot indicator; the options menu steps back and
 * forward through the pages and leaves to MainActivity past either end.
 */
public class HelpScreenSlideActivity extends FragmentActivity {
	static HandsFreeProApplication application;
	/**
	 * The number of pages (wizard steps) to show in this demo.
	 */
	private static final int NUM_PAGES = 4;

	static Context mContext;
	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private HelpScreenSlidePagerAdapter mPagerAdapter;
	CirclePageIndicator mIndicator; 
	private int mTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		// A "bundle" extra comes from restart(); it replaces the saved state only on a fresh
		// launch, so state saved by the system after that still wins.
		if (getIntent().hasExtra("bundle")  &&  (savedInstanceState == null)) {
			bundle = getIntent().getExtras().getBundle("bundle");
		}

		application = (HandsFreeProApplication)getApplication();

		// Stored in a static field, so it points at whichever instance was created last and keeps
		// that activity reachable after it finishes.
		mContext = HelpScreenSlideActivity.this;
		// The theme is set before super.onCreate() and setContentView() so that the inflated views
		// use it.
		mContext.setTheme(R.style.AppBaseTheme);
		super.onCreate(bundle);
		setContentView(R.layout.activity_screen_slide);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		// A FragmentStatePagerAdapter destroys pages that are off screen and keeps only their
		// saved state, so each page is rebuilt through getItem() when it comes back.
		mPagerAdapter = new HelpScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		
		// This must follow setAdapter(), because the indicator reads its page count from the
		// pager's adapter.
		mIndicator.setViewPager(mPager);
		// The menu labels depend on the page, so the menu is built again whenever it changes.
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidateOptionsMenu();
			}
		});
	}
	/**
	 * Relaunches this activity with its own saved state passed as the "bundle" extra, which
	 * onCreate() reads back; finish() then drops the old instance.
	 */
	private void restart() {
		Bundle temp_bundle = new Bundle();

		onSaveInstanceState(temp_bundle);

		Intent intent = new Intent(this, getClass());
		intent.putExtra("bundle", temp_bundle);
		startActivity(intent);

		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_screen_slide, menu);

		// On the first page the "previous" item is relabelled as skipping the tour, since
		// selecting it there leaves the tour.
		if(0 == mPager.getCurrentItem()) {
			MenuItem previousItem = menu.findItem(R.id.action_previous);
			previousItem.setTitle(R.string.skipProductTour);
		}

		// The next item is added in code because its label depends on the page: finish on the last
		// page (index NUM_PAGES - 1, here 3), next on every other page.
		MenuItem item = menu.add(0, R.id.action_next, 0, (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) ? R.string.action_finish : R.string.action_next);
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch(item.getItemId()) {
		case R.id.action_previous:
			// Navigate "up" the demo structure to the launchpad activity.
			if (mPager.getCurrentItem() == 0) {			
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			} else {
				// Otherwise, select the previous step.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				// The indicator is refreshed by hand after the page is changed in code.
				mIndicator.notifyDataSetChanged();				
			}
			break;
		case R.id.action_next:
			// Advance to the next step in the wizard. On the last step, navigate up to the main activity.
			if(mPager.getCurrentItem() == mPagerAdapter.getCount()-1)
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			else {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				mIndicator.notifyDataSetChanged();				
			}
			break;
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
			break;
		default:
			retVal = false;
			break;
		}
		
		// Only ids that no case handled are passed to the superclass.
		return retVal || super.onOptionsItemSelected(item);
	}
	
	/**
	 * A simple pager adapter that represents {@link #NUM_PAGES} {@link HelpScreenSlidePageFragment}
	 * objects, in sequence.
	 */
	private class HelpScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public HelpScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return HelpScreenSlidePageFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}


}
