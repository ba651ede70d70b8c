/*
 * Lists the items of one order, one cell each, using the same cell layout as the order list. Each
 * cell shows the item's label, quantity and formatted article id, along with a status text that
 * getOrderStatusString works out from the item's raw status. When the item has a tracking value, a
 * tracking button opens it as a link. The detail button of the shared layout is hidden.
 */
package com.zalveza.sider.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.OrderItem;

public class OrderDetailAdapter extends BaseAdapter {
	Order order;
	Context context;

	public OrderDetailAdapter(Context ctx, Order order) 
	{
		this.context = ctx;
		this.order = order;
	}

	@Override
	public int getCount() {
		return order.getOrderItems().size();
	}

	@Override
	public Object getItem(int position) {
		return order.getOrderItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Maps the item's status code to a display string; the delivered and shipped codes keep the
	 * layout's styling, while the other codes, unknown ones included, also set the in-preparation
	 * background and blue text.
	 */
	private String getOrderStatusString(OrderItem orderItem, TextView tv,
			View v) {
		String orderStatus;
		String orderItemStatus = orderItem.getStatus();

		// The status is compared with equals, so an item with a null status throws here.
		if (orderItemStatus.equals("LIVRE")) {
			orderStatus = context.getString(R.string.order_delivered);

		} else if (orderItemStatus.equals("EN COURS DE LIVRAISON")) {
			orderStatus = context.getString(R.string.order_shipped);

		} else if (orderItemStatus.equals("EN COURS DE PREPARATION")) {
			((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
			tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
			orderStatus = context.getString(R.string.order_not_delivered);

		} else if (orderItemStatus.equals("PRET A EXPEDIER")) {
			((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
			tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
			orderStatus = context.getString(R.string.order_in_progress);

		} else {
			((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
			tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
			orderStatus = context.getString(R.string.order_status_unknown);

		}
		return orderStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.cell_order, null);

		TextView number = (TextView) view.findViewById(R.id.order_number);
		TextView status = (TextView) view.findViewById(R.id.order_status);
		LinearLayout content = (LinearLayout) view.findViewById(R.id.order_content);
		LinearLayout itemQuantityContent = (LinearLayout) view.findViewById(R.id.order_item_quantity_content);

		content.removeAllViews();
		itemQuantityContent.removeAllViews();

		OrderItem item = order.getOrderItems().get(position);
		TextView tvLabel = new TextView(context);
		tvLabel.setText(item.getLabel());
		TextView tvQuantity = new TextView(context);
		tvQuantity.setText(String.valueOf(item.getQuantity()));
		itemQuantityContent.addView(tvQuantity);
		content.addView(tvLabel);

		ImageButton btnDetail = (ImageButton) view.findViewById(R.id.btn_order_detail);
		// Hidden because these rows are already the detail view.
		btnDetail.setVisibility(View.INVISIBLE);

		String orderTracking = item.getTracking();

		// The tracking button shows only when the tracking value is not an empty string, and its
		// id is set to the row position so the listener can find the item.
		if (!("".equals(orderTracking))) {
			Button btnTracking = (Button) view.findViewById(R.id.btn_tracking);
			btnTracking.setId(position);
			btnTracking.setVisibility(View.VISIBLE);
			btnTracking.setText(context.getString(R.string.order_tracking));
			btnTracking.setTextColor(context.getResources().getColor(R.color.sider_dark_gray));
			btnTracking.setOnClickListener(new onClickTrackingListener());
		}

		// The article id is parsed as an int before formatting, so an id that is not numeric
		// throws NumberFormatException.
		number.setText(Article.getArticleIdAsString(Integer.parseInt(item
				.getArticleId())));

		String orderItemStatus = getOrderStatusString(item, status, view);
		status.setText(orderItemStatus);

		return view;
	}

	public class onClickTrackingListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tracking value is opened with ACTION_VIEW, so the system picks the app that
			// handles the link.
			String url = order.getOrderItems().get(v.getId()).getTracking();
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(browse);
		}
	}
}
