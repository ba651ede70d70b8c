/*
 * Collects where an order should go: pickup at an agency, an address typed into the form, or one
 * of the connected user's saved addresses, each shown as a radio button. The choice is passed on
 * to OrderValidationActivity. onCreate builds the radio list, checks its first entry and requests
 * the repositories; the repository callback then fills the agency label from the user's stored
 * preference. A five-digit postal code triggers an INSEE lookup that fills the city field or asks
 * the user to pick among several matches. validateAddress relies on selectedRadioButtonID, which
 * checkRadioButton keeps in step with the checked button, to decide what goes into the intent.
 */
package com.zalveza.sider.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Address;
import com.zalveza.sider.models.Insee;
import com.zalveza.sider.models.Repository;
import com.zalveza.sider.models.Resource;
import com.zalveza.sider.models.User;
import com.zalveza.sider.providers.DataProvider;
import com.zalveza.sider.providers.IProviderListener;
import com.zalveza.sider.providers.InseeProvider;
import com.zalveza.sider.providers.RepositoryProvider;
import com.zalveza.sider.providers.UserProvider;
import com.zalveza.sider.utils.AlertDialogUtils;
import com.zalveza.sider.views.OrderAddressRadioPreview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderAddressActivity extends BaseActivity implements IProviderListener {

	public static Intent newInstance(Activity activity) {
		Intent intent = new Intent(activity, OrderAddressActivity.class);
		return intent;
	}

	/**
	 * Can be called with any radio view, as selectAgency does. It makes that button the only
	 * checked one.
	 */
	public void addressSelection(View v) {
		checkRadioButton((RadioButton) v);
	}

	/**
	 * One match fills the city field at once. Several matches clear the field and selectedInsee,
	 * then show a picker whose tapped index chooses the entry. Zero matches leave both the field
	 * and selectedInsee unchanged.
	 */
	public void cityNameFromInsee(String postalCode) {
		listInsee = inseeProvider.getINSEE(postalCode);

		if (listInsee.size() == 1) {
			this.selectedInsee = listInsee.get(0);

			EditText t = (EditText) findViewById(R.id.order_city_field);
			t.setText(selectedInsee.getCedex());
		} else if (listInsee.size() > 1) {
			this.selectedInsee = null;
			((EditText) findViewById(R.id.order_city_field)).setText("");

			// The click handler reads inseeSelection by the tapped index, so it must hold the same
			// list the dialog strings were built from.
			inseeSelection = listInsee;

			String[] strArray = InseeProvider.inseeToStringArray(listInsee);

			AlertDialogUtils.showListAlertDialog(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedInsee = inseeSelection.get(which);
							EditText t = (EditText) findViewById(R.id.order_city_field);
							t.setText(selectedInsee.getCedex());
						}
					}, "", strArray);
		}
	}

	/**
	 * The address counts as filled if any one of its three lines is non-empty; recipient, postal
	 * code and city must each be non-empty. Whitespace-only text counts as filled, since
	 * equalsIgnoreCase("") only matches the empty string. A single dialog lists every missing
	 * field, always in the order recipient, address, city, postal code. For example, an empty city
	 * alone gives the base message plus "\n - " and the city label, and the method returns false.
	 */
	public boolean checkAddressFilled() {
		boolean checkSuccess = true;

		EditText orderRecipient = (EditText) findViewById(R.id.order_recipient_field);
		EditText orderAddressLine1 = (EditText) findViewById(R.id.order_address_line1_field);
		EditText orderAddressLine2 = (EditText) findViewById(R.id.order_address_line2_field);
		EditText orderAddressLine3 = (EditText) findViewById(R.id.order_address_line3_field);
		EditText orderPostalCode = (EditText) findViewById(R.id.order_postal_code_field);
		EditText orderCity = (EditText) findViewById(R.id.order_city_field);

		boolean isOrderAddressFilled, isOrderPostalCodeFilled, isOrderCityFilled, isOrderRecipiendFilled;

		isOrderAddressFilled = (orderAddressLine1.getText().toString().equalsIgnoreCase("") && orderAddressLine2.getText().toString().equalsIgnoreCase("") && orderAddressLine3.getText().toString().equalsIgnoreCase("")
			) ? false : true;
		isOrderRecipiendFilled = (orderRecipient.getText().toString().equalsIgnoreCase("")) ? false : true;
		isOrderPostalCodeFilled = (orderPostalCode.getText().toString().equalsIgnoreCase("")) ? false : true;
		isOrderCityFilled = (orderCity.getText().toString().equalsIgnoreCase("")) ? false : true;

		if (!isOrderAddressFilled || !isOrderCityFilled || !isOrderPostalCodeFilled || !isOrderRecipiendFilled) {
			StringBuilder messageToDisplay = new StringBuilder(getResources().getString(R.string.order_fields_must_be_filled));
			if (!isOrderRecipiendFilled)
				messageToDisplay.append("\n - " + getResources().getString(R.string.order_popup_recipient));
			if (!isOrderAddressFilled)
				messageToDisplay.append("\n - " + getResources().getString(R.string.order_popup_address));
			if (!isOrderCityFilled)
				messageToDisplay.append("\n - " + getResources().getString(R.string.order_popup_city));
			if (!isOrderPostalCodeFilled)
				messageToDisplay.append("\n - " + getResources().getString(R.string.order_popup_postal_code));
			
			AlertDialogUtils.showSimpleAlertDialog(this, getResources().getString(R.string.order_address_unfinished), messageToDisplay.toString());
			
			checkSuccess = false;
		}

		return checkSuccess;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_address);
		// Each provider reports back to this activity; only the list callback for repoProvider
		// acts on its result.
		userProvider = new UserProvider(this, this);
		repoProvider = new RepositoryProvider(this, this);
		inseeProvider = new InseeProvider(this, this);

		arrayRadioBtn = new ArrayList<RadioButton>();

		// Must run after arrayRadioBtn exists, because it appends the saved-address buttons to it.
		fillUserAddressContainer();

		RadioButton radioBtnDeliveryAddressAgency = (RadioButton) findViewById(R.id.btn_radio_delivery_address_agency);
		radioBtnDeliveryAddressAgency.setOnClickListener(radioListener);
		RadioButton radioBtnDeliveryAddressText = (RadioButton) findViewById(R.id.btn_radio_delivery_address_text);

		((TextView) findViewById(R.id.header_title)).setText(getString(R.string.order_address_title));
		findViewById(R.id.btn_header_back).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_menu).setVisibility(View.GONE);
		findViewById(R.id.logo_header).setVisibility(View.GONE);
		// Only the low-density bucket gets the smaller title size.
		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				TextView t = (TextView) findViewById(R.id.header_title);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.login_title_fontsize));
				break;
		}

		// These two come after the saved addresses, so arrayRadioBtn holds saved addresses, then
		// agency, then typed address.
		arrayRadioBtn.add(radioBtnDeliveryAddressAgency);
		arrayRadioBtn.add(radioBtnDeliveryAddressText);
		// After the two adds the size test always passes. Index 0 is the first saved address when
		// the user has one, otherwise the agency option.
		if (arrayRadioBtn.size() > 0)
			checkRadioButton(arrayRadioBtn.get(0));

		String getFromAgencyStr = getResources().getString(R.string.order_get_from_agency);
		((TextView) findViewById(R.id.delivery_address_agency)).setText(getFromAgencyStr);
		int textToDisplay = R.string.order_address_text;
		((TextView) findViewById(R.id.delivery_address_text)).setText(textToDisplay);

		postalCodeEdit = (EditText) findViewById(R.id.order_postal_code_field);
		postalCodeEdit.addTextChangedListener(postalTextWatcher);

		// The result arrives in the list providerFinishedWithSuccess; until then repositories is
		// null and selectAgency does nothing.
		repoProvider.getRepository();
	}

	// Looks up the city as soon as a full five-digit postal code has been typed.
	private TextWatcher postalTextWatcher = new TextWatcher() {

		// Holds the latest text of the postal code field, refreshed on every edit.
		String postalCode = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			postalCode = postalCodeEdit.getText().toString();
			// At exactly five characters the keyboard is hidden and the lookup runs. Any later
			// edit that leaves the length at five, such as replacing one digit, runs it again.
			if (postalCodeEdit.length() == 5) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(postalCodeEdit.getWindowToken(), 0);
				cityNameFromInsee(postalCode);
			}

		}

	};

	/**
	 * Does the same lookup as cityNameFromInsee, triggered by an editor action instead. It uses
	 * the view's text with no length check, and fills its own local list rather than listInsee.
	 */
	public class PostalCodeEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String postalCode = v.getText().toString();
			ArrayList<Insee> insee = inseeProvider.getINSEE(postalCode);

			if (insee.size() == 1) {
				selectedInsee = insee.get(0);

				EditText t = (EditText) findViewById(R.id.order_city_field);
				t.setText(selectedInsee.getCedex());
			} else if (insee.size() > 1) {
				selectedInsee = null;
				((EditText) findViewById(R.id.order_city_field)).setText("");

				inseeSelection = insee;

				String[] strArray = InseeProvider.inseeToStringArray(insee);

				AlertDialogUtils.showListAlertDialog(OrderAddressActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedInsee = inseeSelection.get(which);

						EditText t = (EditText) findViewById(R.id.order_city_field);
						t.setText(selectedInsee.getCedex());
					}
				}, "", strArray);
			}
			// Returning false leaves the action to the system's default handling.
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the user and repository providers when the activity is destroyed.
		userProvider.cancel();
		repoProvider.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Backing list for the open INSEE picker dialog.
	 */
	ArrayList<Insee> inseeSelection;
	InseeProvider inseeProvider;
	UserProvider userProvider;
	RepositoryProvider repoProvider;
	ArrayList<RadioButton> arrayRadioBtn;
	ArrayList<Insee> listInsee;
	ArrayList<OrderAddressRadioPreview> orderAddressRadioArray;

	/**
	 * Null when no lookup has resolved or several matches are awaiting a pick; getTextAddress
	 * copies its code only when it is set.
	 */
	Insee selectedInsee;
	/**
	 * Null until the repository provider's list callback has run.
	 */
	List<? extends Resource> repositories;
	/**
	 * Set from the stored preference or from the agency picker; stays null if neither yields a
	 * repository.
	 */
	Repository currentSelectedRepo;
	EditText postalCodeEdit;

	/**
	 * View id of the checked radio, written only by checkRadioButton. Saved-address radios keep
	 * their own ids, which fall to the default branch in validateAddress.
	 */
	int selectedRadioButtonID;

	/**
	 * Tapping the agency option while no agency is chosen first opens the picker. The tapped
	 * button is then checked whatever the picker outcome.
	 */
	private class RadioListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btn_radio_delivery_address_agency && currentSelectedRepo == null) {
				selectAgency(null);
			}
			checkRadioButton((RadioButton) v);
		}
	}

	RadioListener radioListener = new RadioListener();

	/**
	 * Each saved address of the connected user gets a preview view in the container, its radio
	 * wired to radioListener, and both recorded. If the user has no addresses,
	 * orderAddressRadioArray stays null.
	 */
	private void fillUserAddressContainer() {
		ViewGroup addressContainer = (ViewGroup) findViewById(R.id.user_address_container);
		User user = userProvider.getConnectedUser();
		for (Address addr : user.getAddresses()) {
			OrderAddressRadioPreview radio = new OrderAddressRadioPreview(this);
			radio.setAddress(addr);
			addressContainer.addView(radio);
			RadioButton radioButton = radio.getRadioButton();
			radioButton.setOnClickListener(radioListener);
			arrayRadioBtn.add(radio.getRadioButton());
			if (orderAddressRadioArray == null)
				orderAddressRadioArray = new ArrayList<OrderAddressRadioPreview>();
			orderAddressRadioArray.add(radio);
		}
	}

	/**
	 * Matches by reference. A button not in arrayRadioBtn leaves every button unchecked and
	 * selectedRadioButtonID unchanged.
	 */
	private void checkRadioButton(RadioButton radioBtn) {
		for (RadioButton btn : arrayRadioBtn) {
			btn.setChecked(false);
			if (radioBtn == btn) {
				btn.setChecked(true);
				selectedRadioButtonID = btn.getId();
			}
		}
	}

	/**
	 * Agency and saved-address choices pass straight to intent building; the typed-address choice
	 * must also pass checkAddressFilled.
	 */
	public void validateAddress(View v) {
		boolean isAddressOk = false;

		if (selectedRadioButtonID != R.id.btn_radio_delivery_address_text)
			isAddressOk = true;

		// checkAddressFilled runs only when the typed-address option is selected. In every other
		// case this check passes without validating the fields.
		if (!isAddressOk && (selectedRadioButtonID != R.id.btn_radio_delivery_address_text || !checkAddressFilled()))
			isAddressOk = false;
		else
			isAddressOk = true;

		if (isAddressOk) {
			Intent intent = OrderValidationActivity.newInstance(this);
			Address address = null;
			// Example: tapping the second saved address sets its own radio id, which matches
			// neither case, so the default branch reads the checked preview.
			switch (selectedRadioButtonID) {
			case R.id.btn_radio_delivery_address_agency:
				if (currentSelectedRepo != null)
					intent.putExtra("repo_code", this.currentSelectedRepo);
				else {
					AlertDialogUtils.showSimpleAlertDialog(this, getResources().getString(R.string.order_address_repo_alert_title),
						getString(R.string.order_address_repo_alert_message));
					// The return keeps the user on this screen after the alert, and no activity is
					// started.
					return;
				}
				break;
			case R.id.btn_radio_delivery_address_text:
				address = getTextAddress();
				intent.putExtra("address", address);
				break;
			default:
				address = getSelectedUserAddress();
				intent.putExtra("address", address);
				break;
			}
			startActivity(intent);
		}
	}

	/**
	 * Scans every preview and returns the address of the last checked one, or null if none is
	 * checked.
	 */
	private Address getSelectedUserAddress() {
		Address address = null;

		for (OrderAddressRadioPreview radio : orderAddressRadioArray) {
			if (radio.isChecked())
				address = radio.getAddress();
		}

		return address;
    }

	/**
	 * The INSEE code is set only when a city was resolved through a lookup; a city typed by hand
	 * carries none. The ternaries on the three lines give the field text unchanged in both
	 * branches.
	 */
	private Address getTextAddress() {
		Address address = new Address();
		
		EditText orderRecipient = (EditText) findViewById(R.id.order_recipient_field);
		EditText orderAddressLine1 = (EditText) findViewById(R.id.order_address_line1_field);
		EditText orderAddressLine2 = (EditText) findViewById(R.id.order_address_line2_field);
		EditText orderAddressLine3 = (EditText) findViewById(R.id.order_address_line3_field);
		EditText orderPostalCode = (EditText) findViewById(R.id.order_postal_code_field);
		EditText orderCity = (EditText) findViewById(R.id.order_city_field);

		if(selectedInsee != null)
			address.setInsee(selectedInsee.getInseeCode());
		
		address.setRecipient(orderRecipient.getText().toString());
		address.setLine1("".equals(orderAddressLine1.getText().toString()) ? "" : orderAddressLine1.getText().toString());
		address.setLine2("".equals(orderAddressLine2.getText().toString()) ? "" : orderAddressLine2.getText().toString());
		address.setLine3("".equals(orderAddressLine3.getText().toString()) ? "" : orderAddressLine3.getText().toString());
		address.setPostalCode(orderPostalCode.getText().toString()); 
		address.setCity(orderCity.getText().toString());
		
		return address;
	}

	@Override
	public void providerStarted(DataProvider provider) {

	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, Resource resource, int code, Exception exception, String message, JSONObject data) {

	}

	@Override
	public void providerFinishedWithError(DataProvider provider, int code, Exception exception, String message, JSONObject data) {

	}

	@Override
	public void providerFinishedWithSuccess(DataProvider provider, List<? extends Resource> resources, int code, Exception exception, String message,
			JSONObject data, int count, int page, int perPage) {
		// Only the repository result is handled here; the other callbacks ignore every provider.
		if (provider == repoProvider) {
			repositories = resources;
			User user = userProvider.getConnectedUser();
			// Restores the agency this user picked earlier. When no repository matches,
			// currentSelectedRepo is null and the label keeps only the base text.
			String repoCode = RepositoryProvider.readRepoPref(user, this);
			currentSelectedRepo = RepositoryProvider.retrieveReposotoryCode(repoCode, repositories);
			StringBuilder getFromAgencyStr = new StringBuilder(getResources().getString(R.string.order_get_from_agency));
			if (currentSelectedRepo != null) {
				getFromAgencyStr.append(" " + currentSelectedRepo.getAgencyName());
			}
			((TextView) findViewById(R.id.delivery_address_agency)).setText(getFromAgencyStr.toString());
		}
	}

	/**
	 * Does nothing until repositories has loaded. Picking an entry stores it and saves its code
	 * with writeRepoPref so the next load restores it. It then updates the label and checks the
	 * agency radio.
	 */
	public void selectAgency(View v) {
		if (repositories != null) {
			// The cast treats every loaded resource as a Repository; the click handler relies on
			// the same thing by index.
			String[] strArray = RepositoryProvider.RepostoriesToStringArray((List<Repository>) repositories);

			AlertDialogUtils.showListAlertDialog(OrderAddressActivity.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					currentSelectedRepo = (Repository) repositories.get(which);
					StringBuilder getFromAgencyStr = new StringBuilder(getResources().getString(R.string.order_get_from_agency));
					getFromAgencyStr.append(" " + currentSelectedRepo.getAgencyName());
					RepositoryProvider.writeRepoPref(currentSelectedRepo.getCode(), OrderAddressActivity.this);
					((TextView) findViewById(R.id.delivery_address_agency)).setText(getFromAgencyStr.toString());
					addressSelection(findViewById(R.id.btn_radio_delivery_address_agency));
				}
			}, getString(R.string.select_repo), strArray);
		}
	}
	
	/**
	 * Leaving the screen with back sets no result for the caller.
	 */
	@Override
	protected void setResultOnBack()
	{
	    
	}
}
