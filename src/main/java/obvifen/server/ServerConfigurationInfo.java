package obvifen.server;

/**
 * What the start dialog collects: the BStageInfo, whether to register with a ServerInfoManager at
 * serverInfoManagerAddress ("host:port"), and whether to map the port through UPnP.
 */
public class ServerConfigurationInfo {
	private BStageInfo bstageInfo;
	private boolean registerServer;
	private boolean useUPNP;
	private String serverInfoManagerAddress;

	public ServerConfigurationInfo(BStageInfo bstageInfo, boolean registerServer, boolean useUPNP,
									String serverInfoManagerAddress) {
		this.bstageInfo = bstageInfo;
		this.registerServer = registerServer;
		this.useUPNP = useUPNP;
		this.serverInfoManagerAddress = serverInfoManagerAddress;
	}

	public BStageInfo getBStageInfo() {
		return bstageInfo;
	}

	public boolean isRegisterServer() {
		return registerServer;
	}

	public boolean isUseUPNP() {
		return useUPNP;
	}

	public String getServerInfoManagerAddress() {
		return serverInfoManagerAddress;
	}
}
