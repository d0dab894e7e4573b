/*
 * Runs one blocking OkHttp call and packs the status, success flag, the response's description
 * and, when present, its data into the HTTPClient.Result that call returns.
 */
package ru.ixverix.gnssme.util;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One request of HTTPClient, run on its executor: a GET whose body is read with JSON_CODEC into
 * resultType (the text when no type is given), or a POST of data as JSON.
 */
public final class HTTPRequestTask implements Callable<HTTPClient.Result> {

    private final String url;
    private final Class<?> resultType;
    private final OkHttpClient client;
    private final Object data;
    private final boolean post;

    public HTTPRequestTask(final String url, final Class<?> resultType, final OkHttpClient client) {
        this.url = url;
        this.resultType = resultType;
        this.client = client;
        this.data = null;
        this.post = false;
    }

    /**
     * With no resultType, a successful answer to the POST is kept as plain text.
     */
    public HTTPRequestTask(final HTTPClient httpClient, final String url, final Object data) {
        this.url = url;
        this.resultType = null;
        this.client = httpClient.client;
        this.data = data;
        this.post = true;
    }

    @Override
    public final HTTPClient.Result call() throws Exception {
        var request = new Request.Builder().url(url);
        // Without post the builder sends a GET.
        if (post) {
            request.post(RequestBody.create(HTTPClient.JSON_CODEC.writeValueAsString(data), HTTPClient.JSON_MIME));
        }
        // The response is closed on every path; failures of the call or of decoding leave call as
        // exceptions.
        try (var response = client.newCall(request.build()).execute()) {
            var result = new HTTPClient.Result();
            result.status = response.code();
            result.success = response.isSuccessful();
            result.message = response.toString();
            var text = HTTPClient.parseResponseMessage(response);
            // Failed responses and missing text leave data null, so callers then have only status
            // and message.
            if (result.success && text != null) {
                result.data = resultType == null ? text : HTTPClient.JSON_CODEC.readValue(text, resultType);
            }
            return result;
        }
    }
}
