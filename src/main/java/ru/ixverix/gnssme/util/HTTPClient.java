/*
 * Runs HTTP GET and POST requests as HTTPRequestTask jobs on one shared background thread,
 * blocking the caller until each job finishes. Any exception from a job is turned into a Result by
 * parseException instead of being thrown. That Result carries a status in which negative values
 * and 0 stand for client-side failures. localizeHTTPCode and Result.getErrorString turn such a
 * status into user-facing text.
 */
package ru.ixverix.gnssme.util;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import ru.ixverix.gnssme.R;

public final class HTTPClient {

    /**
     * The static block configures this mapper to ignore unknown properties and to bind fields of
     * any visibility while ignoring getters, setters and creators.
     */
    public static final ObjectMapper JSON_CODEC;
    public static final String TAG;
    public static final Duration TIMEOUT;
    public static final MediaType JSON_MIME;
    public static final ExecutorService EXECUTOR;
    public final OkHttpClient client;

    /**
     * callTimeout limits the whole call to TIMEOUT (5 seconds), including connecting and reading.
     */
    public HTTPClient() {
        var b = new OkHttpClient.Builder();
        b.callTimeout(TIMEOUT);
        b.followSslRedirects(true);
        this.client = b.build();
    }

    /**
     * A non-null first override replaces the shared client for this call only. The caller's thread
     * blocks on the future.
     */
    public final Result get(final String url, final Class<?> resultType, final OkHttpClient... override) {
        var cli = override.length > 0 && override[0] != null ? override[0] : client;
        var task = new HTTPRequestTask(url, resultType, cli);
        var res = EXECUTOR.submit(task);

        Result rdata;
        try {
            rdata = res.get();
        } catch (Exception e) {
            Log.e(TAG, "http request failed: " + url, e);
            rdata = parseException(e);
        }

        return rdata;
    }

    // negative codes stand for client-side failures
    public static String localizeHTTPCode(final Context ctx, final int code) {
        // 402 is checked before the general 4XX range so it gets its own text. Codes 1 to 399 and
        // codes below -3 give "". For example, 404 maps to text_http_4XX.
        int msgid;
        if (code == 402) {
            msgid = R.string.text_http_402;
        } else if (code >= 400 && code < 500) {
            msgid = R.string.text_http_4XX;
        } else if (code >= 500) {
            msgid = R.string.text_http_5XX;
        } else if (code == 0) {
            msgid = R.string.text_http_refused;
        } else if (code == -1) {
            msgid = R.string.text_http_timeout;
        } else if (code == -2) {
            msgid = R.string.text_http_protocol;
        } else if (code == -3) {
            msgid = R.string.text_http_bad_data;
        } else {
            msgid = -1;
        }

        return msgid >= 0 ? ctx.getString(msgid) : "";
    }
    /**
     * One ExecutionException wrapper is removed before matching. JsonProcessingException,
     * ConnectException and InterruptedIOException are all IOException subclasses, so they must be
     * tested before IOException. Any other cause keeps the default status 0. The message always
     * comes from the outer exception.
     */
    public static Result parseException(final Exception e) {
        Result errdata;
        Throwable cause = e;
        errdata = new Result();
        errdata.message = e.toString();

        if (cause instanceof InterruptedException) {
            errdata.status = -1;
        } else {
            if (cause instanceof ExecutionException) {
                cause = cause.getCause();
            }

            if (cause instanceof JsonProcessingException) {
                errdata.status = -3;
            } else if (cause instanceof ConnectException) {
                errdata.status = 0;
            } else if (cause instanceof InterruptedIOException) {
                errdata.status = -1;
            } else if (cause instanceof IOException) {
                errdata.status = 0;
            }
        }

        return errdata;
    }

    /**
     * Returns the body's lines joined by "\n" with no trailing newline. It returns null when there
     * is no body or reading fails. try-with-resources closes both the body and the stream.
     */
    public static String parseResponseMessage(final Response resp) {
        var body = resp.body();
        String str = null;

        if (body != null) {
            try (body; var bodyStream = body.source().inputStream()) {
                var joiner = new StringJoiner("\n");
                try {
                    new BufferedReader(new InputStreamReader(bodyStream)).lines()
                        .forEachOrdered(joiner::add);
                } catch (IndexOutOfBoundsException ignored) {}
                str = joiner.toString();
            } catch (Exception e) {
                Log.e(TAG, "unable to read body", e);
            }
        }

        return str;
    }

    /**
     * Works like get but always uses this instance's client.
     */
    public final Result post(final Object data, final String url) {
        var task = new HTTPRequestTask(this, url, data);
        var res = EXECUTOR.submit(task);

        Result rdata;
        try {
            rdata = res.get();
        } catch (Exception e) {
            Log.e(TAG, "http request failed: " + url, e);
            rdata = parseException(e);
        }

        return rdata;
    }

    static {
        // findAndRegisterModules adds any Jackson modules found on the classpath.
        var m = new ObjectMapper();
        m.findAndRegisterModules();

        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // allow new unknown fields in configuration
        m.setVisibility(m.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(ANY)
                .withGetterVisibility(NONE)
                .withSetterVisibility(NONE)
                .withCreatorVisibility(NONE));

        JSON_CODEC = m;

        TAG = HTTPClient.class.getName();
        TIMEOUT = Duration.ofSeconds(5);
        JSON_MIME = MediaType.parse("application/json");
        // With a single thread, requests run one at a time in submission order, so a caller may
        // also wait for earlier requests.
        EXECUTOR = Executors.newSingleThreadExecutor();
    }

    /**
     * INSTANCE is created the first time ClientHolder is accessed.
     */
    public abstract static class ClientHolder {
        public static final HTTPClient INSTANCE = new HTTPClient();
    }

    public static final class Result {

        public Object data = null;
        public String message = null;
        public boolean success = false;
        public int status;

        /**
         * Returns "" on success. Otherwise it formats err_http_failed with the status and its
         * localized text.
         */
        public final String getErrorString(final Context ctx) {
            if (success) return "";
            return ctx.getString(R.string.err_http_failed, status, localizeHTTPCode(ctx, status));
        }

        /**
         * Messages longer than 100 characters are cut to 97 plus "...", so a 150-character message
         * becomes exactly 100.
         */
        public final String getMessage() {
            var msg = message == null ? "" : message;
            return msg.length() > 100 ? msg.substring(0, 97) + "..." : msg;
        }
    }
}
