package obvifen.server.util;

import obvifen.common.BUserInterface;

/**
 * Port mapping on the internet gateway, so that a server behind it can be reached.
 */
public abstract class NetworkTool {
    public static NetworkTool getAvailableNetworkTool() {
        return new ImplementNetworkTool();
    }

    public abstract boolean isSupportUPNP();

    /**
     * @return the address of this host, or null when it can not be had
     */
    public abstract String getLocalHostIP();

    /**
     * @return the external port mapped to internalPort, or 0 when mapping failed
     */
    public abstract int addPortMapping(int internalPort, BUserInterface userInterface);

    /**
     * @return true when a mapping of internalPort to this host was deleted
     */
    public abstract boolean deletePortMapping(int internalPort, BUserInterface userInterface);
}
