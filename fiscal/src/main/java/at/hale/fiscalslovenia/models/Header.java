package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Message header of every request and answer: a new random message ID and the time the message
 * was made, without zone, in the device time zone.
 */
@SuppressWarnings("unused")
public class Header {
	@SerializedName("MessageID")
	private final String mMessageId;
	@SerializedName("DateTime")
	private final String mDateTime;

	Header() {
		mMessageId = UUID.randomUUID().toString();
		mDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
	}
}
