/*
 * A mutable holder that DataManager fills and writes field by field, in the order id, label, host
 * name, port, then the state.
 */
package obvifen.common.serverinfo;

/**
 * One entry of the server list: where a game server is and, once probed, its state.
 */
public class SmallServerInfo {
	private int id;
	private String label;
	private String hostName;
	private int port;
	/**
	 * Null until a probe has filled it in; for null, DataManager writes a false flag and no state.
	 */
	private SmallBStageState smallBStageState;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public SmallBStageState getSmallBStageState() {
		return smallBStageState;
	}

	public void setSmallBStageState(SmallBStageState smallBStageState) {
		this.smallBStageState = smallBStageState;
	}
}
