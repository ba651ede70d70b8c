/*
 * Shows a package (basket) as a list: one row per item, built from the item and its fetched
 * article, plus a footer row with the cost totals. The constructor loads the repositories and one
 * article per item, and the provider callbacks fill `repositories`, `currentRepo` and the
 * `articles` map. Once every item has an article, `computePackageCost` asks for the shipping cost.
 * Its result feeds `updateTotal`, redraws the footer and reports to the
 * `ComputeShippingCostListener`. Row controls edit quantities, delete items or switch repository;
 * each change clears or resets the computed totals so they are worked out again.
 */
package com.zalveza.sider.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.fragments.ComputeShippingCostListener;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.ShippingCost;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.ArticleProvider;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.RepositoryProvider;
import com.zalveza.sider.providers.ShippingCostProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;
import com.zalveza.sider.utils.Constants;
import com.zalveza.sider.utils.SiderUtils;
import com.zalveza.sider.views.ArticleContentPreviewLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageAdapter extends MobilistAdapter {

	public class SelectRepoDialogInterface implements DialogInterface.OnClickListener {
		int id;

		public SelectRepoDialogInterface(View v) {
			id = v.getId();
		}

		/**
		 * `which` is the position picked in the list built from `repositories` by
		 * `SelectRepoListener`, so it indexes the same list. The choice is saved as a preference,
		 * rows redraw with the new repository and the listener's view is reset.
		 */
		public void onClick(DialogInterface dialog, int which) {
			currentRepo = repositories.get(which);
			RepositoryProvider.writeRepoPref(currentRepo.getCode(), contextActivity);
			notifyDataSetChanged();
			computeShippingCostListener.resetView();
		}
	}

	/**
	 * Footer totals. `clear` zeroes them in place, so the footer shows 0.00 until `updateTotal`
	 * installs a new instance.
	 */
	public class PackageCost {
		float	totalDEEE;
		float	totalShippingCost;
		float	subTotalHT;
		float	totalTTC;
		float	tva;
		float	totalHT;

		public PackageCost(float totalDEEE, float totalShippingCost, float subTotalHT, float totalTTC,
				float tva, float totalHT) {
			super();
			this.totalDEEE = totalDEEE;
			this.totalShippingCost = totalShippingCost;
			this.subTotalHT = subTotalHT;
			this.totalTTC = totalTTC;
			this.tva = tva;
			this.totalHT = totalHT;
		}

		public void clear() {
			this.totalDEEE = 0f;
			this.totalShippingCost = 0f;
			this.subTotalHT = 0f;
			this.totalTTC = 0f;
			this.tva = 0f;
			this.totalHT = 0f;
		}
	};

	public class PackageEditorActionListener extends EditorActionListener {
		public PackageEditorActionListener() {
			super();
		}

		/**
		 * Only the Done action is handled; any other action returns false and is left to default
		 * handling.
		 */
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean res = false;

			if (actionId == EditorInfo.IME_ACTION_DONE) {
				packageCost.clear();
				InputMethodManager imm = (InputMethodManager) contextActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// An empty entry or "0" is turned into 1 before parsing, so the saved quantity is
				// not left blank or zero by these two inputs.
				if ("".equalsIgnoreCase(v.getText().toString())
						|| "0".equalsIgnoreCase(v.getText().toString()))
					v.setText("1");
				// `buildPackageCell` set this field's id to its row position, so `getId` indexes
				// `items`.
				Item item = items.get(v.getId());
				item.setQuantity(Integer.parseInt(v.getText().toString()));
				item.updateDate();
				User user = userProvider.getConnectedUser();
				packageProvider.createUpdateItem(user, item);
				// The saved quantity makes earlier totals stale, so they were cleared above and
				// the listener is told to compute again.
				computeShippingCostListener.resetComputation();
				SiderUtils.infoAnimation(contextActivity,
						contextActivity.getString(R.string.confirm_add_to_package));
				res = true;
			}
			return res;
		}
	}

	public class SelectRepoListener implements View.OnClickListener {
		public void onClick(View v) {
			String repositoriesStr[] = RepositoryProvider.RepostoriesToStringArray(repositories);
			AlertDialogUtils
					.showListAlertDialog(contextActivity, new SelectRepoDialogInterface(v),
							contextActivity.getString(R.string.select_repo), repositoriesStr);
		}
	}

	public class StartArticleActivityListener implements View.OnClickListener {
		public void onClick(View v) {
			Item itemSelected = items.get(v.getId());
			String articleID = itemSelected.getArticleId();
			Intent intent = ArticleActivity.newInstance(contextActivity, articleID,
					itemSelected.getQuantity());
			contextActivity.startActivity(intent);
		}
	}

	public class AuthOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = LoginActivity.newInstance(contextActivity);
			contextActivity.startActivity(intent);
		}
	};

	public class DeleteOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Item item = items.get(v.getId());
			User user = userProvider.getConnectedUser();
			// The deletion is done when deleteItem returns, so the reload no longer shows the item.
			packageProvider.deleteItem(user, item);
			items = packageProvider.getPackage(user);
			// Dropping the article keeps the `articles` map the same size as the reloaded `items`.
			// `computePackageCost` and `updateTotal` compare these sizes to decide that every
			// article is loaded.
			articles.remove(item.getArticleId());
			packageCost.clear();
			notifyDataSetChanged();
			// With items left the listener resets computation; with an empty package it is put in
			// its in-progress state instead.
			if (!items.isEmpty())
				computeShippingCostListener.resetComputation();
			else
				computeShippingCostListener.computeInProgress();
		}
	}

	ComputeShippingCostListener				computeShippingCostListener;
	Activity								contextActivity;
	PackageProvider							packageProvider;
	RepositoryProvider						repositoryProvider;
	ArrayList<Repository> 					repositories;
	PackageCost								packageCost;
	Repository								currentRepo;
	private static String					LOG_TAG	= PackageAdapter.class.getSimpleName();
	ShippingCostProvider					shippingCostProvider;
	/**
	 * Set when `computePackageCost` is called before every article has arrived. The article
	 * callback then calls it again once the counts match.
	 */
	boolean									computeRequired;
	/**
	 * Last value from `ShippingCostProvider`, added into the totals by `updateTotal`.
	 */
	float 									currentShippingCost;

	/**
	 * Results of the repository request and the per-item article requests arrive later in the
	 * `providerFinishedWithSuccess` overloads, not here.
	 */
	public PackageAdapter(Activity activity, ArrayList<Item> pack) {
		super(activity, pack, pack.size(), 0, pack.size());
		contextActivity = activity;
		items = pack;
		packageProvider = new PackageProvider(contextActivity, this);
		repositoryProvider = new RepositoryProvider(contextActivity, this);
		userProvider = new UserProvider(contextActivity, this);
		packageCost = new PackageCost(0f, 0f, 0f, 0f, 0f, 0f);
		shippingCostProvider = new ShippingCostProvider(contextActivity, this);
		repositoryProvider.getRepository();
		getAllArticles();
	}

	/**
	 * `position` is not used; the footer always shows the current `packageCost`.
	 */
	private View buildFooterPackageCell(int position) {
		View v = LayoutInflater.from(contextActivity).inflate(R.layout.cell_package_last, null);
		fillPackageLastCell(v, packageCost);
		return v;
	}

	/**
	 * A new view is inflated on every call. The row shows the article preview only once its
	 * `Article` has arrived; until then the repository button stays disabled.
	 */
	private View buildPackageCell(int position) {
		Item item = items.get(position);
		View v = LayoutInflater.from(contextActivity).inflate(R.layout.cell_package, null);
		ArticleContentPreviewLayout cell = (ArticleContentPreviewLayout) v
				.findViewById(R.id.article_preview);
		cell.setCurrentActivity(contextActivity);
		v.findViewById(R.id.btn_article_detail).setVisibility(View.INVISIBLE);
		ImageButton deleteItem = (ImageButton) cell.findViewById(R.id.btn_delete_item);
		ImageButton btnAuth = (ImageButton) cell.findViewById(R.id.btn_auth);
		EditText etQuantity = (EditText) cell.findViewById(R.id.tv_amount_value);
		TextView tvArticleId = (TextView) cell.findViewById(R.id.tv_article_id);
		deleteItem.setVisibility(View.VISIBLE);
		ImageButton selectRepoBtn = (ImageButton) cell.findViewById(R.id.btn_repo_selection);
		// Every control in the row gets the row position as its id; the listeners read it back
		// with `getId` to find the item.
		btnAuth.setId(position);
		deleteItem.setId(position);
		etQuantity.setId(position);
		selectRepoBtn.setId(position);
		tvArticleId.setId(position);
		btnAuth.setOnClickListener(new AuthOnClickListener());
		deleteItem.setOnClickListener(new DeleteOnClickListener());
		etQuantity.setOnEditorActionListener(new PackageEditorActionListener());
		selectRepoBtn.setOnClickListener(new SelectRepoListener());
		tvArticleId.setText(item.getArticleId());
		selectRepoBtn.setEnabled(false);
		deleteItem.setEnabled(false);
		Article art = articles.get(item.getArticleId());
		User user = userProvider.getConnectedUser();
		deleteItem.setEnabled(true);
		if (art != null) {
			cell.buildView(art, item.getQuantity(), user, currentRepo);
			selectRepoBtn.setEnabled(true);
		}

		return v;
	}

	@Override
	public void clearAdapter() {
		super.clearAdapter();
		// Cancels this adapter's own providers after the base cleanup.
		packageProvider.cancel();
		repositoryProvider.cancel();
		shippingCostProvider.cancel();
	}

	/**
	 * Example: with 3 items and 2 articles loaded, the compute is only flagged. When the third
	 * article arrives, the counts are 3 and 3, so the callback calls this again and the shipping
	 * cost is requested for all items.
	 */
	public void computePackageCost(ComputeShippingCostListener computeShippingCostListener) {
		this.computeShippingCostListener = computeShippingCostListener;
		if (items.size() == articles.size()) {
			computeRequired = false;
			packageCost.clear();
			shippingCostProvider.getShippingCost(items);
		}
		else {
			computeRequired = true;
		}
	}

	private void fillPackageLastCell(View v, PackageCost packageCost) {
		String subTotalHTStr;
		String totalDEEEStr;
		String totalTTCStr;
		String totalHTStr;
		String totalTva;
		String totalShippingCostStr;

		// Each total is shown with two decimals and a euro sign, e.g. 12.5 becomes "12.50 €".
		// `String.format` uses the default locale, so the decimal separator follows it.
		subTotalHTStr = String.format("%.2f", packageCost.subTotalHT);
		totalDEEEStr = String.format("%.2f", packageCost.totalDEEE);
		totalTTCStr = String.format("%.2f", packageCost.totalTTC);
		totalTva = String.format("%.2f", packageCost.tva);
		totalHTStr = String.format("%.2f", packageCost.totalHT);
		totalShippingCostStr = String.format("%.2f", packageCost.totalShippingCost);

		((TextView) v.findViewById(R.id.sub_total_ht)).setText(subTotalHTStr + " \u20ac");
		((TextView) v.findViewById(R.id.total_ht)).setText(totalHTStr + " \u20ac");
		((TextView) v.findViewById(R.id.total_ttc)).setText(totalTTCStr + " \u20ac");
		((TextView) v.findViewById(R.id.total_tva)).setText(totalTva + " \u20ac");
		((TextView) v.findViewById(R.id.total_deee)).setText(totalDEEEStr + " \u20ac");
		((TextView) v.findViewById(R.id.total_shipping_cost)).setText(totalShippingCostStr + " \u20ac");
	}

	/**
	 * Articles are fetched for the repository saved in preferences. Each id is marked in progress
	 * until its callback arrives.
	 */
	public void getAllArticles() {
		User user = userProvider.getConnectedUser();
		String repoCode = RepositoryProvider.readRepoPref(user, contextActivity);
		for (Item item : items) {
			getArticlesInProgress.put(item.getArticleId(), true);
			articleProvider.getArticle(item.getArticleId(), repoCode);
		}
	}

	public ComputeShippingCostListener getComputeShippingCostListener() {
		return computeShippingCostListener;
	}

	@Override
	public int getCount() {
		// One extra row for the totals footer.
		return super.getCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Positions past the last item map to the footer.
		if (position >= items.size())
			return buildFooterPackageCell(position);
		return buildPackageCell(position);
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code, Exception exception,
			String message, JSONObject data) {
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);

		// Shows the server's "message" from `data` in an alert. If that key is missing,
		// `getString` throws, the exception is only printed, and no alert is shown.
		if (provider instanceof ArticleProvider) {
			String extramessage = null;
			try {
				extramessage = data.getString("message");
				AlertDialogUtils
						.showSimpleAlertDialog(
								contextActivity,
								contextActivity.getString(R.string.inactive_command_alert_title),
								contextActivity
										.getString(R.string.inactive_command_article_ko_alert_text)
										+ "\n" + extramessage);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (provider instanceof ShippingCostProvider) {
			// A failed shipping request ends the computation with a false result.
			computeShippingCostListener.computeDone(false);
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> resources,
			int code, Exception exception, String message, JSONObject data, int count, int page,
			int perPage) {

		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		if (provider instanceof RepositoryProvider) {
			User user = userProvider.getConnectedUser();
			repositories = (ArrayList<Repository>) resources;
			// The current repository is the saved preference. If that is empty and a user is
			// logged in, the user's own repository code is used instead.
			String repoCode = RepositoryProvider.readRepoPref(user, contextActivity);
			if ("".equalsIgnoreCase(repoCode) && user != null)
				repoCode = user.getRepositoryCode();
			currentRepo = RepositoryProvider.retrieveReposotoryCode(repoCode, repositories);

			notifyDataSetChanged();
		}

	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource resource, int code,
			Exception exception, String message, JSONObject data) {
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		if (provider instanceof ArticleProvider) {
			articles.put(((Article) resource).getArticleId(), (Article) resource);
			getArticlesInProgress.put(((Article) resource).getArticleId(), false);
			// When a deferred computation is now possible, this branch skips the redraw; the
			// shipping cost callback redraws later.
			if (articles.size() == items.size() && computeRequired && !items.isEmpty())
				computePackageCost(computeShippingCostListener);
			else
				notifyDataSetChanged();
		}
		else if (provider instanceof ShippingCostProvider) {
			currentShippingCost = ((ShippingCost) resource).getShippingCost();
			Log.d(LOG_TAG, "shipping cost callback: " + currentShippingCost);
			// Totals are rebuilt before the redraw so the footer shows the new figures.
			updateTotal();
			notifyDataSetChanged();
			computeShippingCostListener.computeDone(true);
		}
	}

	@Override
	public void providerStarted(DataProvider provider) {
		super.providerStarted(provider);
		// Every provider start is reported to the listener, so it has to be set by then.
		computeShippingCostListener.computeInProgress();
	}

	public void reloadArticleList() {
	}

	public void setComputeShippingCostListener(ComputeShippingCostListener computeShippingCostListener) {
		this.computeShippingCostListener = computeShippingCostListener;
	}

	/**
	 * Totals are summed only when every item has its article. Otherwise all of them stay zero
	 * except the shipping cost.
	 */
	public void updateTotal() {
		float totalDEEE = 0f;
		float totalShippingCost = currentShippingCost;
		float subTotalHT = 0f;
		float totalTTC = 0f;
		float tva = 0f;
		float totalHT = 0f;
		Article article;
		int quantity;
		User user = userProvider.getConnectedUser();

		if (articles.size() == items.size()) {
			for (Item item : items) {
				article = articles.get(item.getArticleId());
				totalDEEE += article.getDEEE() * item.getQuantity();
				quantity = item.getQuantity();
				// A guest (null user) pays the list price; a logged-in user pays the net price.
				// Example: net 10 × 2 plus net 5 × 1 gives a subtotal of 25.
				subTotalHT += (user == null ? article.getPrice() * quantity : article.getNetPrice()
						* quantity);
			}
			// DEEE is summed per quantity for display but is not added here. Example: subtotal 25
			// plus shipping 7 gives a total HT of 32, and VAT is 32 × `Constants.TVA`.
			totalHT = subTotalHT + currentShippingCost;
			tva = totalHT * Constants.TVA;
			totalTTC = totalHT + tva;
		}
		packageCost = new PackageCost(totalDEEE, totalShippingCost, subTotalHT, totalTTC, tva, totalHT);
	}
}
