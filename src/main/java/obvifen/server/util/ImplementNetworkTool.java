/*
 * NetworkTool that uses UPnP internet gateway devices to map a TCP port from the router to this
 * host's IPv4 address. Each mapping call first finds the local address, then discovers gateways
 * with a 5 second timeout and uses only the first one found. It then scans the router's NAT table
 * by index for an entry matching the internal port and this host. addPortMapping reuses a matching
 * entry or adds one, returning the external port or 0. deletePortMapping removes the first
 * matching entry. No state is kept between calls.
 */
package obvifen.server.util;

import obvifen.common.BUserInterface;
import obvifen.common.SimpleUserInterface;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;

public class ImplementNetworkTool extends NetworkTool {
    @Override
    public boolean isSupportUPNP() {
        return true;
    }
    
    @Override
    public String getLocalHostIP() {
        // Covers SocketException from getByName and UnknownHostException from getLocalHost; either
        // makes the method return null.
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            // Fall back to the local host address when eth0 is missing or has no IPv4 address
            Enumeration<InetAddress> enu = (ni != null) ? ni.getInetAddresses() : null;
            InetAddress address = null;
            // Stops at the first IPv4 address. For example, if eth0 lists an IPv6 address and then
            // an IPv4 address, the second is taken; if eth0 lists only IPv6, the local host
            // address is used.
            while (enu != null && enu.hasMoreElements() && !(address instanceof Inet4Address)) {
                address = enu.nextElement();
            }
            
            String localHostIP;
            if (address instanceof Inet4Address) {
                localHostIP = address.getHostAddress();
            } else {
                localHostIP = InetAddress.getLocalHost().getHostAddress();
            }
            
            return localHostIP;
        }catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    @Override
    public int addPortMapping(int internalPort, BUserInterface userInterface) {
        
        try{
            String localHostIP = getLocalHostIP();
            // A null address is only reported and the work goes on; the comparisons below then
            // match against the text "null", which String.valueOf gives for a null reference.
            if (localHostIP == null) {
                userInterface.outputMessage("Can not get localhost IP");
            }
        
            int discoveryTimeout = 5000;
            InternetGatewayDevice[] igds = InternetGatewayDevice.getDevices(discoveryTimeout);
    
            // A null device array is treated as no gateway found, and 0 is returned at once.
            if(igds == null) {
                userInterface.outputMessage("UPNP device is not found.");
                return 0;
            }
        
            InternetGatewayDevice igd = igds[0];
            userInterface.outputMessage("Found UPNP device " + igd.getIGDRootDevice().getModelName());
        
            // The router is first asked to use the same external port; this becomes 0 if another
            // entry already holds that port.
            int externalPort = internalPort;
            int num = 0;
            
            // A null table size counts as an empty table, so the scan is skipped and a new mapping
            // is tried directly.
            Integer numInt = igd.getNatTableSize();
            if (numInt != null) {
                num = numInt;
            }
            
            for (int i=0; i < num; i++) {
                ActionResponse ar = igd.getGenericPortMappingEntry(i);

                
                // An existing entry for this port and host is reused and no new mapping is added.
                // If its external port does not parse as a number, the stack trace is printed and
                // the scan continues.
                if (ar.getOutActionArgumentValue("NewInternalPort").equals(String.valueOf(internalPort)) && 
                    ar.getOutActionArgumentValue("NewInternalClient").equals(String.valueOf(localHostIP))) {
                    String ePort = ar.getOutActionArgumentValue("NewExternalPort");
                    try {
                        userInterface.outputMessage("NAT " + ePort + " > " + internalPort + " mapped.");
                        return Integer.parseInt(ePort);
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }else {
                    
                    // For example, with internal port 30000, an entry for another host that
                    // already has external port 30000 sets externalPort to 0.
                    if (ar.getOutActionArgumentValue("NewExternalPort").equals(String.valueOf(externalPort))) {
                        externalPort = 0;
                    }
                }
            } 
        
            // The arguments are description "Obvifen", a null remote host, the internal and
            // external ports, this host's address, lease 0 and TCP.
            boolean mapped = igd.addPortMapping("Obvifen", null, internalPort, externalPort, localHostIP, 0, "TCP");
        
            if (mapped) {
                // After asking with external port 0, the table is scanned again to learn which
                // port the router chose. The scan does not stop early, so the last matching entry
                // wins; an unparsable port becomes 0.
                if (externalPort == 0) {
                    num = 0;
                    numInt = igd.getNatTableSize();
                    if (numInt != null) {
                        num = numInt;
                    }
                
                    for (int i=0; i < num; i++) {
                        ActionResponse ar = igd.getGenericPortMappingEntry(i);
                    
                        if (ar.getOutActionArgumentValue("NewInternalPort").equals(String.valueOf(internalPort)) && 
                            ar.getOutActionArgumentValue("NewInternalClient").equals(String.valueOf(localHostIP))) {
                            String ePort = ar.getOutActionArgumentValue("NewExternalPort");
                        
                            try {
                                externalPort = Integer.parseInt(ePort);
                            }catch (NumberFormatException e) {
                                externalPort = 0;
                            }
                        }
                    }
                }
            }else {
                externalPort = 0;
            }
            
            // A zero port at this point, or any IO or UPnP exception above, falls through to "NAT
            // failed" and a return value of 0.
            if (externalPort > 0) {
                userInterface.outputMessage("NAT " + externalPort + " > " + internalPort + " mapped.");
                return externalPort;
            }
        }catch (IOException ex) {
            ex.printStackTrace();
        }catch (UPNPResponseException respEx) {
            respEx.printStackTrace();
        }
        
        userInterface.outputMessage("NAT failed.");
        return 0;
    }
    
    @Override
    public boolean deletePortMapping(int internalPort, BUserInterface userInterface) {
    	// Returns true only after deleting the first entry whose internal port and client match
    	// this host. It returns false if no gateway is found, no entry matches, or an exception
    	// occurs.
    	try {
            String localHostIP = getLocalHostIP();
            if (localHostIP == null) {
                userInterface.outputMessage("Can not get localhost IP");
            }
        
            int discoveryTimeout = 5000;
            InternetGatewayDevice[] igds = InternetGatewayDevice.getDevices(discoveryTimeout);
    
            if(igds == null) {
                userInterface.outputMessage("UPNP device is not found.");
                return false;
            }
        
            InternetGatewayDevice igd = igds[0];
            userInterface.outputMessage("Found UPNP device " + igd.getIGDRootDevice().getModelName());

            int externalPort = internalPort;
            int num = 0;
            
            Integer numInt = igd.getNatTableSize();
            if (numInt != null) {
                num = numInt;
            }
            
            for (int i=0; i < num; i++) {
                ActionResponse ar = igd.getGenericPortMappingEntry(i);

                if (ar.getOutActionArgumentValue("NewInternalPort").equals(String.valueOf(internalPort)) && 
                    ar.getOutActionArgumentValue("NewInternalClient").equals(String.valueOf(localHostIP))) {
                    String ePort = ar.getOutActionArgumentValue("NewExternalPort");
                    try {
                    	externalPort = Integer.parseInt(ePort);
                        // The mapping is deleted by its external port with a null remote host, the
                        // same key addPortMapping used when creating it.
                        igd.deletePortMapping(null, externalPort, "TCP");
                        userInterface.outputMessage("NAT " + externalPort + " > " + internalPort + " deleted.");
                        return true;
                    }catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (IOException ex) {
            ex.printStackTrace();
        }catch (UPNPResponseException respEx) {
            respEx.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Manual trial that maps port 30000, prints the external port, then deletes the mapping.
     */
    public static void main(String[] args) {
        SimpleUserInterface ui = new SimpleUserInterface();
        ImplementNetworkTool nt = new ImplementNetworkTool();
        ui.setOutputDate(true);
        // The printed value is 0 when mapping failed.
        int p = nt.addPortMapping(30000, ui);
        System.out.println(p);
        nt.deletePortMapping(30000, ui);
    }
}
