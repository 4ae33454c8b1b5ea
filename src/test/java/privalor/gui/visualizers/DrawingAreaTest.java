package privalor.gui.visualizers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privalor.Controller;
import privalor.TestSupport;
import privalor.Utils;
import privalor.gui.MainWindow;

/**
 * The jobs of running programs in the main window, driven through its menus, the
 * drawing area's controls and the code areas, as MainClass joins them.
 */
public class DrawingAreaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * the main window shows the code, stack, heap, operator and function areas, the status
	 * bar, the console and the control buttons; Jython gets ready and the status leaves "wait"
	 * for the welcome text; the welcome dialog opens; Start is possible once there is code.
	 */
	@Test
	public void startShowsEveryAreaAndTheWelcome() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		TestSupport.edt(() -> {
			for (Component c : new Component[] {area.getCodeVisualizer(), area.getStackVisualizer(), area.getHeapVisualizer(),
					area.getOperatorPanel(), area.getFunctionPanel(), area.getStatusVisualizer(), area.console,
					area.getPlayButton(), area.getBackButton(), area.getStopButton()}) {
				assertTrue(c.getClass().getName(), c.isShowing());
			}
		});
		// Only the first 30 characters of the welcome text are compared, so that text must have at
		// least 30 characters.
		TestSupport.waitFor(() -> status(area).contains(Utils.getTranslatedString("status.welcome").substring(0, 30)), 30);
		assertFalse(status(area).contains(Utils.getTranslatedString("status.wait")));
		// With no code in the code area, Start is not possible yet.
		assertFalse(TestSupport.onEdt(() -> area.getPlayButton().isEnabled()));
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 1\n"));
		assertTrue(TestSupport.onEdt(() -> area.getPlayButton().isEnabled()));

		// Both must be reset, or showWelcome would not open the dialog; the finally block turns
		// the welcome off again for the other tests.
		MainWindow.startedOnce = false;
		Utils.setSetting("no_welcome", false);
		try {
			// This is queued on the event thread so this thread is free to find the dialog once it
			// shows.
			SwingUtilities.invokeLater(() -> window.showWelcome());
			JDialog welcome = TestSupport.dialog(10);
			assertEquals(Utils.getTranslatedString("main.welcome_title"), welcome.getTitle());
			TestSupport.edt(() -> welcome.dispose());
		} finally {
			Utils.setSetting("no_welcome", true);
		}
	}

	/**
	 * File → New, the program typed in (a blank line too), Controls → Start, steps until the
	 * function's frame is pushed, then play to the end: the line highlight follows the program,
	 * the frame is popped, the values are in the frame and the heap, the output in the console,
	 * the status tells the end; Stop returns to editing.
	 */
	@Test
	public void programIsTypedSteppedAndPlayedToItsEnd() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		// The fastest animations keep the many steps below within the timeouts.
		fastest(area);
		TestSupport.menu(window, "main.new");
		String code = "def sq(v):\n    return v * v\n\nx = sq(3)\nprint x\n";
		type(area.getCodeVisualizer().codeArea, code);
		assertEquals(code, TestSupport.onEdt(() -> area.getCodeVisualizer().getCode()));

		TestSupport.menu(window, "main.controlmenu_start");
		halted(area);
		assertEquals(1, highlightedLine(area));
		// This takes at most 40 steps, so a run that never enters sq fails below instead of
		// stepping forever. The stack's top frame is listed first, as in "{ sq v 3 ".
		for (int i = 0; i < 40 && !view(area).startsWith("{ sq v 3 "); i++) {
			TestSupport.menu(window, "main.controlmenu_step");
			halted(area);
			// At every halt, the highlight must be on the controller's current line.
			assertEquals(area.getController().getState().getLine(), highlightedLine(area));
		}
		// Two frames are shown: the module's and sq's.
		assertEquals(2, frames(area));

		// Clicking Step switches off halting after each step, so Play runs on to the end.
		TestSupport.click(area, Utils.removeMnemonic(Utils.getTranslatedString("main.step")));
		TestSupport.menu(window, "main.controlmenu_play");
		TestSupport.waitFor(() -> area.getController().programEnded, 60);
		TestSupport.settle(window);
		assertEquals("9", TestSupport.console(window).trim());
		assertEquals(1, frames(area));
		assertTrue(view(area), view(area).startsWith("{ module x 9 "));
		assertNotNull(area.getHeapVisualizer().getVisualizer("9"));
		assertEquals(6, highlightedLine(area));
		TestSupport.waitFor(() -> status(area).contains(Utils.getTranslatedString("status.program_ended")), 10);

		TestSupport.menu(window, "main.controlmenu_stop");
		// Stop drops the parsed program, which makes the code editable again.
		TestSupport.waitFor(() -> !area.getController().isParsed, 10);
		assertTrue(TestSupport.onEdt(() -> area.getCodeVisualizer().codeArea.isEditable()));
	}

	/**
	 * A program with a syntax error does not start: the error and its line are shown in the
	 * status bar and the line is marked; the code stays editable and starts once it is mended.
	 */
	@Test
	public void syntaxErrorIsShownAndNothingRuns() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 1\nif x > 0\n    x = 2\n"));
		TestSupport.menu(window, "main.controlmenu_start");
		TestSupport.waitFor(() -> status(area).contains("line 2"), 10);
		assertFalse(area.getController().isParsed);
		assertEquals(2, highlightedLine(area));
		assertTrue(TestSupport.onEdt(() -> area.getCodeVisualizer().codeArea.isEditable()));
		// With the colon added, the same Start parses the program.
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 1\nif x > 0:\n    x = 2\n"));
		TestSupport.menu(window, "main.controlmenu_start");
		TestSupport.waitFor(() -> area.getController().isParsed, 10);
	}

	/**
	 * after some steps, undo (menu, back button) returns the view to exactly the earlier
	 * states, redo goes forward again, back to the beginning returns to the first state, and
	 * stepping forward replays the same states; fast forward held runs the program to its end.
	 */
	@Test
	public void undoRedoAndBeginReturnTheViewAndForwardReplaysIt() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		fastest(area);
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("a = [1]\nb = a + [2]\nprint b\n"));
		TestSupport.menu(window, "main.controlmenu_start");
		halted(area);
		// The index in views is the number of steps taken: 0 is the state right after Start, 10
		// the state after the last step.
		List<String> views = new ArrayList<String>();
		views.add(fullView(area));
		for (int i = 1; i <= 10; i++) {
			TestSupport.menu(window, "main.controlmenu_step");
			halted(area);
			views.add(fullView(area));
		}
		TestSupport.menu(window, "main.controlmenu_undo");
		// After ten steps, one undo gives the state after step 9, and the back button then gives
		// the state after step 8.
		assertEquals(views.get(9), fullView(area));
		TestSupport.edt(() -> area.getBackButton().doClick());
		assertEquals(views.get(8), fullView(area));
		TestSupport.menu(window, "main.controlmenu_redo");
		assertEquals(views.get(9), fullView(area));
		TestSupport.menu(window, "main.controlmenu_begin");
		assertEquals(views.get(0), fullView(area));
		// Stepping from the beginning must give the same states 1 to 3 as the first run.
		for (int i = 1; i <= 3; i++) {
			TestSupport.menu(window, "main.controlmenu_step");
			halted(area);
			assertEquals(views.get(i), fullView(area));
		}

		AbstractButton fast = fastForwardButton(area);
		TestSupport.edt(() -> {
			fast.getModel().setArmed(true);
			fast.getModel().setPressed(true);
		});
		TestSupport.waitFor(() -> area.getController().programEnded, 60);
		TestSupport.edt(() -> fast.getModel().setPressed(false));
		TestSupport.settle(window);
		assertEquals("[1, 2]", TestSupport.console(window).trim());
	}

	/**
	 * Without stepping, F5 (Controls → Play) sets an ended program going again; undo returns to
	 * where the run was last set going (here a breakpoint's stop), the next undo to the
	 * beginning, and redo goes forward to the end.
	 */
	@Test
	public void undoWithoutSteppingReturnsToWhereTheRunWasSetGoing() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		Controller controller = area.getController();
		TestSupport.edt(() -> {
			area.getCodeVisualizer().setCode("a = 1\nb = a + 1\nprint b\n");
			// With stepping off, Play runs the program straight to its end.
			area.setStepEnabled(false);
			area.getPlayButton().doClick();
		});
		TestSupport.waitFor(() -> status(area).contains(Utils.getTranslatedString("status.program_ended")), 60);
		TestSupport.edt(() -> controller.toggleBreakpoint(1));
		TestSupport.menu(window, "main.controlmenu_play");
		halted(area);
		assertEquals(2, controller.getState().getLine());
		TestSupport.edt(() -> area.getPlayButton().doClick());
		TestSupport.waitFor(() -> controller.programEnded, 60);
		TestSupport.settle(window);
		TestSupport.edt(() -> area.getBackButton().doClick());
		assertEquals("2 false ", controller.getState().getLine() + " " + controller.programEnded + " " + TestSupport.console(window));
		// The module frame holds a = 1, and the heap holds the value 1.
		assertEquals("{ module a 1 } | 1 ", view(area));
		assertFalse(status(area), status(area).contains(Utils.getTranslatedString("status.program_ended")));
		TestSupport.edt(() -> area.getBackButton().doClick());
		assertEquals(1, controller.getState().getLine());
		assertTrue(view(area), view(area).startsWith("{ module } | "));
		// At the beginning there is nothing left to undo.
		assertFalse(TestSupport.onEdt(() -> area.isUndoEnabled()));
		// Forward redoes the whole run at once, so the output comes back.
		TestSupport.edt(() -> area.getForwardButton().doClick());
		assertTrue(controller.programEnded);
		assertEquals("2", TestSupport.console(window).trim());
	}

	/**
	 * a breakpoint added from a line number's menu stops the run at that line each time it is
	 * reached; removed, it no longer does; "run to this line" runs to the chosen line.
	 */
	@Test
	public void breakpointStopsTheRunAndRunToLineRunsThere() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		Controller controller = area.getController();
		// The arrow moves before the line numbers are painted for the new code; they still follow it.
		TestSupport.edt(() -> {
			area.getCodeVisualizer().setCode("t = 0\nfor i in [1, 2, 3]:\n    t = t + i\nprint t\n");
			area.getCodeVisualizer().setCurrentLine(1);
		});
		lineMenu(area, 3, "main.add_breakpoint");
		assertTrue(controller.isBreakpoint(2));
		TestSupport.click(area, Utils.removeMnemonic(Utils.getTranslatedString("main.step")));
		TestSupport.menu(window, "main.controlmenu_start");
		halted(area);
		assertEquals(3, controller.getState().getLine());
		assertTrue(view(area), view(area).startsWith("{ module t 0 "));
		TestSupport.menu(window, "main.controlmenu_play");
		halted(area);
		assertEquals(3, controller.getState().getLine());
		assertTrue(view(area), view(area).startsWith("{ module t 1 "));

		lineMenu(area, 3, "main.remove_breakpoint");
		assertFalse(controller.isBreakpoint(2));
		lineMenu(area, 4, "main.run_to_line");
		halted(area);
		assertEquals(4, controller.getState().getLine());
		assertTrue(view(area), view(area).startsWith("{ module t 6 "));
		assertEquals("", TestSupport.console(window));
	}

	/**
	 * File → New interactive opens the interactive window; a statement typed in the command
	 * input is appended to the code and carried out; a syntax error is shown and not run; Up and
	 * Down browse the earlier commands.
	 */
	@Test
	public void interactiveCommandsAreAppendedAndRun() throws Exception {
		window = TestSupport.open(false);
		TestSupport.menu(window, "main.new_interactive");
		// Opening the interactive window closes the old frame; wait until it is gone.
		TestSupport.waitFor(() -> TestSupport.onEdt(() -> !window.getFrame().isDisplayable()), 30);
		// From here on, window is the new frame's, so close() after the test closes that one.
		window = TestSupport.onEdt(() -> TestSupport.find(MainWindow.mainFrame.getContentPane(), DrawingArea.class).get(0).getWindow());
		DrawingArea area = window.getDrawingArea();
		assertTrue(area.isInInteractiveMode());
		// Commands can only run once the interpreter is ready.
		TestSupport.waitFor(() -> area.getController().interpreterReady, 60);
		JTextComponent input = area.getInteractiveConsole().codeArea;

		command(area, "a = 5\n");
		command(area, "b = a * 2\n");
		assertEquals("a = 5\nb = a * 2\n", TestSupport.onEdt(() -> area.getCodeVisualizer().getCode()));
		assertTrue(view(area), view(area).startsWith("{ module a 5 b 10 "));

		// This goes through type, not command: command waits for the code to grow, which a
		// rejected statement never does.
		type(input, "c = = 1\n");
		TestSupport.waitFor(() -> status(area).contains("line 1"), 10);
		assertEquals("a = 5\nb = a * 2\n", TestSupport.onEdt(() -> area.getCodeVisualizer().getCode()));
		// The rejected text stays in the input, without its Enter.
		assertEquals("c = = 1", TestSupport.onEdt(() -> input.getText()));

		// The input is emptied first so that Up starts from the newest command.
		TestSupport.edt(() -> input.setText(""));
		// Up gives the newest command first, then the one before it; Down goes back.
		type(input, "\u2191");
		assertEquals("b = a * 2", TestSupport.onEdt(() -> input.getText()));
		type(input, "\u2191");
		assertEquals("a = 5", TestSupport.onEdt(() -> input.getText()));
		type(input, "\u2193");
		assertEquals("b = a * 2", TestSupport.onEdt(() -> input.getText()));
	}

	/**
	 * File → Save writes the code to the chosen file with the .py ending, and the title and
	 * the status say so; saving over the file asks first, and "No" leaves it as it was; a failed
	 * save leaves the code unsaved.
	 */
	@Test
	public void saveWritesTheFileAndAsksBeforeReplacing() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		File file = new File(folder.getRoot(), "prog.py");
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 1\n"));
		// The name has no ending, and the saved file gets ".py".
		save(new File(folder.getRoot(), "prog"));
		TestSupport.waitFor(() -> file.exists() && read(file).equals("x = 1\n"), 10);
		assertTrue(window.getFrame().getTitle().endsWith(" - prog.py"));
		assertTrue(status(area).contains(Utils.getTranslatedString("status.saved")));
		assertFalse(area.isCodeChanged());

		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 2\n"));
		// prog.py exists now, so saving over it asks first.
		save(file);
		JOptionPane question = TestSupport.optionPane(10);
		assertEquals(java.text.MessageFormat.format(Utils.getTranslatedString("info.replace_file"), "prog.py"), question.getMessage());
		TestSupport.click(question, Utils.getTranslatedString("general.no"));
		assertEquals("x = 1\n", read(file));
		save(file);
		TestSupport.click(TestSupport.optionPane(10), Utils.getTranslatedString("general.yes"));
		TestSupport.waitFor(() -> read(file).equals("x = 2\n"), 10);

		// A file that cannot be written leaves the code unsaved.
		TestSupport.edt(() -> area.getCodeVisualizer().setCode("x = 3\n"));
		// The folder "missing" is never created, so this save cannot write the file.
		save(new File(folder.getRoot(), "missing/prog"));
		assertTrue(TestSupport.onEdt(() -> area.isCodeChanged()));
	}

	/**
	 * File → Exit asks while a program runs, and "No" keeps the window; "Yes" saves the
	 * window's size and place with the settings to ~/.privalor/settings.properties and exits.
	 */
	@Test
	public void exitAsksWhileAProgramRunsAndSavesTheWindow() throws Exception {
		// The user's home exists (the test home of the build may not yet).
		File settings = new File(System.getProperty("user.home"), ".privalor/settings.properties");
		// The settings are read from this file below, so its folder must exist before the window
		// saves to it.
		settings.getParentFile().mkdirs();
		window = TestSupport.open(false);
		TestSupport.edt(() -> window.getDrawingArea().getCodeVisualizer().setCode("x = 1\n"));
		TestSupport.menu(window, "main.controlmenu_start");
		halted(window.getDrawingArea());
		// These bounds are checked against the saved settings at the end.
		TestSupport.edt(() -> window.getFrame().setBounds(40, 30, 1000, 700));
		SecurityManager previous = System.getSecurityManager();
		List<Throwable> exits = new ArrayList<Throwable>();
		// Any other permission is allowed, but System.exit throws instead, so the JVM lives on and
		// the test can read the saved settings.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			JMenuItem exit = exitItem();
			// The question blocks the event thread until it is answered, so the click is queued
			// and this thread answers it.
			SwingUtilities.invokeLater(() -> exit.doClick());
			JOptionPane question = TestSupport.optionPane(10);
			assertEquals(Utils.getTranslatedString("info.close"), question.getMessage());
			TestSupport.click(question, Utils.getTranslatedString("general.no"));
			assertTrue(TestSupport.onEdt(() -> window.getFrame().isVisible()));
			assertTrue(exits.isEmpty());

			// The exit's exception is caught on the event thread and kept, so the test sees that
			// exit was called.
			SwingUtilities.invokeLater(() -> {
				try {
					exit.doClick();
				} catch (SecurityException e) {
					exits.add(e);
				}
			});
			TestSupport.click(TestSupport.optionPane(10), Utils.getTranslatedString("general.yes"));
			TestSupport.waitFor(() -> !exits.isEmpty(), 10);
		} finally {
			// The earlier security manager is restored whether or not the exit was seen.
			System.setSecurityManager(previous);
		}
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(settings)) {
			saved.load(in);
		}
		assertEquals("1000", saved.getProperty("window_w"));
		assertEquals("700", saved.getProperty("window_h"));
		assertEquals("40 30", saved.getProperty("window_x") + " " + saved.getProperty("window_y"));
	}

	/** The Exit item of the File menu. */
	private JMenuItem exitItem() throws Exception {
		String text = Utils.removeMnemonic(Utils.getTranslatedString("main.exit"));
		return TestSupport.onEdt(() -> {
			// Menu 0 is File; null is returned if no item has the Exit text.
			for (JMenuItem item : TestSupport.find(window.getFrame().getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class)) {
				if (text.equals(item.getText())) {
					return item;
				}
			}
			return null;
		});
	}

	/** Chooses File → Save and picks the file in the file dialog. */
	private void save(File file) throws Exception {
		TestSupport.menu(window, "main.save");
		JDialog dialog = TestSupport.dialog(10);
		JFileChooser chooser = TestSupport.find(dialog.getContentPane(), JFileChooser.class).get(0);
		// The file is chosen and approved on the event thread; approving closes the dialog.
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The save goes on only after the file dialog has closed.
		TestSupport.waitFor(() -> !dialog.isShowing(), 10);
	}

	/** Reads a file. */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Types a command and its Enter into the command input and waits until it has been run. */
	private static void command(DrawingArea area, String text) throws Exception {
		// The code grows only after the command has been appended, so its length before typing
		// marks the point to wait for.
		int length = TestSupport.onEdt(() -> area.getCodeVisualizer().getCode().length());
		type(area.getInteractiveConsole().codeArea, text);
		// It also waits until no automation step, automation sequence or animation is left, so the
		// view shows the command's result.
		TestSupport.waitFor(() -> area.getCodeVisualizer().getCode().length() > length
				&& !area.getController().getAutomation().isOperationToDo() && !area.automationSequenceInProgress
				&& !area.animationInProgress, 60);
		// The empty task on the event thread lets the events already queued there run before this
		// returns.
		TestSupport.edt(() -> {
		});
	}

	/**
	 * Types the text into the text area key by key, as the keyboard does: "\n" is Enter, the
	 * arrows ↑ and ↓ are the Up and Down keys.
	 */
	private static void type(JTextComponent pane, String text) throws Exception {
		for (char c : text.toCharArray()) {
			TestSupport.edt(() -> {
				long now = System.currentTimeMillis();
				int code = c == '\n' ? KeyEvent.VK_ENTER : c == '\u2191' ? KeyEvent.VK_UP : c == '\u2193' ? KeyEvent.VK_DOWN
						: KeyEvent.getExtendedKeyCodeForChar(c);
				// The arrows type no character, so they get no KEY_TYPED event, only a press and a
				// release.
				char typed = c == '\u2191' || c == '\u2193' ? KeyEvent.CHAR_UNDEFINED : c;
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, now, 0, code, typed));
				if (typed != KeyEvent.CHAR_UNDEFINED) {
					pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, typed));
				}
				pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_RELEASED, now, 0, code, typed));
			});
		}
	}

	/** Right-clicks a line number and chooses the item of its menu. */
	private static void lineMenu(DrawingArea area, int line, String key) throws Exception {
		String text = Utils.removeMnemonic(Utils.getTranslatedString(key));
		TestSupport.edt(() -> {
			LineNumberVisualizer lnv = area.getCodeVisualizer().getLineNumberVisualizer();
			JTextComponent pane = area.getCodeVisualizer().codeArea;
			int y;
			try {
				y = (int) pane.modelToView2D(pane.getDocument().getDefaultRootElement().getElement(line - 1).getStartOffset()).getCenterY();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// This is a right click (BUTTON3, popup trigger) at x = 5 in the line numbers, sent
			// straight to their mouse listener.
			lnv.mouseClicked(new MouseEvent(lnv, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, y, 1, true, MouseEvent.BUTTON3));
			// The line's menu may open in a window of its own, so all windows are searched for a
			// showing item with the text.
			for (Window w : Window.getWindows()) {
				for (JMenuItem item : TestSupport.find(w, JMenuItem.class)) {
					if (item.isShowing() && text.equals(item.getText())) {
						item.doClick();
						return;
					}
				}
			}
			throw new AssertionError("no item " + text);
		});
	}

	/** Moves the speed slider to the fastest animations. */
	private static void fastest(DrawingArea area) throws Exception {
		TestSupport.edt(() -> {
			// The speed slider is taken to be the first slider in the drawing area.
			JSlider slider = TestSupport.find(area, JSlider.class).get(0);
			slider.setValue(slider.getMaximum());
		});
	}

	/** The fast forward button. */
	private static AbstractButton fastForwardButton(DrawingArea area) throws Exception {
		String tip = Utils.removeMnemonic(Utils.getTranslatedString("main.fast_forward"));
		return TestSupport.onEdt(() -> {
			for (AbstractButton b : TestSupport.find(area, AbstractButton.class)) {
				if (tip.equals(b.getToolTipText())) {
					return b;
				}
			}
			return null;
		});
	}

	/** Waits until the execution has halted: the timer is stopped and nothing runs. */
	private void halted(DrawingArea area) throws Exception {
		// The empty task on the event thread lets the events already queued there run before the
		// flags are read.
		TestSupport.edt(() -> {
		});
		TestSupport.waitFor(() -> TestSupport.onEdt(() -> area.animationStopped && !window.getTimer().isRunning()
				&& !area.animationInProgress && !area.automationInProgress), 60);
	}

	/** The number of frames shown in the stack area. */
	private static int frames(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> TestSupport.find(area.getStackVisualizer(), StackFrameVisualizer.class).size());
	}

	/** The 1-based line highlighted in the code area. */
	private static int highlightedLine(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> {
			JTextComponent pane = area.getCodeVisualizer().codeArea;
			// The first highlight is taken as the current line's, and there must be at least one.
			// Element indexes count from 0, hence the + 1.
			int start = pane.getHighlighter().getHighlights()[0].getStartOffset();
			return pane.getDocument().getDefaultRootElement().getElementIndex(start) + 1;
		});
	}

	/** The texts of the stack area and the heap, in the order of the components. */
	private static String view(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> {
			StringBuilder text = new StringBuilder();
			texts(area.getStackVisualizer(), text);
			// "| " splits the stack's texts from the heap's, as in "{ module x 9 } | 9 ".
			text.append("| ");
			texts(area.getHeapVisualizer(), text);
			return text.toString();
		});
	}

	/** The view with the current line, its highlight and the console. */
	private static String fullView(DrawingArea area) throws Exception {
		// The line, console, highlight and stack and heap texts are joined into one string, so a
		// difference in any one of them fails the comparison.
		return TestSupport.onEdt(() -> area.getController().getState().getLine() + " " + area.console.getText()) + " "
				+ highlightedLine(area) + " " + view(area);
	}

	/** Collects the texts of the visible components; frames are put in braces. */
	private static void texts(Container container, StringBuilder text) {
		for (Component c : container.getComponents()) {
			// A hidden component is skipped together with everything inside it.
			if (!c.isVisible()) {
				continue;
			}
			String t = c instanceof TextVisualizer ? ((TextVisualizer) c).text : c instanceof JLabel ? ((JLabel) c).getText() : null;
			if (c instanceof StackFrameVisualizer) {
				text.append("{ ");
			}
			// Blank texts and the evaluation area's title are left out, so only values and names
			// are listed.
			if (t != null && t.trim().length() > 0 && !t.equals(Utils.getTranslatedString("main.eval_area"))) {
				text.append(t.trim()).append(' ');
			}
			if (c instanceof Container) {
				texts((Container) c, text);
			}
			if (c instanceof StackFrameVisualizer) {
				text.append("} ");
			}
		}
	}

	/** The text of the status bar. */
	private static String status(DrawingArea area) throws Exception {
		return TestSupport.onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (JEditorPane pane : TestSupport.find(area.getStatusVisualizer(), JEditorPane.class)) {
				// Each editor pane in the status bar adds its text and a line break.
				text.append(pane.getDocument().getText(0, pane.getDocument().getLength())).append('\n');
			}
			return text.toString();
		});
	}
}
