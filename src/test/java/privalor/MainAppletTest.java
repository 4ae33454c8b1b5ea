package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privalor.exercises.Exercises;
import privalor.exercises.SubmittableExercise;
import privalor.exercises.TraklaExercise;
import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;
import stubs.AppletHost;
import stubs.CourseServer;

/**
 * The program as an applet in a page, with the browser's part done by stubs.AppletHost.
 */
@SuppressWarnings("deprecation")
public class MainAppletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CourseServer server;
	private Applet applet;
	private MainWindow window;

	@After
	public void close() throws Exception {
		// The host window of the applet is disposed on the event thread.
		if (applet != null) {
			TestSupport.edt(() -> SwingUtilities.getWindowAncestor(applet).dispose());
		}
		TestSupport.close(window);
		server.stop();
		// appletMode is a static set by the applet. It is reset through reflection, or later tests
		// would run in applet mode.
		Field appletMode = MainApplet.class.getDeclaredField("appletMode");
		appletMode.setAccessible(true);
		appletMode.setBoolean(null, false);
		// Clears the user ID and other submit information that the page's parameters set.
		SubmittableExercise.resetInformation();
		Exercises.resetExercises();
	}

	/**
	 * The page's parameters load the exercise from the code base (here the built-in one, as the
	 * course server has none) in exercise mode with the TRAKLA submit type; the applet shows the
	 * caption, the description and the button that raises the main window.
	 */
	@Test
	public void appletShowsTheExerciseAndRaisesTheWindow() throws Exception {
		server = new CourseServer(0, new File(folder.getRoot(), "log"), null);
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		MainWindow.testMode = true;
		Utils.setSetting("no_welcome", true);
		Exercises.resetExercises();
		// The parameters are name=value pairs as in the page. The code base is the server's root,
		// where the submit URL also points.
		applet = new AppletHost(new URL(base), "lang=en", "exercise_id=basics.2", "submit_type=TRAKLA",
				"submit_url=" + base + "submit", "random_seed=5", "user_id=s1").open();
		// The caption of basics.2.
		assertEquals("Choice", TestSupport.onEdt(() -> TestSupport.find(applet, JLabel.class).get(0).getText()));
		assertTrue(TestSupport.onEdt(() -> TestSupport.find(applet, JEditorPane.class).get(0).getText()).contains("condition"));
		// The main window opens without a press of the button.
		TestSupport.waitFor(() -> MainWindow.mainFrame.isShowing(), 10);
		DrawingArea area = TestSupport.onEdt(() -> TestSupport.find(MainWindow.mainFrame.getContentPane(), DrawingArea.class).get(0));
		window = area.getWindow();
		assertTrue(area.getController().getExercise() instanceof TraklaExercise);
		assertEquals("basics.2", area.getController().getExercise().getExerciseId());
		assertEquals("s1", SubmittableExercise.userID);

		// Hidden first, so that the applet's button has to raise it again.
		TestSupport.edt(() -> MainWindow.mainFrame.setVisible(false));
		assertFalse(MainWindow.mainFrame.isShowing());
		TestSupport.click(applet, Utils.getTranslatedString("applet.button"));
		TestSupport.waitFor(() -> MainWindow.mainFrame.isShowing(), 10);
	}
}
