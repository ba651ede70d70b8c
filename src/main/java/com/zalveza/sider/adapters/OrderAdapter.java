/*
 * Shows a paged list of orders, one cell per order, and loads further pages through OrderProvider.
 * Binding the last row requests the next page, and the list callback appends that page and
 * refreshes the view; an error rolls the page number back so the page can be asked for again.
 * Every row and its detail button use a single click listener, which finds the order through the
 * position stored as the view id and opens the order detail screen. The optional loading view is
 * shown when a request starts and hidden when it ends.
 */
package com.zalveza.sider.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.OrderDetailActivity;
import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.OrderProvider;

import java.util.List;

import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter implements IProviderListener{
	List<Order> orderList;
	Context context;

	/**
	 * page is the last page requested and count the total number of orders expected; paging stops
	 * once the list holds count orders.
	 */
	int page, perPage, count;
	boolean pagingInProgress;

	OrderProvider orderProvider;
	DetailOnClickListener detailOnClickListener;
	Order order;
	ProgressBar loadingView;

	public OrderAdapter(Context c, List<Order> list, int count, int page, int perPage)
	{
		this.orderList = list;
		this.context = c;
		this.count = count;
		this.page = page;
		this.perPage = perPage;

		orderProvider = new OrderProvider(c, this);
		// One listener serves every row, because it reads the position from the clicked view's id.
		detailOnClickListener = new DetailOnClickListener();
	}
	
	/**
	 * Cancel the pending provider operations
	 */
	public void clearAdapter() {
		orderProvider.cancel();
	}

	/**
	 * Clear whole content
	 */
	public void clearContent() {
		// Empties the list only; page and count stay the same and the view is not notified.
		orderList.clear();
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ProgressBar getLoadingView() {
		return loadingView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		order = orderList.get(position);

		// Same paging rule as the mobilist: only the last row triggers a request, only while fewer
		// than count orders are held, and only once until the page or an error arrives.
		if (position == orderList.size() - 1 && orderList.size() < count && pagingInProgress == false) {
			orderProvider.get(++page);
			pagingInProgress = true;
		}

		View view = LayoutInflater.from(context).inflate(R.layout.cell_order, null);

		TextView date = (TextView) view.findViewById(R.id.order_date);
		TextView number = (TextView) view.findViewById(R.id.order_number);
		TextView status = (TextView) view.findViewById(R.id.order_status);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.order_content);
		LinearLayout itemQuantityContent = (LinearLayout) view.findViewById(R.id.order_item_quantity_content);

		content.removeAllViews();
		itemQuantityContent.removeAllViews();

		// The order gets the row view and status TextView as well, so it may style the row while
		// working out the status text.
		String orderStatus = order.checkOrderStatus(context, view, status);

		// btn detail
		ImageButton btnDetail = (ImageButton) view.findViewById(R.id.btn_order_detail);
		// Both clickable views store the row position as their id, which the listener uses as an
		// index into orderList.
		btnDetail.setId(position);
		btnDetail.setOnClickListener(detailOnClickListener);

		RelativeLayout listOrder = (RelativeLayout) view.findViewById(R.id.cell_order);
		listOrder.setId(position);
		listOrder.setClickable(true);
		listOrder.setOnClickListener(detailOnClickListener);

		status.setText(orderStatus);
		number.setText(order.getOrderNumber());
		date.setText(order.displayableOrderDate());


		return view;
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code, Exception exception, String message, JSONObject data) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);
		// The page that failed is asked again when the last row is bound again.
		if (pagingInProgress) {
			// Every provider error is taken as a paging failure when a page is pending, since this
			// adapter has only the one provider.
			page--;
			pagingInProgress = false;
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> resources, int code, Exception exception, String message, JSONObject data,
			int count, int page, int perPage) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);

		// The page is appended as it arrives; the count, page and perPage arguments are not used
		// to update the fields.
		orderList.addAll((List<Order>) resources);
		pagingInProgress = false;
		notifyDataSetChanged();
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource resource, int code, Exception exception, String message, JSONObject data) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);
	}

	@Override
	public void providerStarted(DataProvider provider) {
		if(loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
	}

	public void setLoadingView(ProgressBar loadingView) {
		this.loadingView = loadingView;
	}

	private class DetailOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Order order = orderList.get(v.getId());
			Intent intent = OrderDetailActivity.newInstance(context, order);
			context.startActivity(intent);
		}
	}
}
