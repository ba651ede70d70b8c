/*
 * Shows the items of a paged mobilist and keeps each row in step with data that arrives later from
 * the providers. getView binds a row from the shared items list and fetches the row's article at
 * most once, through ArticleProvider. The article callback stores the article and its image in
 * maps keyed by article id, then calls notifyDataSetChanged, which rebinds the rows with that
 * data. Binding the last row requests the next page from ItemProvider, and the list callback
 * appends that page. Each row widget carries its position as its view id, so the click and editor
 * listeners can find their item, and clearAdapter cancels the work pending on the providers.
 */
package com.zalveza.sider.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.ArticleProvider;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.ItemProvider;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.RepositoryProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;
import com.zalveza.sider.utils.SiderUtils;
import com.zalveza.sider.views.UrlImage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MobilistAdapter extends BaseAdapter implements IProviderListener, View.OnClickListener {
	public List<Item> items ;
	/**
	 * Set by getView to the row being bound, so it only holds the latest row; the listeners look
	 * up their own row through the view id instead.
	 */
	Item item;
	/**
	 * Filled only by the single-article success callback, keyed by article id; getView and the
	 * package actions read articles from here.
	 */
	public HashMap<String, Article> articles;
	/**
	 * Put in the same callback as articles, so every article id cached in articles also has an
	 * image here.
	 */
	HashMap<String, UrlImage> images;
	/**
	 * Keyed by article id. The flag is true while an article request is pending and false once it
	 * succeeds, so rebinding a row does not request the same article again. A failed request
	 * clears the flags.
	 */
	HashMap<String, Boolean> getArticlesInProgress;

	ArticleProvider articleProvider;
	UserProvider userProvider;
	ItemProvider itemProvider;
	PackageProvider packageProvider;

	ProgressBar loadingView;
	Activity contextActivity;

	/**
	 * page is the last page requested, count is the total number of items expected and stops
	 * paging, and perPage is only stored; for example with count 45 and 20 items held, binding row
	 * 19 raises page from 1 to 2 and requests page 2.
	 */
	int page, perPage, count;
	boolean pagingInProgress;

	private static final String LOG_TAG = MobilistAdapter.class.getSimpleName();

	public MobilistAdapter(Activity pContext, List<Item> items, int count, int page, int perPage) {
		this.contextActivity = pContext;
		this.items = items;
		this.page = page;
		this.perPage = perPage;
		this.count = count;
		this.articles = new HashMap<String, Article>();
		this.images = new HashMap<String, UrlImage>();
		this.getArticlesInProgress = new HashMap<String, Boolean>();
		this.articleProvider = new ArticleProvider(contextActivity, this);
		this.userProvider = new UserProvider(contextActivity, this);
		this.itemProvider = new ItemProvider(contextActivity, this);
		this.packageProvider = new PackageProvider(contextActivity, this);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getLayoutID()
	{
		return R.layout.cell_mobilist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.item = items.get(position);
		
		// Only the last row triggers paging, and only while fewer than count items are held.
		// pagingInProgress blocks repeat requests until a list result or an error arrives.
		if (position == items.size() - 1 && items.size() < count && pagingInProgress == false) {
			itemProvider.get(++page);
			pagingInProgress = true;
		}
		
		// Inflates a new row on each call rather than reusing convertView, so the ids and
		// listeners below belong to this row alone.
		View view = LayoutInflater.from(this.contextActivity).inflate(getLayoutID(), null);

		LinearLayout llArticle = (LinearLayout) view.findViewById(R.id.ll_cell_article);
		Button infoBtn = (Button) view.findViewById(R.id.btn_info);
		Button deleteBtn = (Button) view.findViewById(R.id.btn_delete);
		EditText etQuantity = (EditText) view.findViewById(R.id.et_quantity);
		Button btnAddtoPacakge = (Button) view.findViewById(R.id.btn_add_to_package);
		
		llArticle.setOnClickListener(new OnClickListenerLinearArticle());
		infoBtn.setOnClickListener(new OnClickListenerButtonInfo());
		deleteBtn.setOnClickListener(new OnClickListenerDeleteInfo());
		etQuantity.setOnEditorActionListener(new EditorActionListener());
		
		etQuantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)v).selectAll();
			}
		});
		
		btnAddtoPacakge.setOnClickListener(new OnClickListenerButtonAddToPackage());

		UrlImage thumbnail = (UrlImage) view.findViewById(R.id.ui_thumbnail);
		TextView tvArticleLabel = (TextView) view.findViewById(R.id.tv_article_label);
		TextView tvArticleID = (TextView) view.findViewById(R.id.tv_article_id);

		tvArticleLabel.setText("");
		tvArticleID.setText("");
		etQuantity.setText("");
		// The cross placeholder stays until the article arrives and the rows are rebound.
		thumbnail.setImageDrawable(contextActivity.getResources().getDrawable(R.drawable.img_cross));
		tvArticleID.setText(this.item.getArticleId());
		etQuantity.setText(String.valueOf(this.item.getQuantity()));
		
		Article art = this.articles.get(this.item.getArticleId());
		
		// Position setting for each item
		llArticle.setId(position);
		infoBtn.setId(position);
		deleteBtn.setId(position);
		etQuantity.setId(position);
		btnAddtoPacakge.setId(position);
		
		// Both buttons stay disabled until the article is cached, because the add-to-package path
		// looks the article up in articles by id.
		deleteBtn.setEnabled(false);
		btnAddtoPacakge.setEnabled(false);
		
		Boolean inProgress = getArticlesInProgress.get(this.item.getArticleId());
		
		if (art != null) {
			UrlImage img = this.images.get(this.item.getArticleId());
			// A cached article always has an image entry, since both maps are filled in the same
			// callback.
			thumbnail.setImageDrawable(img.getDrawable());
			tvArticleLabel.setText(art.getArticleLabel());
			deleteBtn.setEnabled(true);
			btnAddtoPacakge.setEnabled(true);
		}
		else if(inProgress == null || !inProgress) {
			// The flag is set before the request so that rebinding this row while the request is
			// pending does not send it again; the repository code read from the connected user's
			// preferences goes with the request.
			String repoCode = RepositoryProvider.readRepoPref(userProvider.getConnectedUser(), contextActivity);
			getArticlesInProgress.put(this.item.getArticleId(), true);
			articleProvider.getArticle(this.item.getArticleId(), repoCode);
		}

		return view;
	}

	@Override
	public void providerStarted(DataProvider provider) {
		if(loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code, Exception exception, String message, JSONObject data) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);
		// The error does not tell which article failed, so every pending one may be asked again.
		if (provider instanceof ArticleProvider) {
			getArticlesInProgress.clear();
		}
		// The page that failed is asked again when the last row is bound again.
		if (provider instanceof ItemProvider && pagingInProgress) {
			page--;
			pagingInProgress = false;
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource resource, int code, Exception exception, String message, JSONObject data) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);
		
		if (provider instanceof ArticleProvider) {
			// Caching the article and clearing its flag comes before notifyDataSetChanged, so the
			// rebind takes the cached branch in getView instead of requesting again.
			articles.put(((Article) resource).getArticleId(), (Article) resource);
			getArticlesInProgress.put(((Article) resource).getArticleId(), false);
			// The image loads into a UrlImage of its own, and getView copies its drawable into the
			// row's thumbnail.
			UrlImage urlImage = new UrlImage(this.contextActivity);
			urlImage.getImg("https://media.shop.example/images/305/" + ((Article) resource).getImage());
			Log.d(LOG_TAG, ((Article) resource).getArticleId());
			images.put(((Article) resource).getArticleId(), urlImage);
			notifyDataSetChanged();
		}
		if (provider instanceof ItemProvider) {
			// A single item result from ItemProvider only shows the mobilist confirmation message.
			SiderUtils.infoAnimation(contextActivity, contextActivity.getString(R.string.confirm_add_to_mobilist));
		}
	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> resources, int code, Exception exception, String message, JSONObject data,
			int count, int page, int perPage) {
		if(loadingView != null)
			loadingView.setVisibility(View.GONE);
		
		if(provider instanceof ItemProvider) {
			items.addAll((Collection<? extends Item>)resources);
			pagingInProgress = false;
			notifyDataSetChanged();
		}
	}
	
	// Creates or updates the package item with the given quantity added to the item's own
	private void createUpdateItem(Item currentItem, int previousQuantity) {
		// The new quantity is the item's quantity plus previousQuantity: a mobilist quantity of 3
		// with 0 gives 3, and a package quantity of 2 with 3 added gives 5.
		int quantity = currentItem.getQuantity() + previousQuantity;
		User user = userProvider.getConnectedUser();
		// The article comes from the cache, which the button enabling in getView ensures is filled
		// for this row.
		Item item = ItemProvider.createItem(user, articles.get(currentItem.getArticleId()), quantity);
		packageProvider.createUpdateItem(user, item);
		SiderUtils.infoAnimation(contextActivity, contextActivity.getString(R.string.confirm_add_to_package));

	}

	public ProgressBar getLoadingView() {
		return loadingView;
	}

	public void setLoadingView(ProgressBar loadingView) {
		this.loadingView = loadingView;
	}

	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Deletes the row's item through ItemProvider and removes it from the list at once, without
	 * waiting for the provider's result.
	 */
	public class OnClickListenerDeleteInfo implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Item item = items.get(v.getId());
			item.updateDate();
			itemProvider.deleteItem(item);
			items.remove(v.getId());
			notifyDataSetChanged();
		}

	}

	/**
	 * Opens the article screen with the row's article id and quantity; the article row listener
	 * below does the same.
	 */
	public class OnClickListenerButtonInfo implements View.OnClickListener {


		@Override
		public void onClick(View v) {
			Item itemSelected = items.get(v.getId());
			String articleID = itemSelected.getArticleId();
			Intent intent = ArticleActivity.newInstance(contextActivity, articleID, itemSelected.getQuantity());
			contextActivity.startActivity(intent);
		}
	}
	
	public class OnClickListenerLinearArticle implements View.OnClickListener {


		@Override
		public void onClick(View v) {
			Item itemSelected = items.get(v.getId());
			String articleID = itemSelected.getArticleId();
			Intent intent = ArticleActivity.newInstance(contextActivity, articleID, itemSelected.getQuantity());
			contextActivity.startActivity(intent);
		}
	}
	
	/**
	 * Adds the row's article to the user's package; if the package has no item for it, the item is
	 * created with the mobilist quantity.
	 */
	public class OnClickListenerButtonAddToPackage implements View.OnClickListener {


		@Override
		public void onClick(View v) {
			User user = userProvider.getConnectedUser();
			final Item itemSelected = items.get(v.getId()); // Item from the mobilist
			final Item existingItem = packageProvider.getItem(user, articles.get(itemSelected.getArticleId())); // Item from the package
			
			if (existingItem == null) {
				createUpdateItem(itemSelected, 0);
			}
			else {
				// When the package already has the article, the dialog offers two choices: the
				// first button sets the mobilist quantity alone, and the second adds it to the
				// package quantity (package 2 and mobilist 3 give 5).
				AlertDialogUtils.showTwoButtonsAlertDialog(contextActivity, contextActivity.getString(R.string.item_add_title),
						contextActivity.getString(R.string.item_add_message), contextActivity.getString(R.string.item_add_replace), 
						contextActivity.getString(R.string.item_add_add), new AlertDialogUtils.AlertTwoButtonsListener() {
							
							@Override
							public void onButton1Clicked() {
								createUpdateItem(itemSelected, 0);
							}
							
							@Override
							public void onButton2Clicked() {
								createUpdateItem(existingItem, itemSelected.getQuantity());
							}
						});
			}
		}
	}
	
	public class EditorActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action is handled: the keyboard is hidden and the quantity is saved;
			// returning false leaves other actions to default handling.
			if(actionId == EditorInfo.IME_ACTION_DONE){
				InputMethodManager imm = (InputMethodManager) contextActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// An empty or "0" entry becomes "1" before parsing.
				if("".equalsIgnoreCase(v.getText().toString()) || "0".equalsIgnoreCase(v.getText().toString()))
				{
					v.setText("1");
				}

				Item item = items.get(v.getId());
				// The view id is the row position set in getView, and the new quantity is sent
				// with a fresh date through ItemProvider.
				item.setQuantity(Integer.parseInt(v.getText().toString()));
				item.updateDate();
				itemProvider.updateItem(item);

				return true;
			}
			return false;
		}
	}
	
	/**
	 * Cancels pending work on each of the four providers this adapter created.
	 */
	public void clearAdapter() {
		articleProvider.cancel();
		userProvider.cancel();
		itemProvider.cancel();
		packageProvider.cancel();
	}

	

}
