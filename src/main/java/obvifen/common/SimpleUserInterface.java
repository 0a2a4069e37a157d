package obvifen.common;

import java.util.Date;

/**
 * BUserInterface on the console: each message is a line on System.out.
 */
public class SimpleUserInterface implements BUserInterface {
	private boolean outputDate;

	/**
	 * Puts the date and time before each message when true.
	 */
	public void setOutputDate(boolean outputDate) {
		this.outputDate = outputDate;
	}

	public void outputMessage(String message) {
		System.out.println((outputDate ? String.format("%tF %<tT ", new Date()) : "") + message);
	}
}
