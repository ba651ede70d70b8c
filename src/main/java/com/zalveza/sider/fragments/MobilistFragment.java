/*
 * Shows the current user's item list and lets the user add every listed item to the package in one
 * tap. Setup, the refresh button, a successful login and the logout event all go through
 * reloadMobilist, which asks the item provider for page 0. The fragment is the listener of its
 * three providers, so the list result comes back in providerFinishedWithSuccess. That callback
 * builds the adapter and stores the items that addAllToPackage later walks. The loading indicator,
 * the refresh button and the add-all button are switched on and off from the provider callbacks.
 */
package com.zalveza.sider.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.adapters.MobilistAdapter;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.ItemProvider;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.Constants;
import com.zalveza.sider.utils.SiderUtils;

import java.util.List;

import org.json.JSONObject;

public class MobilistFragment extends ContentMenuFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, IProviderListener {
	private ListView mobilist;
	private ItemProvider itemProvider;
	private UserProvider userProvider;
	private PackageProvider packageProvider;
	/**
	 * Holds the models of the last item list result and stays null until one arrives, which is why
	 * add-all starts disabled.
	 */
	private List<Item> items;
	/**
	 * Reset to 0 on each reload and never advanced here, so only the first page is ever requested.
	 */
	private int page;
	private MobilistAdapter mobilistAdapter;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
		// Only a login result with RESULT_OK reloads. Any other result leaves the list as it is.
		if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
			reloadMobilist();
		}
	}

	/**
	 * The steps run in a fixed order on every reload: orphan items go to the connected user first,
	 * then a synchronize runs, and only then is page 0 requested.
	 */
	private void reloadMobilist() {
		page = 0;
		User user = userProvider.getConnectedUser();

		itemProvider.setOrphanItemsToUser(user);
		itemProvider.synchronize(user);
		itemProvider.get(page);
	}

	@Override
	public void dispatchEvent(MenuEvent ev) {
		// The parent class handles the event first; only LOGOUT reloads the list here.
		super.dispatchEvent(ev);
		if (ev == MenuEvent.LOGOUT) {
			reloadMobilist();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_mobiliste;
	}

	@Override
	protected View initFragment(View v) {
		mobilist = (ListView) v.findViewById(R.id.mobilist);
		Button btnAddAllToPackage = (Button) v.findViewById(R.id.btn_add_all_to_package);
		btnAddAllToPackage.setOnClickListener(this);
		TextView headerTitle = (TextView) v.findViewById(R.id.header_title);
		headerTitle.setText(getActivity().getString(R.string.mobiliste_lowercase));
		// Refresh stays hidden until a list result or an error arrives, and add-all stays disabled
		// until a list result arrives.
		v.findViewById(R.id.btn_refresh_mobilist).setVisibility(View.GONE);
		v.findViewById(R.id.btn_add_all_to_package).setEnabled(false);

		ImageButton btnRefreshMobilist = (ImageButton) v.findViewById(R.id.btn_refresh_mobilist);
		btnRefreshMobilist.setOnClickListener(this);

		page = 0;
		FragmentActivity activity = getActivity();

		// All providers must exist before reloadMobilist runs below, since it uses both
		// itemProvider and userProvider.
		itemProvider = new ItemProvider(activity, this);
		userProvider = new UserProvider(activity, this);
		packageProvider = new PackageProvider(activity, this);

		reloadMobilist();

		return v;
	}

	@Override
	protected void destroyFragment() {
		// Cancels pending work of all three providers. The adapter only exists once a list result
		// has arrived, hence the null check.
		itemProvider.cancel();
		userProvider.cancel();
		packageProvider.cancel();

		if (mobilistAdapter != null) {
			mobilistAdapter.clearAdapter();
		}
	}

	/**
	 * Rows are wired to this listener after each list result, but a tap does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View cell, int position, long id) {
	}

	@Override
	public void providerStarted(DataProvider provider) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int responseStatus, Exception e,
			String message, JSONObject response) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		// Shown so that the user can ask again.
		this.getActivity().findViewById(R.id.btn_refresh_mobilist).setVisibility(View.VISIBLE);
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> models,
			int responseStatus, Exception e, String message, JSONObject response, int count, int page, int perPage) {
		// The page parameter shadows the field, so the adapter gets the page, count and perPage
		// reported by the provider.
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		// Add-all is enabled for a list result from any provider, but the list is only replaced
		// when the result comes from the item provider.
		this.getActivity().findViewById(R.id.btn_add_all_to_package).setEnabled(true);
		if (provider instanceof ItemProvider) {
			// Unchecked cast: item provider results are used as Item models.
			items = (List<Item>) models;
			mobilistAdapter = new MobilistAdapter(getActivity(), items, count, page, perPage);
			mobilist.setAdapter(mobilistAdapter);
			mobilist.setOnItemClickListener(this);
			this.getActivity().findViewById(R.id.btn_refresh_mobilist).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Single-resource results leave the screen unchanged.
	 */
	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource model, int responseStatus,
			Exception e, String message, JSONObject response) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_all_to_package:
			addAllToPackage();
			break;
		case R.id.btn_refresh_mobilist:
			reloadMobilist();
			// The refresh button hides itself until the next list result or error shows it again.
			getActivity().findViewById(R.id.btn_refresh_mobilist).setVisibility(View.GONE);
		default:
			break;
		}
	}

	/**
	 * Works on the items of the last list result and sends each one to the package provider
	 * separately. The confirmation is shown right after the loop, without waiting for any provider
	 * callback.
	 */
	private void addAllToPackage() {
		User user = userProvider.getConnectedUser();

		for (Item i : items) {
			packageProvider.createUpdateItem(user, i);
		}

		SiderUtils.infoAnimation(getActivity(), getString(R.string.confirm_add_to_package));
	}
}
