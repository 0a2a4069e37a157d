package obvifen.common;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * BUserInterface in a window: the messages are lines of a text area in a scroll pane.
 */
public class BUserInterfacePanel extends JPanel implements BUserInterface {
	private JTextArea textArea = new JTextArea();
	private boolean outputDate;

	public BUserInterfacePanel() {
		super(new BorderLayout());
		textArea.setEditable(false);
		add(new JScrollPane(textArea));
	}

	/**
	 * Puts the date and time before each message when true.
	 */
	public void setOutputDate(boolean outputDate) {
		this.outputDate = outputDate;
	}

	public void outputMessage(String message) {
		textArea.append((outputDate ? String.format("%tF %<tT ", new Date()) : "") + message + "\n");
	}
}
