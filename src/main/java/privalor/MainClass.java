/*
 * Starts the standalone application: it sets the locale from the saved "lang" setting (default
 * "en") with no fi/sv check, resets exercise information, then opens the main window and its
 * welcome view. Any exception is only printed.
 */
package privalor;

import java.util.Locale;

import javax.swing.text.html.parser.ParserDelegator;

import privalor.exercises.SubmittableExercise;
import privalor.gui.MainWindow;

/**
 * Entry point of the standalone application.
 */
public class MainClass {
	
	public static void main(String[] args) {
		try {
			new ParserDelegator();
			SubmittableExercise.resetInformation();
			Locale.setDefault(new Locale(Utils.getSettingString("lang", "en"))); //$NON-NLS-1$ //$NON-NLS-2$
			MainWindow window = new MainWindow();
			window.getFrame().setVisible(true);
			window.showWelcome();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
		
	}
}
