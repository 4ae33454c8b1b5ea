package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privalor.exercises.Exercises;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * The developer menu, switched on in the settings.
 */
public class DeveloperMenuTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
		// The settings are put back so that other tests do not see the developer menu or this
		// test's exercise file.
		Utils.setSetting("show_developer", false);
		Utils.setSetting("exercise_url", "");
		Exercises.resetExercises();
	}

	/**
	 * Print settings and print exercise write XML to the console; convert to exercise makes the
	 * code an exercise whose steps per line print exercise counts; show executed and show hidden
	 * code put the executed code, then also the hidden code, in place of an exercise's visible
	 * code.
	 */
	@Test
	public void developerItemsDoWhatTheyName() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		TestSupport.menu(window, "main.change_settings");
		JDialog settings = TestSupport.dialog(10);
		TestSupport.click(settings, Utils.getTranslatedString("settings.show_developer"));
		TestSupport.click(settings, Utils.getTranslatedString("general.OK"));
		// Menu 3 only becomes visible once the developer setting has been applied.
		TestSupport.waitFor(() -> window.getFrame().getJMenuBar().getMenu(3).isVisible(), 10);

		TestSupport.menu(window, "main.print_settings");
		TestSupport.waitFor(() -> TestSupport.console(window).contains("<Setting enabled=\"true\" name=\"useStepping\" value=\"true\"/>"), 10);

		String code = "n = 0\nwhile n < 2:\n    n = n + 1\n";
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("n = 0\n"));
		// Without an exercise the executed code is the code itself: what is typed there runs.
		TestSupport.menu(window, "main.show_exec_code");
		// The text is typed into the pane itself, and getCode has to return it unchanged.
		TestSupport.edt(() -> TestSupport.find(area.getCodeVisualizer(), JTextPane.class).get(0).setText(code));
		assertEquals(code, TestSupport.onEdt(() -> area.getCodeVisualizer().getCode()));
		TestSupport.menu(window, "main.convert_exercise");
		TestSupport.waitFor(() -> area.getController().getExercise() != null, 10);
		TestSupport.runToEnd(window, code);
		TestSupport.menu(window, "main.print_exercise");
		// The while line runs 3 times: for n = 0 and n = 1 the test is true, and for n = 2 it is
		// false. The "<" appears escaped as &lt; in the XML.
		TestSupport.waitFor(() -> TestSupport.console(window).contains("<Line occurrences=\"3\" text=\"while n &lt; 2:\"/>"), 10);
		assertTrue(TestSupport.console(window).endsWith("Total jumps: 6"));

		File file = new File(folder.getRoot(), "exercises.xml");
		// The exercise shows the line as "x = ?" but runs "x = 4", and adds the hidden line
		// "print(x)".
		Files.write(file.toPath(), ("<PrivaLor version=\"0.6.1\"><Course name=\"C\"><Round name=\"R\"><Exercise name=\"E\" id=\"e.1\">"
				+ "<Description>-</Description><Code><Line text=\"x = 4\" visible=\"x = ?\"/></Code>"
				+ "<HiddenCode><Line text=\"print(x)\"/></HiddenCode></Exercise></Round></Course></PrivaLor>").getBytes(StandardCharsets.UTF_8));
		Utils.setSetting("exercise_url", file.getPath());
		Exercises.resetExercises();
		Exercises.loadXML("");
		TestSupport.edt(() -> window.setExerciseMode(Exercises.loadExercise("e.1")));
		assertEquals("x = ?", shownCode(area));
		TestSupport.menu(window, "main.show_exec_code");
		TestSupport.waitFor(() -> "x = 4".equals(shownCode(area)), 10);
		TestSupport.menu(window, "main.show_hidden_code");
		// Each line is followed by a newline when the hidden code is shown after the executed
		// code.
		TestSupport.waitFor(() -> "x = 4\nprint(x)\n".equals(shownCode(area)), 10);
	}

	/** The text that the code area shows. */
	private static String shownCode(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> TestSupport.find(area.getCodeVisualizer(), JTextPane.class).get(0).getText());
	}
}
