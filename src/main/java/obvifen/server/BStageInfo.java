package obvifen.server;

/**
 * The settings of one game server: its label, its port (0 takes any free one), its map file (null
 * takes the bundled obvifen.map) and the option it reports in its state.
 */
public class BStageInfo {
	private String label;
	private int port;
	private String mapFileName;
	private int option;

	public BStageInfo(String label, int port, String mapFileName, int option) {
		this.label = label;
		this.port = port;
		this.mapFileName = mapFileName;
		this.option = option;
	}

	public String getLabel() {
		return label;
	}

	public int getPort() {
		return port;
	}

	public String getMapFileName() {
		return mapFileName;
	}

	public int getOption() {
		return option;
	}
}
