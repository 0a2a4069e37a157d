package obvifen.common;

import obvifen.common.serverinfo.SmallBStageState;
import obvifen.common.serverinfo.SmallServerInfo;
import obvifen.common.util.CompressedInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;

/**
 * The wire format of the server list, and the probe that asks a game server for its state.
 * A SmallBStageState is the protocol (UTF) and the option (int); a SmallServerInfo is id, label,
 * host name, port, whether a state follows, and the state; a collection is its count, then each.
 */
public class DataManager {
	private static final DataManager dataManager = new DataManager();

	public static DataManager getAvailableDataManager() {
		return dataManager;
	}

	/**
	 * Connects to a game server, which answers every connection with its state, and reads that state.
	 * 
	 * @throws IOException when nothing answers within the timeout (ms)
	 */
	public static SmallBStageState getSmallBStageState(String hostName, int port, int timeout) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostName, port), timeout);
			socket.setSoTimeout(timeout);
			return inputSmallBStageState(new DataInputStream(new CompressedInputStream(socket.getInputStream(), 8192)));
		}
	}

	public static SmallBStageState inputSmallBStageState(DataInputStream in) throws IOException {
		SmallBStageState sbs = new SmallBStageState();
		sbs.setProtocol(in.readUTF());
		sbs.setOption(in.readInt());
		return sbs;
	}

	public static void outputData(DataOutputStream out, SmallBStageState sbs) throws IOException {
		out.writeUTF(sbs.getProtocol());
		out.writeInt(sbs.getOption());
	}

	public static SmallServerInfo inputSmallServerInfo(DataInputStream in) throws IOException {
		SmallServerInfo ssi = new SmallServerInfo();
		ssi.setId(in.readInt());
		ssi.setLabel(in.readUTF());
		ssi.setHostName(in.readUTF());
		ssi.setPort(in.readInt());
		if (in.readBoolean()) {
			ssi.setSmallBStageState(inputSmallBStageState(in));
		}
		return ssi;
	}

	public static void outputData(DataOutputStream out, SmallServerInfo ssi) throws IOException {
		out.writeInt(ssi.getId());
		out.writeUTF(ssi.getLabel());
		out.writeUTF(ssi.getHostName());
		out.writeInt(ssi.getPort());
		out.writeBoolean(ssi.getSmallBStageState() != null);
		if (ssi.getSmallBStageState() != null) {
			outputData(out, ssi.getSmallBStageState());
		}
	}

	public static void outputData(DataOutputStream out, Collection<SmallServerInfo> sies) throws IOException {
		out.writeInt(sies.size());
		for (SmallServerInfo ssi : sies) {
			outputData(out, ssi);
		}
	}
}
