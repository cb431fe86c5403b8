// Stand-in for the native companion that util/SocketClients talks to: answers "clientId" on 127.0.0.1.
// Run: java stubs/NativeCompanion.java <port> <token>

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class NativeCompanion {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java NativeCompanion.java <port> <token>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        byte[] token = args[1].getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, token)).start();
            }
        }
    }

    private static void serve(Socket socket, byte[] token) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String first = in.readLine();
            // The peer sends its token before anything else; a wrong one closes the connection.
            if (first == null || !MessageDigest.isEqual(token, decode(first.trim()).getBytes(StandardCharsets.UTF_8))) {
                System.out.println("wrong token, closing " + socket.getRemoteSocketAddress());
                return;
            }
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                Map<String, String> request = parse(decode(line.trim()));
                String reply = "reqId=" + request.getOrDefault("reqId", "");
                if ("clientId".equals(request.get("method"))) {
                    reply += "&clientId=" + clientId(request);
                }
                System.out.println(request.get("method") + " -> " + reply);
                // One write per reply, ended by a newline: the peer reads a message up to the first whitespace.
                byte[] bytes = (URLEncoder.encode(reply, StandardCharsets.UTF_8).replace("+", "%20") + "\n").getBytes(StandardCharsets.UTF_8);
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    // The same device fields always give the same id.
    private static String clientId(Map<String, String> request) throws Exception {
        String device = String.join("\n", request.getOrDefault("deviceId", ""), request.getOrDefault("deviceName", ""),
            request.getOrDefault("deviceVersion", ""), request.getOrDefault("osName", ""));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash, 0, 16);
    }

    private static Map<String, String> parse(String message) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : message.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
