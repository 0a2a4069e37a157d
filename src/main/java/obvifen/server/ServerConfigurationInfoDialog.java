/*
 * Turns ServerConfigurationInfoPanel into a blocking prompt. inputServerConfigurationInfo clears
 * the stored result and shows the modal dialog. The button handler fills in the result and hides
 * the dialog, and the call then returns that result.
 */
package obvifen.server;

import obvifen.common.BUserInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Modal dialog that collects a ServerConfigurationInfo from the panel. Closing it by its window
 * gives null, as Cancel does.
 */
class ServerConfigurationInfoDialog extends JDialog
	implements ActionListener {
	
	private ServerConfigurationInfoPanel serverConfigurationInfoPanel;
	/**
	 * Result of the current prompt, reset to null at the start of each
	 * inputServerConfigurationInfo call.
	 */
	private ServerConfigurationInfo serverConfigurationInfo;
	
	public ServerConfigurationInfoDialog(JFrame frame,
										BUserInterface userinterface,
										boolean supportUPNP) {
		// Modal with the frame as owner, so setVisible(true) does not return until the dialog is
		// hidden.
		super(frame, true);
		setTitle("Obvifen ServerInfoConfigurationInfoDialog");
		setSize(400, 300);
		
		serverConfigurationInfoPanel = new ServerConfigurationInfoPanel(userinterface, supportUPNP);
		
		makeLayout();
	}

	private void makeLayout() {
		// The buttons belong to the panel; the dialog only attaches itself as their listener.
		JButton buttonOK = serverConfigurationInfoPanel.getButtonOK();
		JButton buttonCancel = serverConfigurationInfoPanel.getButtonCancel();
		
		buttonOK.setActionCommand("ok");
		buttonCancel.setActionCommand("cancel");
		
		buttonOK.addActionListener(this);
        buttonCancel.addActionListener(this);
		
		getContentPane().add(serverConfigurationInfoPanel);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ok")) {
			ServerConfigurationInfo sci = serverConfigurationInfoPanel.getServerConfigurationInfo();
			
			// A null result from the panel leaves the dialog open, so OK does nothing until the
			// panel yields a configuration.
			if (sci != null) {
				serverConfigurationInfo = sci;
				setVisible(false);
			}
		}else if (e.getActionCommand().equals("cancel")) {
			serverConfigurationInfo = null;
			setVisible(false);
		}
	}
	
	public ServerConfigurationInfo
							inputServerConfigurationInfo() {
		// Blocks until OK, Cancel or the window's close box hides the modal dialog.
		serverConfigurationInfo = null;
		setVisible(true);
		return serverConfigurationInfo;
	}
}
