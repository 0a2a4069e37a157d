package obvifen.common;

import java.util.ResourceBundle;

/**
 * Where a part of the program reports to the user: the server window or the console.
 */
public interface BUserInterface {
	void outputMessage(String message);

	/**
	 * The English text for a key from obvifen.properties on the class path; a key it lacks comes
	 * back as it is.
	 */
	default String translate(String key) {
		ResourceBundle bundle = ResourceBundle.getBundle("obvifen");
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
