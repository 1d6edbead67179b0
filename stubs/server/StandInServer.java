/*
 * Stand-in for the phone's server, one single-file program: a SIP registrar and relay for
 * REGISTER and MESSAGE over UDP, TCP, TLS and the HTTP tunnel (transports 8 and 13), the relay
 * for SRV_JPROXY servers, and the HTTP API (contact lookup, contact sync, country).
 *
 *   java -Djavax.net.ssl.keyStore=KS -Djavax.net.ssl.keyStorePassword=PW \
 *        stubs/server/StandInServer.java quarivia.properties [known users, comma separated]
 *
 * The ports come from the phone's settings file: udpport, tcpport, tlsport, httpport, and the
 * relay's address from jproxy (or the relayaddress setting when the phone's jproxy is empty).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

public class StandInServer {
    static final int TABLE_LENGTH = 256;
    static final String[][] COUNTRIES = {{"127.", "Loopback"}, {"10.", "Private network"}, {"192.168.", "Private network"}};

    /** Where a registered user is reached. */
    interface Endpoint {
        void send(String message) throws Exception;
    }

    /** An HTTP tunnel endpoint: what is sent waits until the next request of that client. */
    static class QueueEndpoint implements Endpoint {
        final StringBuilder queued = new StringBuilder();

        public synchronized void send(String message) {
            queued.append(message);
        }

        synchronized String drain() {
            String text = queued.toString();
            queued.setLength(0);
            return text;
        }
    }

    final Map<String, Endpoint> bindings = new ConcurrentHashMap<>();
    final Set<String> knownUsers = ConcurrentHashMap.newKeySet();
    final Map<String, String> contactLists = new ConcurrentHashMap<>();
    final Map<String, QueueEndpoint> sessions = new ConcurrentHashMap<>();
    final Properties settings = new Properties();
    DatagramSocket udp;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "quarivia.properties")) {
            server.settings.load(in);
        }
        if (args.length > 1) {
            for (String user : args[1].split(",")) if (!user.isBlank()) server.knownUsers.add(user.trim());
        }
        server.start();
        Thread.currentThread().join();
    }

    int port(String key, int defaultPort) {
        String value = settings.getProperty(key, "").trim();
        return value.isEmpty() ? defaultPort : Integer.parseInt(value);
    }

    void start() throws Exception {
        udp = new DatagramSocket(port("udpport", 5060), InetAddress.getLoopbackAddress());
        daemon(this::serveUdp);
        ServerSocket tcp = new ServerSocket(port("tcpport", 5060), 50, InetAddress.getLoopbackAddress());
        daemon(() -> accept(tcp, this::serveStream));
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            ServerSocket tls = SSLServerSocketFactory.getDefault().createServerSocket(port("tlsport", 5061), 50, InetAddress.getLoopbackAddress());
            daemon(() -> accept(tls, this::serveStream));
        }
        ServerSocket http = new ServerSocket(port("httpport", 8080), 50, InetAddress.getLoopbackAddress());
        daemon(() -> accept(http, this::serveHttp));
        String relay = settings.getProperty("jproxy", "").trim();
        if (relay.isEmpty()) relay = settings.getProperty("relayaddress", "").trim();
        if (!relay.isEmpty()) {
            byte[] key = expandKey(relay);
            int relayPort = Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1));
            DatagramSocket relayUdp = new DatagramSocket(relayPort, InetAddress.getLoopbackAddress());
            daemon(() -> relayUdp(relayUdp, key));
            ServerSocket relayTcp = new ServerSocket(relayPort, 50, InetAddress.getLoopbackAddress());
            daemon(() -> accept(relayTcp, socket -> relayStream(socket, key)));
        }
        System.out.println("stand-in server ready");
    }

    interface Task {
        void run() throws Exception;
    }

    interface SocketTask {
        void run(Socket socket) throws Exception;
    }

    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                System.out.println("stand-in: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void accept(ServerSocket server, SocketTask task) throws Exception {
        while (true) {
            Socket socket = server.accept();
            daemon(() -> {
                try (socket) {
                    task.run(socket);
                }
            });
        }
    }

    // ------------------------------------------------------------------ SIP

    static String header(String message, String name) {
        int end = message.indexOf("\r\n\r\n");
        for (String line : message.substring(0, end < 0 ? message.length() : end).split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    static String userOf(String value) {
        int start = value.indexOf("sip:");
        String rest = start < 0 ? value : value.substring(start + 4);
        int end = rest.indexOf('@');
        return end < 0 ? rest.replaceAll("[>;].*", "") : rest.substring(0, end);
    }

    static String answer(String request, String status) {
        // Copies only the first Via header, since header returns the first match, and appends a To
        // tag even when the request already has one. A SIP response as the standard defines it
        // repeats every Via of the request.
        return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
                + "\r\nTo: " + header(request, "To") + ";tag=standin\r\nCall-ID: " + header(request, "Call-ID")
                + "\r\nCSeq: " + header(request, "CSeq") + "\r\nContent-Length: 0\r\n\r\n";
    }

    /** One SIP message from an endpoint; tunnel commands ("Irn", ...) and answers end here. */
    void handle(String message, Endpoint from) throws Exception {
        String firstLine = message.substring(0, message.indexOf("\r\n"));
        if (!firstLine.endsWith(" SIP/2.0")) return;
        String method = firstLine.substring(0, firstLine.indexOf(' '));
        String user = userOf(header(message, "To"));
        if (method.equals("REGISTER")) {
            bindings.put(user, from);
            knownUsers.add(user);
            System.out.println("stand-in: registered " + user);
            // Every REGISTER binds the user and is answered 200 OK with Expires: 120, even when
            // the request asks for Expires 0. A registrar following the SIP standard removes the
            // binding in that case.
            from.send(answer(message, "200 OK").replace("\r\nContent-Length", "\r\nContact: " + header(message, "Contact") + "\r\nExpires: 120\r\nContent-Length"));
        } else if (method.equals("MESSAGE")) {
            Endpoint target = bindings.get(user);
            System.out.println("stand-in: message for " + user + (target == null ? " not delivered" : ""));
            if (target != null) target.send(message);
            from.send(answer(message, target != null ? "200 OK" : "404 Not Found"));
        } else {
            from.send(answer(message, "501 Not Implemented"));
        }
    }

    /** Takes the next whole message (head, blank line, Content-Length bytes) off the buffer. */
    static String nextMessage(StringBuilder buffer) {
        while (buffer.indexOf("\r\n") == 0) buffer.delete(0, 2);
        int end = buffer.indexOf("\r\n\r\n");
        if (end < 0) return null;
        String length = header(buffer.substring(0, end + 4), "Content-Length");
        int total = end + 4 + (length.isEmpty() ? 0 : Integer.parseInt(length));
        if (buffer.length() < total) return null;
        String message = buffer.substring(0, total);
        buffer.delete(0, total);
        return message;
    }

    void handleAll(StringBuilder buffer, Endpoint from) throws Exception {
        for (String message = nextMessage(buffer); message != null; message = nextMessage(buffer)) {
            handle(new String(message.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), from);
        }
    }

    static String latin1(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    void serveUdp() throws Exception {
        byte[] data = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            udp.receive(packet);
            SocketAddress sender = packet.getSocketAddress();
            handleAll(new StringBuilder(latin1(data, 0, packet.getLength())), message -> {
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(bytes, bytes.length, sender));
            });
        }
    }

    void serveStream(Socket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        Endpoint endpoint = message -> {
            synchronized (out) {
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        };
        InputStream in = socket.getInputStream();
        StringBuilder buffer = new StringBuilder();
        byte[] data = new byte[8192];
        for (int n = in.read(data); n > 0; n = in.read(data)) {
            buffer.append(latin1(data, 0, n));
            handleAll(buffer, endpoint);
        }
    }

    // ------------------------------------------------------------------ HTTP: tunnel and API

    static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    void serveHttp(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        QueueEndpoint connection = new QueueEndpoint();
        while (true) {
            String requestLine = readLine(in);
            if (requestLine.isEmpty()) return;
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            byte[] body = in.readNBytes(length);
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            String answer;
            if (path.startsWith("/tunnel")) {
                String sid = param(query, "sid");
                QueueEndpoint endpoint = sid.isEmpty() ? connection : sessions.computeIfAbsent(sid, s -> new QueueEndpoint());
                handleAll(new StringBuilder(latin1(body, 0, body.length)), endpoint);
                answer = endpoint.drain();
            } else {
                answer = api(path, query, new String(body, StandardCharsets.UTF_8), socket.getInetAddress().getHostAddress());
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        }
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    /** lookup?contacts=a,b answers "name:1" for each user it knows; contacts?user=u stores u's list. */
    String api(String path, String query, String body, String caller) {
        if (path.startsWith("/api/lookup")) {
            StringBuilder found = new StringBuilder();
            for (String name : param(query, "contacts").split(",")) {
                if (knownUsers.contains(name.trim())) found.append(found.length() > 0 ? "," : "").append(name.trim()).append(":1");
            }
            return found.toString();
        }
        if (path.startsWith("/api/contacts")) {
            contactLists.put(param(query, "user"), body);
            return "OK " + (body.isBlank() ? 0 : body.split(",").length);
        }
        if (path.startsWith("/api/country")) {
            for (String[] entry : COUNTRIES) if (caller.startsWith(entry[0])) return entry[1];
            return "Unknown";
        }
        return "ERROR: unknown request " + path;
    }

    // ------------------------------------------------------------------ relay (SRV_JPROXY)

    static int scrambleInt(int value) {
        value ^= value << 21;
        value ^= value >> 35;
        value ^= value << 4;
        return value;
    }

    /** The key stream the phone makes from the relay's address. */
    static byte[] expandKey(String address) {
        byte[] table = new byte[TABLE_LENGTH + 100];
        byte[] addressBytes = address.getBytes(StandardCharsets.UTF_8);
        int scrambled = 111;
        int index = 1;
        for (int i = 0; i < TABLE_LENGTH; i++) {
            scrambled = scrambleInt(scrambled);
            table[i] = (byte) (scrambled ^ addressBytes[index]);
            if (i > 0) table[i] ^= table[i - 1];
            if (++index >= addressBytes.length) index = 0;
        }
        return table;
    }

    /** The "host:port" of a "_FRWhost:port:" prefix, or null. */
    static String forwardTarget(String text) {
        if (!text.startsWith("_FRW")) return null;
        int first = text.indexOf(':', 4);
        int second = first < 0 ? -1 : text.indexOf(':', first + 1);
        return second < 0 ? null : text.substring(4, second);
    }

    static InetSocketAddress socketAddress(String hostPort) {
        return new InetSocketAddress(hostPort.substring(0, hostPort.lastIndexOf(':')), Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1)));
    }

    void relayUdp(DatagramSocket socket, byte[] key) throws Exception {
        Map<SocketAddress, DatagramSocket> outward = new ConcurrentHashMap<>();
        Map<SocketAddress, InetSocketAddress> targets = new ConcurrentHashMap<>();
        byte[] data = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            socket.receive(packet);
            SocketAddress client = packet.getSocketAddress();
            int k = data[0] & 0xff;
            for (int i = 1; i < packet.getLength(); i++) {
                data[i] ^= key[k];
                if (++k >= TABLE_LENGTH) k = 3;
            }
            String text = latin1(data, 1, packet.getLength() - 1);
            String target = forwardTarget(text);
            int skip = 1;
            if (target != null) {
                targets.put(client, socketAddress(target));
                skip += target.length() + 5;
            }
            if (!targets.containsKey(client)) continue;
            DatagramSocket out = outward.computeIfAbsent(client, c -> {
                try {
                    DatagramSocket s = new DatagramSocket();
                    daemon(() -> {
                        byte[] reply = new byte[65536];
                        while (true) {
                            DatagramPacket p = new DatagramPacket(reply, reply.length);
                            s.receive(p);
                            socket.send(new DatagramPacket(reply, p.getLength(), c));
                        }
                    });
                    return s;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            out.send(new DatagramPacket(data, skip, packet.getLength() - skip, targets.get(client)));
        }
    }

    void relayStream(Socket socket, byte[] key) throws Exception {
        InputStream in = socket.getInputStream();
        int k = in.read();
        byte xorKey = key[k];
        StringBuilder prefix = new StringBuilder();
        while (forwardTarget(prefix.toString()) == null) {
            int c = in.read();
            if (c < 0 || prefix.length() > 300) return;
            prefix.append((char) ((c ^ key[k]) & 0xff));
            if (++k >= TABLE_LENGTH) k = 3;
        }
        try (Socket target = new Socket()) {
            target.connect(socketAddress(forwardTarget(prefix.toString())), 5000);
            InputStream back = target.getInputStream();
            OutputStream toClient = socket.getOutputStream();
            daemon(() -> back.transferTo(toClient));
            OutputStream toTarget = target.getOutputStream();
            byte[] data = new byte[8192];
            for (int n = in.read(data); n > 0; n = in.read(data)) {
                for (int i = 0; i < n; i++) data[i] ^= xorKey;
                toTarget.write(data, 0, n);
            }
        }
    }
}
