package privalor;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * Opens the program's main window in test mode, as MainClass does, and drives it through its
 * own buttons. The tests run headful (under Xvfb in CI).
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Runs the code on the Swing thread and returns its result.
	 * @param code Code to run.
	 * @return What the code returned.
	 */
	public static <T> T onEdt(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Runs the code on the Swing thread.
	 * @param code Code to run.
	 */
	public static void edt(Runnable code) throws Exception {
		SwingUtilities.invokeAndWait(code);
	}

	/**
	 * Opens a main window in test mode and waits until Jython is ready.
	 * @param interactive True for the interactive mode.
	 * @return The window.
	 */
	public static MainWindow open(boolean interactive) throws Exception {
		MainWindow.testMode = true;
		Utils.setSetting("interactive", interactive);
		Utils.setSetting("no_welcome", true);
		MainWindow window = onEdt(() -> {
			MainWindow w = new MainWindow();
			w.getFrame().setVisible(true);
			return w;
		});
		waitFor(() -> window.getDrawingArea().getController().interpreterReady && window.getDrawingArea().ready, 60);
		return window;
	}

	/**
	 * Closes the window without questions.
	 * @param window The window.
	 */
	public static void close(MainWindow window) throws Exception {
		if (window != null) {
			edt(() -> {
				window.getDrawingArea().getController().isParsed = false;
				window.getTimer().stop();
				window.getFrame().dispose();
			});
		}
	}

	/**
	 * Types the code into the code area and starts it with the play button, running without
	 * stepping and without animations until the end, or until the timeout.
	 * @param window The window.
	 * @param code Python code.
	 */
	public static void runToEnd(MainWindow window, String code) throws Exception {
		DrawingArea area = window.getDrawingArea();
		edt(() -> {
			area.getCodeVisualizer().setCode(code);
			area.setStepEnabled(false);
			area.getController().runToLine = Integer.MAX_VALUE;
			area.animationSkip = true;
			area.actionPerformed(new ActionEvent(area.getPlayButton(), 0, ""));
		});
		waitFor(() -> area.getController().programEnded, 120);
		settle(window);
	}

	/**
	 * Waits until the program's timer, animations and automation are idle.
	 * @param window The window.
	 */
	public static void settle(MainWindow window) throws Exception {
		DrawingArea area = window.getDrawingArea();
		waitFor(() -> !area.animationInProgress && !area.automationInProgress, 30);
		edt(() -> {
		});
	}

	/**
	 * Waits until the condition holds, polling.
	 * @param condition The condition.
	 * @param seconds Timeout; an AssertionError is thrown when it passes.
	 */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * @param window The window.
	 * @return The console's text.
	 */
	public static String console(MainWindow window) throws Exception {
		return onEdt(() -> window.getDrawingArea().console.getText());
	}
}
