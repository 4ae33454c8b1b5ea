package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privalor.exercises.Exercises;
import privalor.gui.MainWindow;
import privalor.gui.ReportBugWindow;
import stubs.CourseServer;

/**
 * Feedback → Send feedback and Feedback → Report bug, posted to the feedback form server
 * stand-in, which the fixed addresses reach through the JVM's proxy settings.
 */
public class FeedbackMenuTest {

	/**
	 * Holds the log that the server writes each post to.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;
	private CourseServer server;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
		if (server != null) {
			server.stop();
		}
		// The proxy properties apply to the whole JVM, so they are cleared before the next test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Undoes loadXML, which changes the exercises for every later test.
		Exercises.resetExercises();
	}

	/**
	 * Feedback on a built-in exercise goes to the feedback form and the exercise feedback form; a
	 * bug report carries the code. Each time the user is told that the text was sent.
	 */
	@Test
	public void feedbackAndBugReportArePosted() throws Exception {
		File log = new File(folder.getRoot(), "forms.log");
		// Port 0; getPort gives the port actually used.
		server = new CourseServer(0, log, null);
		// HTTP requests to the fixed form addresses go through this proxy, so they reach the
		// server, which logs them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		window = TestSupport.open(false);
		Exercises.resetExercises();
		Exercises.loadXML("");
		TestSupport.edt(() -> window.setExerciseMode(Exercises.loadExercise("basics.1")));

		assertEquals(Utils.getTranslatedString("report.sent"), send("main.send_feedback", "Nice exercise"));
		assertEquals(Utils.getTranslatedString("report.sent"), send("main.report_bug", "The arrow is late"));

		// Posts are separated by "=== ", so part 0 is what comes before the first post. Feedback
		// makes two posts, one to each form, and the bug report makes one: 4 parts.
		String[] posts = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("=== ");
		assertEquals(4, posts.length);
		assertTrue(posts[1].contains("POST /cgi-bin/FormMail.pl\n") && posts[1].contains("AX_1: Nice exercise\n\nExercise: basics.1 (Variables)\n"));
		assertTrue(posts[2].contains("POST /cgi-bin/kurssipalaute.pl\n") && posts[2].contains("A_1: basics.1 (Variables): Nice exercise\n"));
		assertTrue(posts[3].contains("AX_1: The arrow is late\n") && posts[3].contains("Code:\na = 3\nb = a + 4\nprint(b)"));
	}

	/**
	 * An empty message is not sent, and a message that cannot reach the server is told as not
	 * sent.
	 */
	@Test
	public void emptyOrUnsentMessageIsTold() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// A port where the connection is expected to fail, so the post cannot be sent.
		System.setProperty("http.proxyPort", "1");
		window = TestSupport.open(false);
		// An empty message is refused and its form stays open; the form is found below and
		// cancelled.
		assertEquals(Utils.getTranslatedString("report.empty"), send("main.report_bug", ""));
		JDialog form = TestSupport.dialog(10);
		assertTrue(form instanceof ReportBugWindow);
		TestSupport.click(form, Utils.getTranslatedString("general.cancel"));
		assertEquals(Utils.getTranslatedString("report.not_sent"), send("main.report_bug", "The arrow is late"));
	}

	/**
	 * Writes the message in the form of the menu item, presses Send and returns what the user is
	 * told.
	 */
	private String send(String itemKey, String message) throws Exception {
		TestSupport.menu(window, itemKey);
		JDialog form = TestSupport.dialog(10);
		TestSupport.edt(() -> TestSupport.find(form, JTextArea.class).get(0).setText(message));
		TestSupport.click(form, Utils.getTranslatedString("report.send"));
		// The post goes over the network, hence the longer wait.
		JOptionPane answer = TestSupport.optionPane(30);
		String told = (String) answer.getMessage();
		// Taken before the press closes the pane's window.
		Window dialog = SwingUtilities.getWindowAncestor(answer);
		TestSupport.click(answer, Utils.getTranslatedString("general.OK"));
		TestSupport.waitFor(() -> !dialog.isShowing(), 10);
		return told;
	}
}
