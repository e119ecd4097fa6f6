/*
 * Stand-in for the tracking server (Wialon IPS line protocol over TCP) that LocationsTransmitter sends locations to.
 * A small working server for the tests and the start command; never compiled into the app.
 * Run alone: java stubs.TrackingServer <port> [config.json]
 */
package stubs;

import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    /**
     * A data packet that was accepted: the imei of its connection's login, its position in decimal degrees and the line.
     */
    public static final class Packet {
        public final String imei;
        public final double latitude, longitude;
        public final String raw;

        Packet(String imei, double latitude, double longitude, String raw) {
            this.imei = imei;
            this.latitude = latitude;
            this.longitude = longitude;
            this.raw = raw;
        }
    }

    private final int requestedPort;
    private final List<Packet> packets = new CopyOnWriteArrayList<>();
    private volatile String config;
    private ServerSocket serverSocket;

    public TrackingServer(int port) {
        requestedPort = port;
    }

    /**
     * The settings JSON object (one line) answered to "#CONFIG#"; null answers "#ACONFIG#0".
     */
    public void setConfig(String config) {
        this.config = config;
    }

    public List<Packet> packets() {
        return packets;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort);
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    daemon(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stop() closed the server socket
            }
        });
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket ignored = socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            String imei = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String answer;
                if (line.startsWith("#L#")) {
                    imei = line.substring(3).split(";", -1)[0];
                    // Any non-empty imei gets #AL#1 and the password is not checked, while Wialon
                    // IPS answers #AL#01 for a wrong password.
                    answer = imei.isEmpty() ? "#AL#0" : "#AL#1";
                } else if (line.startsWith("#D#")) {
                    Packet packet = parse(imei, line);
                    if (packet != null) {
                        packets.add(packet);
                        System.out.println(String.format(Locale.ROOT, "%s %.6f %.6f %s", imei, packet.latitude, packet.longitude, line));
                    }
                    // Only #AD#1 or #AD#-1 is answered here, while Wialon IPS also has codes such
                    // as #AD#0 for a wrong time and #AD#10 for a coordinates error; date, time,
                    // speed and the other fields go unchecked in this stub.
                    answer = packet == null ? "#AD#-1" : "#AD#1";
                } else if (line.equals("#CONFIG#")) {
                    answer = config == null ? "#ACONFIG#0" : config;
                } else {
                    // Other lines, such as the #P# ping that Wialon IPS answers with #AP#, get no
                    // answer here.
                    continue;
                }
                writer.write(answer + "\r\n");
                writer.flush();
            }
        } catch (IOException e) {
            System.err.println("TrackingServer: " + e);
        }
    }

    /**
     * Checks a "#D#" packet: 16 fields, lat DDMM.MMMM;N|S;lon DDDMM.MMMM;E|W or NA;NA;NA;NA (then 0, 0). Null when wrong.
     */
    private static Packet parse(String imei, String line) {
        String[] fields = line.substring(3).split(";", -1);
        if (fields.length != 16) {
            return null;
        }
        if (fields[2].equals("NA") && fields[3].equals("NA") && fields[4].equals("NA") && fields[5].equals("NA")) {
            return new Packet(imei, 0, 0, line);
        }
        if (!fields[2].matches("\\d{4}\\.\\d+") || !fields[3].matches("[NS]") || !fields[4].matches("\\d{5}\\.\\d+") || !fields[5].matches("[EW]")) {
            return null;
        }
        return new Packet(imei, degrees(fields[2], fields[3].equals("S")), degrees(fields[4], fields[5].equals("W")), line);
    }

    private static double degrees(String degreesAndMinutes, boolean negative) {
        double value = Double.parseDouble(degreesAndMinutes);
        double degrees = Math.floor(value / 100) + value % 100 / 60;
        return negative ? -degrees : degrees;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]));
        if (args.length > 1) {
            server.setConfig(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).toString());
        }
        server.start();
        System.out.println("TrackingServer listening on port " + server.port());
        Thread.currentThread().join();
    }
}
