/*
 * Asks the web service for the shipping cost of a list of items, sending each item as its article
 * id mapped to its quantity.
 */
package com.zalveza.sider.providers;

import android.content.Context;

import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.ShippingCost;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

import java.util.List;

public class ShippingCostProvider extends DataProvider {
	public ShippingCostProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	/**
	 * Requests the shipping cost for the given items.
	 * 
	 * @param items
	 */
	public void getShippingCost(List<Item> items) {
		RESTParameters restParameters = new RESTParameters();

		// Items
		for (Item item : items) {
			restParameters.addParameter(item.getArticleId(),
					String.valueOf(item.getQuantity()));
		}

		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("shippingcost");

		// The type is not 0, so DataProvider reports one ShippingCost entity. With no database
		// attached, the result is only passed to the listener.
		Operation operation = new Operation((byte) 1);
		operation.setRESTParameters(restParameters);
		operation.setClassName(ShippingCost.class.getName());
		startOperation(operation);
	}
}
