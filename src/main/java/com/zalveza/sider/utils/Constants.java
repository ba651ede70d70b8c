/*
 * Groups the app's shared constants: data column names, archive and image URLs, a login request
 * code, preference names, fonts, REST path segments and the field names used with the web service.
 * Being static final strings and primitives, they are compile-time constants copied into every
 * class that reads them, so a changed value needs those classes recompiled.
 */
package com.zalveza.sider.utils;

/**
 * 
 * Database columns names, webservices label, urls, fonts and others...
 * 
 */
public class Constants {
	
	// Data.
	// Columns
	public static final String COL_ARTICLEID             = "articleid";
	public static final String COL_CLIENTID              = "clientid";
	public static final String COL_QUANTITY              = "quantity";
	public static final String COL_UPDATE                = "updatedate";

	/**
	 * Full URLs of zip archives, unlike DB_INSEE_LOCAL, which is only a file name with no
	 * directory.
	 */
	public static final String DB_ARTICLES               = "https://webservices.shop.example/updates/Articles-Appli.zip";
	public static final String DB_INSEE                  = "https://webservices.shop.example/updates/insee.zip";
	public static final String DB_INSEE_LOCAL            = "insee.csv";
	public static final String SUFFIX_CSV                = ".csv";
	public static final String PREFIX_HIDE				 = ".";
	public static final String PREFIX_MACOS				 = "__MACOSX";

	/**
	 * Passed to startActivityForResult when the article preview opens the login screen; the result
	 * handler must compare the returned request code with this same value.
	 */
	public static final int REQUEST_CODE_LOGIN = 1;
	
	// Preferences
	public static final String USER_SIDER_PREFS = "sider_prefs";
	/**
	 * Key inside the USER_SIDER_PREFS preferences under which the repository code is kept.
	 */
	public static final String USER_SIDER_PREFS_REPOSITORY_CODE = "repoCode";
	
	// Others
	public static final String CODE__ITEM_NOT_FOUND 	 = "ITEM_NOT_FOUND";
	/**
	 * Like CODE__ITEM_NOT_FOUND above, which has the same text as WS_KEY_ITEM_NOT_FOUND, these
	 * codes are compared as exact strings.
	 */
	public static final String CODE__CONCURRENT_REQUEST  = "CONCURRENT_REQUEST";
	/**
	 * Euro sign appended after prices; a price of 12.5f is shown as 12.5€ in the article preview.
	 */
	public static final String EURO 					 = "\u20ac";
	/**
	 * Stored as a float, so 0.2 is held as the nearest float value and products with it carry
	 * float rounding.
	 */
	public static final float TVA 						 = (float) 0.2;
	/**
	 * Font file paths; customizeFont takes a regular and a bold Typeface, matching this pair.
	 */
	public static final String CUSTOM_BOLD_FONT 		 = "fonts/HelveticaNeueBold.ttf";
	public static final String CUSTOM_FONT               = "fonts/HelveticaNeue.ttf";
	
	// Url's
	public static final String IMAGES_BASE_URL 			 = "https://media.shop.example/images/";
	/**
	 * Each size is a path segment ending in a slash, placed between IMAGES_BASE_URL and the image
	 * name; the preview loads IMAGES_BASE_URL + IMAGES_SIZE_SMALL + art.getImage().
	 */
	public static final String IMAGES_SIZE_SMALL    	 = "305/";
	public static final String IMAGES_SIZE_MED		     = "400/";
	public static final String IMAGES_SIZE_THUMB_SMALL   = "40/";
	public static final String IMAGES_SIZE_THUMB_MED     = "64/";
	public static final String IMAGES_SIZE_THUMB_BIG     = "80/";
	
	
	// Webservices
	public static final String  WS_REST_BASE_URL                 = "https://webservices.shop.example/rest/";
	/**
	 * Relative segments with no leading slash; WS_REST_BASE_URL already ends in one, so joining
	 * them needs no extra separator.
	 */
	public static final String  WS_REST_USER_URL				 = "user";
	public static final String  WS_REST_ORDER_URL				 = "order";
	public static final String  WS_REST_ARTICLE_URL				 = "article";
	public static final String  WS_REST_ITEM_URL				 = "item";
	public static final String  WS_REST_REPOSITORIES_URL		 = "repository";
	public static final String  WS_REST_LOST_PASSWORD_URL		 = "lostpassword";
	/**
	 * WS_REST_SHIPPING_COST_URL has the same text as WS_KEY_SHIPPING_COST below.
	 */
	public static final String  WS_REST_SHIPPING_COST_URL        = "shippingcost";


	public static final String  WS_VALUE_TEST_LOGIN 			 = "test.user@mail.example";
	public static final String  WS_VALUE_TEST_PASSWORD 			 = "TEST_PASSWORD_PLACEHOLDER";
	
	/**
	 * Header name; HTTP matches header names without regard to case.
	 */
	public static final String  WS_HTTP_HEADER_TOKEN			 = "Token";
	
	// Response Keys
	public static final String  WS_KEY_ADDRESSES                 = "adresses";
	/**
	 * Values are the service's own field names and must stay as the service spells them, whatever
	 * the constant name says: WS_KEY_ORDER_STATUS is status while WS_KEY_STATUS is statut.
	 */
	public static final String  WS_KEY_ADDRESS_CODE              = "codeAdresse";
	public static final String  WS_KEY_AGENCY_NAME               = "nomAgence";
	public static final String  WS_KEY_AGENCY_STOCK              = "stockAgence";
	public static final String  WS_KEY_ALLOW_ORDER               = "allowOrder";
	public static final String  WS_KEY_ARTICLE_CODE              = "codeArticle";
	public static final String  WS_KEY_ARTICLE_ID                = "idArticle";
	public static final String  WS_KEY_ARTICLE_LABEL			 = "libelleArticle";
	public static final String  WS_KEY_CENTRAL_STOCK             = "stockCentrale";
	public static final String  WS_KEY_CITY                      = "ville";
	public static final String  WS_KEY_CLIENT_CODE               = "codeClient";
	public static final String  WS_KEY_CLIENT_ID                 = "idClient";
	public static final String  WS_KEY_CODE                      = "code";
	public static final String  WS_KEY_COMMENT                   = "commentaire";
	public static final String  WS_KEY_COMPANY_NAME              = "nomSociete";
	public static final String  WS_KEY_COUNT                     = "count";
	public static final String  WS_KEY_DATA                      = "data";
	public static final String  WS_KEY_DATE                      = "date";
	public static final String  WS_KEY_DEEE                      = "deee";
	public static final String  WS_KEY_DESCRIPTION               = "description";
	public static final String  WS_KEY_ERROR                     = "error";
	public static final String  WS_KEY_FIRTNAME                  = "prenom";
	public static final String  WS_KEY_IMAGE                     = "image";
	public static final String  WS_KEY_INFOS                     = "caracteristiques";  
	public static final String  WS_KEY_INSEE                     = "codeInsee";
	public static final String  WS_KEY_INTERNAL_REFERENCE        = "referenceInterne";
	public static final String  WS_KEY_ITEMS					 = "items";
	public static final String  WS_KEY_ITEM_NOT_FOUND            = "ITEM_NOT_FOUND";
	public static final String  WS_KEY_LABEL                     = "libelle";
	public static final String  WS_KEY_LASTNAME                  = "nom";
	public static final String  WS_KEY_LINE1                     = "adresse1";
	public static final String  WS_KEY_LINE2                     = "adresse2";
	public static final String  WS_KEY_LINE3                     = "adresse3";
	public static final String  WS_KEY_LOGIN                     = "login";
	public static final String  WS_KEY_MESSAGE                   = "message";
	public static final String  WS_KEY_NET_PRICE                 = "prixNet";
	public static final String  WS_KEY_ORDER_DATE                = "orderDate";
	public static final String  WS_KEY_ORDER_NUMBER              = "orderNumber";
	public static final String  WS_KEY_ORDER_STATUS              = "status";
	public static final String  WS_KEY_OTHER_IMAGES              = "imagesSecondaires";
	public static final String  WS_KEY_PAGE                      = "page";
	public static final String  WS_KEY_PASSWORD                  = "password";
	public static final String  WS_KEY_PERPAGE                   = "perPage";
	public static final String  WS_KEY_POSTAL_CODE               = "codePostal";
	public static final String  WS_KEY_PRODUCT_LABEL			 = "libelleProduit";
	public static final String  WS_KEY_PUBLIC_PRICE              = "prixPublic";
	public static final String  WS_KEY_QUANTITY                  = "quantite";
	public static final String  WS_KEY_RECIPIENT                 = "destinataire";
	public static final String  WS_KEY_REPO_CODE                 = "codeDepot";
	public static final String  WS_KEY_SELL_BY                   = "venduPar";
	public static final String  WS_KEY_SHIPPING_COST             = "shippingcost";
	public static final String  WS_KEY_STATUS                    = "statut";
	public static final String  WS_KEY_SUBSTITUTION              = "articleRemplacement";
	public static final String  WS_KEY_TOKEN                     = "token";
	public static final String  WS_KEY_TRACKING                  = "tracking";
	public static final String  WS_KEY_UPDATE_DATE               = "dateModification";
	public static final String  WS_KEY_VALUE                     = "valeur";

}
