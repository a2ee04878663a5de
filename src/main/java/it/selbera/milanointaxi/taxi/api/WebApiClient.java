/*
 * Sends JSON GET and POST requests over HttpURLConnection and returns the reply body either as
 * text or as an object Gson builds from it. get appends parameter values to the URL as path
 * segments through buildRouteUrl, while post writes the Gson form of its content as the body; both
 * set the same no-cache, close-connection, uncompressed headers plus optional Basic credentials.
 * Each request then passes through the getResponse overloads, which connect, accept only 200 and
 * 201, undo gzip or deflate encoding, read UTF-8 text and, in a finally block, drain both streams
 * and disconnect. An SSLException is retried once before it propagates.
 */
package it.selbera.milanointaxi.taxi.api;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.selbera.milanointaxi.taxi.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.taxi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

public class WebApiClient
{
    /**
     * Makes at most two attempts: count is 1 on the first pass, so an SSLException there loops
     * again, while on the second pass count is 2 and it is rethrown; any other exception leaves at
     * once.
     */
    public static <T> T get(String urlString, String username, String password, int connectTimeout, int readTimeout, List<WebApiParameter> urlParameters, Gson gson, Class<T> responseClass, boolean logResponse) throws IOException, URISyntaxException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException
    {
        int count = 0;

        while (true)
        {
            count++;
            
            try
            {
                URL url = buildRouteUrl(urlString, urlParameters);

                Log.i("WebApiClient.get", url.toString());

                // This is a process-wide system property, so keep-alive stays off for every
                // HttpURLConnection opened afterwards, not just this one.
                System.setProperty("http.keepAlive", "false");
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setAllowUserInteraction(false);
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Accept-Encoding", "identity"); //i.e. no compression
                if (username != null)
                {
                    String userCredentials = username + ":" + password;
                    // NO_WRAP keeps the Base64 text on one line, since a line break inside a
                    // header value would corrupt the request.
                    String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                    urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
                }
                urlConnection.setRequestMethod("GET");

                return getResponse(urlConnection, gson, responseClass, logResponse);
            }
            catch (SSLException ex)
            {
                if (count > 1) throw ex;
            }
        }
    }
    
    /**
     * Uses the same two-attempt SSLException retry as get; the content is serialized again on each
     * attempt and the URL is used as given, with nothing appended.
     */
    public static <T> T post(String urlString, String username, String password, int connectTimeout, int readTimeout, Object content, Gson gson, Class<T> responseClass, boolean logResponse) throws IOException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException
    {
        int count = 0;

        while (true)
        {
            count++;

            try
            {
                String contentString = gson.toJson(content);
                byte[] contentData = contentString.getBytes();

                URL url = new URL(urlString);

                Log.i("WebApiClient.post", url.toString());
                Log.i("WebApiClient.post", contentString);

                System.setProperty("http.keepAlive", "false");
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);
                urlConnection.setAllowUserInteraction(false);
                // Fixed-length streaming sends the body without buffering it, and the connection
                // expects exactly contentData.length bytes to be written before the reply is read.
                urlConnection.setFixedLengthStreamingMode(contentData.length);
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Accept-Encoding", "identity"); //i.e. no compression
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestProperty("Content-Length", String.valueOf(contentData.length));
                if (username != null)
                {
                    String userCredentials = username + ":" + password;
                    String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                    urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
                }
                urlConnection.setRequestMethod("POST");

                // Opening the output stream connects, so every request property and the method
                // must be set before this point; HttpURLConnection throws IllegalStateException if
                // they are changed once connected.
                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(contentData);
                outputStream.close();

                return getResponse(urlConnection, gson, responseClass, logResponse);
            }
            catch (SSLException ex)
            {
                if (count > 1) throw ex;
            }
        }
    }

    /**
     * Compares exact classes, so subclasses of UnknownHostException or ConnectException are not
     * matched; those two map to the localized no-connection string and every other exception gives
     * null.
     */
    public static String getMappedErrorMessage(Exception ex)
    {
        if (ex.getClass()==UnknownHostException.class || ex.getClass()== ConnectException.class) return ApplicationMilanoInTaxi.getContext().getString(R.string.exception_NoConnection);
        return null;
    }

    /**
     * Appends each parameter's value, URL-encoded, as its own path segment and ignores the keys; a
     * null list leaves the URL as given. For example, a base ending in /zone with values 12 and "x
     * y" ends in /zone/12/x+y. The multi-argument URI constructor then rebuilds it from its parts,
     * quoting characters illegal in each part and dropping any fragment.
     */
    private static URL buildRouteUrl(String routeUrl, List<WebApiParameter> routeParameters) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException
    {
        if (routeParameters != null)
        {
            StringBuilder routeBuilder = new StringBuilder(routeUrl);

            for (WebApiParameter routeParameter : routeParameters)
            {
                routeBuilder.append('/');
                routeBuilder.append(URLEncoder.encode(routeParameter.getValue(), "UTF-8"));
            }
        
            routeUrl = routeBuilder.toString();
        }
        
        URL url = new URL(routeUrl);
        URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
        return uri.toURL();
    }

    /**
     * Encodes both key and value of each parameter, putting '?' before the first pair and '&'
     * before the rest, so (id, 5) and (q, "a b") add ?id=5&q=a+b; the same URI round trip as
     * buildRouteUrl follows.
     */
    public static URL buildQueryStringUrl(String routeUrl, List<WebApiParameter> urlParameters) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException
    {
        if (urlParameters != null)
        {
            StringBuilder queryStringBuilder = new StringBuilder(routeUrl);

            for (int index=0; index < urlParameters.size(); index++)
            {
                WebApiParameter urlParameter = urlParameters.get(index);
                queryStringBuilder.append(index == 0 ? '?' : '&');
                queryStringBuilder.append(URLEncoder.encode(urlParameter.getKey(), "UTF-8"));
                queryStringBuilder.append('=');
                queryStringBuilder.append(URLEncoder.encode(urlParameter.getValue(), "UTF-8"));
            }

            routeUrl = queryStringBuilder.toString();
        }

        URL url = new URL(routeUrl);
        URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
        return uri.toURL();
    }

    /**
     * Picks the decoder from the Content-Encoding header case-insensitively: null or identity
     * returns the stream itself, gzip and deflate wrap it, and any other value throws
     * HttpContentEncodingException naming that encoding.
     */
    private static InputStream getInputStream(String contentEncoding, InputStream inputStream) throws IOException, HttpContentEncodingException
    {
        if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding)) //"identity" is no compression
        {
            if ("gzip".equalsIgnoreCase(contentEncoding))
            {
                return new GZIPInputStream(inputStream);
            }
            else if ("deflate".equalsIgnoreCase(contentEncoding))
            {
                // Inflater(false) expects zlib-wrapped deflate data rather than raw deflate; 512
                // is the input buffer size in bytes.
                return new InflaterInputStream(inputStream, new Inflater(false), 512);
            }
            else
            {
                throw new HttpContentEncodingException(contentEncoding);
            }
        }
        else
        {
            return inputStream;
        }
    }

    private static <T> T getResponse(HttpURLConnection urlConnection, Gson gson, Class<T> responseClass, boolean logResponse) throws IOException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException
    {
        String responseContent = getResponse(urlConnection, logResponse);

        Log.i("WebApiClient.getResponse", logResponse ? responseContent : "Read");

        // Asking for String skips Gson and hands back the raw body; the unchecked cast holds
        // because T is String in that case.
        if (responseClass == String.class) return (T)responseContent;

        T responseObject = gson.fromJson(responseContent, responseClass);

        Log.i("WebApiClient.getResponse", "Deserialized");

        return responseObject;
    }

    private static String getResponse(HttpURLConnection urlConnection, boolean logResponse) throws IOException, HttpContentEncodingException, HttpStatusException
    {
        urlConnection.connect(); //force connection

        try
        {
            int statusCode = urlConnection.getResponseCode();

            // Only 200 and 201 count as success; a 204 or 404, for example, logs the code and
            // throws HttpStatusException carrying it, and the finally block still runs.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED)
            {
                Log.i("WebApiClient.getResponse", Integer.toString(statusCode));
                throw new HttpStatusException(statusCode);
            }

            return getResponse(getInputStream(urlConnection.getContentEncoding(), urlConnection.getInputStream()));
        }
        finally //drain the streams and close the connection
        {
            // Runs after success and after every exception, so any unread body or error body is
            // read off before the connection is dropped.
            consumeInputAndErrorStreams(urlConnection);
            urlConnection.disconnect();
        }
    }

    /**
     * Both reads are best-effort: any exception, such as getInputStream failing for an error
     * status or a null error stream, is swallowed here.
     */
    private static void consumeInputAndErrorStreams(HttpURLConnection urlConnection) {
        final byte[] bytes = new byte[4096];

        InputStream is = null;

        try {
            // Discards 4096-byte blocks until read returns -1 at end of stream.
            if ((is = urlConnection.getInputStream()) != null) {
                while (is.read(bytes) > 0);
            }
        }
        catch (Exception ex){}

        try {
            String s = getResponse(urlConnection.getErrorStream());
            if (s != null) Log.i("WebApiClient.consumeInputAndErrorStreams", s);
        }
        catch (Exception ex){}
    }

    private static String getResponse(InputStream inputStream) throws IOException
    {
        // Decodes as UTF-8 whatever charset the server declares, 8192 characters at a time until
        // read returns -1; closing the reader also closes the wrapped stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();

        char[] block = new char[8192];
        int length;
        
        while ((length = reader.read(block, 0, block.length)) != -1)
        {
            stringBuilder.append(block,0,length);
        }

        reader.close();

        return stringBuilder.toString();
    }
}
