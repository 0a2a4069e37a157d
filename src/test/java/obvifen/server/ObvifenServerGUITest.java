/*
 * Drives ObvifenServerGUI the way a user would. Tests call actionPerformed with the commands
 * "start", "stop", "help" and "upnplib", find the modal dialog among the visible windows, and fill
 * its fields by walking the component tree. Results are read back from the window's text area.
 * waitFor polls that text because messages may arrive after the action returns. The helpers start,
 * openDialog, text and waitFor are not private because ServerInfoManagerTest also starts servers
 * through the window.
 */
package obvifen.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvifen.common.DataManager;
import obvifen.common.serverinfo.SmallBStageState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The server window's jobs, driven through its menu actions and its real modal dialog (needs a
 * display: Xvfb in .ci/run).
 */
public class ObvifenServerGUITest {

	@Test
	public void startProbeRestartAndStop() throws Exception {
		ObvifenServerGUI gui = new ObvifenServerGUI();
		// Port "0" takes any free port, an empty map takes the bundled one, option 7, no
		// registration, UPnP on.
		int port = start(gui, "0", "", "7", false, "", true);
		// The test expects the gateway here to map the bound port to the same external port.
		assertTrue(waitFor(gui, "NAT " + port + " > " + port + " mapped."));
		// Probes the server as a client would, with 5000 ms for both connecting and reading.
		SmallBStageState state = DataManager.getSmallBStageState("localhost", port, 5000);
		assertEquals(ServerProcess.PROTOCOL, state.getProtocol());
		assertEquals(7, state.getOption());

		// Start again stops the running server first; Cancel then starts nothing.
		click(openDialog(gui), JButton.class, 1);
		// Pressing Cancel (the second JButton in component order) must still stop the old server,
		// and stopping also deletes its UPnP mapping.
		assertTrue(waitFor(gui, "Server stoped."));
		assertTrue(waitFor(gui, "NAT " + port + " > " + port + " deleted."));
		assertClosed(port);
		// Stop with nothing running only reports that no server was started.
		action(gui, "stop");
		assertTrue(waitFor(gui, "Server did not started."));
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts occurrences: "x
		// Server started. y" gives 2 pieces, so 1 start.
		assertEquals(1, text(gui).split("Server started.", -1).length - 1);
	}

	@Test
	public void closingTheDialogAfterAnEarlierOKStartsNothing() throws Exception {
		ObvifenServerGUI gui = new ObvifenServerGUI();
		start(gui, "0", "", "0", false, "", false);
		JDialog dialog = openDialog(gui);
		// Sends the same WINDOW_CLOSING a close box would. No new server may start from the
		// earlier OK, so the result of the earlier dialog must not carry over.
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertTrue(waitFor(gui, "Server stoped."));
		action(gui, "stop");
		assertTrue(waitFor(gui, "Server did not started."));
	}

	@Test
	public void badEntryKeepsDialogOpenAndMissingMapStartsNothing() throws Exception {
		ObvifenServerGUI gui = new ObvifenServerGUI();
		JDialog dialog = openDialog(gui);
		// A port that is not a number makes the panel return null, so the dialog must stay open
		// for another try.
		fill(dialog, "not a port", "", "0", false, "", false);
		click(dialog, JButton.class, 0);
		assertTrue(waitFor(gui, "must be numbers"));
		assertTrue(dialog.isVisible());

		// A second try in the same dialog: the map path does not exist, so init fails and the
		// window shows a message naming the file.
		fill(dialog, "0", "no-such-dir/missing.map", "0", false, "", false);
		click(dialog, JButton.class, 0);
		assertTrue(waitFor(gui, "missing.map"));
		action(gui, "stop");
		assertTrue(waitFor(gui, "Server did not started."));
		// Neither try started a server.
		assertFalse(text(gui).contains("Server started."));
	}

	@Test
	public void helpAndLicenseOpenTheirTexts() throws Exception {
		ObvifenServerGUI gui = new ObvifenServerGUI();
		// Each command opens a HelpPanel frame, which shownText finds by its title.
		action(gui, "help");
		action(gui, "upnplib");
		assertTrue(shownText("Obvifen server help").contains("Server > Start"));
		assertTrue(shownText("license-upnplib").contains("Apache Software License"));
	}

	/**
	 * Server > Start, fills the dialog and presses OK.
	 * 
	 * @return the port that the window reports
	 */
	public static int start(ObvifenServerGUI gui, String port, String map, String option, boolean register,
			String address, boolean upnp) throws Exception {
		JDialog dialog = openDialog(gui);
		fill(dialog, port, map, option, register, address, upnp);
		click(dialog, JButton.class, 0);
		assertTrue(waitFor(gui, "Server started."));
		assertTrue(waitFor(gui, "Port : "));
		// Keeps the last match, because the text area collects messages from earlier starts. After
		// ports 40001 and then 40002 it returns 40002.
		Matcher m = Pattern.compile("Port : (\\d+)").matcher(text(gui));
		int last = 0;
		while (m.find()) {
			last = Integer.parseInt(m.group(1));
		}
		return last;
	}

	static JDialog openDialog(ObvifenServerGUI gui) throws Exception {
		// invokeLater, not invokeAndWait: a modal dialog blocks actionPerformed on the event
		// thread until it closes, so waiting here would hang.
		SwingUtilities.invokeLater(() -> gui.actionPerformed(new ActionEvent(gui, 0, "start")));
		// Polls for up to 100 × 100 ms and takes the first visible JDialog it finds.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the start dialog did not open");
	}

	private static void fill(JDialog dialog, String port, String map, String option, boolean register,
			String address, boolean upnp) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Indices follow the panel's rows. Text fields are 0 label (left as is), 1 port, 2
			// map, 3 option, 4 address. Check boxes are 0 register, 1 UPnP.
			List<JTextField> fields = find(dialog, JTextField.class);
			fields.get(1).setText(port);
			fields.get(2).setText(map);
			fields.get(3).setText(option);
			fields.get(4).setText(address);
			List<JCheckBox> boxes = find(dialog, JCheckBox.class);
			boxes.get(0).setSelected(register);
			boxes.get(1).setSelected(upnp);
		});
	}

	private static void click(Container c, Class<? extends AbstractButton> type, int index) throws Exception {
		// doClick fires the button's listeners as a real press would, on the event thread.
		SwingUtilities.invokeAndWait(() -> find(c, type).get(index).doClick());
	}

	private static void action(ObvifenServerGUI gui, String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.actionPerformed(new ActionEvent(gui, 0, command)));
	}

	/**
	 * Depth-first, each component before its children, so the indices follow the order of the add
	 * calls.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	static String text(Container c) {
		// The first JTextArea in the tree. In the server window it holds the messages; in a
		// HelpPanel it holds the shown text.
		return find(c, JTextArea.class).get(0).getText();
	}

	static boolean waitFor(ObvifenServerGUI gui, String part) throws InterruptedException {
		// Up to 100 × 100 ms, then checks once more so the result matches the final text.
		for (int i = 0; i < 100 && !text(gui).contains(part); i++) {
			Thread.sleep(100);
		}
		return text(gui).contains(part);
	}

	private static String shownText(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f.getTitle().equals(title) && f.isVisible()) {
				return text(f);
			}
		}
		// An empty string when no visible frame has that title, so the contains assertions fail
		// instead of throwing.
		return "";
	}

	private static void assertClosed(int port) {
		// A refused connection or a 1000 ms timeout throws IOException, which is the expected
		// result; any answer fails the test.
		try {
			DataManager.getSmallBStageState("localhost", port, 1000);
			fail("port " + port + " still answers");
		} catch (IOException expected) {
		}
	}
}
