/*
 * Shows the detail of one article. A caller gets the launch Intent from newInstance, which carries
 * the article id and a quantity. onCreate puts the id in the header, builds an empty preview and
 * asks ArticleProvider for the article, passing the repository read from the preferences for the
 * connected user. The answer comes back through the IProviderListener callbacks. providerStarted
 * shows the loading indicator. A single-resource success fills the preview with the quantity, sets
 * the description and adds one text line per characteristic. An error puts a message where the
 * description goes. onDestroy cancels the article request.
 */
package com.zalveza.sider.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.ArticleProvider;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.RepositoryProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.views.ArticleContentPreviewLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Detail of one article: its preview for the given quantity, its description and its
 * characteristics.
 */
public class ArticleActivity extends BaseActivity implements IProviderListener {

	/**
	 * Keys shared by newInstance and the reads in onCreate and providerFinishedWithSuccess;
	 * renaming one means renaming its read too.
	 */
	private static final String EXTRA_ARTICLE_ID = "articleId";
	private static final String EXTRA_QUANTITY = "quantity";

	private ArticleProvider articleProvider;
	private UserProvider userProvider;

	public static Intent newInstance(Context context, String articleId, int quantity) {
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		intent.putExtra(EXTRA_QUANTITY, quantity);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		String articleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
		((TextView) findViewById(R.id.header_title)).setText(articleId);
		findViewById(R.id.btn_header_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_menu).setVisibility(View.GONE);

		ArticleContentPreviewLayout preview = (ArticleContentPreviewLayout) findViewById(R.id.article_preview);
		preview.setCurrentActivity(this);
		// Built with nulls so the preview shows its empty state until the article arrives and
		// providerFinishedWithSuccess builds it again.
		preview.buildView(null, null, null);

		// Both providers take this activity as their listener, which is why their results arrive
		// in the callbacks below.
		articleProvider = new ArticleProvider(this, this);
		userProvider = new UserProvider(this, this);
		User user = userProvider.getConnectedUser();
		articleProvider.getArticle(articleId, RepositoryProvider.readRepoPref(user, this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		articleProvider.cancel();
	}

	/**
	 * Left empty, so back sets no result and the caller receives Android's default
	 * RESULT_CANCELED.
	 */
	@Override
	protected void setResultOnBack() {
	}

	@Override
	public void providerStarted(DataProvider provider) {
		findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource resource, int code, Exception exception,
			String message, JSONObject data) {
		findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		Article article = (Article) resource;
		// Falls back to 1 when the launching intent carried no quantity.
		int quantity = getIntent().getIntExtra(EXTRA_QUANTITY, 1);
		((ArticleContentPreviewLayout) findViewById(R.id.article_preview)).buildView(article, quantity,
				userProvider.getConnectedUser(), null);
		((TextView) findViewById(R.id.article_description)).setText(article.getDescription());

		LinearLayout informations = (LinearLayout) findViewById(R.id.article_informations);
		// Cleared first so that a second success callback replaces the lines instead of adding
		// them again.
		informations.removeAllViews();
		// An article without characteristics leaves the section empty instead of failing.
		if (article.getInformations() != null) {
			for (Map.Entry<String, String> info : article.getInformations().entrySet()) {
				TextView line = new TextView(this);
				// A key "Sensibilité" with value "30 mA" gives the line "Sensibilité : 30 mA",
				// which HomeTest looks for.
				line.setText(info.getKey() + " : " + info.getValue());
				informations.addView(line);
			}
		}
	}

	/**
	 * This screen only asks for one article, so the list form of the callback has nothing to do.
	 */
	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> resources, int code,
			Exception exception, String message, JSONObject data, int count, int page, int perPage) {
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code, Exception exception, String message,
			JSONObject data) {
		// A JSON body shows its "message", or the unknown-code text when the body has no message.
		// No body at all shows the network error text.
		findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		((TextView) findViewById(R.id.article_description)).setText(
				data != null ? data.optString("message", getString(R.string.article_code_unknow))
						: getString(R.string.network_error));
	}
}
