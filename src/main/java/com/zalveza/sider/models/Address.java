/*
 * Holds a delivery address and lets it pass between Android components as a Parcelable.
 * writeToParcel writes the eight strings in a fixed order, and the private Parcel constructor
 * reads them back in that same order. Android reaches that constructor through CREATOR.
 * getStringRepresentation turns the fields into multi-line text for display.
 */
package com.zalveza.sider.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delivery address: one of the user's saved ones, or one typed for an order.
 */
public class Address implements Parcelable {

	private String recipient;
	private String line1;
	private String line2;
	private String line3;
	private String insee;
	private String code;
	private String city;
	private String postalCode;

	public Address() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes. A new field has to go at the same
	 * position in both, or every later value lands in the wrong field.
	 */
	private Address(Parcel in) {
		recipient = in.readString();
		line1 = in.readString();
		line2 = in.readString();
		line3 = in.readString();
		insee = in.readString();
		code = in.readString();
		city = in.readString();
		postalCode = in.readString();
	}

	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	@Override
	public int describeContents() {
		// No field holds a file descriptor, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(recipient);
		dest.writeString(line1);
		dest.writeString(line2);
		dest.writeString(line3);
		dest.writeString(insee);
		dest.writeString(code);
		dest.writeString(city);
		dest.writeString(postalCode);
	}

	/**
	 * The address as it is printed on a parcel: recipient, the address lines that have text, then
	 * postal code and city.
	 */
	public String getStringRepresentation() {
		// Precondition: recipient must be set, since new StringBuilder(null) throws
		// NullPointerException.
		StringBuilder text = new StringBuilder(recipient);
		for (String line : new String[] { line1, line2, line3 }) {
			// Null and empty lines are both skipped, so no blank line appears. With only line1
			// set, the text has three lines: recipient, line1, then postal code and city.
			if (line != null && !"".equals(line)) {
				text.append('\n').append(line);
			}
		}
		return text.append('\n').append(postalCode).append(' ').append(city).toString();
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getLine3() {
		return line3;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public String getInsee() {
		return insee;
	}

	public void setInsee(String insee) {
		this.insee = insee;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
