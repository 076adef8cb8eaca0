/*
 * Serialises a single string under the key EchoRequest, exposed as the public final field echo.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("SpellCheckingInspection")
public class EchoRequest {
	@SerializedName("EchoRequest")
	public final String echo;

	public EchoRequest(String echo) {
		this.echo = echo;
	}
}
