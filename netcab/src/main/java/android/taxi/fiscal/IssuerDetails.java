/*
 * Copies the issuer block of an invoicing protocol message: name, VAT number, address, post,
 * phone, premise and device. It can then be passed between Android components as a Parcelable. All
 * fields are strings, so writing and reading is a straight sequence of writeString and readString
 * calls in one fixed order.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.protocol.DriverCommunicationProtocolMessage;

public class IssuerDetails implements Parcelable{
	public String title;
	private String VATNumber;
	public String address;
	public String post;
	public String phone;
	private String issuingPremise;
	private String issuingDevice;

	/**
	 * Copies all seven values directly from the protocol message. The message must be non-null,
	 * and any null field inside it is kept as null.
	 */
	public IssuerDetails(DriverCommunicationProtocolMessage.DCPMInvoicingIssuerDetails issuerDetails) {
		this.VATNumber = issuerDetails.VATNumber;
		this.title = issuerDetails.title;
		this.address = issuerDetails.address;
		this.post = issuerDetails.post;
		this.phone = issuerDetails.phone;
		this.issuingPremise = issuerDetails.issuingPremise;
		this.issuingDevice = issuerDetails.issuingDevice;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// VATNumber is written before title, which differs from the order the fields are declared
		// in. The Parcel constructor must read in this written order, or values would land in the
		// wrong fields.
		out.writeString(this.VATNumber);
		out.writeString(this.title);
		out.writeString(this.address);
		out.writeString(this.post);
		out.writeString(this.phone);
		out.writeString(this.issuingPremise);
		out.writeString(this.issuingDevice);
	}

	/**
	 * Restores the fields in exactly the order writeToParcel writes them. A null string written
	 * earlier is read back as null.
	 */
	private IssuerDetails(Parcel in) {
		this.VATNumber = in.readString();
		this.title = in.readString();
		this.address = in.readString();
		this.post = in.readString();
		this.phone = in.readString();
		this.issuingPremise = in.readString();
		this.issuingDevice = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<IssuerDetails> CREATOR = new Parcelable.Creator<IssuerDetails>() {
		@Override
		public IssuerDetails createFromParcel(Parcel in) {
			return new IssuerDetails(in);
		}

		@Override
		public IssuerDetails[] newArray(int size) {
			return new IssuerDetails[size];
		}
	};

}
