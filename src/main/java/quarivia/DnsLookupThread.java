/*
 * Resolves one host through client.hostToIp on a thread named DNS. It counts itself in
 * client.activeThreads while running, and decrements the counter even when the lookup throws.
 */
package quarivia;

/**
 * Runs a host name lookup asynchronously on its own thread.
 */

public class DnsLookupThread
    extends Thread {
  ConfigStore client = null;
  String hostName = "";

  public DnsLookupThread(ConfigStore client, String hostName) {
    setName("DNS");
    this.client = client;
    this.hostName = hostName;
  }

  public void run() {
    try {
        ThreadHelper.init();
        synchronized (client) { client.activeThreads++; }
        try {
          client.hostToIp(hostName, false, true);
        }
        catch (Throwable e) {
          client.logException(2, "DNSThread", e);
        }
        synchronized (client) { client.activeThreads--; }
    }
    catch (Throwable e) {
      ConfigStore.logCrash("FATALCATCH: g4v43wrfcw");
    }
  }
}
