/*
 * Submits new orders and requests the user's paged order list through DataProvider operations.
 * createOrder packs the items as article-id/quantity pairs, adds the URL-encoded reference and
 * comment, and then either a delivery address or a repository code. Its response is read as an
 * OrderResponse. get pages through orders with the order database attached.
 */
package com.zalveza.sider.providers;

import android.content.Context;

import com.zalveza.sider.databases.OrderDatabase;
import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Order;
import com.zalveza.sider.models.OrderResponse;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class OrderProvider extends DataProvider {
	public OrderProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	/**
	 * Creates a new order with the items list, delivered to the address or,
	 * without address, to the given repository.
	 */
	public void createOrder(List<Item> items, Address address,
			String internalRef, String comments, String repositoryCode) {
		RESTParameters restParameters = new RESTParameters();

		// Items
		for (Item item : items) {
			restParameters.addParameter(item.getArticleId(),
					String.valueOf(item.getQuantity()));
		}

		// Parameters

		try {
			// Uses UTF-8 form encoding, so a reference like Réf 12 is sent as R%C3%A9f+12. The
			// catch branch, which sends the raw text, runs only if UTF-8 were unsupported.
			internalRef = URLEncoder.encode(internalRef, "UTF-8");
			restParameters.addParameter("referenceInterne", internalRef);
		} catch (UnsupportedEncodingException e) {
			restParameters.addParameter("referenceInterne", internalRef);
		}

		try {
			comments = URLEncoder.encode(comments, "UTF-8");
			restParameters.addParameter("commentaire", comments);
		} catch (UnsupportedEncodingException e) {
			restParameters.addParameter("commentaire", comments);
		}

		// Address
		if (address != null) {
			//if code doesn't exist don't add parameter "codeAdresse"
			if(!"".equals(address.getCode()))
				restParameters.addParameter("codeAdresse", address.getCode());
			
			// Apart from the optional code, all seven address fields are sent whenever an address
			// is given.
			restParameters.addParameter("destinataire", address.getRecipient());
			restParameters.addParameter("adresse1", address.getLine1());
			restParameters.addParameter("adresse2", address.getLine2());
			restParameters.addParameter("adresse3", address.getLine3());
			restParameters.addParameter("codeInsee", address.getInsee());
			restParameters.addParameter("ville", address.getCity());
			restParameters.addParameter("codePostal", address.getPostalCode());
		} else if (repositoryCode != null) {
			// Reached only when no address is given. With neither an address nor a repository
			// code, the order carries no delivery parameter.
			restParameters.addParameter("codeDepot", repositoryCode);
		}

		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("order");

		// No database is set, so the result only reaches the listener, as one OrderResponse
		// entity, because the type is not 0.
		Operation operation = new Operation((byte) 2);
		operation.setRESTParameters(restParameters);
		operation.setClassName(OrderResponse.class.getName());
		startOperation(operation);
	}

	/**
	 * Retrieve the user's recorded orders.
	 * 
	 * @param page
	 */
	public void get(int page) {
		RESTParameters restParameters = new RESTParameters();

		restParameters.addParameter("page", String.valueOf(page));
		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("order");

		// Type 0, with the page stored on the operation, lets the listener receive the collection
		// together with its count, page and per-page values.
		Operation operation = new Operation((byte) 0);
		operation.setRESTParameters(restParameters);
		operation.setClassName(Order.class.getName());
		operation.setPage(page);
		operation.setDatabase(OrderDatabase.getInstance(context));
		startOperation(operation);
	}
}
