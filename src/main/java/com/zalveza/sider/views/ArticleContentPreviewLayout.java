/*
 * Custom layout that inflates the article preview and fills it from an Article, a quantity, the
 * signed-in User and the chosen Repository. buildView toggles between the empty and article
 * panels, loads the thumbnail, fills labels, swaps price and repository views by sign-in state and
 * sets stock icons before computing the total. The amount field recomputes the total through
 * updateTotal when Done is pressed. Both auth buttons open the login screen for a result, so
 * setCurrentActivity must be called before they are tapped.
 */
package com.zalveza.sider.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zalveza.sider.R;
import com.zalveza.sider.activities.LoginActivity;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.User;
import com.zalveza.sider.utils.Constants;

public class ArticleContentPreviewLayout extends RelativeLayout {

	// Content UI
	Activity currentActivity;
	UrlImage urlImage;
	ViewSwitcher vsPriceAuth;
	ViewSwitcher vsRepoAuth;

	// Current content
	Article currentArticle;
	User user;
	/**
	 * Quantity last parsed by updateTotal or set by setCurrentAmount; 0 before either runs.
	 */
	int currentAmount;

	// Main UI
	EditText etAmount;
	RelativeLayout noArticleRL;
	RelativeLayout articleRL;

	public ArticleContentPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this as the root attaches the layout's views here, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.article_preview, this);

		noArticleRL = (RelativeLayout) findViewById(R.id.no_article_preview_content);
		articleRL = (RelativeLayout) findViewById(R.id.article_preview_content);

		etAmount = (EditText) findViewById(R.id.tv_amount_value);
		etAmount.setOnEditorActionListener(new EditorActionListener());
		etAmount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Autoselect the amount
				((EditText) v).selectAll();
			}
		});

		// Authentication and repository buttons
		OnClickListenerArticleContentPreviewLayout onClick = new OnClickListenerArticleContentPreviewLayout();
		findViewById(R.id.btn_auth).setOnClickListener(onClick);
		findViewById(R.id.btn_auth_2).setOnClickListener(onClick);
		findViewById(R.id.btn_repo_selection).setOnClickListener(onClick);

		urlImage = (UrlImage) findViewById(R.id.ui_thumbnail);

		vsPriceAuth = (ViewSwitcher) findViewById(R.id.vs_price_auth);
		vsRepoAuth = (ViewSwitcher) findViewById(R.id.vs_repo_auth);
	}


	/**
	 * Build the content if an article has been selected
	 */
	public void buildView(Article art, int quantity, User user, Repository repo) {
		// A null article only swaps panels; user, currentArticle and the total keep their previous
		// values.
		if (art == null) {
			noArticleRL.setVisibility(View.VISIBLE);
			articleRL.setVisibility(View.GONE);
		}
		else {
			noArticleRL.setVisibility(View.GONE);
			articleRL.setVisibility(View.VISIBLE);

			urlImage.cleanUrlImage();
			urlImage.getImg(Constants.IMAGES_BASE_URL + Constants.IMAGES_SIZE_SMALL + art.getImage());

			((TextView) findViewById(R.id.tv_article_id_crack)).setText("333333");
			((TextView) findViewById(R.id.tv_article_label)).setText("" + art.getArticleLabel());
			((TextView) findViewById(R.id.tv_sell_by_value)).setText("" + art.getPackSize());
			((TextView) findViewById(R.id.tv_price_ht_value)).setText(art.getPrice() + Constants.EURO);
			((TextView) findViewById(R.id.tv_price_net_value)).setText(art.getNetPrice() + "");
			((TextView) findViewById(R.id.tv_deee_value)).setText(art.getDEEE() + Constants.EURO);
			// updateTotal later reads the quantity back from this field, not from the argument.
			etAmount.setText("" + quantity);

			// getNextView is the child showNext would display: signed out with the auth button
			// next means the net price is showing and gets switched away, and signed in works the
			// other way. The repository switcher flips in lockstep, so both must start on matching
			// children.
			if (user == null && vsPriceAuth.getNextView().getId() == R.id.btn_auth_2) {
				vsPriceAuth.showNext();
				vsRepoAuth.showNext();
			}
			else if (user != null && vsPriceAuth.getNextView().getId() == R.id.tv_price_net_value) {
				vsPriceAuth.showNext();
				vsRepoAuth.showNext();
			}

			Button btnAgencyAvailability = (Button) findViewById(R.id.btn_agency_availability);
			// Only if the layout has this button; it is labelled with the repository's agency
			// name, or with a prompt to pick an agency.
			if (btnAgencyAvailability != null) {
				if (repo != null) {
					btnAgencyAvailability.setText(repo.getAgencyName());
				}
				else {
					btnAgencyAvailability.setText(R.string.agency_selection);
				}
			}

			// Central stock above zero gives the available icon; zero or less keeps the
			// unavailable one.
			Drawable d = getResources().getDrawable(R.drawable.picto_article_not_available);
			if (art.getStockCentral() > 0) {
				d = getResources().getDrawable(R.drawable.picto_article_available);
			}
			// setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
			// size first or the icon would have empty bounds.
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			((Button) findViewById(R.id.btn_central_availability)).setCompoundDrawables(d, null, null, null);

			d = getResources().getDrawable(R.drawable.picto_article_not_available);
			if (art.getStockAgency() > 0) {
				d = getResources().getDrawable(R.drawable.picto_article_available);
			}
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			((Button) findViewById(R.id.btn_agency_availability)).setCompoundDrawables(d, null, null, null);

			this.user = user;
			this.currentArticle = art;

			updateTotal();
		}
	}

	/**
	 * Build the content keeping the quantity currently typed (1 if empty)
	 * @param art
	 * @param user
	 * @param repo
	 */
	public void buildView(Article art, User user, Repository repo) {
		String amountStr = etAmount.getText().toString();
		// Falls back to 1 only when the field is empty; any other text goes to Integer.parseInt as
		// it is.
		buildView(art, !"".equalsIgnoreCase(amountStr)? Integer.parseInt(amountStr) : 1, user, repo);
	}

	/**
	 * Getter for currentActivity
	 * @return currentActivity
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Getter for currentAmount
	 * @return currentAmount
	 */
	public int getCurrentAmount() {
		return currentAmount;
	}

	/**
	 * Setter for currentActivity
	 * @param currentActivity
	 */
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	/**
	 * Setter for currentAmount
	 * @param currentAmount
	 */
	public void setCurrentAmount(int currentAmount) {
		this.currentAmount = currentAmount;
	}

	/**
	 * Calculate the total price of the current article according to the user
	 */
	public void updateTotal() {
		// Reads the prices of currentArticle, so a buildView call with an article must come first;
		// an empty field or exactly "0" becomes 1.
		if ("".equalsIgnoreCase(etAmount.getText().toString()) || "0".equalsIgnoreCase(etAmount.getText().toString())) {
			etAmount.setText("1");
		}

		currentAmount = Integer.valueOf(etAmount.getText().toString());

		// List price when signed out, net price when a user is set; for example, amount 3 with a
		// net price of 12.5 gives 37.5€.
		float multiplicator = currentArticle.getPrice();
		if (user != null) {
			multiplicator = currentArticle.getNetPrice();
		}

		((TextView) findViewById(R.id.tv_total_th_value)).setText(currentAmount*multiplicator + "" + Constants.EURO);
	}

	// Listeners

	public class OnClickListenerArticleContentPreviewLayout implements OnClickListener {
		@Override
		public void onClick(View v) {
			// btn_repo_selection reaches default and does nothing here; both auth buttons use
			// REQUEST_CODE_LOGIN, so the activity's result handler receives that code.
			switch (v.getId()) {
			case R.id.btn_auth:
				currentActivity.startActivityForResult(LoginActivity.newInstance(getContext()), Constants.REQUEST_CODE_LOGIN);
				break;
			case R.id.btn_auth_2:
				currentActivity.startActivityForResult(LoginActivity.newInstance(getContext()), Constants.REQUEST_CODE_LOGIN);
				break;
			default:
				break;
			}
		}
	}

	public class EditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the Done action is consumed; returning false for the others leaves them to
			// default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				//Hide soft keyboard
				InputMethodManager imm = (InputMethodManager) 
						getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etAmount.getWindowToken(), 0);
				updateTotal();
				handled=true;
			}

			return handled;
		}
	}
}
