package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The earlier invoice an invoice refers to, e.g. the one a cancellation cancels.
 */
@SuppressWarnings("unused")
public class ReferenceInvoice {
	@SerializedName("ReferenceInvoiceIdentifier")
	private final InvoiceIdentifier mInvoiceIdentifier;
	@SerializedName("ReferenceInvoiceIssueDateTime")
	private final String mIssueDateTime;

	ReferenceInvoice(String businessPremiseId, String electronicDeviceId, int invoiceNumber, Calendar issueDateTime) {
		mInvoiceIdentifier = new InvoiceIdentifier(businessPremiseId, electronicDeviceId, invoiceNumber);
		// Same form as the invoice's own IssueDateTime.
		mIssueDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(issueDateTime.getTime());
	}
}
