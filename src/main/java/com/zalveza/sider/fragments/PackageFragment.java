/*
 * Shows the package's items and drives one action button that either asks for login or places an
 * order after a shipping cost computation. reloadPackage rebuilds the adapter from the package
 * provider's items and disables the button for a connected user. calculComputation asks the
 * adapter to compute costs; through the ComputeShippingCostListener callbacks the button is
 * disabled while that runs and enabled again when it is done. refreshView chooses login or order
 * from the connected user and attaches the current listener; it runs after login and on logout.
 * Provider callbacks only switch the loading indicator.
 */
package com.zalveza.sider.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.activities.OrderAddressActivity;
import com.zalveza.sider.adapters.PackageAdapter;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;
import com.zalveza.sider.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PackageFragment extends ContentMenuFragment implements IProviderListener,
ComputeShippingCostListener {
	private ListView packageList;

	private PackageProvider packageProvider;
	private UserProvider userProvider;

	private ProgressBar loadingIndicator;
	private PackageAdapter currentPackageAdapter;
	private ArrayList<Item> items;

	private Button btnAuthComputeOrder;
	private AuthComputeOrderOnClickListener btnAuthComputeOrderListener;

	private int colorTextEnable;
	private int colorTextDisable;

	/**
	 * Selects what a click on the action button does.
	 */
	private enum PackageButtonStatus {
		AUTH, COMPUTE, ORDER
	}

	/**
	 * One instance is attached to the button at a time. setStatus changes its action in place,
	 * while calculComputation and refreshView create new instances that act only once
	 * setOnClickListener attaches them.
	 */
	public class AuthComputeOrderOnClickListener implements View.OnClickListener {
		PackageButtonStatus status;

		public AuthComputeOrderOnClickListener(PackageButtonStatus status) {
			this.status = status;
		}

		public PackageButtonStatus getStatus() {
			return status;
		}

		@Override
		public void onClick(View v) {
			if (status == PackageButtonStatus.AUTH) {
				// The login request code is the one activityResult checks to refresh after login.
				getActivity().startActivityForResult(LoginActivity.newInstance(getActivity()), Constants.REQUEST_CODE_LOGIN);
			} else if (status == PackageButtonStatus.COMPUTE) {
				currentPackageAdapter.computePackageCost(PackageFragment.this);
			} else if (status == PackageButtonStatus.ORDER) {
				// order action
				User user = userProvider.getConnectedUser();
				// A user without order permission gets an alert instead of the address screen.
				if (user.isAllowOrder()) {
					Intent updateIntent = OrderAddressActivity.newInstance(getActivity());
					startActivity(updateIntent);
				} else {
					AlertDialogUtils.showSimpleAlertDialog(getActivity(),
							getString(R.string.inactive_command_alert_title),
							getString(R.string.inactive_command_alert_text));
				}
			}

		}

		public void setStatus(PackageButtonStatus status) {
			this.status = status;
		}

	}

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
			refreshView();
		}
	}

	/**
	 * The new ORDER listener is stored in the field but not attached here; initFragment and
	 * refreshView attach it afterwards. The adapter reports back through computeInProgress and
	 * computeDone.
	 */
	public void calculComputation(){
		btnAuthComputeOrder.setText(R.string.colis_order);
		btnAuthComputeOrderListener = new AuthComputeOrderOnClickListener(PackageButtonStatus.ORDER);
		currentPackageAdapter.computePackageCost(this);
	}

	@Override
	public void computeDone(boolean computeDone) {
		// A false result leaves the button disabled, as computeInProgress or reloadPackage left
		// it.
		if (computeDone) {
			btnAuthComputeOrder.setTextColor(colorTextEnable);
			btnAuthComputeOrder.setText(R.string.colis_order);
			btnAuthComputeOrder.setEnabled(true);
		}

	}

	@Override
	public void computeInProgress() {
		User user = userProvider.getConnectedUser();

		// Without a user the button stays enabled, since it then serves to log in.
		if (user != null) {
			btnAuthComputeOrder.setTextColor(colorTextDisable);
			btnAuthComputeOrder.setEnabled(false);
		}
	}

	@Override
	protected void destroyFragment() {
		packageProvider.cancel();
		userProvider.cancel();

		if (currentPackageAdapter != null) {
			currentPackageAdapter.clearAdapter();
		}
	}

	@Override
	public void dispatchEvent(MenuEvent ev) {
		super.dispatchEvent(ev);
		// resetComputation works on the items loaded before the event. The package is then
		// reloaded and the view rebuilt, and refreshView reloads the package once more when a user
		// is connected.
		if (ev == MenuEvent.LOGOUT) {
			resetComputation();
			reloadPackage();
			refreshView();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_colis;
	}

	@Override
	protected View initFragment(View v) {
		packageList = (ListView) v.findViewById(R.id.package_list);

		packageProvider = new PackageProvider(getActivity(), this);
		userProvider = new UserProvider(getActivity(), this);

		loadingIndicator = (ProgressBar) v.findViewById(R.id.loading_indicator);
		loadingIndicator.setVisibility(View.VISIBLE);

		TextView headerTitle = (TextView) v.findViewById(R.id.header_title);
		headerTitle.setText(getActivity().getString(R.string.colis_lowercase));

		// Blue marks an enabled button, the minor text color a disabled one.
		colorTextEnable = getResources().getColor(R.color.sider_blue);
		colorTextDisable = getResources().getColor(R.color.result_minor_text);

		btnAuthComputeOrder = ((Button) v.findViewById(R.id.btn_auth_compute_order));
		// Stays disabled until login is offered or a cost computation finishes.
		btnAuthComputeOrder.setEnabled(false);

		// Must run before the branch below, which reads items.isEmpty().
		reloadPackage();
		User user = userProvider.getConnectedUser();
		if (user == null) { // when the user is disconnected, the button asks for authentication
			btnAuthComputeOrder.setText(R.string.authentification_myself);
			btnAuthComputeOrderListener = new AuthComputeOrderOnClickListener(PackageButtonStatus.AUTH);
			btnAuthComputeOrder.setEnabled(true);

		} else {
			// With an empty package no cost is computed and the button stays disabled.
			if(!items.isEmpty()){
				refreshView();
				calculComputation();
			}
		}

		btnAuthComputeOrder.setOnClickListener(btnAuthComputeOrderListener);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int responseStatus, Exception e,
			String message, JSONObject response) {
		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource model, int responseStatus,
			Exception e, String message, JSONObject response) {
		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> models,
			int responseStatus, Exception e, String message, JSONObject response, int count, int page, int perPage) {
		loadingIndicator.setVisibility(View.GONE);

		// List results change nothing beyond hiding the indicator.
		if (provider instanceof PackageProvider) {

		}
	}

	@Override
	public void providerStarted(DataProvider provider) {
		loadingIndicator.setVisibility(View.VISIBLE);
	}

	private void refreshView() {
		User user = userProvider.getConnectedUser();
		if (user != null) {
			btnAuthComputeOrder.setText(R.string.colis_order);
			// Starts disabled in the minor text color; computeDone enables it once the cost is
			// known.
			btnAuthComputeOrderListener = new AuthComputeOrderOnClickListener(PackageButtonStatus.ORDER);
			btnAuthComputeOrder.setTextColor(getResources().getColor(R.color.result_minor_text));
			btnAuthComputeOrder.setEnabled(false);
			reloadPackage();
			// items comes from the reloadPackage call just above, so the check uses the connected
			// user's package.
			if(!items.isEmpty()){
				calculComputation();
			}
		} else {
			btnAuthComputeOrder.setText(R.string.authentification_myself);
			btnAuthComputeOrder.setTextColor(getResources().getColor(R.color.sider_blue));
			// An existing listener is reused and switched to AUTH instead of being replaced.
			if (btnAuthComputeOrderListener == null) {
				btnAuthComputeOrderListener = new AuthComputeOrderOnClickListener(PackageButtonStatus.AUTH);
			} else {
				btnAuthComputeOrderListener.setStatus(PackageButtonStatus.AUTH);
			}
			btnAuthComputeOrder.setEnabled(true);
		}

		// Attaches whichever listener the branch above or calculComputation left in the field.
		btnAuthComputeOrder.setOnClickListener(btnAuthComputeOrderListener);
	}

	private void reloadPackage() {
		User user = userProvider.getConnectedUser();

		// Items are fetched for the user returned above, which is null when nobody is connected.
		items = packageProvider.getPackage(user);

		currentPackageAdapter = new PackageAdapter(getActivity(), items);
		currentPackageAdapter.setLoadingView(loadingIndicator);

		currentPackageAdapter.setComputeShippingCostListener(this);

		packageList.setAdapter(currentPackageAdapter);

		// For a connected user the button waits for a cost computation; without a user its state
		// is left as it was.
		if (user != null) {
			btnAuthComputeOrder.setTextColor(getResources().getColor(R.color.result_minor_text));
			btnAuthComputeOrder.setEnabled(false);
		}
	}

	@Override
	public void resetComputation() {
		User user = userProvider.getConnectedUser();
		if(user != null && !items.isEmpty()){
			calculComputation();
		}
	}

	@Override
	public void resetView() {
		User user = userProvider.getConnectedUser();
		if (user != null) {
			reloadPackage();
			calculComputation();
		}
	}
}
