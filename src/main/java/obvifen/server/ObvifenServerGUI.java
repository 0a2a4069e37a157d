/*
 * Swing main window of the server, built around one shared BUserInterfacePanel that shows
 * translated menu labels and status messages. A "start" command stops any running ServerProcess,
 * asks the modal configuration dialog for settings, then creates, initialises, configures and
 * starts a new ServerProcess. At most one ServerProcess is held at a time. The NetworkTool chosen
 * at construction goes both to the dialog, as its UPnP-support flag, and to every ServerProcess.
 */
package obvifen.server;

import obvifen.common.BUserInterfacePanel;
import obvifen.common.util.HelpPanel;
import obvifen.server.util.NetworkTool;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ObvifenServerGUI
						extends JFrame
						implements ActionListener {
	private BUserInterfacePanel userinterface;
	/**
	 * Null whenever no server is running: it is cleared on stop, on restart and when init throws.
	 */
	private ServerProcess serverProcess;
	private ServerConfigurationInfoDialog serverConfigurationInfoDialog;
	private UserDataHolder userDataHolder;
	/**
	 * Stays null when its text resource is absent from the class path; the menu item is still
	 * shown but then does nothing.
	 */
	private HelpPanel panelHelp;
	private HelpPanel upnplibHelp;
	private NetworkTool networkTool;
	
	public ObvifenServerGUI() {
		super("ObvifenServerGUI");
		
		setSize(400, 400);
		
        userinterface = new BUserInterfacePanel();
		userinterface.setOutputDate(true);
        
		networkTool = NetworkTool.getAvailableNetworkTool();
		serverConfigurationInfoDialog = new ServerConfigurationInfoDialog(this, userinterface, networkTool.isSupportUPNP());
		// The same holder instance is handed to every ServerProcess started from this window.
		userDataHolder = new NullUserDataHolder();
		
		// Must run after userinterface exists, because the menu labels are translated through it.
		makeLayout();
	}

	private void makeLayout() {
        URL helpURL = getClass().getClassLoader().
        	getResource("help_server.utf8.txt");
        if (helpURL != null) {
            panelHelp = new HelpPanel("Obvifen server help", helpURL);
        }
        
        URL upnplibURL = getClass().getClassLoader().
    		getResource("license-upnplib.txt");
        if (upnplibURL != null) {
        	upnplibHelp = new HelpPanel("license-upnplib", upnplibURL);
        }
        
        JMenuBar menuBar = new JMenuBar();
        JMenu menuServer = new JMenu(userinterface.translate("server"));
        
        JMenuItem itemStart = new JMenuItem(userinterface.translate("start"));
        JMenuItem itemStop = new JMenuItem(userinterface.translate("stop"));
        
        // The action commands stay untranslated keys, so actionPerformed can match them whatever
        // language the labels use.
        itemStart.setActionCommand("start");
        itemStop.setActionCommand("stop");
        
        itemStart.addActionListener(this);
        itemStop.addActionListener(this);
        
        menuServer.add(itemStart);
        menuServer.add(itemStop);
        
        menuBar.add(menuServer);
        
        JMenu help = new JMenu(userinterface.translate("help"));
        
        JMenuItem aboutItem = new JMenuItem(userinterface.translate("help"));
        aboutItem.setActionCommand("help");
        aboutItem.addActionListener(this);
        
        JMenuItem upnplibItem = new JMenuItem("UPNPLib license");
        upnplibItem.setActionCommand("upnplib");
        upnplibItem.addActionListener(this);

        help.add(aboutItem);
        help.add(upnplibItem);
        
        menuBar.add(help);
        setJMenuBar(menuBar);
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Weights of 1.0 with fill BOTH make the single panel take all extra space when the frame
        // is resized.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 2;
        
        gbl.setConstraints(userinterface, gbc);
        
        gbc.anchor = GridBagConstraints.CENTER;
        getContentPane().setLayout(gbl);
        getContentPane().add(userinterface);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("start")) {
			// The old server is stopped before the dialog is shown, so cancelling a restart leaves
			// no server running.
			if (serverProcess != null) {
				serverProcess.stopServer();
				userinterface.outputMessage("Server stoped.");
				serverProcess = null;
			}
			
			// Blocks until the modal dialog is hidden; null means Cancel or a closed window.
			ServerConfigurationInfo sci = serverConfigurationInfoDialog.inputServerConfigurationInfo();
			if (sci == null) {
				return;
			}
			
			BStageInfo bstageInfo = sci.getBStageInfo();

			if (bstageInfo == null) {
				return;
			}
		
	        // Created before init so either init overload can be called on it; on failure the
	        // reference is dropped again.
	        serverProcess = new ServerProcess(userinterface, networkTool);
	        
	        try {
	            // Without a map file name, the map bundled on the class path as obvifen.map is
	            // used.
	            if (bstageInfo.getMapFileName() == null) {
	                URL mapFileURL = getClass().getClassLoader().
	                	getResource("obvifen.map");
	                serverProcess.init(bstageInfo,
	                				mapFileURL,
	                				userDataHolder);
	            } else {
	                serverProcess.init(bstageInfo, userDataHolder);
	            }
	        } catch (Exception exc) {
	            userinterface.outputMessage(exc.getMessage());
	            exc.printStackTrace();
	            serverProcess = null;
	
	            return;
	        }
	        
	        // The settings are applied after a successful init and before start().
	        serverProcess.setRegisterServer(sci.isRegisterServer());
	        serverProcess.setUseUPNP(sci.isUseUPNP());
	        serverProcess.setServerInfoManagerAddress(sci.getServerInfoManagerAddress());
	        serverProcess.start();
	        userinterface.outputMessage("Server started.");
	        // The port is read after start() and printed.
	        userinterface.outputMessage("Port : " + serverProcess.getPort());
		}else if (e.getActionCommand().equals("stop")){
			if (serverProcess != null) {
				serverProcess.stopServer();
				userinterface.outputMessage("Server stoped.");
				serverProcess = null;
			}else {
				// Stop with no running server only reports it.
				userinterface.outputMessage("Server did not started.");
			}
		}else if (e.getActionCommand().equals("help") &&
					panelHelp != null) {
			panelHelp.setVisible(true);
		}else if (e.getActionCommand().equals("upnplib") &&
				upnplibHelp != null) {
			upnplibHelp.setVisible(true);
		}
	}
	
    public static void main(String[] args) {        
    	ObvifenServerGUI bstageServerGUI = new ObvifenServerGUI();
    	// EXIT_ON_CLOSE ends the JVM when the main window is closed.
    	bstageServerGUI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	bstageServerGUI.setVisible(true);
    }
}
