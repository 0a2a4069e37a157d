package obvifen.serverinfomanager;

import obvifen.server.DataBaseInfo;

/**
 * The settings of a ServerInfoManager: its database, its port and how often (ms) it polls the
 * stored servers.
 */
public class ServerInfoManagerInfo {
  private DataBaseInfo dataBaseInfo;
  private int port;
  private long updateInterval;

  public ServerInfoManagerInfo(DataBaseInfo dataBaseInfo, int port, long updateInterval) {
    this.dataBaseInfo = dataBaseInfo;
    this.port = port;
    this.updateInterval = updateInterval;
  }

  public DataBaseInfo getDataBaseInfo() {
    return dataBaseInfo;
  }

  public int getPort() {
    return port;
  }

  public long getUpdateInterval() {
    return updateInterval;
  }
}
