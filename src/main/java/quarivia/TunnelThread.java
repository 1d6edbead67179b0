/*
 * connect only records the wanted type and sets the wish to connect. The run loop, ticking every
 * 100 ms, creates and starts a TransportClient when none is active. It then repeats registration
 * through core.connection and, for HTTP, sends polls. Received bytes are collected per client,
 * HTTP responses are unwrapped, and the data is split into whole Content-Length framed messages
 * for core.connection.onMessage. When a client's socket closes, handleSockClose forgets the client
 * and, if a connection is still wanted, schedules a new one two seconds later. This object's lock
 * guards the client list and the buffers.
 */
package quarivia;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The engine's transport side: creates the transport client for the chosen type, keeps one usable
 * client (a new one after handleSockClose), registers and polls on it, sends the tunnel commands
 * and hands what the server sends, HTTP framing removed, to CallEventHandler.
 */
public class TunnelThread extends Thread {
    ConfigStore core = null;
    TunnelProtocol connPool = null;
    String serverAddress = "";
    /** The HTTP proxy from the settings (transport 11) and its port. */
    String httpProxyHost = "";
    int httpProxyPort = 0;
    String httpProxyOverride = "";
    String socksProxyAddress = "";
    int qualityPercent = 100;
    /** HTTP quick-init: bytes sent with the first HTTP request. */
    byte[] headerBytes = new byte[0];
    int contentLength = 0;
    ServerInfo serverInfo = null;
    int transportType = 0;
    /**
     * Every started client stays here until its close is handled; disconnect reaches all of them.
     */
    List<TransportClient> clients = new LinkedList<TransportClient>();
    /**
     * The client that run polls and send uses. It is null until startClient runs and again after
     * the active client closes.
     */
    TransportClient active = null;
    /**
     * True from connect until disconnect. Only while it is true does run start clients and does a
     * close schedule a reconnect.
     */
    boolean wanted = false;
    /**
     * Earliest time for the next startClient; 0 means at once.
     */
    long reconnectAt = 0;
    long lastRegister = 0;
    /**
     * Per-client leftovers of partial HTTP responses and partial messages, kept across reads until
     * they are complete.
     */
    Map<TransportClient, StringBuilder> httpBuffers = new HashMap<TransportClient, StringBuilder>();
    Map<TransportClient, StringBuilder> sipBuffers = new HashMap<TransportClient, StringBuilder>();

    public TunnelThread(ConfigStore core) {
        setName("engine");
        this.core = core;
        connPool = new TunnelProtocol(core);
        serverAddress = core.getSetting("serveraddress");
        String proxy = core.getSetting("httpproxy");
        httpProxyHost = core.extractHost(proxy);
        httpProxyPort = core.getPortOrDefault(proxy, 0);
        socksProxyAddress = core.getSetting("socksproxy");
        transportType = core.getIntParameter("transport", 0);
        // The relay server is used whenever the jproxy setting is non-empty.
        serverInfo = connPool.findServerByName(core.getSetting("jproxy").length() > 0 ? "jproxy" : "main");
        setDaemon(true);
    }

    /** Drops the clients there are and connects anew with the given transport type. */
    synchronized void connect(int type) {
        // disconnect clears wanted and this sets it again. run starts the new client only once
        // active is null.
        disconnect();
        transportType = type;
        wanted = true;
        reconnectAt = 0;
        core.logAt(3, "EVENT,connect to " + serverAddress + " over " + TunnelProtocol.transportName(type));
    }

    void disconnect() {
        wanted = false;
        // Iterates a copy, so each client's disconnect runs outside this lock and removals by
        // handleSockClose cannot disturb the loop.
        for (TransportClient client : snapshot()) client.disconnect();
    }

    synchronized List<TransportClient> snapshot() {
        return new LinkedList<TransportClient>(clients);
    }

    synchronized void startClient() {
        TransportClient client = new TransportClient(core);
        client.transportType = transportType;
        client.remoteHost = serverAddress;
        client.remotePort = connPool.portFor(transportType);
        client.serverInfo = serverInfo;
        clients.add(client);
        active = client;
        // Zero makes run register on the first tick after the client is initialized.
        lastRegister = 0;
        client.start();
    }

    boolean isRegistered() {
        TransportClient client = active;
        return client != null && client.acked;
    }

    /** Sends text on the usable client; false when there is none. */
    boolean send(String text) {
        TransportClient client = active;
        // A non-positive canSend means the client cannot take data now.
        if (client == null || client.canSend() <= 0) return false;
        return sendOn(client, text);
    }

    /**
     * Sends text on a client from a buffer with room behind it: HTTP heads and the relay's
     * wrapping are put in front of the data in place.
     */
    static boolean sendOn(TransportClient client, String text) {
        byte[] data = ConfigStore.encodeString(text);
        byte[] buffer = new byte[data.length + 4096];
        System.arraycopy(data, 0, buffer, 0, data.length);
        // The length passed is the text's length, not the buffer's.
        return client.sendBytes(buffer, data.length);
    }

    /** Each client's state, one line a client. */
    String describeClients() {
        String text = "";
        for (TransportClient client : snapshot()) {
            text = text + client.transportName() + ": " + client.describeState() + "\n";
        }
        return text.length() > 0 ? text : "no transport client";
    }

    public void run() {
        ThreadHelper.init();
        while (!core.stopped) {
            try {
                long now = ConfigStore.currentMillis();
                TransportClient client = active;
                if (wanted && client == null && now >= reconnectAt) {
                    startClient();
                } else if (client != null && client.initialized) {
                    // Registration repeats every 3 s until the server has answered (acked), then
                    // every 20 s.
                    if (now - lastRegister > (client.acked ? 20000 : 3000)) {
                        lastRegister = now;
                        core.connection.register(client);
                    }
                    // Transport 8 sends a poll whenever more than 500 ms have passed since the
                    // last send.
                    if (client.transportType == 8 && client.acked && now - client.lastSentTime > 500) {
                        client.sendHttpPoll();
                    }
                }
                sleep(100);
            } catch (Throwable e) {
                // Any error is logged and the loop goes on; only core.stopped ends it.
                core.logException(2, "engine", e);
            }
        }
    }

    void handleSockClose(TransportClient client) {
        // Sockets are closed before taking the lock. The buffers are dropped with the client, so
        // its partial data never joins a new client's stream.
        client.terminateSocket();
        client.closeAllSockets();
        synchronized (this) {
            clients.remove(client);
            httpBuffers.remove(client);
            sipBuffers.remove(client);
            // A client that is no longer active is only forgotten; it neither clears active nor
            // schedules a reconnect.
            if (client != active) return;
            active = null;
            // The reconnect waits two seconds; run picks it up on the first tick after that.
            if (wanted) reconnectAt = ConfigStore.currentMillis() + 2000;
        }
        core.logAt(3, "EVENT,transport closed " + client.transportName() + (wanted ? ", reconnecting" : ""));
        if (core.applet != null) core.applet.setStatus(wanted ? "Reconnecting..." : "Disconnected");
    }

    /** Sends a tunnel command ("Irn" ready, "Isn" closing, "Isl" closing soon, "Icn" last resort). */
    boolean sendCommandOptions(TransportClient client, String command, boolean now, boolean logIt) {
        if (logIt) core.logAt(5, "EVENT,tunnel command " + command);
        // A command goes out as a message with no body: the text followed by a blank line.
        return sendOn(client, command + "\r\n\r\n");
    }

    void onTunnelReceive(TransportClient client, String host, int port, byte[] data, int length, int localPort) {
        // ISO-8859-1 maps each byte to one char. Character counts therefore equal the byte counts
        // that Content-Length gives, and the bytes can be restored exactly for the UTF-8 decode
        // below.
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        if (client.transportType == 8) {
            // For transport 8, HTTP responses are unwrapped first and only complete bodies
            // continue; a partial response waits in its buffer.
            text = removeHttpFraming(buffer(httpBuffers, client).append(text));
            client.answerReceived = true;
        }
        StringBuilder sip = buffer(sipBuffers, client).append(text);
        for (String message = nextMessage(sip); message != null; message = nextMessage(sip)) {
            // Messages that still begin with an HTTP status line are not passed on.
            if (message.startsWith("HTTP/")) continue;
            // The first whole message from the server marks the client acked and sends its ready
            // event, which happens only once.
            if (!client.acked) {
                client.acked = true;
                client.sendReadyEvent();
            }
            core.connection.onMessage(client, new String(message.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    synchronized StringBuilder buffer(Map<TransportClient, StringBuilder> buffers, TransportClient client) {
        return buffers.computeIfAbsent(client, c -> new StringBuilder());
    }

    /** Takes the whole HTTP responses off the buffer and gives their bodies. */
    static String removeHttpFraming(StringBuilder buffer) {
        String bodies = "";
        // Trace: the buffer holds a status line, a Content-Length: 5 header, the blank line and
        // hello. end is at the blank line and total = end + 4 + 5, so hello is returned and the
        // buffer is emptied. An incomplete head or body leaves the buffer as it is for the next
        // read.
        while (buffer.indexOf("HTTP/") == 0) {
            int end = buffer.indexOf("\r\n\r\n");
            if (end < 0) break;
            int total = end + 4 + contentLength(buffer.substring(0, end));
            if (buffer.length() < total) break;
            bodies = bodies + buffer.substring(end + 4, total);
            buffer.delete(0, total);
        }
        return bodies;
    }

    /** Takes the next whole message (head, blank line, Content-Length bytes) off the buffer. */
    static String nextMessage(StringBuilder buffer) {
        while (buffer.indexOf("\r\n") == 0) buffer.delete(0, 2);
        // Leading bare CRLFs are stripped first. With no blank line yet, the head is incomplete
        // and null is returned.
        int end = buffer.indexOf("\r\n\r\n");
        if (end < 0) return null;
        // If fewer body bytes than Content-Length have arrived, the data stays and null is
        // returned, which ends the caller's loop.
        int total = end + 4 + contentLength(buffer.substring(0, end));
        if (buffer.length() < total) return null;
        String message = buffer.substring(0, total);
        buffer.delete(0, total);
        return message;
    }

    static int contentLength(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            String name = colon > 0 ? line.substring(0, colon).trim() : "";
            // Content-Length is matched case-insensitively, and the compact name l is accepted
            // too.
            if (name.equalsIgnoreCase("Content-Length") || name.equals("l")) {
                return Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        // Without either header, the message is the head alone.
        return 0;
    }
}
