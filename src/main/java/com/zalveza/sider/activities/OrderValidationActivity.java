/*
 * Shows the order confirmation screen. The delivery destination comes from the launching intent:
 * either a parcelable address, or, when there is none, a serializable repository for pickup at an
 * agency. validateOrder sends the connected user's package to the order provider. The three
 * providers report back through the listener callbacks. providerStarted creates the progress
 * dialog that every finish callback dismisses, so a request must start before any finish callback
 * runs. A success, or an error whose message holds an order number, shows a confirmation whose
 * button returns to the root activity, and the local package is then cleared.
 */
package com.zalveza.sider.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.Item;
import com.zalveza.sider.models.OrderResponse;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.OrderProvider;
import com.zalveza.sider.providers.PackageProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderValidationActivity extends BaseActivity implements IProviderListener {

	private final static String LOG_TAG = OrderValidationActivity.class.getSimpleName();
	/**
	 * Intent extra keys. fillAddressField and validateOrder both check ADDRESS_BUNDLE first and
	 * read REPO_CODE_BUNDLE only when no address is present.
	 */
	public static final String REPO_CODE_BUNDLE = "repo_code";
	public static final String ADDRESS_BUNDLE = "address";
	
	PackageProvider packageProvider;
	OrderProvider orderProvider;
	private ProgressDialog dialog;
	private UserProvider userProvider;
	private User currentUser;
	
	/**
	 * Set by fillAddressField only when the intent carries no address; validateOrder reads its
	 * code in that same case.
	 */
	private Repository selectedRepository;

	/**
	 * Create new intent to open the order validation activity.
	 */
	public static Intent newInstance(Context context){
		Intent intent = new Intent(context, OrderValidationActivity.class);
		return intent;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Focus is read before the touch is dispatched, because the dispatch may move or clear it;
	    // only a text field focused before the touch is considered.
	    View v = getCurrentFocus();
	    boolean ret = super.dispatchTouchEvent(ev);

	    if (v instanceof EditText) {
	        View w = getCurrentFocus();
	        // The touch may have cleared the focus.
	        if (w == null)
	            return ret;
	        int scrcoords[] = new int[2];
	        w.getLocationOnScreen(scrcoords);
	        // Converts the raw screen position into the view's parent coordinates so it can be
	        // compared with getLeft and getTop. Example: raw x 300, left 20 and screen x 40 give
	        // 280, which is outside a field spanning 20 to 200.
	        float x = ev.getRawX() + w.getLeft() - scrcoords[0];
	        float y = ev.getRawY() + w.getTop() - scrcoords[1];

	        // Only the release of a touch outside the focused field's bounds hides the soft
	        // keyboard; a release inside leaves it open.
	        if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())  ) { 

	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	        }
	    }
	    return ret;
	}
	
	/**
	 * Fills the delivery view with the address's string form, or with the agency pickup label
	 * followed by the repository's agency name.
	 */
	private void fillAddressField() {
		TextView deliveryAddressTextView = (TextView) findViewById(R.id.delivery_address);
		Intent intent = getIntent();
		Address address = intent.getParcelableExtra(ADDRESS_BUNDLE);
		if (address != null) {
			String text = address.getStringRepresentation();
			deliveryAddressTextView.setText(text);
		} else {
			// Kept in the field so that validateOrder can send the repository code later.
			selectedRepository = (Repository) intent.getSerializableExtra(REPO_CODE_BUNDLE);
			deliveryAddressTextView.setText(
					getString(R.string.order_get_from_agency) + " " + selectedRepository.getAgencyName());
		}
	}
	
	/**
	 * Returns the view's current text; an empty field yields an empty string.
	 */
	private String getStringFromTextView(int id) {
		final TextView textView = (TextView) findViewById(id);
		return textView.getText().toString();
	}
	

	public void onClickInternalReference(View v) {
		AlertDialogUtils.showSimpleAlertDialog(this,
				getResources().getString(R.string.order_popup_internal_ref_title),
				getResources().getString(R.string.order_popup_internal_ref_message));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_validation);

		final TextView titleTextView = (TextView) findViewById(R.id.header_title);
		titleTextView.setText(getString(R.string.order_validation_title));
		final ImageButton btn_back = (ImageButton) findViewById(R.id.btn_header_back);
		btn_back.setVisibility(View.VISIBLE);
		
		final ImageButton btn_menu = (ImageButton) findViewById(R.id.btn_menu);
		btn_menu.setVisibility(View.GONE);
		
		final ImageView logo = (ImageView) findViewById(R.id.logo_header);
		logo.setVisibility(View.GONE);
		
		// On low and medium density screens the header title is set to the login title dimension
		// in pixels; other densities keep the layout's size.
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			final TextView header_title = (TextView) findViewById(R.id.header_title);
			header_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.login_title_fontsize));
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			final TextView header_title2 = (TextView) findViewById(R.id.header_title);
			header_title2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
					R.dimen.login_title_fontsize));
			break;
		default:
			break;
		}

		// Each provider gets this activity as its listener, so all of their callbacks arrive in
		// the methods below. fillAddressField runs after setContentView because it looks up the
		// delivery address view.
		packageProvider = new PackageProvider(this, this);
		orderProvider = new OrderProvider(this, this);
		userProvider = new UserProvider(this, this);
		fillAddressField();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels each provider's work when the activity is destroyed.
		orderProvider.cancel();
		packageProvider.cancel();
		userProvider.cancel();
	}

	@Override
	protected void setResultOnBack() { }

	@Override
	public void providerFinishedWithError(final DataProvider provider,
			int httpCode, Exception exception, String errorMsg, JSONObject data) {
		// The dialog was created in providerStarted when this request began.
		dialog.dismiss();
		String popupMessage = getString(R.string.order_response_ko);
		
		// Without a response (code 1) there is no message to read.
		if (provider == orderProvider && data != null){
			String messageResponse = "";
			String orderNumber = null;
			try {
				// If the message key is missing, messageResponse stays empty and no order number
				// can match.
				messageResponse = data.getString("message");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			// Matches the literal 0009 followed by one or more word characters. When there are
			// several matches, the loop keeps the last one. Example: a message containing 0009AB12
			// sets orderNumber to 0009AB12, and the error is then shown with the success text.
			Pattern pattern = Pattern.compile("0009\\w+");
			Matcher matcher = pattern.matcher(messageResponse);
			
			while(matcher.find()){
				Log.d(LOG_TAG, matcher.group());
				orderNumber = matcher.group();
				}
			

			if(orderNumber != null){
				String format = getString(R.string.order_response_ok);
				popupMessage = String.format(format, orderNumber);
				showValidatedOrder(popupMessage);
				return;
			}
		}

		// code 1 means the request could not reach the server
		if (httpCode == 1) { 
			popupMessage = getString(R.string.network_error);
		} 
		// The title is empty; the popup shows either the generic failure text or the network
		// error.
		AlertDialogUtils.showSimpleAlertDialog(this, "", popupMessage);
		
	}

	@Override
	public void providerFinishedWithSuccess(
			final DataProvider provider, final List<? extends Resource> resource,
			int httpCode, Exception exception, String errorMsg,
			JSONObject data, int count, int page, int perPage) {
		// Only closes the progress dialog; a list result changes nothing else on this screen.
		dialog.dismiss();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void providerFinishedWithSuccess(final DataProvider provider,
			final Resource resource, int httpCode, Exception exception,
			String errorMsg, JSONObject data) {
		dialog.dismiss();
		// Only the order provider's result is cast to OrderResponse; results from the other
		// providers just close the dialog.
		if (provider == orderProvider) {
			OrderResponse orderResponse = (OrderResponse) resource;
			Log.d(LOG_TAG, resource.toString());
			String format = getString(R.string.order_response_ok);
			String messagePopup = String.format(format, orderResponse.getOrderNumber());
			showValidatedOrder(messagePopup);
		}
	}

	/**
	 * Shows the confirmation, whose button goes back to the root activity, then empties the
	 * connected user's package. The clearing uses a new PackageProvider with no listener, which
	 * replaces the field.
	 */
	private void showValidatedOrder(String messagePopup) {
		AlertDialogUtils.showAlertDialogWithListener(this, "", messagePopup, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backToRootActivity(null);
				dialog.dismiss();
			}
		});
		currentUser = userProvider.getConnectedUser();
		packageProvider = new PackageProvider(this,null);
		packageProvider.clearPackage(currentUser);
	}

	@Override
	public void providerStarted(final DataProvider provider) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.dialog_progress_command));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		dialog.show();		
	}
	
	/**
	 * Gathers the connected user's package, the internal reference text and the destination, then
	 * passes them to createOrder with an empty string as the fourth argument. The local
	 * currentUser shadows the field of the same name.
	 */
	public void validateOrder(View v){
		User currentUser = userProvider.getConnectedUser();
		ArrayList<Item> items = packageProvider.getPackage(currentUser);
		
		final String internalReference = getStringFromTextView(R.id.internal_ref);
		Address address = getIntent().getParcelableExtra(ADDRESS_BUNDLE);
		String repositoryCode = null;
		// With no address the order is for agency pickup, so the repository code is sent; with an
		// address, repositoryCode stays null.
		if (address == null) {
			repositoryCode = selectedRepository.getCode();
		}
		orderProvider.createOrder(items, address, internalReference, "", repositoryCode);
		
	}
}
