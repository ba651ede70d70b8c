/*
 * Holds an order's date, number and item list, and turns the item statuses into one display
 * status. checkOrderStatus ranks each item's status by its position in ORDER_STATUS_ARRAY and
 * keeps the highest position. It also flags the order as a remainder when two neighbouring items
 * mix a delivered or shipped status with one not yet sent. It then colours the given row and text
 * view and gets the label from converStatusToString, which does its own colouring unless the
 * remainder colours were already applied.
 */
package com.zalveza.sider.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveza.sider.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Order extends Resource implements Serializable {
	private static final long serialVersionUID = -5116640994325568043L;
	private String orderDate;
	private String orderNumber;
	private ArrayList<OrderItem> orderItems;
	public static final String ORDER_STATUS_DELIVERED = "LIVRE";
	public static final String ORDER_STATUS_SHIPPED = "EN COURS DE LIVRAISON";
	public static final String ORDER_STATUS_IN_PROGRESS = "PRET A EXPEDIER";
	public static final String ORDER_STATUS_NOT_DELIVERED = "EN COURS DE PREPARATION";
	public static final String ORDER_STATUS_NC = "NC";

	/**
	 * The position in this array is the rank that checkOrderStatus compares, and the later entry
	 * wins: for items LIVRE and PRET A EXPEDIER the ranks are 0 and 2, so PRET A EXPEDIER is
	 * shown.
	 */
	private static final String[] ORDER_STATUS_ARRAY = { ORDER_STATUS_DELIVERED,
		ORDER_STATUS_SHIPPED, ORDER_STATUS_IN_PROGRESS, ORDER_STATUS_NOT_DELIVERED, ORDER_STATUS_NC };

	public String getOrderDate() {
		return orderDate;
	}

	public ArrayList<OrderItem> getOrderItems() {
		return orderItems;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	/**
	 * Requires a non-empty item list, because the first item is read before the loop, and non-null
	 * statuses, because each is compared with equals. The view must be a RelativeLayout, because
	 * it is cast to one.
	 */
	public String checkOrderStatus(Context c, View view, TextView tv ){
		
		String lastTefactSTatus = orderItems.get(0).getStatus();
		boolean isRemainder = false; 
		// Starts at rank 0, so a status that matches no entry of the array leaves the rank as it
		// is.
		int orderStatus = 0;
		
		for (OrderItem oi: orderItems) {
			String tefactStatus = oi.getStatus();
			int cpt = 0;
			// Compares each item with the previous one. Any pair of neighbours with one item
			// delivered or shipped and the other not makes the order a remainder. The first item
			// is compared with itself, which never counts.
			isRemainder = isRemainder || this.isRemainder(tefactStatus,lastTefactSTatus);
			
			for (String currentStatus: ORDER_STATUS_ARRAY){
					if (tefactStatus.equals(currentStatus)){
						if (cpt>orderStatus){
							orderStatus = cpt;
						}
					}
					cpt++;
			}
			lastTefactSTatus = tefactStatus;
		}
		
		// For a remainder, the row gets the remaining background and red text. The label is then
		// fetched with the colour step turned off, so these colours are kept.
		if (isRemainder){
			((RelativeLayout) view).setBackgroundResource(R.drawable.bg_order_inremaining);
			tv.setTextColor(c.getResources().getColor(R.color.sider_red));
			lastTefactSTatus = converStatusToString(ORDER_STATUS_ARRAY[orderStatus],c,view,tv,true);
		}else{
			lastTefactSTatus = this.converStatusToString(ORDER_STATUS_ARRAY[orderStatus],c,view,tv,false);
		}
		
		return  lastTefactSTatus;
	
	}
	
	/**
	 * Maps a status to its string resource. Delivered and shipped get green text with the
	 * delivered background; all other statuses get blue text with the in-preparation background,
	 * and anything not matched gets the unknown-status label. With whitoutColor true, only the
	 * label is returned.
	 */
	private String converStatusToString(String status ,Context context, View v,TextView tv, boolean whitoutColor) {

		String statusLabel = "";
		if (status.equals(ORDER_STATUS_DELIVERED)) {
			if (!whitoutColor) {
            tv.setTextColor(context.getResources().getColor(R.color.sider_green));
            ((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_delivered);
			}
            statusLabel = context.getString(R.string.order_delivered);

        } else if (status.equals(ORDER_STATUS_SHIPPED)) {
    		if (!whitoutColor) {
            tv.setTextColor(context.getResources().getColor(R.color.sider_green));
            ((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_delivered);
			}
            statusLabel = context.getString(R.string.order_shipped);
            
        } else if (status.equals(ORDER_STATUS_NOT_DELIVERED)) {
      		if (!whitoutColor) {
            ((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
            tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
      		}
            statusLabel = context.getString(R.string.order_not_delivered);
            
        } else if (status.equals(ORDER_STATUS_IN_PROGRESS)) {
        	if (!whitoutColor) {
            ((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
            tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
        	}
            statusLabel = context.getString(R.string.order_in_progress);
        
        } else {
        	if (!whitoutColor) {
            ((RelativeLayout) v).setBackgroundResource(R.drawable.bg_order_inpreparation);
            tv.setTextColor(context.getResources().getColor(R.color.sider_blue));
        	}
            statusLabel = context.getString(R.string.order_status_unknown);
        }

		return statusLabel;
	}

	/**
	 * Converts the stored yyyyMMdd string to dd/MM/yyyy for display. A missing date or one in
	 * another form is returned as it is.
	 */
	@SuppressLint("SimpleDateFormat")
	public String displayableOrderDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead of
		// failing: "20231301" is shown as 01/01/2024.
		Date d = null;
		try {
			if (orderDate != null)
				d = dateFormat.parse(orderDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return d == null ? orderDate : sdf.format(d);
	}

	/**
	 * True when one status is LIVRE or EN COURS DE LIVRAISON and the other is PRET A EXPEDIER, EN
	 * COURS DE PREPARATION or NC, in either order. ("LIVRE", "NC") gives true and ("LIVRE",
	 * "LIVRE") gives false.
	 */
	private boolean isRemainder(String statusA, String statusB){
		return (statusA.equals(ORDER_STATUS_IN_PROGRESS) || statusA.equals(ORDER_STATUS_NOT_DELIVERED) || statusA.equals(ORDER_STATUS_NC) ) && (statusB.equals(ORDER_STATUS_DELIVERED) || statusB.equals(ORDER_STATUS_SHIPPED)) ||
			   (statusB.equals(ORDER_STATUS_IN_PROGRESS) || statusB.equals(ORDER_STATUS_NOT_DELIVERED) || statusB.equals(ORDER_STATUS_NC) )&& (statusA.equals(ORDER_STATUS_DELIVERED) || statusA.equals(ORDER_STATUS_SHIPPED));
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public void setOrderItems(ArrayList<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

}
