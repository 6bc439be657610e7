/*
 * Sends HTTP requests in two ways: asynchronous GETs through one shared OkHttp client, with
 * results posted to the main looper, and blocking GET or gzip-compressed POST calls over
 * URLConnection that return a SyncResponse. init must run first, because it creates the shared
 * client and the main-thread handler and stores the context that the trust setup reads. On Android
 * 6.0 (API 23) and below, both paths use a trust store built by generateTrustManager from the two
 * bundled raw certificates and wrapped by getSSLContext. The license, login and settings helpers
 * format their query and pass it to get.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.calvirix.driverlog.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {

    /**
     * All three are set by the first init call and not replaced afterwards.
     */
    static OkHttpClient client;
    static Context ctx;
    static Handler mainHandler;

    public static String formatUrlScheme(String url){
        if(url.startsWith("http"))
            return url;
        return "https://" + url;
    }

    // Query strings may carry passwords or PINs, so they are left out of the log
    static String withoutQuery(String url){
        // For a/b?x=1 the result is a/b; URLs without a question mark pass through unchanged.
        if(url == null)
            return null;
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Only the first call, while client is still null, has effect; later calls keep the first
     * context. Connection failures are retried, and connecting may take up to 40 seconds.
     */
    public static void init(Context context){
        if(client == null){
            ctx = context;
            OkHttpClient.Builder builder = new OkHttpClient
                    .Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            // On these older releases the socket factory comes from the bundled certificates; if
            // building it throws, the stack trace is printed and the builder keeps its default
            // trust.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                try {
                    TrustManagerFactory tmf = generateTrustManager(ctx);
                    SSLContext sslContext = getSSLContext(tmf);

                    X509TrustManager trustManager = null;
                    // OkHttp needs the X509TrustManager that backs the socket factory, so the
                    // first one the factory returns is used.
                    for (TrustManager trustManager1 : tmf.getTrustManagers()) {
                        if (trustManager1 instanceof X509TrustManager) {
                            trustManager = (X509TrustManager) trustManager1;
                            break;
                        }
                    }

                    builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            client = builder.build();
            // Callbacks posted through this handler run on the main thread.
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    /**
     * Reads the body on OkHttp's worker thread and posts the callback to the main thread. success
     * is true only for status 200 exactly, but the body is passed for any status; on a read or
     * network error the result is the exception message.
     */
    public static void get(String requestURL, final OnRequestDone onRequestDone) {
        Logger.i("HttpClient", "Send Get request:" + withoutQuery(requestURL));
        Request request = new Request.Builder().url(requestURL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final String resp = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(response.code() == HttpURLConnection.HTTP_OK, resp);
                        }
                    });
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(false, e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Follows the same flow as get but hands over the raw body bytes; on errors the bytes are null
     * and the message goes in errorResponse.
     */
    public static void getBytes(String requestURL, final OnRequestBytesDone onRequestDone) {
        Logger.i("HttpClient", "Send Get request:" + withoutQuery(requestURL));
        Request request = new Request.Builder().url(requestURL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final byte[] resp = response.body().bytes();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(response.code() == HttpURLConnection.HTTP_OK, resp, null);
                        }
                    });
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(false, null, e.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, null, e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Blocks the calling thread and returns the body stream whatever the status code; the caller
     * reads and closes it.
     */
    public static InputStream getStreamSync(String requestURL) throws IOException {
        Logger.i("HttpClient", "Send Get request:" + withoutQuery(requestURL));
        Request request = new Request.Builder().url(requestURL).build();
        return client.newCall(request).execute().body().byteStream();
    }

    public static void getLicense(String groupId, String driverId, String pin, final OnRequestDone onRequestDone){
        // The values are placed into the query as given, without encoding, so callers pass
        // URL-safe text.
        String requestURL = String.format("%s/api/License?groupId=%s&driverId=%s&pin=%s", PreferenceUtil.getLicenseServerAddress(), groupId, driverId, pin);
        get(requestURL, onRequestDone);
    }

    public static void getAuthTokenFromFleetNet(String serverAddress, String groupId, String password, final OnRequestDone onRequestDone){
        String requestURL = String.format("%s/FleetWebClient/Api/Login?groupId=%s&password=%s&companyInfo=true", formatUrlScheme(serverAddress), groupId, Uri.encode(password));
        get(requestURL, onRequestDone);
    }

    public static void getSettings(String serverAddress, String authToken, String driverId, String codriverId, final OnRequestDone onRequestDone){
        String requestURL;
        // coDriverId is added to the query only when a co-driver is given; the auth token sits in
        // the path, not the query.
        if(!Utils.isNullOrEmpty(codriverId)) {
            requestURL = String.format("%s/FleetWebClient/Api/HOS/%s/Login?driverId=%s&coDriverId=%s", formatUrlScheme(serverAddress), authToken, driverId, codriverId);
        } else {
            requestURL = String.format("%s/FleetWebClient/Api/HOS/%s/Login?driverId=%s", formatUrlScheme(serverAddress), authToken, driverId);
        }
        get(requestURL, onRequestDone);
    }

    public static void getTheLatestVersion(final OnRequestDone onRequestDone){
        // Uses a fixed absolute address rather than the configured server.
        String requestURL = "https://auth.driverlog.example/Api/License/GetDrivarLogLatestVersion";
        get(requestURL, onRequestDone);
    }

    public static SyncResponse checkOutputFile(String data) {
        // Builds the address from the stored server address and auth token, then posts and blocks
        // until the response arrives or a 20 second timeout ends the call.
        String url = String.format("%s/FleetWebClient/Api/HOS/%s/CheckOutputFile", formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken());
        return postDataSync(url, data);
    }

    /**
     * Sends postData gzip-compressed as UTF-8 JSON and blocks until the status is read. A 2xx
     * status gives success, with the body lines joined without line breaks and responseCode left
     * at 0. Any other status gives failure with an empty response and that code, and any exception
     * gives failure with its message.
     */
    public static SyncResponse postDataSync(String requestURL, String postData) {
        Logger.i("HttpClient", "Send Post Sync request:" + withoutQuery(requestURL));
        Logger.i("HttpClient", "Send Post Sync Data:" + postData);
        try {
            URL url = new URL(requestURL);
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(20 * 1000);
            connection.setConnectTimeout(20 * 1000);
            // The cast matches the scheme because openConnection returns an HttpsURLConnection for
            // https and an HttpURLConnection for http; any other scheme fails the cast and lands
            // in the catch.
            if(requestURL.startsWith("https"))
                ((HttpsURLConnection) connection).setRequestMethod("POST");
            else
                ((HttpURLConnection) connection).setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");
            // Tells the server the body is gzip data, matching the GZIPOutputStream below.
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The custom socket factory has to be set before getOutputStream connects.
            if(requestURL.startsWith("https") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSSLContext(generateTrustManager(ctx)).getSocketFactory());
            }
            OutputStream outputStream = connection.getOutputStream();
            GZIPOutputStream zipOS = new GZIPOutputStream(outputStream);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOS, "UTF-8"));
            writer.write(postData);
            writer.flush();
            // Closing the writer closes the GZIP stream, which writes its trailer; the body is
            // complete only after this close.
            writer.close();
            outputStream.close();

            int responseCode;
            if(requestURL.startsWith("https"))
                responseCode = ((HttpsURLConnection)connection).getResponseCode();
            else
                responseCode =((HttpURLConnection)connection).getResponseCode();
            String resp = "";
            // Any 2xx status counts as success here, unlike the async get, which needs exactly
            // 200.
            if(responseCode >= 200 && responseCode <= 299) {
                if(connection.getInputStream() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        resp += line;
                    }
                    reader.close();
                }
                ((HttpURLConnection) connection).disconnect();
                return new SyncResponse(true, resp);
            } else {
                SyncResponse r = new SyncResponse(false, "");
                r.responseCode = responseCode;
                return r;
            }
        } catch (Exception e) {
            return new SyncResponse(false, e.getMessage());
        }
    }

    /**
     * Handles status the same way as postDataSync, for a blocking GET without a body.
     */
    public static SyncResponse getSync(String requestURL) {
        Logger.i("HttpClient", "Send Get Sync request:" + withoutQuery(requestURL));
        try {
            URL url = new URL(requestURL);
            URLConnection connection = url.openConnection();
            // Set before getResponseCode, which is where the connection is opened.
            if(requestURL.startsWith("https") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                ((HttpsURLConnection)connection).setSSLSocketFactory(getSSLContext(generateTrustManager(ctx)).getSocketFactory());
            }
            connection.setReadTimeout(20 * 1000);
            connection.setConnectTimeout(20 * 1000);
            if(requestURL.startsWith("https"))
                ((HttpsURLConnection) connection).setRequestMethod("GET");
            else
                ((HttpURLConnection) connection).setRequestMethod("GET");
            connection.setDoInput(true);

            int responseCode;
            if(requestURL.startsWith("https"))
                responseCode = ((HttpsURLConnection)connection).getResponseCode();
            else
                responseCode =((HttpURLConnection)connection).getResponseCode();
            String resp = "";
            if(responseCode >= 200 && responseCode <= 299) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    resp += line;
                }
                reader.close();
                ((HttpURLConnection) connection).disconnect();
                return new SyncResponse(true, resp);
            } else {
                SyncResponse r = new SyncResponse(false, "");
                r.responseCode = responseCode;
                return r;
            }
        } catch (Exception e) {
            return new SyncResponse(false, e.getMessage());
        }
    }

    /**
     * Builds a TLS context with the given trust managers; it returns null on any failure,
     * including a null factory.
     */
    static SSLContext getSSLContext(TrustManagerFactory tmf){
        try{
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Loads the two raw certificate resources into an empty key store of the default type under
     * the aliases ca and ca_2, then initializes a trust manager factory from that store. A
     * certificate that fails to parse stays null and only a blank line is printed; any exception
     * outside those inner blocks makes the method return null.
     */
    static TrustManagerFactory generateTrustManager(Context ctx){
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Create a KeyStore containing our trusted CAs
            Certificate ca = null;
            InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cert));
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (Exception e){
                System.out.println();
            } finally {
                caInput.close();
            }
            Certificate ca2 = null;
            InputStream caInput2 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cert_2));
            try {
                ca2 = cf.generateCertificate(caInput2);
                System.out.println("ca_2=" + ((X509Certificate) ca2).getSubjectDN());
            } catch (Exception e){
                System.out.println();
            } finally {
                caInput2.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream and password creates an empty store, which
            // setCertificateEntry needs.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("ca_2", ca2);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            return tmf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds the result of the blocking calls; responseCode is set only for non-2xx statuses, so it
     * is 0 on success and after exceptions.
     */
    public static class SyncResponse {
        public boolean success;
        public String response;
        public int responseCode;

        public SyncResponse(boolean success, String response) {
            this.success = success;
            this.response = response;
        }
    }

    public interface OnRequestDone {
        void done(boolean success, String result);
    }

    /**
     * errorResponse is null when the body was read, and result is null when it was not.
     */
    public interface OnRequestBytesDone {
        void done(boolean success, byte[] result, String errorResponse);
    }

    public interface OnProgressChanged {
        void transferred(int num);
    }
}
