package privalor;

import java.awt.Color;
import java.io.Serializable;
import java.text.MessageFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import privalor.exercises.Exercise;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;
import privalor.gui.visualizers.StatusVisualizer;

/**
 * Feedback judges every action against the step the model program expected: a correct action
 * of the user is green, a step accepted with a warning yellow and a wrong step red. Errors are
 * shown in the status bar, on the line numbers and (once, if the settings ask for it) in a
 * dialog. In an exercise the points of each line are collected when the line is left; an error
 * on the line loses them.
 */
public class Feedback implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Colour of the line numbers after a wrong step. */
	private static final Color RED_LINE_COLOR = new Color(255, 205, 205);

	/** Colour of the line numbers after a step accepted with a warning. */
	private static final Color YELLOW_LINE_COLOR = new Color(255, 235, 175);

	/**
	 * Wrong steps made one after another (trial and error). Static, so that undo, which replaces
	 * the Feedback with the one of an earlier state, does not reset it.
	 */
	private static int errorUndoErrorCounter = 0;

	/* Translated texts, loaded when first needed and again when the language changes. */
	private static String redTitle;
	private static String yellowTitle;
	private static String wrongStepText;
	private static String programEndedText;
	private static String forgottenJumpText;
	private static String notAgainText;
	private static String feedbackLink;

	/* The live State. */
	private transient State state;

	/* The exercise being solved, or null. */
	private transient Exercise exercise;

	/* 0 = no feedback, 1 = correct, 2 = accepted with a warning, 3 = wrong. */
	private int iconColor = 0;

	/* Text of the latest error. */
	private String errorMessage;

	/* Was the latest error red (wrong step)? */
	private boolean redError;

	/* Has the latest error not been shown in a dialog yet? */
	private transient boolean dialogPending;

	/**
	 * Creates the feedback of a new State: nothing has been judged yet.
	 */
	public Feedback() {
	}

	/**
	 * Judges an action. The Controller's own errors come with no expected step and the action
	 * "error", whose value is the message: they are wrong steps and shown at once.
	 *
	 * @param expected The step the model program expected, or null.
	 * @param occurred The action that occurred.
	 * @param s The live State.
	 */
	public void actionOccurred(Action expected, Action occurred, State s) {
		state = s;
		if (occurred.nameEquals("error")) {
			// Controller errors also open their dialog at once. Judged steps leave the dialog
			// pending for showErrorDialog().
			error(true, occurred.getValue());
			showErrorDialog();
			return;
		}
		// The Automation decides the verdict; a correct step and a step accepted with a warning
		// both fall through to the line and colour updates below.
		int verdict = s.getAutomation().judge(expected, occurred);
		if (verdict == Automation.WRONG) {
			// A wrong step that the user did not make is dropped without any feedback. A null
			// expected step means the model program had already ended, so the user gets the
			// "program ended" text.
			if (occurred.isMadeByUser()) {
				loadTranslations();
				error(true, expected == null ? programEndedText : wrongStepText);
			}
			return;
		}
		if (verdict == Automation.FORGOTTEN_JUMP) {
			loadTranslations();
			// The forgotten jump is treated as made. This call comes first so the points of the
			// line left are collected and the flags it clears are set again by error(). The
			// warning then costs the points of the new line. A position that is not a number
			// throws NumberFormatException.
			lineReached(Integer.parseInt(expected.getPosition()));
			error(false, MessageFormat.format(forgottenJumpText, expected.getPosition()));
			return;
		}
		if (occurred.nameEquals("jump")) {
			lineReached(Integer.parseInt(occurred.getPosition()));
		}
		if (occurred.isMadeByUser()) {
			correct();
		}
	}

	/**
	 * Returns the colour of the feedback on the latest action of the user.
	 *
	 * @return 0 = none, 1 = correct (green), 2 = accepted with a warning (yellow), 3 = wrong (red).
	 */
	public int getIconColor() {
		return iconColor;
	}

	/**
	 * Shows the latest error in a dialog, once, if the settings ask for dialogs of its colour.
	 * The dialog lets the user switch such dialogs off.
	 */
	public void showErrorDialog() {
		if (!dialogPending) {
			return;
		}
		// The pending flag is cleared before the other checks. A dialog skipped in test mode or by
		// the settings is therefore never shown later.
		dialogPending = false;
		if (MainWindow.testMode || state == null || state.getController() == null) {
			return;
		}
		Settings settings = state.getController().getSettings();
		if (redError ? !settings.showRedErrorDialog : !settings.showYellowErrorDialog) {
			return;
		}
		loadTranslations();
		JCheckBox notAgain = new JCheckBox(notAgainText);
		// The message is escaped so that &, < and > show as text. The 300px width makes long
		// messages wrap.
		JLabel message = new JLabel("<html><body style=\"width: 300px\">" + escape(errorMessage) + "</body></html>");
		Utils.showDialog(new JComponent[] {message, notAgain}, redError ? redTitle : yellowTitle,
				redError ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
		if (notAgain.isSelected()) {
			if (redError) {
				// The choice changes the live settings and is also stored, so it still applies
				// after the program is restarted.
				settings.showRedErrorDialog = false;
				Utils.setSetting("show_red_feedback", false);
			} else {
				settings.showYellowErrorDialog = false;
				Utils.setSetting("show_yellow_feedback", false);
			}
		}
	}

	/**
	 * Attaches the exercise being solved (it is not part of the undo states).
	 *
	 * @param exercise The exercise, or null.
	 */
	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	/**
	 * Attaches the live State after this feedback has been restored from an undo state.
	 *
	 * @param s The live State.
	 */
	public void setState(State s) {
		state = s;
	}

	/**
	 * Returns the number of wrong steps made one after another. From two on, the status bar
	 * links to the help on trial and error.
	 *
	 * @return The number of wrong steps since the latest correct one.
	 */
	public static int getErrorUndoErrorCounter() {
		return errorUndoErrorCounter;
	}

	/**
	 * Starts the count of wrong steps again (a new program).
	 */
	public static void resetErrorUndoCounter() {
		errorUndoErrorCounter = 0;
	}

	/**
	 * Loads the translated texts again (the language has changed).
	 */
	public static void updateTranslations() {
		redTitle = Utils.getTranslatedString("feedback.red_title");
		yellowTitle = Utils.getTranslatedString("feedback.yellow_title");
		wrongStepText = Utils.getTranslatedString("feedback.wrong_step");
		programEndedText = Utils.getTranslatedString("feedback.program_ended");
		forgottenJumpText = Utils.getTranslatedString("feedback.forgotten_jump");
		notAgainText = Utils.getTranslatedString("info.dont_show_again");
		feedbackLink = "help.feedback:" + Utils.getTranslatedString("help.feedback_link");
	}

	/**
	 * Loads the translated texts if they have not been loaded.
	 */
	private static void loadTranslations() {
		// redTitle stands for all the texts, because updateTranslations() always loads them
		// together.
		if (redTitle == null) {
			updateTranslations();
		}
	}

	/**
	 * A correct action of the user: the colour turns green and the error shown is removed.
	 */
	private void correct() {
		iconColor = 1;
		// The count of wrong steps only grows on red errors and falls back to zero on the next
		// correct step of the user.
		errorUndoErrorCounter = 0;
		DrawingArea area = state.getController().getArea();
		if (area != null) {
			StatusVisualizer status = area.getStatusVisualizer();
			status.setFeedbackLinks(null);
			status.setErrorText(null);
			area.getCodeVisualizer().getLineNumberVisualizer().resetColor();
		}
	}

	/**
	 * A wrong step (red) or a step accepted with a warning (yellow): the error is shown in the
	 * status bar and on the line numbers, its dialog is pending, and the points of the line are
	 * lost.
	 *
	 * @param red True for a wrong step, false for a warning.
	 * @param message The text of the error.
	 */
	private void error(boolean red, String message) {
		loadTranslations();
		iconColor = red ? 3 : 2;
		redError = red;
		errorMessage = message;
		dialogPending = true;
		if (red) {
			errorUndoErrorCounter++;
			// These flags belong to the current line; lineReached() clears them.
			state.redErrorOccurred = true;
		} else {
			state.yellowErrorOccurred = true;
		}
		if (exercise != null) {
			if (red) {
				exercise.redErrorOccurred = true;
			} else {
				exercise.yellowErrorOccurred = true;
			}
			// Any error on the line, red or yellow, loses the points of that line.
			exercise.resetPointsForCurrentLine();
		}
		DrawingArea area = state.getController().getArea();
		if (area != null) {
			StatusVisualizer status = area.getStatusVisualizer();
			status.setFeedbackLinks(new String[] {feedbackLink});
			status.setErrorText(message);
			if (state.getController().getSettings().showFeedbackColor) {
				area.getCodeVisualizer().getLineNumberVisualizer().setFeedbackColor(red ? RED_LINE_COLOR : YELLOW_LINE_COLOR);
			}
		}
	}

	/**
	 * The program has moved to a line: in an exercise the points of the line left are collected
	 * and the points of the new line become pending. The errors of the line left are forgotten.
	 *
	 * @param line The new line.
	 */
	private void lineReached(int line) {
		state.redErrorOccurred = false;
		state.yellowErrorOccurred = false;
		if (exercise != null) {
			// The points are collected before the current line changes, because collecting reads
			// the line that is being left.
			state.setPoints(state.getPoints() + exercise.collectPointsForCurrentLine());
			exercise.setPointsForCurrentLine(line - 1, true);
			if (state.getController().getArea() != null) {
				state.getController().getArea().exerciseLineReached(line);
			}
		}
	}

	/**
	 * Escapes a text for HTML.
	 *
	 * @param text The text, or null.
	 * @return The escaped text.
	 */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		// & is replaced first, so the entities made by the later replacements are not escaped
		// again. For example, "<" becomes "&lt;" and not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
