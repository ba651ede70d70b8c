/*
 * One quantity of an article, kept in the mobiliste or the colis. clientId says whose it is, and
 * updateDate records the last change in seconds.
 */
package com.zalveza.sider.models;

/**
 * A quantity of one article, in the mobiliste or in the colis, owned by a client or by nobody.
 */
public class Item extends Resource {

	private static final long serialVersionUID = 1L;

	private String articleId;

	private int quantity;

	/**
	 * Seconds since the epoch, as text.
	 */
	private String updateDate;

	/**
	 * ArticleRulesTest finds an item stored for no user under the empty id "".
	 */
	private String clientId;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Stamps the item with the current time.
	 */
	public void updateDate() {
		// Integer division truncates to whole seconds: 1700000000999 ms becomes "1700000000".
		updateDate = Long.toString(System.currentTimeMillis() / 1000);
	}
}
