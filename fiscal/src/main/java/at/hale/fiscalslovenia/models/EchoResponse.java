/*
 * Reads or writes a single string under the key EchoResponse, exposed as the public final field
 * echo.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("SpellCheckingInspection")
public class EchoResponse {
	@SerializedName("EchoResponse")
	public final String echo;

	public EchoResponse(String echo) {
		this.echo = echo;
	}
}
