package privalor.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privalor.Settings;
import privalor.TestSupport;
import privalor.Utils;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;
import stubs.CourseServer;

/**
 * Exercises and their submission as the user does them, and the point rules of
 * Exercise that they rest on.
 */
public class ExercisesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;
	private CourseServer server;

	@After
	public void close() throws Exception {
		// Static exercise state and the exercise_url setting are reset, so the next test loads the
		// built-in exercises again.
		TestSupport.close(window);
		if (server != null) {
			server.stop();
		}
		Utils.setSetting("exercise_url", "");
		Exercises.resetExercises();
		SubmittableExercise.resetInformation();
	}

	/**
	 * File → Open exercise lists the built-in exercises; the first one is loaded, run, its
	 * question answered at its line, and the status shows the points; Help → Exercise help shows
	 * the description again.
	 */
	@Test
	public void builtInExerciseIsDoneAndExplained() throws Exception {
		Exercises.resetExercises();
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		TestSupport.menu(window, "main.open_exercise");
		TestSupport.click(TestSupport.dialog(10), Utils.getTranslatedString("exercises.open"));
		TestSupport.waitFor(() -> area.getController().getExercise() != null, 10);
		assertEquals("PrivaLor - Variables", window.getFrame().getTitle());
		assertEquals("a = 3\nb = a + 4\nprint(b)", TestSupport.onEdt(() -> area.getCodeVisualizer().getCode()));

		TestSupport.edt(() -> {
			area.setStepEnabled(false);
			area.getController().runToLine = Integer.MAX_VALUE;
			area.animationSkip = true;
			// Clicking inside edt works only while play does not itself open a modal dialog; the
			// question comes later, on its own.
			area.getPlayButton().doClick();
		});
		JDialog question = TestSupport.dialog(60);
		assertEquals(3, area.getController().getState().getLine());
		TestSupport.edt(() -> TestSupport.find(question, JTextField.class).get(0).setText("7"));
		TestSupport.click(question, Utils.getTranslatedString("general.OK"));
		JDialog result = TestSupport.dialog(10);
		assertEquals(Utils.getTranslatedString("exercise.answer_correct"), TestSupport.find(result, JLabel.class).get(0).getText());
		TestSupport.click(result, Utils.getTranslatedString("general.OK"));
		TestSupport.waitFor(() -> area.getController().programEnded, 60);
		TestSupport.waitFor(() -> status(area).contains("Points: 10/10"), 10);
		assertEquals("7", TestSupport.console(window).trim());

		TestSupport.menu(window, "main.exercise_help");
		JDialog help = TestSupport.dialog(10);
		assertTrue(TestSupport.onEdt(() -> TestSupport.find(help, JEditorPane.class).get(0).getText()).contains("Follow how the values"));
		TestSupport.click(help, Utils.getTranslatedString("general.close"));
	}

	/**
	 * File → Submit sends the exercise to the course server, of the POST and of the TRAKLA
	 * type, once with a student id; with the id left empty the user is asked for it and nothing
	 * is sent.
	 */
	@Test
	public void exerciseIsSubmittedToTheCourseServer() throws Exception {
		File log = new File(folder.getRoot(), "submissions.log");
		// The port comes from getPort, not from the 0 passed in.
		server = new CourseServer(0, log, folder.getRoot());
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		String file;
		try (InputStream in = getClass().getResourceAsStream("/privalor/exercises/exercises_python.xml")) {
			file = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String type : new String[] {"POST", "TRAKLA"}) {
			// String.replace changes nothing if the tag differs from this exact text. Then the
			// file gets no submit type or URL.
			Files.write(new File(folder.getRoot(), type + ".xml").toPath(), file.replace("<PrivaLor version=\"0.6.1\">",
					"<PrivaLor version=\"0.6.1\" submitType=\"" + type + "\" submitURL=\"" + base + "submit\">").getBytes(StandardCharsets.UTF_8));
		}
		window = TestSupport.open(false);
		for (String type : new String[] {"POST", "TRAKLA"}) {
			Utils.setSetting("exercise_url", base + type + ".xml");
			Exercises.resetExercises();
			// Reset and reload after each change of exercise_url, so basics.1 comes from the file
			// of this round's type.
			Exercises.loadXML("");
			TestSupport.edt(() -> window.setExerciseMode(Exercises.loadExercise("basics.1")));

			TestSupport.menu(window, "main.submit");
			JDialog dialog = TestSupport.dialog(10);
			TestSupport.edt(() -> TestSupport.find(dialog, JTextField.class).get(0).setText("s123"));
			TestSupport.click(dialog, Utils.getTranslatedString("trakla.submit_button"));
			JDialog answer = TestSupport.dialog(10);
			assertEquals(Utils.getTranslatedString("trakla.submission_ok"), TestSupport.find(answer, JLabel.class).get(0).getText());
			TestSupport.click(answer, Utils.getTranslatedString("general.OK"));

			TestSupport.menu(window, "main.submit");
			TestSupport.click(TestSupport.dialog(10), Utils.getTranslatedString("trakla.submit_button"));
			JDialog missing = TestSupport.dialog(10);
			assertEquals(Utils.getTranslatedString("info.missing_student_id"), TestSupport.find(missing, JLabel.class).get(0).getText());
			TestSupport.click(missing, Utils.getTranslatedString("general.OK"));
			// With the id missing, the submit dialog shows again; choosing not to submit sends
			// nothing.
			TestSupport.click(TestSupport.dialog(10), Utils.getTranslatedString("trakla.no_submit"));
			// All dialogs must be closed before the next round, or dialog() would find one left
			// over.
			TestSupport.waitFor(() -> TestSupport.onEdt(() -> !anyDialog()), 10);
		}
		// Two sent submissions split into three parts; the part before the first marker is
		// skipped.
		String[] submissions = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("=== ");
		assertEquals(3, submissions.length);
		assertTrue(submissions[1].contains("user_id: s123\n") && submissions[1].contains("exercise_id: basics.1\n")
				&& submissions[1].contains("max_points: 10\n") && submissions[1].contains("\tSUBMIT\n"));
		// Nothing was run in the TRAKLA round, so it reports 0 of the 10 points.
		assertTrue(submissions[2].contains("formids: ") && submissions[2].contains("maximum_points: 10\n")
				&& submissions[2].contains("\tSUBMIT\nPoints: 0/10\n"));
	}

	/**
	 * An exercise's start line: Start runs the program there without stopping. Its tips: each one
	 * asked is counted, those beyond the free ones cost points, and no more can be asked than are
	 * available.
	 */
	@Test
	public void exerciseStartsAtItsLineAndTipsCostPoints() throws Exception {
		File file = new File(folder.getRoot(), "tips.xml");
		Files.write(file.toPath(), ("<PrivaLor version=\"0.6.1\"><Course name=\"C\"><Round name=\"R\"><Exercise name=\"E\" id=\"e.1\">"
				+ "<Points maxPoints=\"10\" totalJumps=\"4\" hintsAvailable=\"2\" freeHints=\"1\" hintDecrement=\"2\"/>"
				+ "<Settings><Setting name=\"allowSimulation\" value=\"true\" enabled=\"true\"/>"
				+ "<Setting name=\"addValuesFromVariablesAutomatically\" value=\"false\" enabled=\"true\"/></Settings><Code startLine=\"3\">"
				+ "<Line text=\"a = 1\"/><Line text=\"b = a\"/><Line text=\"c = a + b\"/><Line text=\"print(c)\"/></Code>"
				+ "</Exercise></Round></Course></PrivaLor>").getBytes(StandardCharsets.UTF_8));
		Utils.setSetting("exercise_url", file.getPath());
		Exercises.resetExercises();
		Exercises.loadXML("");
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		TestSupport.edt(() -> window.setExerciseMode(Exercises.loadExercise("e.1")));
		TestSupport.edt(() -> area.getPlayButton().doClick());
		// A tip status above 0 marks the program as stopped at its start line.
		TestSupport.waitFor(() -> TestSupport.onEdt(() -> area.getTipStatus() > 0), 60);
		assertEquals(3, area.getController().getState().getLine());
		for (int i = 0; i < 3; i++) {
			// The three menu actions are queued in order. The onEdt below runs after them, so it
			// sees all three.
			TestSupport.menu(window, "main.ask_tip");
		}
		// Only 2 hints are available, so the third request leaves the status at 0.
		assertEquals(0, TestSupport.onEdt(() -> area.getTipStatus()).intValue());
		// Run to the end, as "Run to this line" does.
		TestSupport.edt(() -> {
			area.getController().runToLine = Integer.MAX_VALUE;
			area.actionPerformed(new ActionEvent(area, 0, "start"));
		});
		// Of the two hints taken, one is free and the other costs 2: 10 − 2 = 8.
		TestSupport.waitFor(() -> status(area).contains("Points: 8/10"), 60);
		assertTrue(status(area), status(area).contains(MessageFormat.format(Utils.getTranslatedString("exercise.submit_tip_deduction"), 2)));
	}

	/**
	 * The points of a step of each line come from the file: the points not given by the
	 * questions, divided by the expected steps, and nothing for lines never expected.
	 */
	@Test
	public void lineValuesFollowTheExerciseFile() {
		Exercises.resetExercises();
		Exercises.loadXML("");
		Exercise withQuestion = Exercises.loadExercise("basics.1");
		withQuestion.setPointsForCurrentLine(0, true);
		assertEquals(2.0, withQuestion.getPointsForCurrentLine(), 1e-9);
		Exercise branches = Exercises.loadExercise("basics.2");
		branches.setPointsForCurrentLine(4, true);
		assertEquals(0.0, branches.getPointsForCurrentLine(), 1e-9);
		Exercise loop = Exercises.loadExercise("basics.3");
		loop.setPointsForCurrentLine(2, true);
		// The 10 points of this exercise spread over 7 expected steps.
		assertEquals(10.0 / 7, loop.getPointsForCurrentLine(), 1e-9);
		assertFalse(loop.getAllowedSettings().jumpAutomatically);
		assertTrue(loop.getSettings().allowSimulation);
	}

	/**
	 * A red error takes the points of the line, a yellow one its decrement; a new execution of a
	 * line forgets the errors and is counted, and lines become automated or fast-forwarded after
	 * their counts.
	 */
	@Test
	public void errorsOnALineCostItsPoints() {
		Exercise exercise = new Exercise("", "a = 1\nb = 2", "\n", "a = 1\nb = 2", "", new Settings(), new Settings(),
				"x", 10, 4, 0, new double[] {2, 3}, 1, new int[] {-1, 1}, new int[] {2, -1});
		exercise.setPointsForCurrentLine(1, true);
		exercise.yellowErrorOccurred = true;
		exercise.setPointsForCurrentLine(1, false);
		assertEquals(2.0, exercise.getPointsForCurrentLine(), 1e-9);
		exercise.redErrorOccurred = true;
		exercise.setPointsForCurrentLine(1, false);
		assertEquals(0.0, exercise.getPointsForCurrentLine(), 1e-9);
		assertFalse(exercise.isFullAutomationLine(2));
		// A new execution clears the errors and brings back the full value of 3.
		exercise.setPointsForCurrentLine(1, true);
		assertEquals(3.0, exercise.getPointsForCurrentLine(), 1e-9);
		assertTrue(exercise.isFullAutomationLine(2));
		exercise.setPointsForCurrentLine(0, true);
		exercise.setPointsForCurrentLine(0, true);
		assertFalse(exercise.isFastForwardLine(1));
		exercise.setPointsForCurrentLine(0, true);
		assertTrue(exercise.isFastForwardLine(1));
		assertEquals(5, exercise.getLineCountSum());
	}

	/**
	 * The points submitted: the State's points and the answers, less the hints beyond the free
	 * ones, between 0 and the maximum, or the tutorial maximum once tutorial mode was used; with
	 * Exercise@maxPoints, the exercise's own points up to that total.
	 */
	@Test
	public void pointsToSubmitStayWithinTheMaximum() {
		Exercise exercise = new Exercise("", "a = 1", "\n", "a = 1", "", new Settings(), new Settings(),
				"x", 10, 1, 0, new double[] {6}, 0, new int[] {-1}, new int[] {-1});
		exercise.setTipSettings(1, 3, 2);
		exercise.addPoints(3);
		exercise.addQuestionPoints(3);
		// 5.6 + 3 from the answers = 8.6, rounded to 9.
		assertEquals(9, exercise.getTotalPoints(5.6));
		exercise.useTip();
		exercise.useTip();
		// Two hints with one free cost 2: 8.6 − 2 = 6.6, rounded to 7.
		assertEquals(7, exercise.getTotalPoints(5.6));
		assertEquals(10, exercise.getTotalPoints(20));
		// −8 + 3 − 2 = −7, held at 0.
		assertEquals(0, exercise.getTotalPoints(-8));
		exercise.setTutorialMaximum(5);
		exercise.tutorialModeUsed();
		assertEquals(5, exercise.getTotalPoints(20));
		exercise.setTotalMaxPoints(4);
		exercise.setPointsForCurrentLine(0, true);
		exercise.collectPointsForCurrentLine();
		assertEquals(4, exercise.getTotalPoints());
		exercise.resetExercise();
		assertEquals(0, exercise.getTotalPoints());
		// After reset the tutorial mode mark remains. The limit shown is 4, not the tutorial
		// maximum of 5.
		assertEquals("Points: 0/4\nTutorial mode was used: at most 4 points.",
				Exercise.getSubmitPointsDescription(exercise, 0));
	}

	/**
	 * @return True if a dialog is showing.
	 */
	private static boolean anyDialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The text of the status bar.
	 */
	private static String status(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> TestSupport.find(area.getStatusVisualizer(), JEditorPane.class).get(0).getText());
	}
}
