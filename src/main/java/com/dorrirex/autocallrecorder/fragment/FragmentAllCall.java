/*
 * A tab page that lists recorded calls in a grouped list with a pinned header, and swaps to a flat
 * search list while the action-bar search box holds text. newInstance stores the tab index in the
 * fragment's arguments, onCreate reads it back, and both adapters are built with it. When the
 * grouped adapter reports new data, the search adapter reloads too. An interstitial ad loads when
 * the view is created. Opening settings goes through that ad when it is ready, and the settings
 * screen starts once the ad closes.
 */
package com.dorrirex.autocallrecorder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.foound.widget.AmazingListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorrirex.autocallrecorder.MainActivity;
import com.dorrirex.autocallrecorder.R;
import com.dorrirex.autocallrecorder.SettingActivity;
import com.dorrirex.autocallrecorder.adapter.GroupContactInfoAdapter;
import com.dorrirex.autocallrecorder.adapter.ListCallAdapter;

public class FragmentAllCall extends Fragment {

	private static final String TAB_TYPE = "tab_type";
	/**
	 * Static, so it is shared by every instance: it records the tab that last handled a query
	 * change, so the first change after a tab switch resets the lists instead of searching.
	 */
	private static int oldTab = 0;
	AmazingListView listCall;
	ListView searchListView;
	private int tabType;

	GroupContactInfoAdapter adapter;
	ListCallAdapter searchAdapter, callAdapter;
	private InterstitialAd interstitialAd;
	/**
	 * Works only once searchAdapter exists, which onCreateView ensures by registering this
	 * listener after creating both adapters.
	 */
	private GroupContactInfoAdapter.DataChangeListener adapterOnChangeData = new GroupContactInfoAdapter.DataChangeListener() {
		
		@Override
		public void onDataChange() {
			searchAdapter.reloadData();
		}
	};
	
	/**
	 * The tab index must travel in the arguments because onCreate reads it from there; an instance
	 * built without them would have null arguments.
	 */
	public static FragmentAllCall newInstance(int position) {
		FragmentAllCall fragment = new FragmentAllCall();
		Bundle args = new Bundle();
		args.putInt(TAB_TYPE, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabType = getArguments().getInt(TAB_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is never called and the search view is never
		// installed.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.list_call, container, false);
		listCall = rootView.findViewById(R.id.listview_call);

		adapter = new GroupContactInfoAdapter(getActivity(), tabType);
		listCall.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
				R.layout.item_composer_header, listCall, false));
		listCall.setAdapter(adapter);

		searchListView = rootView.findViewById(R.id.listview_search);
		searchAdapter = new ListCallAdapter(getActivity(), tabType);
		searchListView.setAdapter(searchAdapter);
		adapter.setOnDataChangeListener(adapterOnChangeData);
		// Ad setup failures are only logged, so the list still shows.
		try {
			callFullAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// Refreshes the grouped list each time the page comes back to the foreground.
		adapter.reloadData(4);
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Drops any items already in the menu so that inflating main does not duplicate them.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		MenuItem searchMenu = menu.findItem(R.id.search);
		SearchView searchView = new SearchView(getActivity()
				.getActionBar().getThemedContext());
		MenuItemCompat.setShowAsAction(searchMenu,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchMenu.collapseActionView();
		MenuItemCompat.setActionView(searchMenu, searchView);
		if (!searchView.isIconified()) {
			searchView.setIconified(true);
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				// A change from a tab other than oldTab only resets the lists: the grouped list
				// returns, any search is cancelled and oldTab is updated, so only later changes on
				// this tab search.
				if (oldTab == MainActivity.currentTab) {
					// Clearing the text cancels the search and restores the grouped list.
					if (newText.length() == 0) {
						listCall.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.GONE);
						searchAdapter.cancelSearch();
						adapter.reloadData(5);
					} else {
						listCall.setVisibility(View.GONE);
						searchListView.setVisibility(View.VISIBLE);

						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								searchAdapter.searchByName(newText);								
							}
						});
					}
				} else {
					listCall.setVisibility(View.VISIBLE);
					searchListView.setVisibility(View.GONE);
					searchAdapter.cancelSearch();
					adapter.reloadData(6);
					oldTab = MainActivity.currentTab;
				}

				// Returning false leaves the search view's default handling in place.
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.setting:
			// A ready interstitial is shown and settings open from onAdClosed; otherwise settings
			// open at once.
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
                break;
            } else {
                Intent i = new Intent(getActivity(), SettingActivity.class);
                startActivity(i);
                break;
            }
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The ad unit id comes from resources. The failure and loaded callbacks do nothing, so a
	 * failed load only leaves isLoaded false, and the settings item then opens settings directly.
	 */
	private void callFullAds() {
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.ads_id_full));
		AdRequest adRequestFull = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequestFull);
		interstitialAd.setAdListener(new AdListener() {
			public void onAdFailedToLoad(int errorCode) {

			}

			public void onAdClosed() {
				Intent i = new Intent(getActivity(), SettingActivity.class);
				startActivity(i);
				super.onAdClosed();
			}

			public void onAdLoaded() {

			}
		});
	}

}
