/*
 * Retrofit interface for the fiscal service, relative to the base URL chosen in ConnectionFactory.
 * Premise registration and invoice reporting post a Jwt and receive a Jwt asynchronously. Echo
 * exchanges EchoRequest and EchoResponse.
 */
package at.hale.fiscalslovenia.tax;

import at.hale.fiscalslovenia.models.EchoRequest;
import at.hale.fiscalslovenia.models.EchoResponse;
import at.hale.fiscalslovenia.models.Jwt;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface Isfu {

	@POST("/invoices/register")
	void registerPremise(@Body Jwt body, Callback<Jwt> callback);

	@POST("/invoices")
	void reportInvoice(@Body Jwt body, Callback<Jwt> callback);

	@POST("/echo")
	void echo(@Body EchoRequest echo, Callback<EchoResponse> callback);
}
