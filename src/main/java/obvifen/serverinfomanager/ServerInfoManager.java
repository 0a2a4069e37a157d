/*
 * Keeps a database table of game servers, accepts registrations and list requests over a TCP port,
 * and keeps probing the listed servers to refresh or drop them. The constructor copies settings
 * from the config, initialize loads the JDBC driver and ensures the table exists, and startServer
 * then runs forever. startServer hands connections to a WaitingClient thread, which starts one
 * ServerInfoClient thread per connection. Meanwhile the main loop sleeps, reads all rows, probes
 * each host and writes back or deletes rows. Every database method opens and closes its own
 * connection, so the threads share only the configuration fields.
 */
package obvifen.serverinfomanager;

import obvifen.common.DataManager;
import obvifen.common.SimpleUserInterface;
import obvifen.common.XMLConverter;
import obvifen.common.serverinfo.SmallBStageState;
import obvifen.common.serverinfo.SmallServerInfo;
import obvifen.common.util.CompressedInputStream;
import obvifen.common.util.CompressedOutputStream;
import obvifen.server.DataBaseInfo;
import obvifen.server.ServerXMLConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * サーバーが登録するサーバー情報を保持管理するクラス
 */
public class ServerInfoManager {

  /**
   * 接続してから情報を伝達するまでのタイムアウト
   */
  public static final int TIMEOUT = 5000;
  /**
   * サーバー情報を取得するテーブル名
   */
  public String tableServers;

  /**
   * The table name is the configured prefix plus "_servers", so prefix "bs" gives table
   * "bs_servers"; port and update interval are copied once here.
   */
  public ServerInfoManager(ServerInfoManagerInfo simi) {
    userinterface = new SimpleUserInterface();
    userinterface.setOutputDate(true);
    dataBaseInfo = simi.getDataBaseInfo();
    tableServers = simi.getDataBaseInfo().getTablePrefix() + "_servers";
    dataManager = DataManager.getAvailableDataManager();
    port = simi.getPort();
    updateInterval = simi.getUpdateInterval();
  }

  /**
   * 管理系の初期化。使用する前にこれを呼び出す。 正常に初期化が行われたらtrueが帰る。
   */
  public boolean initialize() {
    try {
      // Loading the driver class by name registers it with DriverManager; a missing driver is
      // thrown as an unchecked exception rather than returned as false.
      Class.forName(dataBaseInfo.getDriver());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("DataBase Driver not found:" + dataBaseInfo.getDriver());
    }
    Connection conn = null;
    Statement stm = null;
    try {
      String dsn = dataBaseInfo.createDSN();
      conn = DriverManager.getConnection(dsn);
      stm = conn.createStatement();
      // Any CREATE TABLE failure, such as the table already existing, is swallowed here, so a
      // restart reuses the existing table and only a real creation prints a message.
      try {
        // UNIQUE(hostname, port) matches the key updateServerInfoEntry searches on; rows with a
        // nonzero static column are skipped by removeServerInfoEntry's DELETE.
        stm.execute("CREATE TABLE " + tableServers + "("
            + "UNIQUE(hostname, port),"
            + "id int NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "label CHAR(40) NOT NULL, "
            + "hostname CHAR(40) NOT NULL, "
            + "port int NOT NULL DEFAULT 9410, "
            + "protocol CHAR(40) NOT NULL, "
            + "options int NOT NULL DEFAULT 0, "
            + "static int NOT NULL DEFAULT 0"
            + ")");
        userinterface.outputMessage("table " + tableServers + " is created.");
      } catch (SQLException e) {
      }
    } catch (SQLException e) {
      // A connection failure is only printed; execution still reaches the goflag assignment and
      // returns true.
      e.printStackTrace();
    }
    // Statement and connection are closed in separate try blocks so a failing close of one still
    // lets the other close.
    try {
      if (stm != null) stm.close();
    } catch (SQLException e2) {
    }
    try {
      if (conn != null) conn.close();
    } catch (SQLException e2) {
    }

    // startServer checks this flag, so initialize must run first.
    goflag = true;
    return true;
  }

  private boolean goflag;

  /**
   * Databaseから全サーバー情報を取得
   * 
   * @return 取得したサーバー情報
   */
  public Collection<SmallServerInfo> getServerInfos() {
    // On an SQL error the list holds whatever rows were read before it, possibly none; the static
    // column is not loaded.
    ArrayList<SmallServerInfo> sies = new ArrayList<SmallServerInfo>();

    Connection conn = null;
    PreparedStatement pstm = null;
    ResultSet rs = null;
    try {
      String dsn = dataBaseInfo.createDSN();
      conn = DriverManager.getConnection(dsn);
      pstm = conn.prepareStatement("SELECT id,label,hostname,port,protocol,options FROM " + tableServers);
      rs = pstm.executeQuery();
      // Columns are read by position, in the order of the SELECT list above.
      while (rs.next()) {
        SmallServerInfo sie = new SmallServerInfo();
        sie.setId(rs.getInt(1));
        sie.setLabel(rs.getString(2));
        sie.setHostName(rs.getString(3));
        sie.setPort(rs.getInt(4));
        SmallBStageState sbs = new SmallBStageState();
        sbs.setProtocol(rs.getString(5));
        sbs.setOption(rs.getInt(6));
        sie.setSmallBStageState(sbs);
        sies.add(sie);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    try {
      if (rs != null) rs.close();
    } catch (SQLException e2) {
    }
    try {
      if (pstm != null) pstm.close();
    } catch (SQLException e2) {
    }
    try {
      if (conn != null) conn.close();
    } catch (SQLException e2) {
    }

    return sies;
  }

  /**
   * Databaseのサーバー情報を更新
   * 
   * @param sie SmallServerInfo
   */
  public void updateServerInfoEntry(SmallServerInfo sie) {
    SmallBStageState sbss = sie.getSmallBStageState();
    // Without a state there is no protocol or options to store, so nothing is written.
    if (sbss == null) return;

    Connection conn = null;
    PreparedStatement pstm = null;
    ResultSet rs = null;
    try {
      String dsn = dataBaseInfo.createDSN();
      conn = DriverManager.getConnection(dsn);
      // A server is identified by hostname plus port, not by the id sent by the caller.
      pstm = conn.prepareStatement("SELECT id FROM " + tableServers + " WHERE hostname=? AND port=?");
      pstm.setString(1, sie.getHostName());
      pstm.setInt(2, sie.getPort());
      rs = pstm.executeQuery();
      // -1 marks that no row matched, which selects the INSERT branch.
      int id = -1;
      if (rs.next()) {
        id = rs.getInt(1);
      }
      // The lookup's result set and statement are closed before pstm is reassigned, otherwise the
      // first statement would stay open; the closes below handle the second one.
      rs.close();
      pstm.close();
      if (id == -1) {//新規登録
        pstm = conn.prepareStatement("INSERT INTO " + tableServers
            + "(label,hostname,port,protocol,options) values (?,?,?,?,?)");
        pstm.setString(1, sie.getLabel());
        pstm.setString(2, sie.getHostName());
        pstm.setInt(3, sie.getPort());
        pstm.setString(4, sbss.getProtocol());
        pstm.setInt(5, sbss.getOption());
        pstm.executeUpdate();
      } else {//情報を更新
        // Hostname, port and static are left as they are; only label, protocol and options change.
        pstm = conn.prepareStatement("UPDATE " + tableServers + " SET label=?,protocol=?,options=? WHERE id=?");
        pstm.setString(1, sie.getLabel());
        pstm.setString(2, sbss.getProtocol());
        pstm.setInt(3, sbss.getOption());
        pstm.setInt(4, id);
        pstm.executeUpdate();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    try {
      if (rs != null) rs.close();
    } catch (SQLException e2) {
    }
    try {
      if (pstm != null) pstm.close();
    } catch (SQLException e2) {
    }
    try {
      if (conn != null) conn.close();
    } catch (SQLException e2) {
    }
  }

  /**
   * idと同じエントリを削除(static=0である場合)
   * 
   * @param id
   * @return result
   */
  public boolean removeServerInfoEntry(int id) {
    Connection conn = null;
    boolean ret = false;
    PreparedStatement pstm = null;
    try {
      String dsn = dataBaseInfo.createDSN();
      conn = DriverManager.getConnection(dsn);
      pstm = conn.prepareStatement("DELETE FROM " + tableServers + " WHERE ID=? AND static=0");
      pstm.setInt(1, id);
      // True only when a row was actually deleted, so an unknown id or a static row gives false.
      ret = pstm.executeUpdate() > 0;
    } catch (SQLException e) {
      e.printStackTrace();
    }
    try {
      if (pstm != null) pstm.close();
    } catch (SQLException e2) {
    }
    try {
      if (conn != null) conn.close();
    } catch (SQLException e2) {
    }
    return ret;
  }

  /**
   * 受付スレッドを起動し、一定間隔でサーバー情報を更新する。応答のないサーバーは削除する。
   */
  public void startServer() {
    if (!goflag) throw new RuntimeException("did not initiarized.");
    WaitingClient waitingClient = new WaitingClient();
    // With port 0 the ServerSocket picks a free port, which is why the message below prints
    // waitingClient.getPort() instead of the configured value.
    if (!waitingClient.initiarize(port)) throw new RuntimeException("Server can not start : " + port);
    Thread waitingClientThread = new Thread(waitingClient);
    waitingClientThread.start();
    userinterface.outputMessage("Server started : " + waitingClient.getPort());
    userinterface.outputMessage("using Database : " + dataBaseInfo.getDatabase() + "." + tableServers);
    // This loop has no exit, so startServer never returns normally.
    while (true) {
      // 更新
      try {
        // An interrupt only shortens this wait; the refresh cycle proceeds.
        Thread.sleep(updateInterval);
      } catch (InterruptedException e) {
      }
      Collection<SmallServerInfo> sies = getServerInfos();
      Iterator<SmallServerInfo> ite = sies.iterator();
      while (ite.hasNext()) {
        SmallServerInfo ssi = ite.next();
        SmallBStageState sbs = ssi.getSmallBStageState();
        SmallBStageState nsbs;
        try {
          // The probe is bounded by TIMEOUT; an IOException is taken as the server not answering
          // and leads to the removal attempt below.
          nsbs = DataManager.getSmallBStageState(ssi.getHostName(), ssi.getPort(), TIMEOUT);
          // Only a changed state is written back, and that write also refreshes the label through
          // the UPDATE branch.
          if (!sbs.equals(nsbs)) {
            ssi.setSmallBStageState(nsbs);
            updateServerInfoEntry(ssi);
            userinterface.outputMessage(ssi.getLabel() + ":" + ssi.getHostName() + ":" + ssi.getPort() + " is updated.");
          }
        } catch (IOException e) {
          // The message appears only when a row was deleted, so unreachable static servers stay
          // listed silently.
          if (removeServerInfoEntry(ssi.getId()))
            userinterface.outputMessage(ssi.getLabel() + ":" + ssi.getHostName() + ":" + ssi.getPort()
                + " is removed.");
        }
      }
    }
  }

  class WaitingClient implements Runnable {
    private ServerSocket ssocket;
    private int port;

    /**
     * @return initiarized
     */
    public boolean initiarize(int port) {
      try {
        this.ssocket = new ServerSocket(port);
        // Records the port actually bound, which differs from the argument when it was 0.
        this.port = this.ssocket.getLocalPort();
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
      // run requires a successful initiarize first.
      if (this.ssocket == null) throw new RuntimeException("did not initiarized.");
      try {
        while (true) {
          // The accept loop ends only when accept throws, for example after the server socket is
          // closed, which ends this thread.
          Socket socket = ssocket.accept();
          ServerInfoClient sic = new ServerInfoClient(socket);
          // Each client is served on its own thread, so a slow client or probe holds up no other.
          sic.start();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    public int getPort() {
      return port;
    }
  }

  /**
   * Serves exactly one request per connection and then closes the socket.
   */
  class ServerInfoClient extends Thread {
    public static final int STATE_NEW = 0;
    public static final int STATE_AUTHORIZING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_GAME = 3;
    public static final int STATE_DISCONNECTED = 4;

    /**
     * サーバーへの入力ストリーム
     */
    private DataInputStream in;
    /**
     * サーバーへの出力ストリーム
     */
    private DataOutputStream out;
    /**
     * サーバーとの接続
     */
    private Socket socket;
    private boolean goflag;

    /**
     * RemoteServerの情報を生成する 接続ソケットを開いて入出力を作成して接続の準備する
     * @param _socket - RemoteServer ソケット
     */
    public ServerInfoClient(Socket _socket) {
      super("RemoteClient Reader Thread");
      setPriority(NORM_PRIORITY + 1);

      socket = _socket;
      try {
        // Reads wait at most TIMEOUT ms; a silent client raises an IOException in run, which ends
        // the request and closes the socket.
        socket.setSoTimeout(TIMEOUT);

        in = new DataInputStream(new CompressedInputStream(socket.getInputStream(), 8192));
        out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
      } catch (IOException e) {
        try {
          socket.close();
        } catch (IOException ex) {
        }
        // goflag stays false here, so run returns at once for a socket that failed setup.
        return;
      }
      this.goflag = true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
      if (!this.goflag) return;
      try {
        // The first byte selects the request: 0 registers a server, 1 returns the list, and any
        // other value sends nothing before the socket closes.
        byte mode = in.readByte();
        if (mode == 0) {//サーバー登録
          SmallServerInfo sie = DataManager.inputSmallServerInfo(in);
          // The host name comes from the connecting peer's address, not from the received data, so
          // a server is listed under the address it connected from.
          sie.setHostName(socket.getInetAddress().getHostName());
          // The server is probed back on its reported port; if that fails the IOException skips
          // the database write entirely.
          SmallBStageState bss = DataManager.getSmallBStageState(sie.getHostName(), sie.getPort(), TIMEOUT);
          sie.setSmallBStageState(bss);
          updateServerInfoEntry(sie);
          userinterface.outputMessage(sie.getLabel() + ":" + sie.getHostName() + ":" + sie.getPort()
              + " inserted from " + socket.getInetAddress());
        } else if (mode == 1) {//サーバー情報の取得
          Collection<SmallServerInfo> sies = getServerInfos();
          DataManager.outputData(this.out, sies);
        }
        // The output goes through a compressing, buffering stream, so it must be flushed before
        // the socket is closed or the reply may be lost.
        out.flush();
      } catch (IOException e2) {
      }
      try {
        socket.close();
      } catch (IOException ex) {
      }
    }
  }

  public static void main(String[] args) {
    ServerInfoManagerInfo simi;
    try {
      // The configuration is read from ServerInfoManagerInfo.xml in the working directory; any
      // parse or read error ends the program.
      simi = ServerXMLConverter.createServerManagerInfo(XMLConverter.readXML(new File("ServerInfoManagerInfo.xml")));
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    ServerInfoManager sim = new ServerInfoManager(simi);
    sim.initialize();
    sim.startServer();
  }

  private SimpleUserInterface userinterface;
  private DataBaseInfo dataBaseInfo;
  private DataManager dataManager;
  private int port;
  /**
   * Milliseconds between refresh cycles, passed straight to Thread.sleep.
   */
  private long updateInterval;
}
