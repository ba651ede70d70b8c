/*
 * Custom row pairing a radio button with a multi-line address text; every constructor runs the
 * same init, and setAddress stores the Address and renders its fields.
 */
package com.zalveza.sider.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.models.Address;

/**
 * Address with radio buton custom view.
 *
 */
public class OrderAddressRadioPreview extends RelativeLayout {

	private Address address;

	private RadioButton radioButton;
	private TextView textView;

	public OrderAddressRadioPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public OrderAddressRadioPreview(Context context) {
		super(context);

		init(context);
	}

	public OrderAddressRadioPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		// Six fields, each followed by a space and newline except the city, from recipient down to
		// city; a null field appears as the text null.
		this.address = address;

		// Building string to display
		String addressToDisplay = "" +
				address.getRecipient() + " \n" +
				address.getLine1() + " \n" +
				address.getLine2() + " \n" +
				address.getLine3() + " \n" +
				address.getPostalCode() + " \n" +
				address.getCity();

		textView.setText(addressToDisplay);
	}

	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}


	/**
	 * The radio button sits inside the inflated layout rather than directly in a RadioGroup, so
	 * checking one row does not uncheck others by itself.
	 */
	public boolean isChecked() {
		return radioButton.isChecked();
	}

	public RadioButton getRadioButton() {
		return radioButton;
	}

	// Private


	private void init(Context context) {

		// Dimension for the summary
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
		);

		// Full width and content height, with a small bottom padding separating stacked rows.
		setLayoutParams(params);
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_small));

		// Adding address content
		LayoutInflater  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added afterwards; the lookups below search this view's
		// subtree, so they must follow addView.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.address_radio , null);

		addView(layout);

		// Binding UIs
		radioButton = (RadioButton) findViewById(R.id.btn_radio);
		textView = (TextView) findViewById(R.id.text_view_address);
	}
}
