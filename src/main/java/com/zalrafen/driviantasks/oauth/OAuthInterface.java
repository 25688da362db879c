/*
 * Declares the Retrofit calls for the token login and the password-reset request, both sent as
 * form-encoded POSTs whose results arrive through callbacks. Gson parses the login reply into
 * OAuthResponse, whose save writes the access token to the app's private preferences file.
 */
package com.zalrafen.driviantasks.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface OAuthInterface {
    @FormUrlEncoded
    @POST("/o/token/")
    void login(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("username") String username,
            @Field("password") String password,
            Callback<OAuthResponse> cb
    );

	@FormUrlEncoded
	@POST("/reset_password/")
	void resetPassword(
	        @Field("email") String email,
						Callback<Object> cb
	);

    /**
     * Gson fills these fields from the access_token and id keys. save stores only the token, and
     * the id stays reachable through getId.
     */
    class OAuthResponse {
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("id")
        long id;

        public void save(Context context) {
            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            // clear() removes every key in this file, including the dateFormat and timeFormat
            // choices the preference screens store here, before the new token is written.
            editor.clear();
            editor.putString("accessToken", this.accessToken);
            editor.commit();
        }

        public long getId() {
            return this.id;
        }
    }
}
