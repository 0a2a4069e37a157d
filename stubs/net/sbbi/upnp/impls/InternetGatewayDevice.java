/*
 * Imitates a gateway's port-mapping table with one static list shared by every instance in the
 * JVM, locking that list on each access and sending nothing over the network.
 */
package net.sbbi.upnp.impls;

import net.sbbi.upnp.devices.RootDevice;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for UPnPLib's InternetGatewayDevice and for the gateway itself: discovery finds one
 * pretend gateway, whose port-mapping table is kept in memory, one table per JVM. Nothing here goes
 * on the network.
 */
public class InternetGatewayDevice {
    private static final List<ActionResponse> TABLE = new ArrayList<>();

    /**
     * The timeout is ignored, and a fresh device is returned at once without any network search,
     * unlike UPnPLib, which runs discovery on the network.
     */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        return new InternetGatewayDevice[] {new InternetGatewayDevice()};
    }

    public RootDevice getIGDRootDevice() {
        return new RootDevice("Obvifen stand-in gateway");
    }

    public Integer getNatTableSize() throws IOException, UPNPResponseException {
        synchronized (TABLE) {
            return TABLE.size();
        }
    }

    public ActionResponse getGenericPortMappingEntry(int index) throws IOException, UPNPResponseException {
        synchronized (TABLE) {
            return TABLE.get(index);
        }
    }

    /**
     * Maps externalPort to internalPort of internalClient. External port 0 takes a free one of the
     * gateway's choice; a taken one is refused.
     */
    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
            String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
        synchronized (TABLE) {
            if (externalPort == 0) {
                externalPort = internalPort;
                while (find(externalPort, protocol) != null) {
                    externalPort++;
                }
            } else if (find(externalPort, protocol) != null) {
                return false;
            }
            Map<String, String> entry = new HashMap<>();
            entry.put("NewExternalPort", String.valueOf(externalPort));
            entry.put("NewInternalPort", String.valueOf(internalPort));
            entry.put("NewInternalClient", String.valueOf(internalClient));
            entry.put("NewProtocol", protocol);
            TABLE.add(new ActionResponse(entry));
            return true;
        }
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        synchronized (TABLE) {
            return TABLE.remove(find(externalPort, protocol));
        }
    }

    private static ActionResponse find(int externalPort, String protocol) {
        for (ActionResponse entry : TABLE) {
            if (entry.getOutActionArgumentValue("NewExternalPort").equals(String.valueOf(externalPort))
                    && entry.getOutActionArgumentValue("NewProtocol").equals(protocol)) {
                return entry;
            }
        }
        return null;
    }
}
