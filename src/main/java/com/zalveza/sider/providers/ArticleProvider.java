/*
 * Fetches one article from the web service. The method builds REST parameters and hands one
 * operation to DataProvider.startOperation, which queues it until the data service is bound. The
 * operation's type is not 0, so the listener receives the result as a single entity. The article
 * code doubles as the operation's business id, and the article database is attached.
 */
package com.zalveza.sider.providers;

import android.content.Context;

import com.zalveza.sider.databases.ArticleDatabase;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.network.RESTParameters;
import com.zalveza.sider.processors.Operation;

public class ArticleProvider extends DataProvider {
	public ArticleProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	/**
	 * Retrieve an article from the web service by its code. The repository
	 * code is only sent when it is not blank.
	 * 
	 * @param articleCode
	 *            article code.
	 * @param repositoryCode
	 *            , can be left blank.
	 */
	public void getArticle(String articleCode, String repositoryCode) {
		RESTParameters restParameters = new RESTParameters();

		restParameters.addParameter("codeArticle", articleCode);
		restParameters.setWsBaseUrl("https://webservices.vendor.example/rest/");
		restParameters.setWsResourceKey("article");
		// Only an empty code counts as blank, and in that case the codeDepot parameter is left out
		// so no repository filter is sent.
		if (!"".equalsIgnoreCase(repositoryCode))
			restParameters.addParameter("codeDepot", repositoryCode);

		Operation operation = new Operation((byte) 1);
		operation.setBusinessId(articleCode);
		operation.setRESTParameters(restParameters);
		operation.setClassName(Article.class.getName());
		operation.setDatabase(ArticleDatabase.getInstance(context));
		startOperation(operation);
	}
}
