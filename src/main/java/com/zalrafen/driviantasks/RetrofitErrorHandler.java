package com.zalrafen.driviantasks;

import android.content.Context;

import retrofit.RetrofitError;

/**
 * Handle any errors from Retrofit API calls.
 */
public class RetrofitErrorHandler {

    /**
     * Protected constructor: this class is built through subclasses only.
     */
    protected RetrofitErrorHandler() {

    }

    /**
     * @param error
     *            an errors may have occurred during the API call.
     * @return the string resource id of the message to be displayed to UI, or -1 if none applies.
     */
    public int getErrorMessage(final RetrofitError error, final Context context) {
        // Only NETWORK and UNEXPECTED errors map to a message; HTTP, conversion and any other kind
        // return -1, so callers must check for -1.
        int messageId = -1;

        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            messageId = R.string.network_error;
        } else if (error.getKind() == RetrofitError.Kind.UNEXPECTED) {
            messageId = R.string.unexpected_error;
        }

        return messageId;
    }
}
