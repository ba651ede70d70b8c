/*
 * An order line whose values are all fixed by the constructor, with no setters. Being Serializable
 * lets it travel in an Intent or Bundle.
 */
package com.zalveza.sider.models;

import java.io.Serializable;

/**
 * One line of an order.
 */
public class OrderItem implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String tracking;

	private String label;

	private String articleId;

	private int quantity;

	private String status;

	public OrderItem(String tracking, String label, String articleId, int quantity, String status) {
		this.tracking = tracking;
		this.label = label;
		this.articleId = articleId;
		this.quantity = quantity;
		this.status = status;
	}

	public String getTracking() {
		return tracking;
	}

	public String getLabel() {
		return label;
	}

	public String getArticleId() {
		return articleId;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getStatus() {
		return status;
	}
}
