package obvifen.server;

import obvifen.common.BUserInterface;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of a ServerConfigurationInfo, with the OK and Cancel buttons that the dialog listens to.
 * An empty map file takes the bundled map. The UPnP box is disabled when UPnP is not supported.
 */
class ServerConfigurationInfoPanel extends JPanel {
	private BUserInterface userinterface;
	private JTextField fieldLabel = new JTextField("Obvifen server");
	private JTextField fieldPort = new JTextField("9410");
	private JTextField fieldMapFileName = new JTextField();
	private JTextField fieldOption = new JTextField("0");
	private JCheckBox checkRegisterServer = new JCheckBox();
	private JTextField fieldServerInfoManagerAddress = new JTextField("localhost:9411");
	private JCheckBox checkUseUPNP = new JCheckBox();
	private JButton buttonOK;
	private JButton buttonCancel;

	public ServerConfigurationInfoPanel(BUserInterface userinterface, boolean supportUPNP) {
		super(new GridLayout(0, 2));
		this.userinterface = userinterface;
		checkUseUPNP.setEnabled(supportUPNP);
		buttonOK = new JButton(userinterface.translate("ok"));
		buttonCancel = new JButton(userinterface.translate("cancel"));

		addRow("label", fieldLabel);
		addRow("port", fieldPort);
		addRow("map", fieldMapFileName);
		addRow("option", fieldOption);
		addRow("register", checkRegisterServer);
		addRow("address", fieldServerInfoManagerAddress);
		addRow("upnp", checkUseUPNP);
		add(buttonOK);
		add(buttonCancel);
	}

	private void addRow(String key, JComponent field) {
		add(new JLabel(userinterface.translate(key)));
		add(field);
	}

	public JButton getButtonOK() {
		return buttonOK;
	}

	public JButton getButtonCancel() {
		return buttonCancel;
	}

	/**
	 * @return the entered configuration, or null after reporting a port or option that is not a number
	 */
	public ServerConfigurationInfo getServerConfigurationInfo() {
		String mapFileName = fieldMapFileName.getText().trim();
		try {
			BStageInfo bstageInfo = new BStageInfo(fieldLabel.getText(),
					Integer.parseInt(fieldPort.getText().trim()),
					mapFileName.isEmpty() ? null : mapFileName,
					Integer.parseInt(fieldOption.getText().trim()));
			return new ServerConfigurationInfo(bstageInfo, checkRegisterServer.isSelected(),
					checkUseUPNP.isSelected(), fieldServerInfoManagerAddress.getText().trim());
		} catch (NumberFormatException e) {
			userinterface.outputMessage("Port and option must be numbers: " + e.getMessage());
			return null;
		}
	}
}
