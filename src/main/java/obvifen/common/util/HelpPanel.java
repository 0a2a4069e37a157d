package obvifen.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows a UTF-8 text read from a URL. Closing it hides it.
 */
public class HelpPanel extends JFrame {
	public HelpPanel(String title, URL text) {
		super(title);
		setSize(500, 400);
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		try (InputStream in = text.openStream()) {
			textArea.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			textArea.setText(e.getMessage());
		}
		getContentPane().add(new JScrollPane(textArea));
	}
}
