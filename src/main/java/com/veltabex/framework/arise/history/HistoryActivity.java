/*
 * Shows a two-tab history screen where the recents and favorites tabs swap a matching
 * HistoryFragment into one container, looking up layouts and view ids by name at runtime. onCreate
 * builds both fragments, the toolbar and the tabs. Tab selection and resume both go through
 * selectFragment, which records the shown fragment so each later resume puts the same one back.
 */
package com.veltabex.framework.arise.history;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.veltabex.framework.arise.configs.language.LangPrefs;

public class HistoryActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

	//region CONSTANTS - STATIC

	public static final String TAG = "SA-sdk.ActHistory";

	/**
	 * Tags that onTabSelected compares to pick a fragment; a tab with any other tag, or a
	 * non-String tag, changes nothing.
	 */
	private static final String TAG_TAB_RECENTS = "sa_tag_tab_recents";
	private static final String TAG_TAB_FAVORITES = "sa_tag_tab_favorites";

	//endregion

	//region MEMBERS

	private Toolbar mToolbar;
	private TabLayout mTabLayout;

	private TabLayout.Tab mTabRecents;
	private TabLayout.Tab mTabFavorites;

	/**
	 * Fragment last passed to selectFragment; it stays null until the first selection, which is
	 * how onResume tells the first resume from later ones.
	 */
	private HistoryFragment mCurrentFragment;
	private HistoryFragment mFragmentRecents;
	private HistoryFragment mFragmentFavorites;

	//endregion

	//region HIERARCHY

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getIdentifier returns 0 when no resource has the name, so a missing layout or id shows
		// up later as a failure in setContentView or a null view.
		int layoutResourceId = this.getResources().getIdentifier("sa_activity_history", "layout", this.getPackageName());
		int toolbarResourceId = this.getResources().getIdentifier("sa_activity_history_toolbar", "id", this.getPackageName());
		int tabLayoutResourceId = this.getResources().getIdentifier("sa_activity_history_tab_layout", "id", this.getPackageName());

		this.setContentView(layoutResourceId);

		// Initialize history fragments
		this.initializeFragments();

		// Initialize toolbar
		mToolbar = (Toolbar)this.findViewById(toolbarResourceId);
		this.setSupportActionBar(mToolbar);

		// Initialize tabs layout view
		mTabLayout = (TabLayout)this.findViewById(tabLayoutResourceId);
		// The listener passes mFragmentRecents and mFragmentFavorites to selectFragment, and
		// initializeFragments has already set both by this point.
		mTabLayout.setOnTabSelectedListener(this);

		// Initialize recents tab
		mTabRecents = mTabLayout.newTab();
		mTabRecents.setTag(TAG_TAB_RECENTS);
		mTabRecents.setText(LangPrefs.sharedPrefs().historySectRecents);
		mTabLayout.addTab(mTabRecents);

		// Initialize favorites tab
		mTabFavorites = mTabLayout.newTab();
		mTabFavorites.setTag(TAG_TAB_FAVORITES);
		mTabFavorites.setText(LangPrefs.sharedPrefs().historySectFavorites);
		mTabLayout.addTab(mTabFavorites);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// First resume: record recents and select its tab; later resumes replace the container
		// with the remembered fragment again.
		if (mCurrentFragment == null)
		{
			mCurrentFragment = mFragmentRecents;
			mTabRecents.select();
		}
		else
		{
			this.selectFragment(mCurrentFragment);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Resolves the framework id android.R.id.home, the toolbar's up button, by name; pressing
		// it closes this screen.
		int homeMenuId = this.getResources().getIdentifier("home", "id", "android");

		boolean result;

		if (item.getItemId() == homeMenuId)
		{
			this.finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	//endregion

	//region HELPERS

	private void initializeFragments()
	{
		// Create history recents fragment
		mFragmentRecents = HistoryFragment.newInstance(HistoryTabType.RECENTS);

		// Create history favorites fragment
		mFragmentFavorites = HistoryFragment.newInstance(HistoryTabType.FAVORITES);
	}


	private void selectFragment(HistoryFragment fragment)
	{
		int fragmentContainerResourceId = this.getResources().getIdentifier("sa_activity_history_fragment_container", "id", this.getPackageName());

		// Remember the shown fragment so it is restored on resume
		mCurrentFragment = fragment;

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(fragmentContainerResourceId, fragment);
		// commitAllowingStateLoss lets the swap go through even after the activity state was
		// saved, though the change may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	//endregion

	//region CALLBACKS - TABS

	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		if (tab.getTag() instanceof String)
		{
			String tabTag = (String)tab.getTag();

			if (TAG_TAB_RECENTS.equals(tabTag))
			{
				this.selectFragment(mFragmentRecents);
			}
			else if (TAG_TAB_FAVORITES.equals(tabTag))
			{
				this.selectFragment(mFragmentFavorites);
			}
		}
	}

	/**
	 * Nothing to do: the next selection replaces the fragment, and reselecting keeps the one
	 * shown.
	 */
	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
	}

	//endregion
}
