/*
 * Sends an exercise result to the configured server as a form POST and tells the user how the
 * server answered. submit fills the request from the static course and server settings plus the
 * exercise's own points, events and timing, then reads a single reply line.
 */
package privalor.exercises;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

import privalor.ClientHttpRequest;
import privalor.Settings;
import privalor.Utils;
import privalor.gui.MainWindow;

public class SubmitPostExercise extends SubmittableExercise {

	public SubmitPostExercise(String name, String code, String hiddenCode, String visibleCode, String description, Settings settings, Settings allowedSettings, String id, int maxPoints, int totalJumps, int initialJumps, double[] lineWeights, int yellowDecrement, int[] fullAutomationAfter, int[] fastForwardAfter) {
		super(name, code, hiddenCode, visibleCode, description, settings, allowedSettings, id, maxPoints, totalJumps, initialJumps, lineWeights, yellowDecrement, fullAutomationAfter, fastForwardAfter);
	}

	@Override
	public void submit(int points, String userId, String feedback) {
		final String successMessage = Utils.getTranslatedString("trakla.submission_ok");
		final String errorMessage = Utils.getTranslatedString("trakla.submission_failed");
		final String errorTitle = Utils.getTranslatedString("info.error_title");
		final String title = Utils.getTranslatedString("info.title");
		try {
			// The submit event is recorded before getEvents() is read for the sequence field.
			addEvent("SUBMIT");
			URLConnection con = new URL(SubmittableExercise.server).openConnection();
			ClientHttpRequest req = new ClientHttpRequest(con);
			req.setParameter("user_id", userId);
			req.setParameter("course", SubmittableExercise.courseID);
			req.setParameter("points", points);
			req.setParameter("exercise_id", getExerciseId());
			req.setParameter("feedback", feedback);
			req.setParameter("sequence", getEvents());
			req.setParameter("max_points", getMaximumPoints());
			req.setParameter("system", Utils.getSystemInformation());
			req.setParameter("total_time", getTotalTime());
			InputStream is = req.post();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        // Only the first line of the reply is read.
	        String response = br.readLine();
	        br.close();
	        // A reply such as "ERROR|Unknown user" shows the text after the first bar, here
	        // "Unknown user". A reply starting with OK is a success, and anything else is a plain
	        // error.
	        if(response.startsWith("ERROR") && response.contains("|")) {
	        	JOptionPane.showMessageDialog(MainWindow.mainFrame, errorMessage + "\n\n" + response.split("\\|")[1], errorTitle, JOptionPane.ERROR_MESSAGE, null);

	        }
	        else if(response.startsWith("OK")) {
	        	JOptionPane.showMessageDialog(MainWindow.mainFrame, successMessage, title, JOptionPane.INFORMATION_MESSAGE, null);
	        }
	        else {
	        	JOptionPane.showMessageDialog(MainWindow.mainFrame, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE, null);
	        }
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MainWindow.mainFrame, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE, null);
			e.printStackTrace();
		} 
	}

}
