/*
 * Login screen that collects email and password, hands them to a UserProvider and reacts to its
 * callbacks. onResume creates a fresh provider and fills the form from saved credentials, and
 * onPause cancels it. providerStarted shows a spinner. On success the screen either shows a server
 * message, or saves or erases the credentials according to the autologin box and finishes with
 * RESULT_OK. On error, status codes map to dialogs: a multiple-account error fills the accounts
 * map and lists its values, and a dialog click picks a key by position and retries the login with
 * it.
 */
package com.zalveza.sider.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.SiderResponse;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements IProviderListener,
		DialogInterface.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Bound by the lost-password popup each time it opens and read by its listener when recover is
	 * pressed.
	 */
	EditText etLogin, etClientCode;
	public static final String WS_ERROR_CODE_MULTI_ACCOUNT = "ERROR_MULTIPLE_ACCOUNT";
	private static final String WS_ERROR_CODE_SUSPENDED = "ERROR_SUSPENDED_ACCOUNT";
	private static final String WS_ERROR_CODE_UNKNOWN = "ERROR_INVALID_USER";
	private UserProvider userProvider;
	/**
	 * Maps account key to display label from the last multiple-account error; onClick depends on
	 * walking keySet in the same order that was used to build the list shown.
	 */
	private HashMap<String, String> accounts;

	public static Intent newInstance(Context activity) {
		return new Intent(activity, LoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		WebView wv = (WebView) findViewById(R.id.login_wv);
		wv.loadData(getString(R.string.help_account), "text/html", "UTF-8");
	}

	/**
	 * Hides the soft keyboard when a touch that began with an EditText focused ends outside the
	 * view focused afterwards. Focus is read again after super because the touch can move or clear
	 * it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);
		if (v instanceof EditText) {
			View w = getCurrentFocus();
			// The touch may have cleared the focus.
			if (w == null)
				return ret;
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Turns raw screen coordinates into the view's parent coordinates: for example, raw x
			// 300, left 20 and screen x 50 give 270, which is then checked against left and right.
			float x = ev.getRawX() + w.getLeft() - scrcoords[0];
			float y = ev.getRawY() + w.getTop() - scrcoords[1];

			// Only the finger-up event outside the focused view's bounds hides the keyboard.
			if (ev.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
							.getBottom())) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
			}
		}
		return ret;
	}

	/**
	 * Builds a new popup on each call and rebinds etLogin and etClientCode to its fields. Cancel
	 * is the positive button and recover the negative one, which is why the listener checks
	 * BUTTON_NEGATIVE.
	 */
	public void onClickPasswordForgotten(View view) {
		View popup_recover = LayoutInflater.from(this).inflate(
				R.layout.lost_password_popup, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(popup_recover);
		LostPasswordPopupOnClickListener lostPasswordListener = new LostPasswordPopupOnClickListener();
		etLogin = (EditText) popup_recover.findViewById(R.id.et_email);
		etClientCode = (EditText) popup_recover
				.findViewById(R.id.et_client_code);
		alert.setPositiveButton(getString(R.string.button_cancel),
				lostPasswordListener);
		alert.setNegativeButton(getString(R.string.lost_password_recover),
				lostPasswordListener);
		alert.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new provider is made on each resume, pairing with the cancel in onPause.
		userProvider = new UserProvider(this, this);

		String account = userProvider.getSavedUserAccount();
		// A saved account marks stored credentials. They are filled in and autologin is checked,
		// so the next successful login keeps them saved.
		if (account != null) {
			String password = userProvider.getSavedUserPassword();
			String email = userProvider.getSavedUserEmail();

			((EditText) findViewById(R.id.email)).setText(email);
			((EditText) findViewById(R.id.password)).setText(password);
			((CheckBox) findViewById(R.id.autologin)).setChecked(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		userProvider.cancel();
	}

	/**
	 * The loading view and the connect control swap visibility, so only one shows at a time.
	 */
	private void showLoading() {
		findViewById(R.id.login_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.login_connect).setVisibility(View.GONE);

	}

	private void hideLoading() {
		findViewById(R.id.login_loading).setVisibility(View.GONE);
		findViewById(R.id.login_connect).setVisibility(View.VISIBLE);
	}

	@Override
	public void providerStarted(DataProvider provider) {
		showLoading();
	}

	/**
	 * List results are ignored on this screen.
	 */
	@Override
	public void providerFinishedWithSuccess(DataProvider provider,
			List<? extends Resource> resources, int code, Exception exception,
			String message, JSONObject data, int count, int page, int perPage) {

	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider,
			Resource resource, int code, Exception exception, String message,
			JSONObject data) {
		hideLoading();
		// A SiderResponse carries a server message, which is shown without leaving the screen. Any
		// other resource from a UserProvider is cast to User.
		if (provider instanceof UserProvider
				&& resource instanceof SiderResponse) {
			AlertDialogUtils.showSimpleAlertDialog(this, "",
					((SiderResponse) resource).getMessage());
		} else if (provider instanceof UserProvider) {
			User user = (User) resource;
			String email = ((EditText) findViewById(R.id.email)).getText()
					.toString();
			String password = ((EditText) findViewById(R.id.password))
					.getText().toString();
			boolean autologin = ((CheckBox) findViewById(R.id.autologin))
					.isChecked();

			// When checked, the typed email and password are stored along with the user's client
			// code and id. When unchecked, any stored credentials are erased.
			if (autologin) {
				userProvider.saveUser(email, password, user.getClientCode(),
						user.getClientId());
			} else {
				userProvider.eraseSavedUser();
			}

			// RESULT_OK tells a caller that started this screen for a result that the login
			// succeeded.
			setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code,
			Exception exception, String message, JSONObject data) {
		hideLoading();
		// Only codes 1, 3 and 4 get handling; code 1 is reported as a network error, and any other
		// code is just logged.
		switch (code) {
		case 1:
			AlertDialogUtils.showSimpleAlertDialog(this,
					getString(R.string.authentication_error_title),
					getString(R.string.network_error));
			Log.e(TAG, "WS Call error: " + message, exception);

			break;

		case 3:
			String businessCode;
			String businessMessage;
			try {
				// A missing code key throws JSONException, which is caught below, so nothing is
				// shown to the user.
				businessCode = data.getString("code");

				if (businessCode.equalsIgnoreCase(WS_ERROR_CODE_MULTI_ACCOUNT)) {
					JSONObject businessData = data.getJSONObject("data");
					ArrayList<String> accountsArray = new ArrayList<String>();

					// Rebuilt on each multiple-account error. Keys whose value fails to read are
					// skipped, so the list can be shorter than the response.
					accounts = new HashMap<String, String>();
					Iterator<String> iterator = businessData.keys();
					while (iterator.hasNext()) {
						try {
							String key = iterator.next();

							accounts.put(key, businessData.getString(key));
						} catch (JSONException e) {
							Log.e(TAG, "JSON exception", e);
						}
					}

					// Labels are added in keySet order, the same order onClick walks, so list
					// index i maps back to the i-th key.
					for (String key : accounts.keySet()) {
						accountsArray.add(accounts.get(key));
					}
					AlertDialogUtils.showListAlertDialog(this, this,
							getString(R.string.selectAccount),
							accountsArray.toArray(new String[accounts.size()]));
				} else if (businessCode.equalsIgnoreCase(WS_ERROR_CODE_UNKNOWN)) {
					showError(data);
				} else {
					businessMessage = data.getString("message");
					Log.e(TAG, "Unknown business error: " + businessCode
							+ " => " + businessMessage);
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSON exception", e);
			}
			break;

		case 4:
			// Starts empty, so a missing code just fails the comparison below and the variable is
			// never left unassigned.
			businessCode = "";

			try {
				businessCode = data.getString("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the suspended-account error is shown; any other code-4 error is dropped without
			// a message.
			if (businessCode.equalsIgnoreCase(WS_ERROR_CODE_SUSPENDED)) {
				showError(data);
			}

			break;

		default:
			Log.e(TAG, "Unexcepted code: " + code);
			break;
		}
	}

	/**
	 * Falls back to an empty message when data lacks one, and the titled dialog is still shown.
	 */
	private void showError(JSONObject data) {
		String message = "";
		try {
			message = data.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AlertDialogUtils.showSimpleAlertDialog(this,
				getString(R.string.authentication_error_title), message);
	}

	/**
	 * Hides the keyboard, reads the form and passes everything to setUser. account and clientId
	 * are null on a first attempt.
	 */
	private void login(String account, String clientId) {
		InputMethodManager man = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		man.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		String email = ((EditText) findViewById(R.id.email)).getText()
				.toString();
		String password = ((EditText) findViewById(R.id.password)).getText()
				.toString();

		userProvider.setUser(email, password, account, clientId);

	}

	public void connect(View v) {
		login(null, null);
	}

	/**
	 * which is the index clicked in the account list. For example, with keys a, b, c and which 1,
	 * b is selected. The retry sends that key with a null clientId.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		int i = 0;
		String accountSelected = "";

		for (String key : accounts.keySet()) {
			if (i == which) {
				accountSelected = key;
			}
			i++;
		}

		login(accountSelected, null);
	}

	public class LostPasswordPopupOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_NEGATIVE is the recover button here; cancel does nothing.
			if (which == AlertDialog.BUTTON_NEGATIVE) {
				userProvider.lostPassword(etLogin.getText().toString(),
						etClientCode.getText().toString());
			}
		}
	}
}
