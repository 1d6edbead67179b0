/*
 * Builds and parses SIP text messages for one account. register() announces the phone on a
 * transport, and sendMessage() sends chat text and remembers its Call-ID in pendingMessages.
 * onMessage() takes every incoming message: it matches answers back to those Call-IDs, and it
 * answers incoming chat with 200 OK before showing it. requestHead() gives all outgoing requests
 * their common header block and advances the CSeq counter they share.
 */
package quarivia;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The phone engine's signalling: SIP text (RFC 3261 syntax, only what is used). REGISTER on
 * connect, MESSAGE for chat, answers 200 and 404; dispatch() takes the commands of the window.
 */
public class CallEventHandler {
    public static final int CMD_CHAT = 1;
    public static final int CMD_CONTACT_SYNC = 27;

    ConfigStore core = null;
    /**
     * One counter serves every request sent, REGISTER and MESSAGE alike. requestHead() raises it
     * before use, so the first request carries 1.
     */
    int cseq = 0;
    /** The target of each MESSAGE sent, by Call-ID, until its answer comes. */
    Map<String, String> pendingMessages = new HashMap<String, String>();

    public CallEventHandler(ConfigStore core) {
        this.core = core;
    }

    public void dispatch(int cmd, AudioSource session, int line, String target, String text) {
        switch (cmd) {
        case CMD_CHAT:
            sendMessage(target, text);
            break;
        // The contact snapshot is POSTed to the API, or a GET is sent when the snapshot is empty.
        // The answer, "" on failure, is forwarded as a CONTACTSYNC notification.
        case CMD_CONTACT_SYNC:
            String answer = core.httpRequest(core.apiUrl + "/contacts?user=" + core.username, core.contactSnapshot);
            core.logAt(5, "EVENT,contact sync answer " + answer);
            core.sendApiNotification("CONTACTSYNC:" + answer);
            break;
        default:
            core.logAt(3, "WARNING,unknown command " + ConfigStore.intToString(cmd));
        }
    }

    /**
     * Example with serverAddress S: "alice" becomes "sip:alice@S" and "alice@other" becomes
     * "sip:alice@other". A value already starting with "sip:" is kept as it is.
     */
    String uri(String user) {
        return user.startsWith("sip:") ? user : "sip:" + user + (user.indexOf('@') < 0 ? "@" + core.engine.serverAddress : "");
    }

    /** The head that every request of ours carries. */
    String requestHead(TransportClient client, String method, String requestUri, String to, String callId) {
        cseq++;
        // transportType 0 and 1 are labelled UDP, 7 is labelled TLS, and anything else TCP.
        String via = client.transportType < 2 ? "UDP" : client.transportType == 7 ? "TLS" : "TCP";
        // The head ends after CSeq, without the blank line, so callers must append their own
        // headers and the closing "\r\n\r\n". The branch and the From tag are fresh random values
        // on every request.
        return method + " " + requestUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + via + " 127.0.0.1:" + ConfigStore.intToString(client.localPort) + ";branch=z9hG4bK" + Long.toHexString(ConfigStore.random.nextLong() & Long.MAX_VALUE) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <" + uri(core.username) + ">;tag=" + ConfigStore.intToString(ConfigStore.random.nextInt(1 << 30)) + "\r\n"
                + "To: <" + to + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + ConfigStore.intToString(cseq) + " " + method + "\r\n";
    }

    void register(TransportClient client) {
        // The Call-ID is built from the username and the client instance, so each re-registration
        // of the same client reuses it while the CSeq rises.
        String head = requestHead(client, "REGISTER", "sip:" + core.engine.serverAddress, uri(core.username), "reg-" + core.username + "-" + ConfigStore.intToString(client.instanceId));
        head = head + "Contact: <sip:" + core.username + "@127.0.0.1:" + ConfigStore.intToString(client.localPort) + ">\r\n";
        TunnelThread.sendOn(client, head + "Expires: 120\r\nContent-Length: 0\r\n\r\n");
    }

    /** Sends a chat message; throws when no transport can carry it, so the window shows no echo. */
    void sendMessage(String target, String text) {
        TransportClient client = core.engine.active;
        if (client == null) throw new IllegalStateException("not connected");
        String callId = "msg-" + Long.toHexString(ConfigStore.random.nextLong() & Long.MAX_VALUE);
        // Content-Length counts UTF-8 bytes, not characters: the text "é" has length 2.
        byte[] body = ConfigStore.encodeString(text);
        String message = requestHead(client, "MESSAGE", uri(target), uri(target), callId)
                + "Content-Type: text/plain\r\nContent-Length: " + ConfigStore.intToString(body.length) + "\r\n\r\n" + text;
        // Stored before sending, so an answer that arrives quickly already finds its target.
        pendingMessages.put(callId, target);
        if (!core.engine.send(message)) throw new IllegalStateException("cannot send to " + target);
    }

    static String header(String message, String name) {
        // Only the head, up to the first blank line, is searched, so body text cannot match. The
        // name compares case-insensitively together with its colon; for example, "call-id" finds
        // "Call-ID: abc" and returns "abc". The first matching line wins, and no match gives "".
        for (String line : message.substring(0, message.indexOf("\r\n\r\n") + 2).split("\r\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    /** The user part of a From or To value. */
    static String userOf(String value) {
        int start = value.indexOf("sip:");
        if (start < 0) return value;
        String rest = value.substring(start + 4);
        int end = rest.indexOf('@');
        // "<sip:bob@host>;tag=1" gives "bob". Without an '@', "<sip:bob>;tag=1" is cut at the
        // first '>' or ';' and also gives "bob".
        return end < 0 ? rest.replaceAll("[>;].*", "") : rest.substring(0, end);
    }

    void onMessage(TransportClient client, String message) {
        core.logAt(6, "EVENT,sip received " + message);
        String firstLine = message.substring(0, message.indexOf("\r\n"));
        // The method comes from CSeq with its number stripped: "12 MESSAGE" gives "MESSAGE".
        String method = header(message, "CSeq").replaceAll("^\\d+\\s*", "");
        if (firstLine.startsWith("SIP/2.0 ")) {
            // In the status line "SIP/2.0 404 Not Found", characters 8 to 11 give 404.
            int code = Integer.parseInt(firstLine.substring(8, 11));
            if (method.equals("REGISTER") && code == 200) {
                core.logAt(3, "EVENT,registered as " + core.username + " over " + client.transportName());
                if (core.applet != null) core.applet.setStatus("Registered as " + core.username + " over " + client.transportName());
            } else if (method.equals("MESSAGE")) {
                // The Call-ID is removed on the first answer of any code, and only codes of 300
                // and above are reported to the user.
                String target = pendingMessages.remove(header(message, "Call-ID"));
                if (code >= 300 && target != null) {
                    core.logAt(2, "WARNING,message to " + target + " not delivered: " + firstLine.substring(8));
                    showChat(target, "system", "message to " + target + " not delivered (" + firstLine.substring(8) + ")");
                }
            }
        } else if (firstLine.startsWith("MESSAGE ")) {
            // The answer copies Via, From, To, Call-ID and CSeq from the request, so the sender
            // can match it to its transaction.
            String answer = "SIP/2.0 200 OK\r\nVia: " + header(message, "Via") + "\r\nFrom: " + header(message, "From")
                    + "\r\nTo: " + header(message, "To") + "\r\nCall-ID: " + header(message, "Call-ID")
                    + "\r\nCSeq: " + header(message, "CSeq") + "\r\nContent-Length: 0\r\n\r\n";
            TunnelThread.sendOn(client, answer);
            String sender = userOf(header(message, "From"));
            byte[] raw = message.getBytes(StandardCharsets.UTF_8);
            // The body is cut in UTF-8 bytes, using the head's byte length as the offset, so
            // multi-byte characters in the head do not shift it.
            int bodyStart = message.substring(0, message.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8).length;
            showChat(sender, sender, new String(raw, bodyStart, raw.length - bodyStart, StandardCharsets.UTF_8));
        }
    }

    /** Opens the chat window with that contact as target and adds a line to it. */
    void showChat(String target, String source, String text) {
        core.logAt(3, "EVENT,chat " + source + ": " + text);
        // The window is touched only through invokeLater, on the Swing event thread. Without a
        // window, the line is only logged.
        if (core.applet != null) SwingUtilities.invokeLater(() -> core.applet.openChat(target).appendLine(source, text));
    }
}
