/*
 * Parses the reply to an order placement: after the base parsing, it reads the order number and
 * collects each key of the nested data object except ITEM_NOT_FOUND.
 */
package com.zalveza.sider.models;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponse extends Resource {

	private static final long serialVersionUID = -1878198420263796186L;

	String orderNumber;
	
	ArrayList<String> itemsOrderedFailed;
	
	@Override
	public void buildWithData(JSONObject data) {
		super.buildWithData(data);
		
		JSONObject o;
		try {
			// When "data" is missing, both fields stay unset. When only "orderNumber" is missing,
			// the list has already been created and stays empty. The JSONException is only
			// printed.
			o = (JSONObject) data.get("data");
			itemsOrderedFailed = new ArrayList<String>();
			orderNumber = o.getString("orderNumber");
			
			Iterator<String> iter = o.keys();
			while (iter.hasNext()) {
				
				String articleId = iter.next() ;
				if (! articleId.equals("ITEM_NOT_FOUND")){
					itemsOrderedFailed.add(articleId);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
}
