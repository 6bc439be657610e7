/*
 * Static HTTP helpers. init builds one shared OkHttpClient for asynchronous GET requests, and
 * their callbacks are posted to the main thread. postDataSync and getSync are blocking calls built
 * on HttpURLConnection and return a SyncResponse. On API level 23 and below, both paths use a TLS
 * context whose trust store holds only the certificate in raw resource cert_2. The sync calls read
 * ctx for this, so init must run before get or getBytes, and before sync calls on those devices.
 * The remaining methods build endpoint URLs and pass them to get or postDataSync.
 */
package messagingmodule.calvirix.com.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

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

import com.calvirix.driverlog.utils.Utils;

import messagingmodule.calvirix.com.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * Shared by every caller and set only once, by the first call to init.
     */
    static OkHttpClient client;
    static Context ctx;
    static Handler mainHandler;

    public static String formatUrlScheme(String url) {
        if (url.startsWith("http")) return url;
        return "https://" + url;
    }

    public static void init(Context context) {
        // Only the first call configures the client; later calls, even with another Context,
        // change nothing.
        if (client == null) {
            ctx = context;
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(40, TimeUnit.SECONDS).retryOnConnectionFailure(true);
            // On API level 23 and below, the client uses a trust manager built from the bundled
            // certificate instead of the system trust store.
            if (android.os.Build.VERSION.SDK_INT <= 23) {
                try {
                    TrustManagerFactory tf = generateTrustManager(ctx);
                    SSLContext sslContext = getSSLContext(tf);
                    X509TrustManager x509TrustManager = null;
                    // OkHttp's sslSocketFactory overload also needs the matching X509TrustManager,
                    // so the first one the factory offers is used.
                    for (TrustManager trustManager : tf.getTrustManagers()) {
                        if (trustManager instanceof X509TrustManager) {
                            x509TrustManager = (X509TrustManager) trustManager;
                            break;
                        }
                    }
                    builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            client = builder.build();
            // Callbacks from get and getBytes run on the main thread through this handler.
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    /**
     * Sends the request asynchronously. done gets success true only for status 200; any other
     * status still passes the body, with success false. A network failure passes the exception
     * message.
     */
    public static void get(String URL, OnRequestDone onRequestDone) {
        Request request = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // The body is read on OkHttp's worker thread before posting, because the
                    // callback on the main thread must not read the network. string() can be
                    // called only once.
                    final String data = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(response.code() == 200, data);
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
        });
    }

    /**
     * Same flow as get, except the body arrives as bytes. errorMessage is null whenever a response
     * was read.
     */
    public static void getBytes(String URL, OnRequestBytesDone onRequestDone) {
        Request request = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, null, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    final byte[] data = response.body().bytes();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(response.code() == 200, data, null);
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
        });
    }

    /**
     * The parameters and the license server address are inserted as given: they are neither
     * encoded nor passed through formatUrlScheme.
     */
    public static void getLicense(final String groupId, final String driverId, final String pin, OnRequestDone onRequestDone) {
        get(String.format("%s/api/License?groupId=%s&driverId=%s&pin=%s",
                PreferenceUtil.getLicenseServerAddress(), groupId, driverId, pin), onRequestDone);
    }
    /**
     * Only the password is URI-encoded; the group id goes in as given.
     */
    public static void getAuthTokenFromFleetNet(final String serverAddress, final String groupId, final String groupPassword, OnRequestDone onRequestDone) {
        get(String.format("%s/FleetWebClient/Api/Login?groupId=%s&password=%s&companyInfo=true",
                formatUrlScheme(serverAddress), groupId, Uri.encode(groupPassword)), onRequestDone);
    }

    /**
     * coDriverId is added only when it is non-empty. For example, driverId "D1" with an empty
     * co-driver gives ".../Login?driverId=D1".
     */
    public static void getSettings(final String serverAddress, final String authToken,
                                   final String driverId, final String coDriverId,
                                   OnRequestDone onRequestDone) {
        get(String.format("%s/FleetWebClient/Api/HOS/%s/Login?driverId=%s%s",
                formatUrlScheme(serverAddress), authToken, driverId, (Utils.isNullOrEmpty(coDriverId)) ? "" : "&coDriverId=" + coDriverId), onRequestDone);
    }

    public static void getTheLatestVersion(OnRequestDone onRequestDone) {
        get("https://auth.vendor.example/Api/License/GetDrivarLogLatestVersion", onRequestDone);
    }

    /**
     * Posts fileList as the request body to the CheckOutputFile endpoint, using the stored server
     * address and auth token.
     */
    public static SyncResponse checkOutputFile(String fileList) {
        return postDataSync(String.format("%s/FleetWebClient/Api/HOS/%s/CheckOutputFile", formatUrlScheme(PreferenceUtil.getServerAddress()), PreferenceUtil.getAuthToken()), fileList);
    }


    /**
     * Blocks until the response arrives, so it must run off the main thread. Any 2xx status counts
     * as success and returns the body. Another status gives success false, an empty response and
     * that status code. An exception gives success false, the exception message and responseCode
     * 0.
     */
    public static SyncResponse postDataSync(String requestURL, String stringToPost) {
        try {
            URL url = new URL(requestURL);
            java.net.URLConnection con = url.openConnection();
            con.setReadTimeout(20000);
            con.setConnectTimeout(20000);
            // The URL scheme decides which connection class the connection is cast to.
            if (requestURL.startsWith("https")) {
                ((HttpsURLConnection) con).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) con).setRequestMethod("POST");
            }

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-type", "application/json");
            // The body is gzip-compressed below, which this header tells the server.
            con.setRequestProperty("Content-Encoding", "gzip");
            // On older devices a new TLS context is built from the bundled certificate on every
            // call.
            if (requestURL.startsWith("https") && android.os.Build.VERSION.SDK_INT <= 23) {
                ((HttpsURLConnection) con).setSSLSocketFactory(getSSLContext(generateTrustManager(ctx)).getSocketFactory());
            }
            OutputStream os = con.getOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(os);
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(gzip, "UTF-8"));
            try {
                writer.write(stringToPost);
                writer.flush();
            } finally {
                // Closing the writer also finishes the gzip stream, writing its trailer. The
                // request body must be complete before the response code is read.
                writer.close();
            }
            os.close();
            // Reading the response code sends the request and waits for the reply.
            int responseCode = (requestURL.startsWith("https")) ? ((HttpsURLConnection) con).getResponseCode() : ((HttpURLConnection) con).getResponseCode();
            if (responseCode >= 200 && responseCode <= 299) {
                String response = "";
                if (con.getInputStream() != null) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        // readLine drops line breaks, so a multi-line body comes back joined into
                        // one line.
                        String responseLine = br.readLine();
                        if (responseLine == null) {
                            break;
                        }
                        sb.append(responseLine);
                    }
                    response = sb.toString();
                    br.close();
                }
                ((HttpURLConnection) con).disconnect();
                return new SyncResponse(true, response);
            } else {
                SyncResponse syncResponse = new SyncResponse(false, "");
                syncResponse.responseCode = responseCode;
                return syncResponse;
            }
        } catch (Exception e) {
            return new SyncResponse(false, e.getMessage());
        }
    }

    /**
     * The blocking GET counterpart of postDataSync: same timeouts, the same old-device TLS setup,
     * and the same success, status code and exception results.
     */
    public static SyncResponse getSync(String requestURL) {
        try {
            URL url = new URL(requestURL);
            java.net.URLConnection con = url.openConnection();
            if (requestURL.startsWith("https") && android.os.Build.VERSION.SDK_INT <= 23) {
                ((HttpsURLConnection) con).setSSLSocketFactory(getSSLContext(generateTrustManager(ctx)).getSocketFactory());
            }
            con.setReadTimeout(20000);
            con.setConnectTimeout(20000);
            if (requestURL.startsWith("https")) {
                ((HttpsURLConnection) con).setRequestMethod("GET");
            } else {
                ((HttpURLConnection) con).setRequestMethod("GET");
            }
            con.setDoInput(true);
            int responseCode = (requestURL.startsWith("https")) ? ((HttpsURLConnection) con).getResponseCode() : ((HttpURLConnection) con).getResponseCode();
            String response;
            if (responseCode >= 200 && responseCode <= 299) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String responseLine = br.readLine();
                    if (responseLine == null) {
                        break;
                    }
                    sb.append(responseLine);
                }
                response = sb.toString();
                br.close();
                ((HttpURLConnection) con).disconnect();
                return new SyncResponse(true, response);
            } else {
                SyncResponse syncResponse = new SyncResponse(false, "");
                syncResponse.responseCode = responseCode;
                return syncResponse;
            }
        } catch (Exception e) {
            return new SyncResponse(false, e.getMessage());
        }
    }

    /**
     * responseCode is set only for non-2xx replies; otherwise it stays 0.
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


    public interface OnProgressChanged {
        void transferred(int num);
    }

    public interface OnRequestDone {
        void done(boolean success, String result);
    }

    public interface OnRequestBytesDone {
        void done(boolean success, byte[] result, String errorMessage);
    }


    /**
     * Returns null if TLS setup fails. The callers' next getSocketFactory call then throws, and
     * their catch blocks turn that into default TLS in init or a failed SyncResponse in the sync
     * calls.
     */
    static SSLContext getSSLContext(TrustManagerFactory tmf) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads one X.509 certificate from raw resource cert_2 into a new, empty key store under alias
     * "ca". The trust manager built from it then accepts only chains anchored in that certificate.
     * Any failure returns null.
     */
    static TrustManagerFactory generateTrustManager(Context ctx) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cert_2));
            Certificate ca = null;
            try {
                ca = cf.generateCertificate(caInput);

                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (Exception e) {
                System.out.println();
            } finally {
                caInput.close();
            }

// Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore trustStore = KeyStore.getInstance(keyStoreType);
            // A key store must be loaded before use; loading with null creates an empty one.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(trustStore);
            return tmf;
        } catch (Exception e) {
        }
        return null;
    }
}
