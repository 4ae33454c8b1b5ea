package privalor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * Opens the program's main window in test mode, as MainClass does, and drives it through its
 * own buttons. The tests run headful (under Xvfb in CI).
 */
public final class TestSupport {

	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private TestSupport() {
	}

	/**
	 * Runs the code on the Swing thread and returns its result.
	 * @param code Code to run.
	 * @return What the code returned.
	 */
	public static <T> T onEdt(Callable<T> code) throws Exception {
		// invokeAndWait runs the code on another thread, so the result and any exception come back
		// through these holders.
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Catching inside the task rethrows the code's own exception, not one wrapped by
		// invokeAndWait. Errors such as AssertionError are not caught here. This must not be
		// called from the Swing thread itself.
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
		// The flag and the settings must be in place before the window is built. The flag is
		// static, so it stays set for later tests.
		MainWindow.testMode = true;
		Utils.setSetting("interactive", interactive);
		Utils.setSetting("no_welcome", true);
		MainWindow window = onEdt(() -> {
			MainWindow w = new MainWindow();
			w.getFrame().setVisible(true);
			return w;
		});
		// Polled from the test thread. Building Jython may take long, hence the 60 s.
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
				// The flag, the timer and the frame are handled in one Swing task, so no timer
				// tick runs between stopping and disposing.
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
			// No line number reaches Integer.MAX_VALUE, so the run never stops at a line.
			area.getController().runToLine = Integer.MAX_VALUE;
			area.animationSkip = true;
			// The event is handled as if it came from the play button, without a click.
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
		// The flags are read off the Swing thread, by polling.
		waitFor(() -> !area.animationInProgress && !area.automationInProgress, 30);
		// An empty task still waits for every event queued before it, so pending repaints and
		// updates have run when this returns.
		edt(() -> {
		});
	}

	/**
	 * Waits until the condition holds, polling.
	 * @param condition The condition.
	 * @param seconds Timeout; an AssertionError is thrown when it passes.
	 */
	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// The long multiplication keeps large timeouts from overflowing an int: 120 s gives 120000
		// ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the clock, so one that already holds returns even with a
		// timeout of 0. An exception from the condition ends the wait.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + seconds + " s");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for a modal dialog of the program (a question, a message) to show.
	 * @param seconds Timeout; an AssertionError is thrown when it passes.
	 * @return The dialog.
	 */
	public static JDialog dialog(int seconds) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor(() -> {
			found.set(onEdt(() -> {
				// Returns the first showing dialog in Window.getWindows order, not necessarily the
				// newest. A dialog left open by an earlier step would be found again.
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						return (JDialog) w;
					}
				}
				return null;
			}));
			return found.get() != null;
		}, seconds);
		return found.get();
	}

	/**
	 * Finds the components of the given type inside the container.
	 * @param container The container.
	 * @param type The type.
	 * @return The components, in the order of the component tree.
	 */
	public static <T extends Component> List<T> find(Container container, java.lang.Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: a matching container comes before its own children.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Presses the button with the given text later on the Swing thread (it may open a modal
	 * dialog) and waits a moment.
	 * @param container Where the button is.
	 * @param text The text of the button.
	 */
	public static void click(Container container, String text) throws Exception {
		AbstractButton button = onEdt(() -> {
			for (AbstractButton b : find(container, AbstractButton.class)) {
				if (text.equals(b.getText())) {
					return b;
				}
			}
			return null;
		});
		if (button == null) {
			throw new AssertionError("no button " + text);
		}
		// invokeLater, not invokeAndWait: a click that opens a modal dialog would block until that
		// dialog closes. The fixed pause gives the click time to start; it does not prove it has
		// finished.
		SwingUtilities.invokeLater(() -> button.doClick());
		Thread.sleep(300);
	}

	/**
	 * Chooses a menu item of the main window later on the Swing thread (it may open a modal
	 * dialog), as the user does.
	 * @param window The window.
	 * @param key Translation key of the item's text.
	 */
	public static void menu(MainWindow window, String key) throws Exception {
		// Menu items show their text without the mnemonic mark, so it is removed before comparing.
		String text = Utils.removeMnemonic(Utils.getTranslatedString(key));
		JMenuItem item = onEdt(() -> {
			JMenuBar bar = window.getFrame().getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				// Only the direct items of each top-level menu are searched, not items inside
				// submenus.
				for (Component c : bar.getMenu(i).getMenuComponents()) {
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
						return (JMenuItem) c;
					}
				}
			}
			return null;
		});
		if (item == null) {
			throw new AssertionError("no menu item " + text);
		}
		// No pause here: callers wait for the dialog that follows. Any Swing task queued later
		// still runs after this click.
		SwingUtilities.invokeLater(() -> item.doClick());
	}

	/**
	 * Waits for a message or question of the program (a JOptionPane in a dialog, also one shown
	 * over another dialog) to show.
	 * @param seconds Timeout; an AssertionError is thrown when it passes.
	 * @return The option pane; its buttons are pressed with click.
	 */
	public static JOptionPane optionPane(int seconds) throws Exception {
		AtomicReference<JOptionPane> found = new AtomicReference<JOptionPane>();
		waitFor(() -> {
			found.set(onEdt(() -> {
				for (Window w : Window.getWindows()) {
					// Only dialogs that hold a JOptionPane count, so a question shown over another
					// dialog is found rather than the dialog below it.
					if (w instanceof JDialog && w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
						return find(w, JOptionPane.class).get(0);
					}
				}
				return null;
			}));
			return found.get() != null;
		}, seconds);
		return found.get();
	}

	/**
	 * @param window The window.
	 * @return The console's text.
	 */
	public static String console(MainWindow window) throws Exception {
		return onEdt(() -> window.getDrawingArea().console.getText());
	}
}
