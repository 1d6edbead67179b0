/*
 * Describes one server entry: its role type, names, addresses and connection counters. loadStats
 * and saveStats keep three counters in the core parameter store under keys built from serverName,
 * so serverName must be set first. getTypeName turns the role into a label. isActive is true only
 * for the two tunnel roles.
 */
package quarivia;

public class ServerInfo {

  public static final int TYPE_UNKNOWN = 0;

  public static final int TYPE_TUNNEL_MAIN_VIA = 1;

  public static final int TYPE_TUNNEL_BACKUP_VIA = 2;

  public static final int TYPE_MAIN = 3;

  public static final int TYPE_MAIN_ALT = 4;

  public static final int TYPE_BACKUP = 5;

  public static final int TYPE_JPROXY_BUILTIN = 6;

  public static final int TYPE_JPROXY_DYNAMIC = 7;

  public static final int TYPE_MAX = 8;

  boolean enabled = false;

  int type = TYPE_UNKNOWN;

  String label = "";

  String serverName = "";

  byte[] payload = null;

  int lastErrorCode = -1;

  int lastStatus = -1;

  int sendCount = -1;

  int retryDelay = -1;

  String host = "";

  String address = "";

  int tryCount = 0;

  int counterF = 0;

  int connectCount = 0;

  int workingCount = 0;

  int priority = -1;

  int lastType = -1;

  ConfigStore core = null;

  static int instanceCount = 0;

  /**
   * Ids start at 1 and follow creation order.
   */
  int instanceId = 0;

  public ServerInfo(ConfigStore core) {
    this.core = core;
    instanceCount++;
    instanceId = instanceCount;
  }

  void loadStats() {
    String keyPrefix = "encv2_srv_" + serverName + "_";
    tryCount = core.getIntParameter(keyPrefix + "stat_trycount", tryCount);
    connectCount = core.getIntParameter(keyPrefix + "stat_connect", connectCount);
    workingCount = core.getIntParameter(keyPrefix + "stat_working", workingCount);
    // scale down counters that grew out of range
    if( connectCount > 20 ||
        connectCount < -20 ||
        workingCount > 20 ||
        workingCount < -20 ) {
      connectCount = connectCount / 3;
      workingCount = workingCount / 3;
    }
  }

  void saveStats() {
    String keyPrefix = "encv2_srv_" + serverName + "_";
    core.saveIntParameter(keyPrefix + "stat_trycount", tryCount);
    core.saveIntParameter(keyPrefix + "stat_connect", connectCount);
    core.saveIntParameter(keyPrefix + "stat_working", workingCount);
  }

  void resetStats() {
    connectCount = 0;
    workingCount = 0;
    // Writes at once; tryCount keeps its value.
    saveStats();
  }

  String getName() {
    return getTypeName(-1);
  }

  String getTypeName(int t) {
    // TYPE_UNKNOWN or out-of-range arguments fall back to this entry's own type; getName passes -1
    // for that reason. Own types outside 0..8 give SRV_INVALID.
    if( t <= TYPE_UNKNOWN || t >= TYPE_MAX ) {
      t = this.type;
    }
    switch( t ) {
      case TYPE_UNKNOWN: {
          return "SRV_UNKNOWN";
        }
      case TYPE_TUNNEL_MAIN_VIA: {
          return "tSRV_MAIN_VIA";
        }
      case TYPE_TUNNEL_BACKUP_VIA: {
          return "tSRV_BACKUP_VIA";
        }
      case TYPE_MAIN: {
          return "SRV_MAIN";
        }
      case TYPE_MAIN_ALT: {
          return "SRV_MAIN_ALT";
        }
      case TYPE_BACKUP: {
          return "SRV_BACKUP";
        }
      case TYPE_JPROXY_BUILTIN: {
          return "SRV_JPROXY_BUILTIN";
        }
      case TYPE_JPROXY_DYNAMIC: {
          return "SRV_JPROXY_DYNAMIC";
        }
      case TYPE_MAX: {
          return "SRV_MAX";
        }
    }
    return "SRV_INVALID";
  }

  boolean isActive() {
    return ServerInfo.isActiveType(this.type);
  }

  static boolean isActiveType(int type) {
    return( type == ServerInfo.TYPE_TUNNEL_BACKUP_VIA ||
           type == ServerInfo.TYPE_TUNNEL_MAIN_VIA );
  }

}
