/*
 * Runs one ServerInfoManager for the whole class, on a free port with a 300 ms poll, against the
 * database of ServerInfoManagerInfo.xml with table prefix obvifentest. Tests talk to it as clients
 * do: a compressed stream, a mode byte (0 registers, 1 lists), then data in DataManager's format.
 * The manager's console output is captured in printed, and tests check how often a message
 * appears. All tests share one manager and one table, so each test uses its own game port.
 */
package obvifen.serverinfomanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvifen.common.DataManager;
import obvifen.common.SimpleUserInterface;
import obvifen.common.XMLConverter;
import obvifen.common.serverinfo.SmallServerInfo;
import obvifen.common.util.CompressedInputStream;
import obvifen.common.util.CompressedOutputStream;
import obvifen.server.BStageInfo;
import obvifen.server.NullUserDataHolder;
import obvifen.server.ObvifenServerGUI;
import obvifen.server.ObvifenServerGUITest;
import obvifen.server.ServerProcess;
import obvifen.server.ServerXMLConverter;
import obvifen.server.util.NetworkTool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The server list service against the MariaDB of ServerInfoManagerInfo.xml, in the table
 * obvifentest_servers, polling every 300 ms.
 */
public class ServerInfoManagerTest {
  private static final PrintStream console = System.out;
  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private static ServerInfoManagerInfo simi;
  private static int port;

  @BeforeClass
  public static void startManager() throws Exception {
    // Binding port 0 gets a free port from the OS; it is released at once so the manager can bind
    // it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    simi = settings("org.mariadb.jdbc.Driver");
    try (Connection conn = DriverManager.getConnection(simi.getDataBaseInfo().createDSN())) {
      // Dropping the table makes the "is created" message appear exactly once in this run and
      // leaves no rows from earlier runs.
      conn.createStatement().execute("DROP TABLE IF EXISTS obvifentest_servers");
    }
    // Redirects the output before the manager is built, so its start-up messages are captured too.
    System.setOut(new PrintStream(printed, true));
    ServerInfoManager sim = new ServerInfoManager(simi);
    sim.initialize();
    // startServer keeps serving, so it runs on its own thread, a daemon so the JVM can still exit.
    Thread thread = new Thread(sim::startServer);
    thread.setDaemon(true);
    thread.start();
    // Tests start only after the manager has reported its database.
    waitUntil(() -> printed.toString().contains("using Database : "));
  }

  @AfterClass
  public static void restoreOut() {
    System.setOut(console);
  }

  /** ServerInfoManagerInfo.xml, as main reads it, with this test's port, interval, table and driver. */
  private static ServerInfoManagerInfo settings(String driver) throws Exception {
    // The path is relative to the working directory. The DOM is edited before conversion, so the
    // file itself stays unchanged.
    Document doc = XMLConverter.readXML(new File("ServerInfoManagerInfo.xml"));
    doc.getDocumentElement().setAttribute("port", String.valueOf(port));
    doc.getDocumentElement().setAttribute("updateInterval", "300");
    Element db = (Element) doc.getElementsByTagName("DataBaseInfo").item(0);
    db.setAttribute("tablePrefix", "obvifentest");
    db.setAttribute("driver", driver);
    return ServerXMLConverter.createServerManagerInfo(doc);
  }

  @Test(timeout = 20000)
  public void startCreatesTheTableOnceAndStopsOnATakenPort() throws Exception {
    assertTrue(waitUntil(() -> printed.toString().contains("using Database : obvifen.obvifentest_servers")));
    assertTrue(printed.toString().contains("Server started : " + port));
    // A second manager with the same settings finds the table already there, so "is created" is
    // still counted once. Starting it on the port the first holds must throw.
    ServerInfoManager second = new ServerInfoManager(simi);
    second.initialize();
    assertEquals(1, count("table obvifentest_servers is created."));
    try {
      second.startServer();
      fail("started on a taken port");
    } catch (RuntimeException expected) {
    }
  }

  @Test(expected = RuntimeException.class)
  public void missingDriverStops() throws Exception {
    // An unknown driver class makes initialize throw.
    new ServerInfoManager(settings("no.such.Driver")).initialize();
  }

  @Test
  public void registrationFromTheWindowIsProbedAndListed() throws Exception {
    ObvifenServerGUI gui = new ObvifenServerGUI();
    int gamePort = ObvifenServerGUITest.start(gui, "0", "", "5", true, "localhost:" + port, false);
    // Waits because the manager probes the registered port before it lists the entry.
    assertTrue(waitUntil(() -> listed(gamePort) != null));
    SmallServerInfo ssi = listed(gamePort);
    assertEquals(ServerProcess.PROTOCOL, ssi.getSmallBStageState().getProtocol());
    assertEquals(5, ssi.getSmallBStageState().getOption());
    assertTrue(printed.toString().contains(":" + gamePort + " inserted from "));
  }

  @Test
  public void registrationThatDoesNotAnswerIsNotStored() throws Exception {
    int silentPort;
    // A free port with nothing listening, so the manager's probe gets no answer.
    try (ServerSocket free = new ServerSocket(0)) {
      silentPort = free.getLocalPort();
    }
    SmallServerInfo ssi = new SmallServerInfo();
    ssi.setLabel("silent");
    // The host name is left empty; the manager takes the host from the connection.
    ssi.setHostName("");
    ssi.setPort(silentPort);
    try (Socket socket = new Socket("localhost", port)) {
      DataOutputStream out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
      out.writeByte(0);
      DataManager.outputData(out, ssi);
      out.flush();
      // Reads until the manager closes the connection, so the registration has been handled before
      // listed asks for the list.
      socket.getInputStream().readAllBytes();
    }
    assertNull(listed(silentPort));
  }

  @Test(expected = EOFException.class)
  public void unknownModeGetsNothing() throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      DataOutputStream out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
      // Mode 7 is unknown; the manager closes without writing, so readByte reaches end of stream
      // and throws EOFException.
      out.writeByte(7);
      out.flush();
      new DataInputStream(new CompressedInputStream(socket.getInputStream(), 8192)).readByte();
    }
  }

  @Test
  public void pollRewritesAChangedStateOnly() throws Exception {
    ServerProcess first = serve(0, 1, true);
    int gamePort = first.getPort();
    assertTrue(waitUntil(() -> listed(gamePort) != null));
    // The server is stopped and restarted on the same port with option 2, without registering
    // again. Only the poll can pick up the new state.
    first.stopServer();
    ServerProcess second = serve(gamePort, 2, false);
    assertTrue(waitUntil(() -> listed(gamePort).getSmallBStageState().getOption() == 2));
    String updated = "poll:localhost:" + gamePort + " is updated.";
    // 1500 ms is about five polls. Polls that see the unchanged state must not log the update
    // again.
    Thread.sleep(1500);
    assertEquals(1, count(updated));
    second.stopServer();
  }

  @Test
  public void pollRemovesAGoneServerUnlessStatic() throws Exception {
    ServerProcess server = serve(0, 3, true);
    int gamePort = server.getPort();
    assertTrue(waitUntil(() -> listed(gamePort) != null));
    // static=1 keeps the row through polls even though the stopped server no longer answers.
    execute("UPDATE obvifentest_servers SET static=1 WHERE port=" + gamePort);
    server.stopServer();
    Thread.sleep(1500);
    assertTrue(listed(gamePort) != null);
    execute("UPDATE obvifentest_servers SET static=0 WHERE port=" + gamePort);
    // Once static is back to 0, the next poll that gets no answer removes the row, and the removal
    // is logged once.
    assertTrue(waitUntil(() -> listed(gamePort) == null));
    assertEquals(1, count("poll:localhost:" + gamePort + " is removed."));
  }

  /** A game server with the bundled map, registered with the manager when register is set. */
  private static ServerProcess serve(int gamePort, int option, boolean register) throws Exception {
    // Uses the bundled map from the class path and leaves UPnP off. Its label "poll" starts the
    // messages that the tests count.
    ServerProcess server = new ServerProcess(new SimpleUserInterface(), NetworkTool.getAvailableNetworkTool());
    server.init(new BStageInfo("poll", gamePort, null, option),
        ServerInfoManagerTest.class.getClassLoader().getResource("obvifen.map"), new NullUserDataHolder());
    server.setRegisterServer(register);
    server.setServerInfoManagerAddress("localhost:" + port);
    server.start();
    return server;
  }

  /** The entry of the list reply (mode 1) for a game port, or null. */
  private static SmallServerInfo listed(int gamePort) throws Exception {
    try (Socket socket = new Socket("localhost", port)) {
      DataOutputStream out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
      out.writeByte(1);
      out.flush();
      DataInputStream in = new DataInputStream(new CompressedInputStream(socket.getInputStream(), 8192));
      SmallServerInfo found = null;
      // The mode 1 reply is an int count, then that many entries. All entries are read, and the
      // last one with the port is kept; the result is null when none has it.
      for (int n = in.readInt(); n > 0; n--) {
        SmallServerInfo ssi = DataManager.inputSmallServerInfo(in);
        if (ssi.getPort() == gamePort) {
          found = ssi;
        }
      }
      return found;
    }
  }

  private static void execute(String sql) throws Exception {
    try (Connection conn = DriverManager.getConnection(simi.getDataBaseInfo().createDSN())) {
      conn.createStatement().execute(sql);
    }
  }

  private static int count(String part) {
    // Counts occurrences with split and limit -1, as in ObvifenServerGUITest: pieces minus one.
    return printed.toString().split(Pattern.quote(part), -1).length - 1;
  }

  private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
    // Polls for up to 100 × 100 ms. An exception thrown by the condition is passed on to the test.
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Thread.sleep(100);
    }
    return condition.call();
  }
}
