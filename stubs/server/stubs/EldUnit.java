/*
 * Stand-in for the Wi-Fi ELD unit (device) that WifiConnector/ATConnectorBase talk to: AT commands
 * in UDP datagrams sent to the Wi-Fi gateway on port 40002, each answered by one datagram
 * "<payload>\r\nOK\r\n". It answers from its own small config (stubs/server/eld-unit.json: unit id
 * = a truck's MdtId, VIN, engine/JBus state, odometer, position). Its vehicle history ("AT*WTJH=<id>":
 * the id read last, the next record or ID=0) holds one record per change of "State" made by set().
 * Binds 127.0.0.1; for a run that points the Wi-Fi gateway at 127.0.0.1, or by hand.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class EldUnit {

    public static final int PORT = 40002;
    public static final String DEFAULT_CONFIG = "stubs/server/eld-unit.json";

    final DatagramSocket socket;
    final JsonObject config;
    final java.util.LinkedList<String> history = new java.util.LinkedList<>();
    int lastHistoryId;

    EldUnit(int port, JsonObject config) throws IOException {
        this.config = config;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "eld-unit-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on 127.0.0.1:port (the connector always uses PORT) with the given config. */
    public static EldUnit start(int port, JsonObject config) throws IOException {
        return new EldUnit(port, config);
    }

    /** Starts on 127.0.0.1:40002 with stubs/server/eld-unit.json. */
    public static EldUnit start() throws IOException {
        return start(PORT, readConfig(DEFAULT_CONFIG));
    }

    public static JsonObject readConfig(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void stop() {
        socket.close();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Changes one config value (e.g. "State" 2 and "V" 110 to drive), seen by the next reply. */
    public synchronized void set(String key, Number value) {
        boolean newState = key.equals("State") && config.get(key).getAsInt() != value.intValue();
        config.addProperty(key, value);
        if (newState)
            history.add(String.format("ID=%d,UTC=%d,State=%s,ODO=%s,ENGRUN=%s,Lat=%s,Lon=%s", ++lastHistoryId,
                    System.currentTimeMillis() / 1000, get("State"), get("ODO"), get("ENGRUN"), get("Lat"), get("Lon")));
    }

    void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String command = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII).trim();
                byte[] out = answer(command).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    String get(String key) {
        return config.get(key).getAsString();
    }

    synchronized String answer(String command) {
        long utc = System.currentTimeMillis() / 1000;
        String reply;
        if (command.equals("AT*WSID?")) {
            reply = String.format("%012d", config.get("unitId").getAsLong());
        } else if (command.equals("AT*WTJSTATE?")) {
            reply = String.format("State=%s,UTC=%d,RPM=%s,LOAD=%s,V=%s,ENGRUN=%s,CLOST=%s,Flg=0,Lat=%s,Lon=%s,ODO=%s,UTCG=%d,UTCO=%d,VG=%s",
                    get("State"), utc, get("RPM"), get("LOAD"), get("V"), get("ENGRUN"), get("CLOST"),
                    get("Lat"), get("Lon"), get("ODO"), utc, utc, get("VG"));
        } else if (command.equals("AT*WTVIN?")) {
            reply = "VIN=" + get("vin");
        } else if (command.equals("AT*WTDRVID?")) {
            reply = "DRVID=" + get("driverId");
        } else if (command.equals("AT*WTODO?")) {
            reply = String.format("ODO=%s,UTCO=%d", get("ODO"), utc);
        } else if (command.equals("AT*WTLOCATION?")) {
            reply = String.format("LAT=%s,LON=%s,UTCG=%d,VG=%s", get("Lat"), get("Lon"), utc, get("VG"));
        } else if (command.equals("AT*WSVER?")) {
            reply = "VER=" + get("firmware");
        } else if (command.equals("AT*WSHOSTCFG?")) {
            reply = get("host");
        } else if (command.startsWith("AT*WTJH=")) {
            int read = Integer.parseInt(command.substring("AT*WTJH=".length()));
            while (!history.isEmpty() && Integer.parseInt(history.peek().split(",")[0].substring(3)) <= read)
                history.poll();
            reply = "JH:" + (history.isEmpty() ? "ID=0" : history.peek());
        } else if (command.startsWith("AT*WTUTC=")) {
            reply = "UTC set success";
        } else if (command.startsWith("AT*WTTEXT=")) {
            // DRID:<driver>[,TRID:<truck>]
            for (String part : command.substring("AT*WTTEXT=".length()).split(",")) {
                if (part.startsWith("DRID:")) config.addProperty("driverId", part.substring(5));
            }
            reply = "";
        } else if (command.startsWith("AT*WSHOSCFG=") || command.equals("AT*WCSAVE") || command.startsWith("AT*WTJETEST=")) {
            reply = "";
        } else {
            return "ERROR\r\n";
        }
        return reply + "\r\nOK\r\n";
    }

    /** Usage: EldUnit [--port N] [--config FILE]; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = PORT;
        String file = DEFAULT_CONFIG;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--config")) file = args[i + 1];
        }
        EldUnit unit = start(port, readConfig(file));
        System.out.println("ELD unit stand-in on udp 127.0.0.1:" + unit.getPort());
        Thread.currentThread().join();
    }
}
