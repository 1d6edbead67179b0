/*
 * Checks internet status on a background thread until stopRequested is set, waiting a fixed or
 * randomised interval between checks.
 */
package quarivia;

public class InetCheckThread extends Thread {
    ConfigStore client = null;

    public InetCheckThread(ConfigStore client) {
        this.client = client;
    }

    /**
     * Sleeps msec/200 steps of 200 ms, for example 300 steps for 60000. A set connected2 flag is
     * cleared and ends the wait early. Returns false only on an exception, which stops run.
     */
    boolean waitInterruptible(long msec) {
        try {
            long pnum = msec / 200;
            for (int i = 0; i < pnum; i++) {
                sleep(200);
                if (client.connected2) {
                    client.connected2 = false;
                    return true;
                }
            }
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public void run() {
        try {
            ThreadHelper.init();
            setName("inetcheck");
            client.setPriorityMin("inetcheck1");
            long waitIntervalMsec = 60000L;
            // Browser mode randomises both the first delay and the interval.
            if (client.browserMode) {
                waitIntervalMsec = client.randomInt(30000, 90000);
                sleep(client.randomInt(200, 10000));
            } else {
                sleep(3000);
            }
            while (true) {
                if (client.stopRequested) {
                    break;
                }
                client.getInetStatus(false);
                if (!waitInterruptible(waitIntervalMsec)) {
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
