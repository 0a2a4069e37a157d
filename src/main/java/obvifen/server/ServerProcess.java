package obvifen.server;

import obvifen.common.BUserInterface;
import obvifen.common.DataManager;
import obvifen.common.serverinfo.SmallBStageState;
import obvifen.common.serverinfo.SmallServerInfo;
import obvifen.common.util.CompressedOutputStream;
import obvifen.server.util.NetworkTool;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * One game server started from the window. The game play itself is not part of this project: this
 * server reads its map, holds its port and answers every connection with its SmallBStageState, maps
 * the port through UPnP and registers with a ServerInfoManager when asked to.
 */
public class ServerProcess implements Runnable {
	/**
	 * The protocol name of the state that this server reports.
	 */
	public static final String PROTOCOL = "Obvifen";

	private BUserInterface userinterface;
	private NetworkTool networkTool;
	private BStageInfo bstageInfo;
	private ServerSocket serverSocket;
	private boolean registerServer;
	private boolean useUPNP;
	private String serverInfoManagerAddress;
	private int externalPort;
	private Thread thread;

	public ServerProcess(BUserInterface userinterface, NetworkTool networkTool) {
		this.userinterface = userinterface;
		this.networkTool = networkTool;
	}

	/**
	 * Reads the map and binds the port of bstageInfo.
	 */
	public void init(BStageInfo bstageInfo, URL mapFileURL, UserDataHolder userDataHolder) throws IOException {
		if (mapFileURL == null) {
			throw new FileNotFoundException("obvifen.map is not found.");
		}
		mapFileURL.openStream().close();
		this.bstageInfo = bstageInfo;
		serverSocket = new ServerSocket(bstageInfo.getPort());
	}

	/**
	 * The same with the map file that bstageInfo names.
	 */
	public void init(BStageInfo bstageInfo, UserDataHolder userDataHolder) throws IOException {
		init(bstageInfo, new File(bstageInfo.getMapFileName()).toURI().toURL(), userDataHolder);
	}

	public void setRegisterServer(boolean registerServer) {
		this.registerServer = registerServer;
	}

	public void setUseUPNP(boolean useUPNP) {
		this.useUPNP = useUPNP;
	}

	public void setServerInfoManagerAddress(String serverInfoManagerAddress) {
		this.serverInfoManagerAddress = serverInfoManagerAddress;
	}

	public void start() {
		if (useUPNP) {
			externalPort = networkTool.addPortMapping(getPort(), userinterface);
		}
		thread = new Thread(this, "ServerProcess " + getPort());
		thread.start();
		if (registerServer) {
			registerServer();
		}
	}

	/**
	 * Greets every connection with this server's state until stopServer closes the port.
	 */
	public void run() {
		SmallBStageState state = new SmallBStageState();
		state.setProtocol(PROTOCOL);
		state.setOption(bstageInfo.getOption());
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				DataOutputStream out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
				DataManager.outputData(out, state);
				out.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends mode 0 and this server's SmallServerInfo to the ServerInfoManager, which takes the host
	 * name from the connection and probes the port given: the mapped one when there is one.
	 */
	private void registerServer() {
		SmallServerInfo ssi = new SmallServerInfo();
		ssi.setLabel(bstageInfo.getLabel());
		ssi.setHostName("");
		ssi.setPort(externalPort > 0 ? externalPort : getPort());
		String[] address = serverInfoManagerAddress.split(":");
		try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]))) {
			DataOutputStream out = new DataOutputStream(new CompressedOutputStream(socket.getOutputStream(), 8192));
			out.writeByte(0);
			DataManager.outputData(out, ssi);
			out.flush();
		} catch (IOException | RuntimeException e) {
			userinterface.outputMessage("Registration to " + serverInfoManagerAddress + " failed: " + e);
		}
	}

	/**
	 * Closes the port, waits until it is free again, and deletes the mapping that start made.
	 */
	public void stopServer() {
		try {
			serverSocket.close();
			thread.join();
		} catch (IOException | InterruptedException e) {
		}
		if (externalPort > 0) {
			networkTool.deletePortMapping(getPort(), userinterface);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}
}
