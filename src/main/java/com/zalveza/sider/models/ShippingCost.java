/*
 * Reads one shipping cost from the "shippingcost" number inside the reply's "data" object and
 * narrows the double to a float.
 */
package com.zalveza.sider.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingCost extends Resource {

	private float shippingCost;

	public float getShippingCost() {
		return shippingCost;
	}

	public void setShippingCost(float shippingCost) {
		this.shippingCost = shippingCost;
	}

	@Override
	public void buildWithData(JSONObject data) {
		
		try {
			// super.buildWithData is not called here. On a JSONException the cost keeps its
			// previous value, which is 0 by default.
			JSONObject jsobd = (JSONObject) data.get("data");
			shippingCost = (float)jsobd.getDouble("shippingcost");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
