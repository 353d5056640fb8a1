/*
 * Starts the program by creating the SpamGui window and showing it.
 */
package spam;

import spam.gui.SpamGui;

public class SpamMain {
	public static void main(String[] args) {		
		SpamGui spam = new SpamGui();
		spam.setVisible(true);
	}
}
