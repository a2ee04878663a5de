/*
 * Sends GET and POST calls to a web API over the application's shared OkHttpClient and turns the
 * reply into a Java object. get builds its URL by appending encoded path segments, while post
 * sends the object serialized as JSON by Gson. Both add an HTTP Basic Authorization header when a
 * username is given. Both then hand the built Request to getResponse, which accepts only status
 * 200 or 201 and returns either the raw body text or its Gson deserialization.
 * getMappedErrorMessage turns connection failures into a user-facing string.
 */
package it.selbera.milanointaxi.taxi.api;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.taxi.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp-based implementation of a web client for web API.
 */
public class OkHttpWebApiClient {
    /**
     * Content type of every POST body, JSON in UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Blocking GET: each parameter value becomes one path segment of the URL. The call returns the
     * body as clazz, or throws HttpStatusException when the status is not 200 or 201.
     */
    public static <T> T get(String url, String credentialsUsername, String credentialsPassword,
                            int connectTimeout, int readTimeout, List<WebApiParameter> params,
                            Gson gson, Class<T> clazz, boolean writeContent)
            throws IOException, URISyntaxException, HttpStatusException {
        final URL requestUrl = buildRouteUrl(url, params);
        Log.i("OkHttpWebApiClient.get", requestUrl.toString());

        Request.Builder request = new Request.Builder();
        request.url(requestUrl);

        // The header value is "Basic " plus Base64 of "username:password". NO_WRAP keeps the
        // encoding on one line, because a header value cannot contain a line break. A null
        // password is joined as the text "null".
        if (credentialsUsername != null) {
            String cred = credentialsUsername + ":" + credentialsPassword;
            String auth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
            request.header("Authorization", auth);
        }

        return getResponse(request.build(), gson, clazz, writeContent);
    }


    /**
     * Blocking POST of data serialized to JSON by the given Gson. The URL is used as given, with
     * no segments added, and the reply goes through the same checks as get.
     */
    public static <T> T post(String url, String credentialsUsername, String credentialsPassword,
                             int connectTimeout, int readTimeout, Object data,
                             Gson gson, Class<T> clazz, boolean writeContent)
            throws IOException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException {
        String json = gson.toJson(data);

        URL requestUrl = new URL(url);
        Log.i("OkHttpWebApiClient.post", requestUrl.toString());

        Request.Builder request = new Request.Builder();
        request.url(requestUrl);
        request.post(RequestBody.create(json, JSON));

        if (credentialsUsername != null) {
            String cred = credentialsUsername + ":" + credentialsPassword;
            String auth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
            request.header("Authorization", auth);
        }

        return getResponse(request.build(), gson, clazz, writeContent);
    }

    private static URL buildRouteUrl(String url, List<WebApiParameter> params)
            throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        if (params != null) {
            StringBuilder urlBuilder = new StringBuilder(url);

            for (AbstractMap.SimpleEntry<String, String> param : params) {
                urlBuilder.append('/');
                // A space is %20 in a path, where a plus stands for itself.
                urlBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8").replace("+", "%20"));
            }

            url = urlBuilder.toString();
        }

        URL parsedUrl = new URL(url);

        // The path is already encoded: toURI checks it without quoting its percent signs again.
        URI uri = parsedUrl.toURI();

        return uri.toURL();
    }

    /**
     * Matches the exact class only, so subclasses of UnknownHostException or ConnectException are
     * not mapped. Any other exception yields null, leaving the caller to choose its own message.
     */
    public static String getMappedErrorMessage(Exception ex) {
        Class exceptionClass = ex.getClass();

        if (exceptionClass == UnknownHostException.class || exceptionClass == ConnectException.class) {
            return ApplicationMilanoInTaxi.getContext().getString(R.string.exception_NoConnection);
        }

        return null;
    }

    /**
     * Runs the request synchronously on the calling thread through the application-wide
     * OkHttpClient. The result is cast to T unchecked.
     */
    public static <T> T getResponse(Request request, Gson gson, Class<T> clazz, boolean writeContent)
            throws IOException, HttpStatusException {
        OkHttpClient httpClient = ApplicationMilanoInTaxi.getHttpClient();

        okhttp3.Response response = httpClient.newCall(request).execute();

        // Only 200 and 201 count as success. Any other code, such as 204 or 404, closes the
        // response before throwing HttpStatusException.
        switch (response.code()) {
            case 200:
            case 201:
                break;

            default:
                Log.i("OkHttpWebApiClient.getResponse", Integer.toString(response.code()));
                response.close();
                throw new HttpStatusException(response.code());
        }

        // The body is read whole as a String before any parsing, so it can be logged and returned
        // raw.
        String content = response.body().string();
        // When writeContent is false, only the word "Read" is logged, not the body.
        Log.i("OkHttpWebApiClient.getResponse", writeContent ? content : "Read");

        T result;

        // Asking for String.class skips Gson and returns the body text unchanged.
        if (clazz == String.class) {
            result = (T) content;
        } else {
            result = gson.fromJson(content, clazz);
            Log.i("OkHttpWebApiClient.getResponse", "Deserialized");
        }

        return result;
    }
}
