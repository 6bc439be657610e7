/*
 * Stand-in for the LICENCE SERVER the app reaches at setting "license_server_uri"
 * (GET /api/License?groupId=&driverId=&pin=) and for the version check path /Api/License/... .
 * It never issues a licence: every request, whatever its path, input or date, gets 403 with an
 * empty body. Binds 127.0.0.1; for tests and runs by hand only.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {

    final HttpServer server;

    LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                in.readAllBytes();
            }
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static LicenseServer start(int port) throws IOException {
        return new LicenseServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Value for the setting license_server_uri. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Usage: LicenseServer [--port N]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8081;
        System.out.println("Licence server stand-in (refuses everything) at " + start(port).getBaseUrl());
    }
}
