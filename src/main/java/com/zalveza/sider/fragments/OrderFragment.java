/*
 * Lists the connected user's orders and shows a no-order message whenever the list is empty.
 * reloadOrders fetches page 0 when a user is connected and otherwise empties the existing adapter.
 * It runs at setup, after a successful login and on logout. Results come back through the provider
 * callbacks, which hide the loading indicator and set the empty message from the list view's row
 * count.
 */
package com.zalveza.sider.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.adapters.OrderAdapter;
import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.OrderProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.Constants;

import java.util.List;

import org.json.JSONObject;

public class OrderFragment extends ContentMenuFragment implements IProviderListener {
	ListView orderList;
	OrderProvider orderProvider;
	UserProvider userProvider;
	OrderAdapter orderAdpt;
	List<Order> listOrder;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
			// The empty message is hidden before the reload, and the callbacks show it again if
			// the list is still empty.
			getView().findViewById(R.id.text_no_order).setVisibility(View.GONE);
			reloadOrders();
		}
	}

	/**
	 * With no user and no adapter yet, this does nothing, so the empty message is not shown in
	 * that case.
	 */
	private void reloadOrders() {
		User user = userProvider.getConnectedUser();
		if (user != null) {
			orderProvider.get(0);
		} else {
			if (orderAdpt != null) {
				// The current adapter is emptied and notified rather than replaced, so the list
				// view drops its rows at once.
				orderAdpt.clearContent();
				orderAdpt.notifyDataSetChanged();
				getView().findViewById(R.id.text_no_order).setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void dispatchEvent(MenuEvent ev) {
		super.dispatchEvent(ev);
		if (ev == MenuEvent.LOGOUT) {
			reloadOrders();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_order;
	}

	@Override
	protected View initFragment(View v) {
		orderList = (ListView) v.findViewById(R.id.order_list);
		TextView headerTitle = (TextView) v.findViewById(R.id.header_title);
		headerTitle.setText(getActivity().getString(R.string.order_lowercase));
		orderProvider = new OrderProvider(getActivity(), this);
		userProvider = new UserProvider(getActivity(), this);
		reloadOrders();

		return v;
	}

	@Override
	protected void destroyFragment() {
		// Only the order provider is cancelled; the user provider is left as it is.
		orderProvider.cancel();
		if (orderAdpt != null) {
			orderAdpt.clearAdapter();
		}
	}

	@Override
	public void providerStarted(DataProvider provider) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int responseStatus, Exception e,
			String message, JSONObject response) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		// On error the message depends on rows already shown: rows from an earlier result keep it
		// hidden.
		if (orderList.getCount() == 0) {
			getView().findViewById(R.id.text_no_order).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.text_no_order).setVisibility(View.GONE);
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource model, int responseStatus,
			Exception e, String message, JSONObject response) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		if (orderList.getCount() == 0) {
			getView().findViewById(R.id.text_no_order).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.text_no_order).setVisibility(View.GONE);
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> models,
			int responseStatus, Exception e, String message, JSONObject response, int total, int page, int perPage) {
		this.getActivity().findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		// Each list result replaces the adapter, using the total, page and perPage reported by the
		// provider.
		orderAdpt = new OrderAdapter(getActivity(), (List<Order>) models, total, page, perPage);
		orderList.setAdapter(orderAdpt);
		// The adapter gets the activity's loading indicator, the same view these callbacks switch
		// on and off.
		orderAdpt.setLoadingView((ProgressBar) getActivity().findViewById(R.id.loading_indicator));
		// getCount runs after setAdapter, so it counts the new rows; an empty result gives 0 and
		// shows the message.
		if (orderList.getCount() == 0) {
			getView().findViewById(R.id.text_no_order).setVisibility(View.VISIBLE);
		} else {
			getView().findViewById(R.id.text_no_order).setVisibility(View.GONE);
		}
	}

}
