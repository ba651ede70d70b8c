package com.zalveza.sider.models;

import android.annotation.SuppressLint;

import java.util.Map;

/**
 * Catalogue item as returned by the web service. Prices are floats, and stocks are plain unit
 * counts.
 */
public class Article extends Resource {

	/**
	 * Numéro de l'article
	 */
	private String articleId;

	/**
	 * Nombre d'articles vendu dans le cadre d'une commande avec quantité
	 */
	private int packSize;

	/**
	 * Montant de la taxe payé sur l'équipement à jeter, si applicable
	 */
	private float DEEE;

	/**
	 * Nom donné à l'article
	 */
	private String articleLabel;

	/**
	 * Code de l'article de substitution si articleStatut à 80
	 */
	private String articleReplace;

	/**
	 * Montant HT
	 */
	private float netPrice;

	/**
	 * Montant TTC
	 */
	private float price;

	/**
	 * Code statut de l'article
	 */
	private int articleStatus;

	/**
	 * Libellé du produit
	 */
	private String productLabel;

	/**
	 * URL ou code nomenclature de l'image illustrant l'article
	 */
	private String image;

	/**
	 * URL ou code nomenclature de l'image détaillé illustrant l'article
	 */
	private String[] images;

	/**
	 * Ensemble d'information détaillant et caractérisant l'article
	 */
	private Map<String, String> informations;

	/**
	 * Descriptif détaillé de l'article
	 */
	private String description;

	/**
	 * Nombre d'unités disponibles au sein de l'agence
	 */
	private int stockAgency;

	/**
	 * Nombre d'unités disponibles au sein de la centrale
	 */
	private int stockCentral;

	/**
	 * Statut d'un article remplacé par un article de substitution
	 */
	public static final int STATUS__REPLACED = 80;

	public float getNetPrice() {
		return this.netPrice;
	}

	public void setNetPrice(float netPrice) {
		this.netPrice = netPrice;
	}

	public Map<String, String> getInformations() {
		return informations;
	}

	public void setInformations(Map<String, String> informations) {
		this.informations = informations;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getArticleLabel() {
		return articleLabel;
	}

	public void setArticleLabel(String articleLabel) {
		this.articleLabel = articleLabel;
	}

	public String getProductLabel() {
		return productLabel;
	}

	public void setProductLabel(String productLabel) {
		this.productLabel = productLabel;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getArticleReplace() {
		return articleReplace;
	}

	public void setArticleReplace(String articleReplace) {
		this.articleReplace = articleReplace;
	}

	public int getArticleStatus() {
		return articleStatus;
	}

	public String[] getImages() {
		return images;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public void setArticleStatus(int articleStatus) {
		this.articleStatus = articleStatus;
	}

	public float getDEEE() {
		return DEEE;
	}

	/**
	 * The parameter is dEEE, so the plain assignment targets the field DEEE.
	 */
	public void setDEEE(float dEEE) {
		DEEE = dEEE;
	}

	public int getPackSize() {
		return packSize;
	}

	public void setPackSize(int packSize) {
		this.packSize = packSize;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStockAgency() {
		return stockAgency;
	}

	public void setStockAgency(int stockAgency) {
		this.stockAgency = stockAgency;
	}

	public int getStockCentral() {
		return stockCentral;
	}

	public void setStockCentral(int stockCentral) {
		this.stockCentral = stockCentral;
	}

	/**
	 * Uses the web service's French key names. It leaves out images, informations, description and
	 * both stock counts.
	 */
	public String toString() {
		String toString;

		toString = "venduPar: " + packSize + "\n";
		toString += "deee: " + DEEE + "\n";
		toString += "libelleArticle: " + articleLabel + "\n";
		toString += "articleRemplacement: " + articleReplace + "\n";
		toString += "prixNet: " + netPrice + "\n";
		toString += "prixPublic: " + price + "\n";
		toString += "statut: " + articleStatus + "\n";
		toString += "libelleProduit: " + productLabel + "\n";
		toString += "image: " + image + "\n";
		toString += "codeArticle: " + articleId + "\n";

		return toString;
	}

	/**
	 * Zero-pads to at least six digits. For example, 42 becomes "000042", 1234567 stays "1234567"
	 * and -42 becomes "-00042". It formats with the default locale.
	 */
	@SuppressLint("DefaultLocale")
	public static String getArticleIdAsString(int articleId) {
		return String.format("%06d", articleId);
	}
}
