/*
 * Tests ImplementNetworkTool against the gateway that InternetGatewayDevice.getDevices(0) finds.
 * The library is also used directly, to hold a foreign mapping and to read the NAT table. Each
 * test uses its own port (30000, 30010, 30020 or 30030) so that mappings left by one test do not
 * change another's result.
 */
package obvifen.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import obvifen.common.SimpleUserInterface;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;

import net.sbbi.upnp.impls.InternetGatewayDevice;

import org.junit.Test;

/**
 * Port mapping through ImplementNetworkTool on the stand-in gateway of stubs/.
 */
public class ImplementNetworkToolTest {
    private ImplementNetworkTool nt = new ImplementNetworkTool();
    private SimpleUserInterface ui = new SimpleUserInterface();

    @Test
    public void trialMapsPrintsAndDeletes() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main reports to System.out, so the output is captured, and the finally block restores
        // the console for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            ImplementNetworkTool.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String out = printed.toString();
        assertTrue(out, out.contains("Found UPNP device"));
        // The line after "mapped." is the port that main printed, i.e. what addPortMapping
        // returned.
        assertTrue(out, out.contains("NAT 30000 > 30000 mapped.\n30000\n"));
        assertTrue(out, out.contains("NAT 30000 > 30000 deleted."));
    }

    @Test
    public void takenExternalPortGetsGatewaysChoiceAndRemappingReturnsIt() throws Exception {
        InternetGatewayDevice igd = InternetGatewayDevice.getDevices(0)[0];
        // Another host already holds external port 30010, so the tool's mapping must get a
        // different port chosen by the gateway.
        igd.addPortMapping("other", null, 30010, 30010, "other-host", 0, "TCP");
        try {
            int externalPort = nt.addPortMapping(30010, ui);
            assertNotEquals(0, externalPort);
            assertNotEquals(30010, externalPort);
            // Asking again for the same internal port returns the existing mapping's port rather
            // than 0 or a new one.
            assertEquals(externalPort, nt.addPortMapping(30010, ui));
            assertTrue(nt.deletePortMapping(30010, ui));
        } finally {
            // Removes the foreign mapping even when an assertion failed.
            igd.deletePortMapping(null, 30010, "TCP");
        }
    }

    @Test
    public void mappingNamesThisHostsIPv4Address() throws Exception {
        InternetGatewayDevice igd = InternetGatewayDevice.getDevices(0)[0];
        assertEquals(30030, nt.addPortMapping(30030, ui));
        // Takes the newest mapping to be the last entry of the NAT table (index size − 1).
        String client = igd.getGenericPortMappingEntry(igd.getNatTableSize() - 1)
                .getOutActionArgumentValue("NewInternalClient");
        assertTrue(nt.deletePortMapping(30030, ui));
        assertTrue(client, InetAddress.getByName(client) instanceof Inet4Address);
    }

    @Test
    public void deletingWithoutMappingReturnsFalse() {
        // Port 30020 is never mapped by any test, so there is nothing to delete.
        assertFalse(nt.deletePortMapping(30020, ui));
    }
}
