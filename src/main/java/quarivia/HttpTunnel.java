/*
 * Carries tunnel data over plain HTTP requests to one per-connection URL. connect builds that URL
 * with a random session id and makes one test poll. After that, run polls with GET every 300 ms
 * and send posts payloads; both pass any non-empty answer to the TransportClient. The status field
 * is shared by these paths: 1 after a failure, 2 once connected, 3 once data has arrived.
 * getStatus reports 0 after close or after repeated poll failures.
 */
package quarivia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Transport 13: an HTTP tunnel over URLConnection, the way a browser would carry it. Data goes
 * up as POST; a thread polls with GET; what comes back goes to TransportClient.onHttpReceive.
 */
public class HttpTunnel extends Thread {
    TransportClient client = null;
    String baseUrl = "";
    boolean finished = false;
    int status = 0;
    int errors = 0;

    public HttpTunnel(TransportClient client) {
        this.client = client;
        setName("HttpTunnel");
        setDaemon(true);
    }

    /** Checks the server with one poll; gives the local port the tunnel stands for. */
    int connect(String host, int port, int localPort) throws IOException {
        // Clearing the sign bit keeps the random session id non-negative. Every later request of
        // this tunnel reuses this URL.
        baseUrl = "http://" + host + ":" + ConfigStore.intToString(port) + "/tunnel?sid=" + Long.toHexString(ConfigStore.random.nextLong() & Long.MAX_VALUE);
        // If this test poll fails, the exception leaves connect before status is set. The answer
        // of a successful poll is dropped.
        request(null, 0);
        status = 2;
        return localPort;
    }

    /** One request, POST with the payload or GET without; the answer goes to the client. */
    byte[] request(byte[] payload, int length) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
        conn.setConnectTimeout(6000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        if (payload != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(payload, 0, length);
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    void deliver(byte[] answer) {
        if (answer.length > 0) {
            status = 3;
            client.onHttpReceive(answer, answer.length);
        }
    }

    public void run() {
        ThreadHelper.init();
        while (!finished) {
            try {
                deliver(request(null, 0));
                // Only consecutive failures count. A good poll resets the counter, and the fourth
                // failure in a row ends the loop.
                errors = 0;
                sleep(300);
            } catch (Throwable e) {
                status = 1;
                if (++errors > 3) finished = true;
                ConfigStore.sleepMillis(1000);
            }
        }
    }

    /**
     * host, port and the last two arguments are not used; the payload always goes to baseUrl.
     */
    boolean send(String host, int port, byte[] payload, int length, Object unused, boolean force) {
        try {
            deliver(request(payload, length));
            return true;
        } catch (Throwable e) {
            status = 1;
            return false;
        }
    }

    int getStatus() {
        return finished ? 0 : status;
    }

    void close() {
        finished = true;
    }
}
