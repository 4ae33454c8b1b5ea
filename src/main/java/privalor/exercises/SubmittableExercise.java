/*
 * Holds the submission settings shared by the whole program in static fields, plus the dialog that
 * collects a student ID and feedback before a subclass sends the result. The exercise type picks
 * the information object, stringToType turns a setting string into a type, and resetInformation
 * returns every field to its empty default. showSubmitDialog calls the abstract submit only when
 * the user confirms with a non-empty ID.
 */
package privalor.exercises;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import privalor.Settings;
import privalor.Utils;
import privalor.gui.MainWindow;

public abstract class SubmittableExercise extends Exercise {
	
	public static enum ExerciseTypes {NONE, TRAKLA, POST};
	
	/**
	 * These fields are static, so one configuration applies to every exercise at once.
	 */
	public static String courseID = "";
	public static String server = "";
	public static String userID = "";
	public static String exerciseAddress = "";
	public static String teacher = "";
	public static ExerciseTypes exerciseType = ExerciseTypes.NONE;
	
	// Returns the information object matching the current exercise type.
	public static ExerciseInformation getExerciseInformation() {
		// POST and NONE both get an empty information object; only TRAKLA has its own.
		if(exerciseType == ExerciseTypes.TRAKLA)
			return new TraklaExerciseInformation();
		else if(exerciseType == ExerciseTypes.POST)
			return new EmptyExerciseInformation();
		else
			return new EmptyExerciseInformation();
	}
	
	public static void resetInformation() {
		courseID = "";
		server = "";
		userID = "";
		exerciseAddress = "";
		teacher = "";
		exerciseType = ExerciseTypes.NONE;
	}
	
	public static void showSubmitDialog(int points, String endedInfo, String pointsInfo, SubmittableExercise exercise) {
		final JTextPane feedback = new JTextPane();
		feedback.setBackground(Color.WHITE);
		final JLabel label = new JLabel(Utils.getTranslatedString("main.student_id") + ": ");
		final JTextField studentID = new JTextField(20);
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,0,5,5), 0, 0);
		panel.add(label, gbc);
		gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,0), 0, 0);
		panel.add(studentID, gbc);
		// A preset user ID prefills the field, so the field still yields it when the ID row is not
		// shown.
		studentID.setText(SubmittableExercise.userID);
		JScrollPane scrollPane = new JScrollPane(feedback);
		scrollPane.setMinimumSize(new Dimension(200, 100));
		scrollPane.setPreferredSize(new Dimension(200, 100));
		// The last two entries of the label array are replaced. The second-to-last becomes the ID
		// row when no user ID is preset, and the last becomes the feedback box.
		Object[] contents = Utils.convertStringToLabels(endedInfo + pointsInfo + "\n \n" + Utils.getTranslatedString("trakla.submit") + "\n ", 2);
		if(SubmittableExercise.userID == null || SubmittableExercise.userID.length() == 0) {
			contents[contents.length - 2] = panel;
		}
		contents[contents.length - 1] = scrollPane;
		Object[] options = {Utils.getTranslatedString("trakla.submit_button"), Utils.getTranslatedString("trakla.no_submit")};
		int n = 0;
		// The dialog reopens after an error for as long as Submit is chosen with an empty ID;
		// closing it or choosing not to submit ends the loop.
		while(true) {
			n = JOptionPane.showOptionDialog(MainWindow.mainFrame, contents, Utils.getTranslatedString("info.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
			if(studentID.getText().length() == 0 && n == JOptionPane.YES_OPTION) {
				JOptionPane.showMessageDialog(MainWindow.mainFrame, Utils.getTranslatedString("info.missing_student_id"), Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
			}
			else {
				break;
			}
		}
		if(n == JOptionPane.YES_OPTION) {
			// Line breaks are flattened: carriage returns are dropped and newlines become spaces,
			// so "a\r\nb" is sent as "a b".
			exercise.submit(points, studentID.getText(), feedback.getText().replace("\r", "").replace("\n", " "));
			// Feedback goes out separately only for servers whose address contains "trakla", and
			// TraklaExercise.submit leaves its feedback field out for exactly those.
			if(exercise instanceof TraklaExercise && !feedback.getText().trim().equals("") && SubmittableExercise.server.contains("trakla")){
					Utils.submitExerciseFeedback(feedback.getText().replace("\r", "").replace("\n", " "), exercise.getExerciseId() + " (" + exercise.getName() + ")");
			}
		}
	}
	
	public static ExerciseTypes stringToType(String type) {
		for(ExerciseTypes current : ExerciseTypes.values()) {
			// Matching ignores case, so "post" gives POST; unknown names give NONE.
			if(current.toString().toUpperCase().equals(type.toUpperCase())) {
				return current;
			}
		}
		return ExerciseTypes.NONE;
	}
	
	
	/**
	 * Set once by setNoSubmit; nothing here clears it.
	 */
	private boolean noSubmit;
	// Submits the exercise to the exercise server.
	public abstract void submit(int points, String studentID, String feedback);
	
	public SubmittableExercise(String name, String code, String hiddenCode, String visibleCode, String description, Settings settings, Settings allowedSettings, String id, int maxPoints, int totalJumps, int initialJumps, double[] lineWeights, int yellowDecrement, int[] fullAutomationAfter, int[] fastForwardAfter) {
		super(name, code, hiddenCode, visibleCode, description, settings, allowedSettings, id, maxPoints, totalJumps, initialJumps, lineWeights, yellowDecrement, fullAutomationAfter, fastForwardAfter);
	}
	
	public boolean isNoSubmit() {
		return this.noSubmit;
	}
	
	public void setNoSubmit() {
		this.noSubmit = true;
	}
}
