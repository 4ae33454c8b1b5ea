/*
 * Builds and runs the application's main frame: a drawing area that shows the program state, plus
 * File, Controls, Settings, Developer, Feedback and Help menus. A Swing timer calls
 * actionPerformed on each tick, and each tick either starts an Animation thread for the next
 * automation action or applies an action whose animation has finished. The drawing area's flags
 * (animationInProgress, animationReady, animationInterrupt, animationStopRequest,
 * animationStopped) pass the state between the timer, the animation threads and the menu handlers.
 * Loading code, loading an exercise or switching modes resets the area and the controller. Changes
 * that need a fresh window go through restart(), which builds a new MainWindow, copies the code,
 * exercise and settings into it, then disposes this one.
 */
package privalor.gui;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.python.core.Py;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import privalor.Action;
import privalor.Animation;
import privalor.Controller;
import privalor.Function;
import privalor.Help;
import privalor.LanguageElement;
import privalor.MainApplet;
import privalor.Settings;
import privalor.StackFrame;
import privalor.Utils;
import privalor.exercises.Exercise;
import privalor.exercises.Exercises;
import privalor.exercises.SubmittableExercise;
import privalor.gui.visualizers.ClassInstanceVisualizer;
import privalor.gui.visualizers.ClassVisualizer;
import privalor.gui.visualizers.DrawingArea;
import privalor.gui.visualizers.ErrorVisualizer;
import privalor.gui.visualizers.ExpressionVisualizer;
import privalor.gui.visualizers.HeapVisualizer;
import privalor.gui.visualizers.InteractiveContainer;
import privalor.gui.visualizers.OperatorVisualizer;
import privalor.gui.visualizers.SimpleClassInstanceVisualizer;
import privalor.gui.visualizers.SimpleFunctionVisualizer;
import privalor.gui.visualizers.StackFrameVisualizer;
import privalor.gui.visualizers.StackVisualizer;
import privalor.gui.visualizers.ValueVisualizer;
import privalor.gui.visualizers.VariableVisualizer;
import privalor.languages.ProgrammingLanguage;

/**
 * The main window of the application.
 */
public class MainWindow implements ActionListener, WindowListener,
		WindowFocusListener {

	/** If true, the tests mode is on. */
	public static boolean testMode = false;

	/** Has the MainWindow been already opened. */
	public static boolean startedOnce = false;

	/** The main window of the application. */
	public static JFrame mainFrame;
	
	/** The drawing area of the application. */
	private DrawingArea area;

	/** "Change settings" menu item. */
	private JMenuItem changeSettings;

	/** "Explain this exercise". */
	private JMenuItem exerciseHelp;

	/** "Explain Vislaamo view". */
	private JMenuItem programHelp;

	/** About menu item. */
	private JMenuItem aboutMenu;

	/** Exit menu. */
	private JMenuItem exitMenu;

	/** Submit menu. */
	private JMenuItem submitMenu;

	/** Ask tip menu. */
	private JMenuItem askTipMenu;
	
	/** The menu item for printing the descriptive elements of an exercise. */
	private JMenuItem printExercise = new JMenuItem();

	/** Send feedback. */
	private JMenuItem sendFeedback;

	/** The menu item that shows hidden code. */
	private JMenuItem showHiddenCode;

	/** Tutorial mode. */
	private JCheckBoxMenuItem tutorialMode;

	/** Use strings as references. */
	private JCheckBoxMenuItem stringsAsRefs;

	/** Use all to be references. */
	private JCheckBoxMenuItem allAsRefs;

	/** The developer menu. */
	private JMenu developmentMenu;

	/** Menu listener. */
	private MenuListener controlMenuListener;

	/** The main window. */
	private final JFrame window;

	/** The main control timer. */
	private Timer timer;

	/** The program controller. */
	private Controller controller = new Controller(new Settings());

	/** Focus timer. */
	private Timer focusTimer;

	/**
	 * Constructs the main window.
	 */
	public MainWindow() {
		// Set look&feel according to platform.
		try {
			// The use_java_theme setting picks the cross-platform look and feel instead of the
			// system one. It has to be set before any component is created, or earlier components
			// keep the old look.
			if (Utils.getSettingBoolean("use_java_theme", false))
				UIManager.setLookAndFeel(UIManager
						.getCrossPlatformLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			// Turns off value labels on every JSlider created later. It is set inside the same try
			// block, so it is skipped if setting the look and feel throws.
			UIManager.put("Slider.paintValue", Boolean.FALSE);
		} catch (Exception e) {
			// A failed look-and-feel change is printed and otherwise ignored, so the window still
			// opens with the default look.
			e.printStackTrace();
		}

		// These menu items need to be initialized before the create methods.
		changeSettings = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.change_settings")));
		// These items only receive their text here; the create methods later add them to menus,
		// set mnemonics and attach listeners. removeMnemonic strips the mnemonic marker from the
		// translated label, and getMnemonic reads it from the same string.
		programHelp = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.program_help")));
		exerciseHelp = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.exercise_help")));
		aboutMenu = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.about")));
		exitMenu = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.exit")));
		submitMenu = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.submit")));

		// stringsAsRefs and allAsRefs are check boxes whose state is set again each time the
		// Settings menu opens, so it follows the current settings.
		stringsAsRefs = new JCheckBoxMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.string_as_ref")));
		allAsRefs = new JCheckBoxMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("settings.show_all_as_instances")));

		// Construct the main window.
		window = new JFrame(Utils.getTranslatedString("main.title")) {
			/**
			 * Dispose method.
			 */
			public void dispose() {
				// The overridden dispose detaches this MainWindow from the control timer and from
				// the frame's window and focus events, so a disposed frame gets no more ticks. It
				// reads timer, which the constructor assigns before the frame can be shown or
				// disposed.
				timer.removeActionListener(MainWindow.this);
				getFrame().removeWindowListener(MainWindow.this);
				getFrame().removeWindowFocusListener(MainWindow.this);
				super.dispose();
			}
		};

		// Closing the window does nothing by itself. windowClosing decides whether to ask for
		// confirmation, save the window geometry and exit or hide.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// The static frame is the parent of every dialog in this class. restart() builds a new
		// MainWindow, whose constructor points this field at the new frame.
		mainFrame = window;

		// Focus timer used to ensure correct focus after the API has been
		// loaded.
		focusTimer = new Timer(300, new ActionListener() {
			// Counts the ticks that ran while the interpreter reported ready. The timer stops
			// after the tenth one in applet mode.
			private int count = 0;
			
			public void actionPerformed(ActionEvent e) {
				// The checks below skip a tick until the drawing area exists and the frame is
				// visible, so focus is only requested on a component that is shown.
				if (MainWindow.this == null)
					return;

				if (MainWindow.this.area == null)
					return;

				if (!MainWindow.this.getFrame().isVisible())
					return;

				// Focus goes to the area first and then to the code editor, or to the interactive
				// console in interactive mode, so typing lands in the text field the user edits.
				MainWindow.this.area.requestFocus();

				if (!MainWindow.this.area.isInInteractiveMode())
					MainWindow.this.area.getCodeVisualizer().setFocusToCode();
				else
					MainWindow.this.area.getInteractiveConsole().setFocusToCode();

				// Ticks only count once the controller's interpreter is ready. Before that, focus
				// keeps being reapplied with no limit.
				if (MainWindow.this.getDrawingArea().getController() != null) {
					if 	(MainWindow.this.getDrawingArea().getController().interpreterReady) {
						count++;
					}
				}

				// Outside applet mode the timer stops after its first complete tick. In applet
				// mode it stops after ten ready ticks: at 300 ms each, that is about three seconds
				// of focus requests after the interpreter becomes ready.
				if (count > 9 || !MainApplet.isInAppletMode()) {
					((Timer) e.getSource()).stop();
					((Timer) e.getSource()).removeActionListener(this);
				}
				
			}
		});

		// Construct the drawing area of the main window.
		DrawingArea drawingArea = new DrawingArea(controller, this,
				Utils.getSettingBoolean("interactive", false));
		// area must be set before the create*Menu calls below, because the development, settings
		// and help handlers read it.
		area = drawingArea;

		// The status line shows the wait message until the controller's interpreter is ready.
		if (!controller.interpreterReady)
			area.getStatusVisualizer().setInformationText(
					Utils.getTranslatedString("status.wait"));

		// The window focus listener only clears always-on-top when the frame gains focus; see
		// windowGainedFocus.
		getFrame().addWindowFocusListener(this);

		// global UIManager properties...
		UIManager.put("OptionPane.okButtonText", Utils.getTranslatedString("general.OK"));
		// These UIManager keys are global, so every later JOptionPane in the application shows the
		// translated button labels.
		UIManager.put("OptionPane.cancelButtonText", Utils.getTranslatedString("general.cancel"));
		UIManager.put("OptionPane.yesButtonText", Utils.getTranslatedString("general.yes"));
		UIManager.put("OptionPane.noButtonText", Utils.getTranslatedString("general.no"));

		// Hide components.
		drawingArea.hideComponents();

		// Run timer every 50ms (or 5ms in the test rounds) to check whether
		// there is
		// a step to consider.
		if (!testMode)
			timer = new Timer(50, this);
		else
			timer = new Timer(5, this);

		// Initialize and place menu bar.
		JMenuBar menubar = new JMenuBar();
		// The order of these calls is the left-to-right order of the menus in the bar.
		// createDevelopmentMenu and createSettingsMenu read the drawing area, which already exists
		// at this point.
		createFileMenu(menubar);
		createControlsMenu(menubar);
		createSettingsMenu(menubar);
		createDevelopmentMenu(menubar);
		createFeedbackMenu(menubar);
		createHelpMenu(menubar);
		window.setJMenuBar(menubar);

		// Layout for the content.
		window.setLayout(new GridBagLayout());
		// Cell (0,0) with weights 1.0 and fill BOTH gives the drawing area all extra space when
		// the frame is resized, with a 5-pixel inset on every side.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 5, 5);
		window.add(drawingArea, gbc);

		// Records the starting state, so the first undo returns to this empty state.
		drawingArea.getController().addStateToUndoBuffer();
		// pack sets the preferred size. The sizing code below uses it as the starting point and as
		// the fallback when no size was saved.
		window.pack();

		// Add window listener.
		window.addWindowListener(this);

		// The screen size is read once and used for the initial size, for centering and for
		// clamping the saved position.
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screenSize = kit.getScreenSize();
		int screenWidth = (int) screenSize.getWidth();
		int screenHeight = (int) screenSize.getHeight();

		// On a screen smaller than 1024x768 the user is warned once, the window is shrunk to fit
		// and maximized in both directions. For example, on 800x600 a packed 900x700 window
		// becomes 800 by 600, using min(700 - 50, 600).
		if (screenWidth < 1024 || screenHeight < 768) {
			JOptionPane
					.showMessageDialog(
							mainFrame,
							Utils.getTranslatedString("info.resolution_warning"),
							Utils.getTranslatedString("info.title"),
							JOptionPane.INFORMATION_MESSAGE);
			// The height is reduced by 50 before being capped at the screen height, so on a large
			// enough screen the window is 50 pixels shorter than its packed size.
			window.setSize(new Dimension(Math.min(window.getWidth(),
					screenWidth), Math.min(window.getHeight() - 50,
					screenHeight)));
			// NORMAL is zero, so this state equals MAXIMIZED_BOTH.
			window.setExtendedState(Frame.NORMAL | Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
		}

		// Strictly larger screens leave a 150-pixel margin, with a floor of 1000x700. For example,
		// 1920x1080 gives 1770x930, and 1100x800 gives 1000x700. A screen of exactly 1024x768
		// matches neither branch and keeps the packed size.
		if (screenWidth > 1024 && screenHeight > 768)
			window.setSize(Math.max(1000, screenWidth - 150),
					Math.max(screenHeight - 150, 700));

		// Place the window at the center.
		window.setLocation(screenWidth / 2 - window.getWidth() / 2,
				screenHeight / 2 - window.getHeight() / 2);

		// Adapt to web browser if applet.
		if (MainApplet.isInAppletMode() && screenWidth >= 1600
				&& MainApplet.showAppletPanel) {
			// In applet mode on a wide screen with the applet panel shown, the window is narrowed
			// by 650 pixels and moved to x = 600, leaving the left side of the screen free.
			window.setSize(screenWidth - 650, window.getHeight());
			window.setLocation(600, screenHeight / 2 - window.getHeight() / 2);
		}

		// Restore previous window settings.
		window.setSize(Utils.getSettingInt("window_w", window.getWidth()),
				Utils.getSettingInt("window_h", window.getHeight()));

		// Saved geometry overrides everything computed above. The computed values are only the
		// defaults used when no setting exists, which is the case on the first run.
		int savedX = Utils.getSettingInt("window_x", window.getX());
		int savedY = Utils.getSettingInt("window_y", window.getY());

		// Require sensible constraints.
		window.setLocation(Math.min(savedX, screenWidth - 50),
				Math.min(savedY, screenHeight - 50));
		// The saved extended state is applied after size and location, so a window saved as
		// maximized opens maximized, while its normal size is the one saved in window_w and
		// window_h.
		window.setExtendedState(Utils.getSettingInt("window_state",
				Frame.NORMAL));
		// setMinimumSize keeps the user from shrinking the frame below 600x500, whatever size was
		// restored.
		window.setMinimumSize(new Dimension(600, 500));
		area.getCodeVisualizer().setFocusToCode();

		// In interactive mode, simulation is turned off in the controller's settings and the title
		// gets the interactive-mode suffix.
		if (area.isInInteractiveMode()) {
			controller.getSettings().allowSimulation = false;
			window.setTitle(Utils.getTranslatedString("main.title") + " - "
					+ Utils.getTranslatedString("main.interactive_mode"));
		}
	}

	/**
	 * The event handler of this class.
	 * 
	 * @param e
	 *            the event source.
	 */
	public void actionPerformed(ActionEvent e) {

		// Asking for a tip is handled by the drawing area, by sending it an event whose source is
		// its own feedback component, as if that control had been used.
		if (e.getSource() == askTipMenu) {
			area.actionPerformed(new ActionEvent(area.feedback, 0, "menu"));
		} else if (e.getSource() == tutorialMode) {
			// The tutorial check box has already toggled when this runs, so isSelected() is the
			// new value.
			Exercise ex = area.getController().getExercise();

			// Show dialog for decrement if user activate mode which reduces points.
			if (tutorialMode.isSelected() && ex != null && ex.getTutorialPointMaximum() != ex.getMaximumPoints()) {
				Object[] options = { Utils.getTranslatedString("general.yes"),
						Utils.getTranslatedString("general.no") };
				int n = JOptionPane.showOptionDialog(mainFrame, MessageFormat
						.format(Utils.getTranslatedString("info.tutorial_decrement"),
								ex.getTutorialPointMaximum()),
						Utils.getTranslatedString("info.confirmation"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, null);

				// Any answer other than the first option, including closing the dialog (which
				// returns -1), undoes the selection and leaves the settings unchanged.
				if (n != 0) {
					tutorialMode.setSelected(false);
					return;
				}
			}

			// Turning tutorial mode on is logged and marked on the exercise. Turning it off is
			// neither logged nor reported.
			if (tutorialMode.isSelected()) {
				area.getController().logEvent("TUTORIAL");

				if (area.getController().getExercise() != null) {
					area.getController().getExercise().tutorialModeUsed();
				}
			}

			// The controller's settings hold the real flag. The Help menu listener copies it back
			// into the check box each time the menu opens.
			area.getController().getSettings().tutorialMode = tutorialMode.isSelected();

			// When tutorial mode is turned off, visualizers that were flashing as hints are reset
			// so none keeps flashing.
			if (!tutorialMode.isSelected()) {
				area.resetFlashingVisualizers();
			}
			// Buttons and status are refreshed in both cases, because tutorial mode changes what
			// the drawing area shows.
			area.updateButtonsAndStatus();

		} else if (e.getSource() == timer) {
			// The timer loops here.
			// Each timer event updates buttons and checks whether
			// a
			// new automation step should be carried out. If so,
			// an
			// Animation-thread is started.
			int counter = 0;
			// One tick can apply several actions in a row. The loop continues only when animations
			// are skipped or a run to the next jump is active, and stops after more than 20
			// applied actions, or when no work is left, an animation is running, the timer
			// stopped, or stepping mode has no run-to target.
			while (true) {
				area.updateButtonsAndStatus();

				// Without a parsed program there is nothing to automate, so the timer stops. It
				// runs again only when something else restarts it.
				if (!area.getController().isParsed) {
					timer.stop();
					return;
				}

				// A stopped animation leaves the timer ticking, but each tick only refreshes the
				// buttons until the flag is cleared elsewhere.
				if (area.animationStopped) {
					area.updateButtonsAndStatus();
					return;
				}

				// First case: no animation is running, none is waiting to be applied and none is
				// being interrupted, and the automation has another action. Either an animation is
				// started, or the action is marked ready without one.
				if ((!area.animationInProgress && !area.animationInterrupt && !area.animationReady)
						&& area.getController().getAutomation()
								.isOperationToDo()) {
					// No animation in progress and there are
					// operations to be done.

					area.automationSequenceInProgress = true;
					// Presentation points are cleared for each new automated action, before either
					// the skip path or the animation path.
					area.clearPresentationPoints();

					// animationInProgress is false in this branch, so the test amounts to: the
					// skip flag is on and either stepping is off or a run-to-line or
					// run-to-next-jump is active. Then no animation thread is started. The action
					// is only marked ready, and the next branch applies it on a later pass of this
					// loop or on the next tick.
					if (area.animationSkip && (!area.animationSkip || !area.animationInProgress)
							&& (!area.isStepEnabled()
									|| area.getController().runToLine > 0 || area
											.getController().runToNextJump)) {
						// The skip animation flag is
						// on.
						area.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						area.animationReady = true;
					} else {
						// Perform the next
						// automation step with
						// animation.

						// Update the action text.
						Action nextAction = area.getController()
								.getAutomation().getNextAction();

						// When checkShortcut returns true, the step text is left as it is instead
						// of describing the next action.
						if (!controller.getAutomation().checkShortcut())
							controller
									.getArea()
									.getStatusVisualizer()
									.setStepTextByAction(nextAction);

						area.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						// The animation runs on its own thread. The tick does not wait for it: a
						// later tick finds animationReady and applies the action. The animation is
						// marked in progress before its thread starts, so that no later tick
						// starts a second one for the same step.
						Animation a = new Animation(area, nextAction);
						Thread thread = new Thread(a);
						area.animationInProgress = true;
						thread.start();
					}
				} else if ((!area.animationInProgress && area.animationReady)
						|| (area.animationInterrupt && area.animationStopRequest)) {

					// counter counts the actions applied during this tick. It is the value tested
					// by the limit of 20 at the end of the loop.
					counter++;
					// An animation has ended.

					if (area.getController().getAutomation().isWait()) {

						// The argument passed to resetWait is true here and false when a run-to
						// line is reached below.
						area.getController().getAutomation().resetWait(true);
						area.animationReady = false;
						area.getController().getState().setExpressionHidden(
								false);
						// User is either in the end of
						// the function, or in the
						// beginning of the argument
						// section. Let the user
						// perform action.

						if (!area.getController().getAutomation().isOperationToDo()) {
							// If nothing is left to do, any run-to target is cleared so it does
							// not carry over to the next run.
							controller.resetRunTo();
						}

						area.setSplitsEnabled(true);

						area.updateButtonsAndStatus();
						return;
					}

					// An element faded out by the previous animation is removed before the next
					// action is applied. See removeFadedElement.
					removeFadedElement();

					// The step text is set from the next action, unless it is suppressed by a
					// shortcut or by an interrupt.
					Action nextAction = area.getController().getAutomation()
							.getNextAction();

					if (!controller.getAutomation().checkShortcut()
							&& !area.animationInterrupt)
						controller.getArea().getStatusVisualizer()
								.setStepTextByAction(nextAction);

					// automationInProgress is true only while doAutomation applies the action.
					// animationReady is cleared afterwards, so the same action is not applied
					// twice.
					area.automationInProgress = true;
					area.getController().getAutomation().doAutomation();
					area.animationReady = false;
					area.automationInProgress = false;
					// updateStatusText is set by any of the checks below; the status text is then
					// updated once, after all of them.
					boolean updateStatusText = false;

					// Stop when the run-to line has been reached.
					if (controller.getState().getLine() == controller.runToLine) {
						controller.resetRunTo();
						area.animationStopRequest = true;
						area.getController().getAutomation().resetWait(false);

						if (!area.isStepEnabled()) {
							area.automationSequenceInProgress = false;
							updateStatusText = true;
						}
					}

					// When the automation runs out of actions without an interrupt, the sequence
					// is over: the cursor returns to normal and the status text is updated.
					if (!area.getController().getAutomation()
							.isOperationToDo() && !area.animationInterrupt) {
						area.automationSequenceInProgress = false;
						updateStatusText = true;
						area.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}

					// In stepping mode every applied action is a stopping point: the wait cursor
					// is cleared and the status text is updated. The next check does the same even
					// when no action is left.
					if (area.getController().getAutomation().isOperationToDo()
							&& !area.animationInterrupt && area.isStepEnabled()) {
						// Stop on every step if stepping mode on.
						updateStatusText = true;
						area.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}

					if (area.isStepEnabled() && !area.animationInterrupt) {
						updateStatusText = true;
						area.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}

					// The status result text is chosen from the expression of the current stack
					// frame.
					if (updateStatusText) {
						// Update the status text to
						// indicate that new line is to
						// be added.
						List<LanguageElement> element = area.getController()
								.getState().getStack().getStackFrame()
								.getExpression().getElements();

						// If error handling is currently
						// completed.
						if (element.size() > 0
								&& element.get(0) instanceof privalor.Error
								&& !controller.getAutomation()
										.getPreviousAction()
										.nameEquals("show_error")
								&& !controller.getAutomation()
										.getPreviousAction()
										.nameEquals("raise_error")
								&& !controller.getAutomation()
										.getPreviousAction().nameEquals("return")
								&& !controller.getAutomation()
										.getPreviousAction().nameEquals("jump")
								&& !controller.getAutomation()
										.getPreviousAction()
										.nameEquals("create_var")) {
							area.getStatusVisualizer().setStepResultText(
									Utils.getTranslatedString("status.failed"));
						} else if (!area.isPlayButtonPressed()
								&& !area.isRunToNextLinePressed()
								&& !area.getController().runToNextJump
								&& area.getController().runToLine <= 0) {
							area.getStatusVisualizer().setStepResultText(
									Utils.getTranslatedString("status.ready"));
						}

					}

					// dontStop keeps stepping mode from pausing before creating a for loop, before
					// raising an error, or when the next action belongs to a for statement, so
					// those run in one go with the action before them.
					boolean dontStop = area.getController().getAutomation()
							.getNextAction().getName().equals("create_for")
							|| area.getController().getAutomation()
									.getNextAction().getName()
									.equals("raise_error")
							|| area.getController().getAutomation()
									.isNextFor();

					// For Java, or when simulation is not allowed, stepping mode pauses at these
					// actions as usual.
					if (ProgrammingLanguage.getLanguageName().equals("java") || !area.isSimulationAllowed()) {
						dontStop = false;
					}

					// When a jump is executed and the code area is not in
					// stepping mode,
					// we check that whether the next line will be in stepping
					// mode, and changed the mode accordingly.
					if (getDrawingArea().getController().getExercise() != null) {
						// Force stepping mode, if stepping mode is not allowed.
						if (!getDrawingArea().getController().getAllowedSettings().useStepping
								&& !area.isStepEnabled()) {
							if (getDrawingArea().getController().getExercise().getSettings().useStepping
									&& getDrawingArea().getController().getAutomation()
											.getPreviousAction().getName().startsWith("jump")) {
								// Enable stepping mode.
								area.setCursor(new Cursor(
										Cursor.DEFAULT_CURSOR));
								getDrawingArea().setStepEnabled(true);
								area.getController().getAutomation()
										.resetWait(true);
								area.updateButtonsAndStatus();
							}
						}
					}

					// Stop if stepping.
					if (area.animationStopRequest
							&& ((area.isStepEnabled()
									&& !dontStop
									&& area.getController().getState()
											.getShortcutCounter() != 1
									&& area.getController().runToLine == -1
									&& !area.getController().runToNextJump
									&& !area.isRunToNextLinePressed() && !area
										.isPlayButtonPressed()) || !area
									.isStepEnabled())) {
						area.animationStopped = true;
						area.animationPaused = false;
						area.automationSequenceInProgress = false;
						area.updateButtonsAndStatus();
						timer.stop();
						area.getController().getState().getHelp()
								.setHelpLinks();
						area.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}

					// When a jump is executed and the code area is in stepping
					// mode,
					// we check that whether the next line will be in
					// non-stepping mode,
					// and changed the mode accordingly.
					if (getDrawingArea().getController().getExercise() != null) {
						// Leave stepping mode on lines without stepping, if
						// stepping mode is not allowed.
						if (!getDrawingArea().getController()
								.getAllowedSettings().useStepping
								&& getDrawingArea().isStepEnabled()) {
							// The reverse of the check above: after a jump in stepping mode,
							// stepping is switched off when the controller marks the line number
							// minus one as a no-stepping line.
							if (getDrawingArea().getController()
									.isNoStepping(
											getDrawingArea().getController()
													.getState().getLine() - 1)
									&& getDrawingArea().getController()
											.getAutomation().getPreviousAction()
											.getName().startsWith("jump")) {
								// Disable stepping mode.
								getDrawingArea().setStepEnabled(false);
								area.updateButtonsAndStatus();
							}
						}
					}

					// Clears run-to targets once the automation is exhausted, as in the wait
					// branch.
					if (!area.getController().getAutomation().isOperationToDo()) {
						controller.resetRunTo();
					}

				}
				// These three calls run on every pass, whichever branch ran, so the splits and the
				// expression are never left disabled or hidden between ticks.
				area.setSplitsEnabled(true);
				area.getController().getState().setExpressionHidden(false);
				area.updateButtonsAndStatus();

				// The limit of 20 keeps one tick from running forever while animations are
				// skipped. The remaining actions continue on the next tick.
				if (counter > 20)
					break;

				// No more actions means the tick is done. A new action waits for the next tick.
				if (!area.getController().getAutomation().isOperationToDo())
					break;

				// An animation thread was just started; its result is applied on a later tick.
				if (area.animationInProgress)
					break;

				// Without skip mode or a run to the next jump, each tick handles one action, so
				// every action gets its own animation.
				if (!area.animationSkip && !area.getController().runToNextJump)
					break;

				// A stop inside this pass stopped the timer, so the loop ends.
				if (!timer.isRunning())
					break;

				// Stepping without a run-to target means one action per tick.
				if (area.isStepEnabled() && area.getController().runToLine <= 0
						&& !area.getController().runToNextJump) {
					break;
				}

			}
			// The frame cursor is reset after the loop. The wait cursor set on the drawing area is
			// cleared only by the branches above.
			getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else if (e.getSource() == aboutMenu) {
			// Launch the about dialog.
			AboutDialog ad = new AboutDialog();
			// showDialog is called right after construction. The rest of this handler does not
			// depend on what the dialog does.
			ad.showDialog();
		} else if (e.getSource() == exitMenu) {
			// Exit takes the same path as closing the frame, including the confirmation and the
			// saving of window geometry. The null event is never read there.
			windowClosing(null);
		} else if (e.getSource() == changeSettings) {
			// Launch the settings dialog.

			SettingsWindow sw = new SettingsWindow(area.getController());
			sw.showDialog();

			// Some settings can only take effect in a new window. restart disposes this one and
			// sets area to null, so the handler must return at once.
			if (Utils.restartRequired) {
				restart();
				return;
			} else {
				// While a program is running, the trash bin follows the requireClear setting and
				// the elements are redrawn with the new settings.
				if (!area.getController().programEnded) {
					// Trash bin shown if clearing is required.
					area.getTrashBinVisualizer().setVisible(
							area.getController().getSettings().requireClear);
					area.getController().redrawElements();
				}

				// Stepping mode and developer-menu visibility are read again, because the dialog
				// may have changed them.
				area.setStepEnabled(area.getController().getSettings().useStepping);
				// show_developer is the same setting read when the development menu is built.
				developmentMenu.setVisible(Utils.getSettingBoolean("show_developer", false));

				// A repaint is only needed when a program has been parsed, since only then does
				// the area show program state.
				if (area.getController().isParsed) {
					area.repaint();
					area.updateButtonsAndStatus();
				}
			}
		}
	}

	/**
	 * Adds explain link item to the menu.
	 * 
	 * @param menu the popup menu.
	 * @param explanation the explanation reference.
	 */
	private void addExplainLink(JPopupMenu menu, final String explanation) {
		// JPopupMenu.add(String) creates the item and returns it, so the listener is attached to
		// the new item. The explanation string is a help key that may carry a query such as
		// ?p1=p1, naming parameters registered with Help.addParameter just before.
		menu.add(Utils.getTranslatedString("main.explain_this")).addActionListener(new ActionListener() {
			/**
			 * Shows the help related to this element.
			 * 
			 * @param ev
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent ev) {
				// Each use of an explanation is logged as EXPLAIN before the help is shown.
				MainWindow.this.area.getController().logEvent("EXPLAIN");
				Help.showHelp(explanation);
			}
		});
	}

	/**
	 * Context menu function.
	 * 
	 * @param container
	 *            container, which requested the menu.
	 * @param x
	 *            x of event.
	 * @param y
	 *            y of event.
	 * 
	 */
	public void contextMenuRequested(InteractiveContainer source, Component container, int x, int y) {
		// Ordinary requests pass popUp false, so operators get no explanation item; only the
		// five-argument form can enable it.
		contextMenuRequested(source, container, x, y, false);
	}

	/**
	 * Context menu function.
	 * 
	 * @param container
	 *            container, which requested the menu.
	 * @param x
	 *            x of event.
	 * @param y
	 *            y of event.
	 * @param popUp
	 *            whether is pop-up menu.
	 * 
	 */
	public void contextMenuRequested(InteractiveContainer source, Component container, int x, int y, boolean popUp) {
		// No menu is shown before the program is parsed.
		if (!area.getController().isParsed)
			return;

		// allowed decides whether simulation items (define function, method or class, add heap
		// value, new frame) are offered. The explain items are added either way.
		boolean allowed = area.isSimulationAllowed();
		boolean added = false;
		// The menu is filled by the branch matching the source type and shown only if it got at
		// least one item.
		JPopupMenu menu = new JPopupMenu();
		JMenu submenu = null;

		// Class instances explain themselves with the type name as p1. String instances also get
		// p2, so the help can describe strings as references.
		if (source instanceof ClassInstanceVisualizer) {
			final ClassInstanceVisualizer civ = (ClassInstanceVisualizer) source;

			// Instances the heap does not report as initialized get a separate explanation with no
			// parameters.
			if (area.getController().getState().getHeap().isInstanceInitialized(civ.getValue().getId())) {
				String params = "?p1=p1";

				if (civ.getValue().getTypeName().equals("String")) {
					Help.addParameter("p2", Utils.getTranslatedString("explain.string_as_ref"));
					params += "&p2=p2";
				}

				Help.addParameter("p1", civ.getTypeName());
				addExplainLink(menu, "explain.class_instance" + params);

			} else {
				addExplainLink(menu, "explain.uninitialized_class_instance");
			}
		} else if (source == area.getFunctionPanel()) {
			// Functions group.
			if (allowed) {
				submenu = new JMenu(Utils.getTranslatedString("main.def_function"));
				for (final Function function : area.getController().functions) {
					final String str = function.toString();

					// Test whether function defined.
					if (controller.getState().getHeap()
							.getFunctionByName(function.getName(), function.getParameterCount()) == null) {
						added = true;
						submenu.add(str).addActionListener(new ActionListener() {
							/**
							 * Defines the function.
							 * 
							 * @param ev
							 *            the ActionEvent.
							 */
							public void actionPerformed(ActionEvent ev) {
								controller.defFunction(function.getName(), function.getParameterNames());
							}
						});
					}
					if (added)
						menu.add(submenu);
				}
			}
		} else if (source instanceof ClassVisualizer) {

			if (allowed) {
				// Methods.
				submenu = new JMenu(Utils.getTranslatedString("main.def_method"));

				// A method already listed for this class, keyed as ClassName.signature, is
				// skipped, so duplicate entries in the methods list appear only once.
				HashSet<String> addedMethods = new HashSet<String>();

				for (final Function function : area.getController().methods) {
					final String str = function.toString();
					final String className = ((ClassVisualizer) source).getVisualizedClass().getName();

					if (addedMethods.contains(className + "." + str))
						continue;

					// Test whether method is defined.
					if (controller
							.getState()
							.getHeap()
							.getMethodByName(className, function.getName(),
									function.getParameterCount()) == null) {
						addedMethods.add(className + "." + str);
						added = true;
						submenu.add(str).addActionListener(new ActionListener() {
					
							public void actionPerformed(ActionEvent ev) {
								// The parameter array is shifted by one: slot 0 holds "static" or
								// an empty string. For example, a static method with parameters a
								// and b becomes ["static", "a", "b"], and the controller defines
								// it as ClassName.name.
								String[] paramNames = function.getParameterNames();
								String[] params = new String[paramNames.length + 1];
								params[0] = "";
								if (function.isStatic()) {
									params[0] = "static"; 
								}
								
								for (int i = 0; i < paramNames.length; i++) {
									params[i + 1] = paramNames[i];
								}
								
								controller.defMethod(className + "." + function.getName(), params);
							}
						});
					}

					if (added)
						menu.add(submenu);
				}
			}
			// p5 carries the class name into the class explanation built below.
			Help.addParameter("p5", ((ClassVisualizer) source).getVisualizedClass().getName());
			
			// s1 to s4 choose the optional sections of the class explanation. explain.empty is the
			// value for a section that does not apply.
			String s1 = "explain.empty";
			String s2 = "explain.empty";
			String s3 = "explain.empty";
			String s4 = "explain.empty";
			
			// s1: a main function gives the main section; otherwise any function on PrintStream
			// gives the PrintStream section. s2: any static function on a class other than
			// PrintStream. s3: an array class, or a class with a variable (a static field). s4: a
			// hidden class, else a built-in class other than PrintStream.
			for (Component c : source.getComponents()) {
				if (c instanceof SimpleFunctionVisualizer) {
					SimpleFunctionVisualizer s = (SimpleFunctionVisualizer)c;
					
					if (s.getFunction().getName().equals("main")) { 							
						s1 = "explain.class_main";
					} else if (((ClassVisualizer) source).getVisualizedClass().getName().equals("PrintStream")) {
						s1 = "explain.class_printstream";
					}
					
					if (s.getFunction().isStatic() && !((ClassVisualizer) source).getVisualizedClass().getName().equals("PrintStream")) {
						s2 = "explain.class_static_method";
					}
				}
				// This test is inside the loop, so a class with no child components keeps
				// explain.empty for s3 and s4 even if it is an array, hidden or built-in.
				if (((ClassVisualizer) source).getVisualizedClass().getName().endsWith("[]")) {
					s3 = "explain.class_array";
				}
				if (c instanceof VariableVisualizer) {
					s3 = "explain.class_static_field";
				}
				
				if (((ClassVisualizer) source).getVisualizedClass().isHidden()) {
					s4 = "explain.class_hidden";
				}
				else if (((ClassVisualizer) source).getVisualizedClass().isBuiltIn() && !((ClassVisualizer) source).getVisualizedClass().getName().equals("PrintStream")) {
					s4 = "explain.class_builtin";
				}
			}
			
			// Every section key is always present in the query, with explain.empty for the
			// sections that do not apply.
			addExplainLink(menu, "explain.class?s1=" + s1 + "&s2=" + s2 + "&s3=" + s3 + "&s4=" + s4 + "&p5=p5");
			
		} else if (source == area.getClassPanel()) {
			if (allowed) {
				submenu = new JMenu(Utils.getTranslatedString("main.def_class"));
	
				// Only class names the heap does not know yet are offered. Choosing one asks the
				// controller to define that class.
				for (final String str : area.getController().classes) {
					// Test whether class defined.
					if (controller.getState().getHeap().getClassByName(str) == null) {
						added = true;
						submenu.add(str).addActionListener(new ActionListener() {
							/**
							 * Defines the class.
							 * 
							 * @param ev
							 *            the ActionEvent.
							 */
							public void actionPerformed(ActionEvent ev) {
								controller.defClass(str);
							}
						});
					}
	
					if (added)
						menu.add(submenu);
				}
			}
			// A separator is added only when definition items come before the explain item.
			if (added)
				menu.addSeparator();

			addExplainLink(menu, "explain.classes");

		} else if (source instanceof HeapVisualizer) {
			// Add value under heap.
			if (allowed) {
				submenu = new JMenu(Utils.getTranslatedString("main.add_heap"));

				// offeredNames keeps the names already listed (base types and dict, list, tuple),
				// so a heap class with one of those names is not listed twice.
				HashSet<String> offeredNames = new HashSet<String>();
				// One listener serves every item. It tells the types apart by the item text, which
				// is the default action command of a JMenuItem.
				ActionListener al = createAddValueActionListener();

				// NoneType is never offered. offeredNames keeps the offered names so that a heap class
				// with the same name is not listed twice.
				for (String str : area.getBaseTypes()) {
					if (!str.equals("NoneType")) {
						submenu.add(str).addActionListener(al);
						offeredNames.add(str);
					}
				}

				submenu.addSeparator();
				submenu.add("dict").addActionListener(al);
				submenu.add("list").addActionListener(al);
				submenu.add("tuple").addActionListener(al);
				offeredNames.add("dict");
				offeredNames.add("list");
				offeredNames.add("tuple");

				boolean separatorAdded = false;

				// Heap classes get their own section, with its separator added just before the
				// first class that is listed.
				if (area.getController().getState().getHeap().getClasses()
						.size() > 0) {
					for (privalor.Class class_ : area.getController().getState().getHeap().getClasses()) {
						if (!offeredNames.contains(class_.getName())) {

							if (!separatorAdded) {
								submenu.addSeparator();
								separatorAdded = true;
							}
							submenu.add(class_.getName()).addActionListener(al);
						}
					}
				}

				menu.add(submenu);
				added = true;
			}
			if (added)
				menu.addSeparator();

			addExplainLink(menu, "explain.heap");

		} else if (source instanceof StackVisualizer) {
			// Add stack frame menu item.
			if (allowed) {
				// When action 2 of the state is a function or method action, its value is shown in
				// parentheses after the create-frame label.
				String name = "";
				if (controller.getState().getAction(2) != null
						&& (controller.getState().getAction(2).getName()
								.equals("function") || controller.getState()
								.getAction(2).getName().equals("method"))) {
					name = " ("
							+ controller.getState().getAction(2).getValue()
							+ ")";
				}

				// Both the create-frame item and the stack explanation are only offered while the
				// stack visualizer has a border.
				if (area.getStackVisualizer().getBorder() != null) {
					JMenuItem item = new JMenuItem(Utils.getTranslatedString("main.create_frame")
							+ name);
					menu.add(item);
					added = true;
					item.addActionListener(new ActionListener() {
						/**
						 * Adds new stack frame.
						 * 
						 * @param e
						 *            the ActionEvent.
						 */
						public void actionPerformed(ActionEvent e) {
							area.getController().createNewStackFrame("?", null);
						}
					});
				}
			}

			if (area.getStackVisualizer().getBorder() != null) {
				if (added)
					menu.addSeparator();

				// The first stack frame is skipped. The other frames' functions are joined with
				// commas. For Python there is no leading comma (f, g); for other languages every
				// frame, the first one included, is preceded by ", " (, f, g).
				String frames = "";
				boolean first = true;
				for (StackFrame sf : area.getController().getState().getStack().getStackFrames()) {
					if (first) {
						first = false;
						continue;
					}

					if (!ProgrammingLanguage.getLanguageName().equals("python") || !frames
							.equals(""))
						frames += ", ";

					frames += sf.getFunction();
				}
				// p1 is registered even when frames is empty, but the query refers to it only when
				// there is something to list.
				Help.addParameter("p1", frames);

				addExplainLink(menu, "explain.stack"
						+ (frames.equals("") ? "" : "?p1=p1"));
			}
		} else if (source instanceof SimpleClassInstanceVisualizer) {
			// Explain references.
			String params = "?p1=p1&p2=p2";
			Help.addParameter("p1", "");
			Help.addParameter("p2", "");

			if (((SimpleClassInstanceVisualizer) source).getValue()
					.getTypeName().equals("String"))
				Help.addParameter("p1", Utils
						.getTranslatedString("explain.string_as_ref"));

			// More than one reference to the same heap id adds the note about several references.
			if (area.getHeapVisualizer()
					.getReferences(
							((SimpleClassInstanceVisualizer) source).getValue()
									.getId()).size() > 1)
				Help.addParameter("p2", Utils
						.getTranslatedString("explain.ref_multiple"));

			addExplainLink(menu, "explain.ref" + params);
		} else if (source instanceof VariableVisualizer
				|| (source instanceof ValueVisualizer
						&& source.getParent() != null && source.getParent() instanceof VariableVisualizer)) {
			// A value shown inside a variable is explained as that variable. The code finds the
			// variable's context by walking up the parents: first a stack frame (a local or for
			// variable), then a class instance (a field), then a class (a static field). found
			// stops the later walks.
			boolean found = false;
			Component c = source;
			VariableVisualizer v;

			if (source instanceof ValueVisualizer) {
				c = source.getParent();
				v = (VariableVisualizer) source.getParent();
			} else {
				v = (VariableVisualizer) source;
			}

			// Explain variables.
			while (c.getParent() != null && !found) {
				if (c.getParent() instanceof StackFrameVisualizer) {
					Help.addParameter("p1", v.getVariable().getName());

					// A local variable's explanation adds p2 for this and p3 when more than one
					// variable on the stack has the same name. p2 and p3 are reset to empty
					// otherwise, so earlier values do not remain.
					if (!v.getVariable().isForVariable()) {
						if (v.getVariable().getName().equals("this"))
							Help.addParameter("p2", Utils
									.getTranslatedString("explain.create_this"));
						else
							Help.addParameter("p2", "");

						if (area.getController().getState().getStack()
								.getVariableCount(v.getVariable().getName()) > 1)
							Help.addParameter("p3", Utils
									.getTranslatedString("explain.notice_namesakes"));
						else
							Help.addParameter("p3", "");

						addExplainLink(menu, "explain.local_var?p1=p1&p2=p2&p3=p3");
					} else
						addExplainLink(menu, "explain.for_var?p1=p1");

					found = true;
				}

				c = c.getParent();
			}

			// The field and static-field walks start again from the source component, not from
			// where the previous walk stopped.
			c = source;

			while (c.getParent() != null && !found) {
				if (c.getParent() instanceof ClassInstanceVisualizer) {
					Help.addParameter("p1", v.getVariable().getName());
					addExplainLink(menu, "explain.field?p1=p1");

					found = true;
				}
				c = c.getParent();
			}

			c = source;

			while (c.getParent() != null && !found) {
				if (c.getParent() instanceof ClassVisualizer) {
					Help.addParameter("p1", v.getVariable().getName());
					addExplainLink(menu, "explain.static_field?p1=p1");
					found = true;
				}
				c = c.getParent();
			}

		} else if (source instanceof ExpressionVisualizer) {
			addExplainLink(menu, "explain.expr_eval_area");
		} else if (source.getClass().getSimpleName().equals("ValueVisualizer")
				&& (source.getParent() == null || !(source.getParent() instanceof VariableVisualizer))) {

			// The branch compares the class name exactly, so it matches only plain ValueVisualizer
			// objects, not subclasses, and not values that belong to a variable. p1 is the type
			// name as the current language shows it, p2 is the value as HTML.
			Help.addParameter("p1", ProgrammingLanguage.getLanguage()
					.getTypeString(
							((ValueVisualizer) source).getValue().getTypeName()));
			Help.addParameter("p2", ((ValueVisualizer) source).getValue()
					.toHtmlString());

			addExplainLink(menu, "explain.value?p1=p1&p2=p2");
		} else if (source instanceof ErrorVisualizer) {
			// Errors are explained by their error type.
			Help.addParameter("p1", ((ErrorVisualizer) source).getError()
					.getErrorType());
			addExplainLink(menu, "explain.error?p1=p1");
		} else if (source instanceof SimpleFunctionVisualizer) {
			// Explain functions defined in API.
		} else if (source instanceof OperatorVisualizer) {
			// Explain operators if popup menu is requested.
			if (popUp) {
				// Each operator symbol maps to its own explanation key; any operator not listed
				// falls back to explain.other_operator. The key is passed as s1 of
				// explain.operator_2.
				String op = ((OperatorVisualizer) source).getOperator()
						.getOperator();
				String name = "";

				if (op.equals("+")) {
					name = "explain.plus_operator";
				} else if (op.equals("-")) {
					name = "explain.minus_operator";
				} else if (op.equals("*")) {
					name = "explain.product_operator";
				} else if (op.equals("**")) {
					name = "explain.power_operator";
				} else if (op.equals("/")) {
					name = "explain.division_operator";
				} else if (op.equals("//")) {
					name = "explain.division_int_operator";
				} else if (op.equals("%")) {
					name = "explain.mod_operator";
				} else if (op.equals("not")) {
					name = "explain.not_operator";
				} else if (op.equals("and")) {
					name = "explain.and_operator";
				} else if (op.equals("or")) {
					name = "explain.or_operator";
				} else if (op.equals("in")) {
					name = "explain.in_operator";
				} else if (op.equals("not in")) {
					name = "explain.notin_operator";
				} else if (op.equals("<")) {
					name = "explain.lt_operator";
				} else if (op.equals("<=")) {
					name = "explain.lte_operator";
				} else if (op.equals(">")) {
					name = "explain.gt_operator";
				} else if (op.equals(">=")) {
					name = "explain.gte_operator";
				} else if (op.equals("==")) {
					name = "explain.eq_operator";
				} else if (op.equals("!=")) {
					name = "explain.neq_operator";
				} else if (op.equals("[ ]")) {
					name = "explain.get_array_operator";
				} else if (op.equals("[ ] =")) {
					name = "explain.set_array_operator";
				} else if (op.equals("[ : ]")) {
					name = "explain.get_slice_operator";
				} else if (op.equals("[ : : ]")) {
					name = "explain.get_slice_operator2";
				} else {
					name = "explain.other_operator";
				}

				addExplainLink(menu, "explain.operator_2" + "?s1=" + name);
			}
		}

		// This check is outside the branch chain. A stack frame visualizer gets the frame
		// explanation in addition to whatever branch it matched.
		if (source instanceof StackFrameVisualizer) {
			// Explain stack area.
			if (added)
				menu.addSeparator();

			addExplainLink(menu, "explain.frame");
		}

		// Sources that produced no items, such as API functions or operators without popUp, show
		// no empty menu.
		if (menu.getComponentCount() > 0)
			menu.show(container, x, y);
	}

	/**
	 * Creates the listener that adds a new value to the heap.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createAddValueActionListener() {
		return new ActionListener() {
			/**
			 * Adds a value of the selected type to the heap.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				// The command is the text of the chosen item: a base type name, dict, list, tuple
				// or a heap class name.
				String cmd = e.getActionCommand();

				boolean found = false;
				// Only base type names ask the user for a literal. dict, list, tuple and class
				// names go to createInstance.
				for (String str : area.getBaseTypes()) {
					if (str.equals(cmd)) {
						found = true;
						break;
					}
				}

				if (found) {
					// showInputDialog returns null on cancel. Both null and empty input leave the
					// heap unchanged.
					String s = (String) JOptionPane
							.showInputDialog(mainFrame, Utils
									.getTranslatedString("info.get_new_value"),
									Utils.getTranslatedString("info.new_value"),
									JOptionPane.QUESTION_MESSAGE, null, null,
									null);

					if (s != null && s.length() > 0) {
						try {
							// The text is handed to the interpreter as a value, not written into
							// the code.
							area.getController().getInterpreter().set("vislaamo_new_value", Py.newStringOrUnicode(s));
							Object obj = area.getController().getInterpreter()
									.eval(cmd + "(vislaamo_new_value)");
							// The temporary interpreter variable is deleted after the conversion,
							// so it does not remain in the interpreter's namespace. If eval
							// throws, this line is skipped.
							area.getController().getInterpreter().exec("del vislaamo_new_value");
							// The converted object is added to the heap and recorded as a
							// create_instance action of the chosen type, the same kind of action
							// that defining other values records.
							area.getController().getState().getHeap().addValue(
									obj);
							area.getController().getState().addAction(
									"create_instance", true, "", cmd, null);
						} catch (Exception ex) {
							// Any conversion failure, such as text the type cannot parse, shows a
							// generic error dialog and adds nothing.
							JOptionPane
									.showMessageDialog(
											mainFrame,
											Utils
													.getTranslatedString("info.new_value_error"),
											Utils
													.getTranslatedString("info.error_title"),
											JOptionPane.ERROR_MESSAGE, null);
						}
					}
				} else {
					// Compound types and classes are created by the controller without asking for
					// a value.
					area.getController().createInstance(cmd);
				}
			}
		};
	}

	/**
	 * Creates controls menu.
	 * 
	 * @param menubar
	 *            the menubar added to.
	 */
	private void createControlsMenu(JMenuBar menubar) {
		// The translated label carries its own mnemonic marker. The marker is removed from the
		// visible text and used as the key.
		JMenu controlsMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu")));
		controlsMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu")));

		final JMenuItem startItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_start")));
		startItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_start")));
		// Start, Play and Pause all use F5. menuSelected shows only the items that fit the current
		// state.
		startItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		controlsMenu.add(startItem);

		final JMenuItem playItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_play")));
		playItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_play")));
		playItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		controlsMenu.add(playItem);

		final JMenuItem pauseItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_pause")));
		pauseItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_pause")));
		pauseItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		controlsMenu.add(pauseItem);

		final JMenuItem stopItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_stop")));
		stopItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_stop")));
		controlsMenu.add(stopItem);

		controlsMenu.addSeparator();

		final JMenuItem beginItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_begin")));
		beginItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_begin")));
		controlsMenu.add(beginItem);

		final JMenuItem undoItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_undo")));
		undoItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_undo")));
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
		controlsMenu.add(undoItem);
		final JMenuItem redoItem = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.controlmenu_redo")));
		redoItem.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.controlmenu_redo")));
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));
		controlsMenu.add(redoItem);

		// Every control item acts by sending the matching drawing-area button to the area's
		// actionPerformed, so menu and toolbar share one code path. Play, start and pause are all
		// sent as the play button, and only while play is enabled.
		ActionListener actionListener = new ActionListener() {
			/**
			 * Forwards the menu command to the matching drawing area button.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == undoItem)
					getDrawingArea().actionPerformed(new ActionEvent(
								getDrawingArea().getBackButton(), 0, ""));
				else if (e.getSource() == redoItem)
					getDrawingArea().actionPerformed(new ActionEvent(
							getDrawingArea().getForwardButton(), 0, ""));
				else if ((e.getSource() == playItem || e.getSource() == startItem || e.getSource() == pauseItem)
						&& getDrawingArea().isPlayEnabled()) {
					getDrawingArea().actionPerformed(new ActionEvent(
							getDrawingArea().getPlayButton(), 0, ""));
				} else if (e.getSource() == beginItem)
					getDrawingArea().actionPerformed(new ActionEvent(
							getDrawingArea().getToBeginButton(), 0, ""));
				else if (e.getSource() == stopItem)
					getDrawingArea().actionPerformed(new ActionEvent(
							getDrawingArea().getStopButton(), 0, ""));
			}
		};

		undoItem.addActionListener(actionListener);
		playItem.addActionListener(actionListener);
		pauseItem.addActionListener(actionListener);
		redoItem.addActionListener(actionListener);
		startItem.addActionListener(actionListener);
		stopItem.addActionListener(actionListener);
		beginItem.addActionListener(actionListener);

		// Item state is computed when the menu opens, not on each state change. updateControlMenu
		// replays this listener so that accelerators see current values.
		MenuListener listener = new MenuListener() {

			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuSelected(MenuEvent e) {

				// In stepping mode the play item is labelled step.
				if (MainWindow.this.getDrawingArea().isStepEnabled()) {
					playItem.setText(Utils
							.removeMnemonic(Utils.getTranslatedString("main.controlmenu_step")));
					playItem.setMnemonic(Utils.getMnemonic(Utils
							.getTranslatedString("main.controlmenu_step")));
				} else {
					playItem.setText(Utils
							.removeMnemonic(Utils.getTranslatedString("main.controlmenu_play")));
					playItem.setMnemonic(Utils.getMnemonic(Utils
							.getTranslatedString("main.controlmenu_play")));
				}

				// Play shows once a program is parsed and stopped or paused; pause shows while an
				// animation runs and is not paused; start shows only before parsing.
				playItem.setVisible(MainWindow.this.getDrawingArea().getController().isParsed
										&& (MainWindow.this.getDrawingArea().animationStopped
										|| MainWindow.this.getDrawingArea().animationPaused));
				
				playItem.setEnabled(MainWindow.this.getDrawingArea().getController().isParsed
										&& (MainWindow.this.getDrawingArea().animationStopped
										|| MainWindow.this.getDrawingArea().animationPaused)
										&& MainWindow.this.getDrawingArea().isPlayEnabled());
				
				pauseItem.setVisible(MainWindow.this.getDrawingArea().getController().isParsed
										&& !MainWindow.this.getDrawingArea().animationPaused
										&& MainWindow.this.getDrawingArea().animationInProgress);
				
				pauseItem.setEnabled(MainWindow.this.getDrawingArea().getController().isParsed
										&& MainWindow.this.getDrawingArea().isPlayEnabled()
										&& !MainWindow.this.getDrawingArea().animationPaused
										&& MainWindow.this.getDrawingArea().animationInProgress);
				
				startItem.setVisible(!MainWindow.this.getDrawingArea().getController().isParsed);
				
				startItem.setEnabled(!MainWindow.this.getDrawingArea().getController().isParsed
						&& MainWindow.this.getDrawingArea().isPlayEnabled());

				// The remaining items follow the enabled state of the matching drawing-area
				// buttons.
				stopItem.setEnabled(MainWindow.this.getDrawingArea()
						.isStopEnabled());
				undoItem.setEnabled(MainWindow.this.getDrawingArea()
						.isUndoEnabled());
				redoItem.setEnabled(MainWindow.this.getDrawingArea()
						.isRedoEnabled());
				beginItem.setEnabled(MainWindow.this.getDrawingArea()
						.isToBeginEnabled());
			}
		};

		// Kept so updateControlMenu can call menuSelected without the menu being opened.
		controlMenuListener = listener;
		controlsMenu.addMenuListener(listener);
		menubar.add(controlsMenu);

	}

	/**
	 * Creates the development menu.
	 * 
	 * @param menubar
	 */
	private void createDevelopmentMenu(JMenuBar menubar) {
		developmentMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.developer")));
		developmentMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.developer")));
		menubar.add(developmentMenu);
		// Hidden unless show_developer is set. The settings handler reads the same setting again
		// after the settings dialog closes.
		developmentMenu.setVisible(Utils.getSettingBoolean("show_developer", false));

		JMenuItem convert = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.convert_exercise")));
		convert.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.convert_exercise")));
		convert.addActionListener(new ActionListener() {
			/**
			 * Converts the current code into a temporary exercise.
			 * 
			 * @param event
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent event) {
				try {
					// split always returns at least one element, so the arrays below have at least
					// one slot, one per code line.
					int lineCount = area.getCodeVisualizer().getCode().split("\\n").length;
					Settings settings = new Settings();
					// The second Settings object is called with allTrue(false) before being passed
					// to the Exercise constructor next to the controller's current settings.
					settings.allTrue(false);
	
					// Only the first line gets a weight of 1.0. The other lines, and all
					// automation and fast-forward entries, stay at zero.
					double[] weights = new double[lineCount];
	
					weights[0] = 1.0;
	
					int[] automation = new int[lineCount];
					int[] fastForward = new int[lineCount];
	
					Exercise ex = new Exercise("", area.getCodeVisualizer().getCode(),
							area.getCodeVisualizer().getHiddenCode(), area
									.getCodeVisualizer().getVisibleCode(), "-",
							area.getController().getSettings(), settings, "tmp", 1, 1, 0,
							weights, 0, automation, fastForward);
					// A running program is stopped first. The exercise is applied only if the stop
					// succeeds or nothing is parsed.
					if ((area.getController().isParsed && area.stopExecution())
							|| !area.getController().isParsed)
						setExerciseMode(ex);
				} catch (Exception e) {
				}
			}
		});
		// The conversion is disabled in interactive mode.
		convert.setEnabled(!area.isInInteractiveMode());
		developmentMenu.add(convert);

		printExercise = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.print_exercise")));
		// Stays disabled until setExerciseMode enables it; new-file and open-file disable it
		// again.
		printExercise.setEnabled(false);

		printExercise.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.print_exercise")));
		printExercise.addActionListener(createPrintExerciseActionListener());

		developmentMenu.add(printExercise);

		JMenuItem printSettings = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.print_settings")));

		printSettings.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.print_settings")));
		printSettings.addActionListener(createPrintSettingsActionListener());
		developmentMenu.add(printSettings);

		// Show execution and hidden code.
		if (!area.isInInteractiveMode()) {
			developmentMenu.addSeparator();
			final JMenuItem showCode = new JMenuItem(Utils.getTranslatedString("main.show_exec_code"));
			showCode.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					area.getCodeVisualizer().showCode(true);
				}
			});
			developmentMenu.add(showCode);

			showHiddenCode = new JMenuItem(Utils.getTranslatedString("main.show_hidden_code"));
			showHiddenCode.addActionListener(new ActionListener() {
				/**
				 * Shows the hidden code.
				 * 
				 * @param e
				 *            the ActionEvent.
				 */
				public void actionPerformed(ActionEvent e) {
					area.getCodeVisualizer().showHiddenCode(true);
				}
			});
			developmentMenu.add(showHiddenCode);

			developmentMenu.addMenuListener(new MenuListener() {
				/**
				 * Menu canceled.
				 * 
				 * @param e the e
				 */
				public void menuCanceled(MenuEvent e) {
				}

				/**
				 * Menu deselected.
				 * 
				 * @param e the e
				 */
				public void menuDeselected(MenuEvent e) {
				}

				/**
				 * Menu selected.
				 * 
				 * @param e
				 *            the e
				 */
				public void menuSelected(MenuEvent e) {
					// The hidden code can only be shown before the program is parsed.
					showHiddenCode.setEnabled(!area.getController().isParsed);
				}
			});
		}

	}

	/**
	 * Creates the feedback menu.
	 * 
	 * @param menubar
	 */
	private void createFeedbackMenu(JMenuBar menubar) {
		JMenu feedbackMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.feedback_menu")));
		feedbackMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.feedback_menu")));

		menubar.add(feedbackMenu);

		sendFeedback = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.send_feedback")));

		sendFeedback.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.send_feedback")));
		sendFeedback.addActionListener(new ActionListener() {
			/**
			 * Opens the feedback window.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				// The second argument is true here and false for the bug report below; otherwise
				// both pass the same exercise, logged events, code and mode.
				ReportBugWindow rbw = new ReportBugWindow(area.getController().getExercise(),
						true, area.getController().getEvents(), area.getCodeVisualizer().getCode(), area.isInInteractiveMode());
				rbw.setVisible(true);
			}
		});

		feedbackMenu.add(sendFeedback);

		feedbackMenu.addMenuListener(new MenuListener() {
			/**
			 * Menu canceled.
			 * 
			 * @param e the e
			 */
			public void menuCanceled(MenuEvent e) {
			}

			/**
			 * Menu deselected.
			 * 
			 * @param e the e
			 */
			public void menuDeselected(MenuEvent e) {
			}

			/**
			 * Menu selected.
			 * 
			 * @param e the e
			 */
			public void menuSelected(MenuEvent e) {
				// The feedback item is visible only while built-in exercises are in use. This is
				// checked each time the menu opens.
				sendFeedback.setVisible(Exercises.builtInExercisesInUse);
			}
		});

		JMenuItem reportBug = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.report_bug")));
		reportBug.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.report_bug")));
		reportBug.addActionListener(new ActionListener() {
			/**
			 * Opens the bug report window.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				ReportBugWindow rbw = new ReportBugWindow(area.getController().getExercise(),
						false, area.getController().getEvents(), area.getCodeVisualizer().getCode(), area.isInInteractiveMode());
				rbw.setVisible(true);
			}
		});

		feedbackMenu.add(reportBug);
	}

	/**
	 * Creates file menu.
	 * 
	 * @param menubar
	 *            the menubar added to.
	 */
	private void createFileMenu(JMenuBar menubar) {
		JMenu fileMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.file")));
		fileMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.file")));

		// Add items.
		JMenuItem fileNew = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.new")));
		fileNew.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.new")));
		fileNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));

		JMenuItem fileNewInteractive = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.new_interactive")));
		fileNewInteractive.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.new_interactive")));
		fileNewInteractive.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK));

		fileMenu.add(fileNew);
		fileNew.addActionListener(createNewFileActionListener(false));

		fileMenu.add(fileNewInteractive);
		fileNewInteractive.addActionListener(createNewFileActionListener(true));
		fileMenu.addSeparator();

		final JMenuItem openExercise = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.open_exercise")));
		openExercise.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.open_exercise")));
		openExercise.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK));
		fileMenu.add(openExercise);
		openExercise.addActionListener(createOpenExerciseActionListener());

		// Submit stays hidden until an exercise that can be submitted is loaded.
		fileMenu.add(submitMenu);
		submitMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				KeyEvent.CTRL_MASK));
		submitMenu.addActionListener(createSubmitActionListener());
		submitMenu.setVisible(false);

		final JMenuItem openFile = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.open_file")));
		openFile.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.open_file")));
		openFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		fileMenu.add(openFile);
		openFile.addActionListener(createOpenFileActionListener());
		
		final JMenuItem saveFile = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.save")));
		saveFile.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.save")));
		saveFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		fileMenu.add(saveFile);
		saveFile.addActionListener(createSaveFileActionListener());

		fileMenu.addSeparator();
		fileMenu.add(exitMenu);
		exitMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.exit")));
		// Exit is handled in this class's actionPerformed, which calls windowClosing.
		exitMenu.addActionListener(this);
		menubar.add(fileMenu);
	}

	/**
	 * Creates the help menu.
	 * 
	 * @param menubar
	 */
	private void createHelpMenu(JMenuBar menubar) {
		JMenu helpMenu;

		helpMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.help")));
		helpMenu.addMenuListener(new MenuListener() {
			/**
			 * Menu canceled.
			 * 
			 * @param e the e
			 */
			public void menuCanceled(MenuEvent e) {
			}

			/**
			 * Menu deselected.
			 * 
			 * @param e the e
			 */
			public void menuDeselected(MenuEvent e) {
			}

			/**
			 * Menu selected.
			 * 
			 * @param e
			 *            the e
			 */
			public void menuSelected(MenuEvent e) {
				// Each time the menu opens, the check box is set from the controller's settings,
				// so changes made elsewhere show up.
				tutorialMode.setSelected(area.getController().getSettings().tutorialMode);

				// Tips are offered only when the drawing area's tip status is above zero.
				askTipMenu.setEnabled(area.getTipStatus() > 0);
				
				// Once tutorial mode is on for a submittable exercise, the check box is disabled,
				// so it cannot be turned off for the rest of that exercise.
				if (tutorialMode.isSelected() && SubmittableExercise.exerciseType != SubmittableExercise.ExerciseTypes.NONE) {
					tutorialMode.setEnabled(false);
				}
			}
		});
		helpMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.help")));

		programHelp.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.program_help")));
		programHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		programHelp.addActionListener(new ActionListener() {
			/**
			 * Shows the help for the program view.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				Help.showHelp("explain.vislaamo_view");
			}
		});

		// Disabled until setExerciseMode enables it, because it opens the exercise list at the
		// current exercise.
		exerciseHelp.setEnabled(false);
		exerciseHelp.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.exercise_help")));
		exerciseHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_MASK));
		exerciseHelp.addActionListener(new ActionListener() {
			/**
			 * Shows the current exercise in the exercises window.
			 * 
			 * @param e
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent e) {
				ExercisesWindow ew = new ExercisesWindow(true);
				// The list opens with the current exercise's row selected.
				ew.selectRow(controller.getExercise().getExerciseId());
				ew.setVisible(true);
			}
		});

		
		helpMenu.add(exerciseHelp);
		helpMenu.add(programHelp);
		
		askTipMenu = new JMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.ask_tip")));
		askTipMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_MASK));
		askTipMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.ask_tip")));
		// askTipMenu and tutorialMode are handled in this class's actionPerformed.
		askTipMenu.addActionListener(this);

		helpMenu.add(askTipMenu);

		// Tutorial button.
		tutorialMode = new JCheckBoxMenuItem(Utils.removeMnemonic(Utils.getTranslatedString("main.tutorial_mode")));
		tutorialMode.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.tutorial_mode")));
		tutorialMode.setSelected(false);
		tutorialMode.addActionListener(this);
		helpMenu.add(tutorialMode);

		helpMenu.addSeparator();

		helpMenu.add(aboutMenu);
		aboutMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.about")));
		aboutMenu.addActionListener(this);
		menubar.add(helpMenu);
	}

	/**
	 * Creates the new file menu item listener.
	 * 
	 * @param interactive
	 *            whether we are in interactive mode.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createNewFileActionListener(final boolean interactive) {
		return new ActionListener() {
			/**
			 * Clears the code and starts a new program.
			 * 
			 * @param event
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent event) {
				// Confirmation is needed when a program is running, the code was edited, or the
				// interactive console has text. The message warns about unsaved work when the code
				// was edited.
				boolean programRunning = (area.getController().isParsed && !area
						.getController().programEnded);
				boolean consoleHasText = area.isInInteractiveMode()
						&& area.getInteractiveConsole().getCode().length() > 0;

				if (programRunning || area.isCodeChanged() || consoleHasText) {
					Object[] options = { Utils.getTranslatedString("general.yes"),
							Utils.getTranslatedString("general.no") };
					int n = JOptionPane.showOptionDialog(
							mainFrame,
							area.isCodeChanged() ? Utils
									.getTranslatedString("info.end_without_save")
									: Utils
											.getTranslatedString("info.create_new"),
							Utils.getTranslatedString("info.confirmation"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, null);

					// Only the first option (yes) continues; no and a closed dialog both keep the
					// current program.
					if (n != 0) {
						return;
					}
				}

				// The stop, pause and interrupt flags are raised before the reset, followed by a
				// 30 ms pause, so an animation thread reading them can see them before the state
				// is cleared.
				area.hideComponents();

				area.animationStopRequest = true;
				area.animationPaused = true;
				area.animationInterrupt = true;

				try {
					Thread.sleep(30);

					area.resetFirstParse();
					area.reset();
					controller.reset();
					// The editor is cleared completely: code, visible and hidden code, caret,
					// read-only flag and highlight. It is then editable again.
					area.getCodeVisualizer().setCode("");
					area.getCodeVisualizer().showCode(false);
					area.getCodeVisualizer().setVisibleCode(null);
					area.getCodeVisualizer().setHiddenCode(null);
					area.getCodeVisualizer().setCaretTo(0);

					area.getCodeVisualizer().setCodeReadonly(false);
					area.getCodeVisualizer().setCaretTo(0);
					area.getCodeVisualizer().resetHighlight();
					
					// The interactive console may not exist, so it is checked before it is
					// cleared.
					if (area.getInteractiveConsole() != null) {
						area.getInteractiveConsole().setCode("");
						area.getInteractiveConsole().setCaretTo(0);
						area.getInteractiveConsole().resetHighlight();
					}

					window.setTitle(Utils.getTranslatedString("main.title"));
					area.getStatusVisualizer().setStepText(null);
					area.getStatusVisualizer().setActionText(
							Help.getHelpString("status.welcome", false), true);

					if (MainApplet.isInAppletMode())
						MainApplet.setDescription("");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Switching between interactive and plain mode starts from fresh settings.
				if (area.isInInteractiveMode() && !interactive) {
					controller.setSettings(new Settings());
				}
				
				if (!area.isInInteractiveMode() && interactive) {
					controller.setSettings(new Settings());
				}

				submitMenu.setVisible(false);
				tutorialMode.setEnabled(true);
				tutorialMode.setSelected(false);

				printExercise.setEnabled(false);
				exerciseHelp.setEnabled(false);

				// Leaving an exercise clears it and its allowed settings, so the exercise limits
				// no longer apply.
				controller.setExercise(null);
				controller.setAllowedSettings(null);
				area.getTrashBinVisualizer().setVisible(area.getController().getSettings().requireClear);
				
				
				area.getCodeVisualizer().setCodeReadonly(false);
				controller.resetBreakpoints();
				// The cleared state becomes the new undo baseline.
				controller.addStateToUndoBuffer();
				area.animationPaused = false;
				area.updateButtonsAndStatus();
				area.getCodeVisualizer().enableArrowKeys();
				area.repaint();
				area.requestFocus();

				// In interactive mode the editor is read-only and input goes to the console.
				if (area.isInInteractiveMode()) {
					area.getCodeVisualizer().setCodeReadonly(true);
					area.getInteractiveConsole().setFocusToCode();
				} else
					area.getCodeVisualizer().setFocusToCode();

				getDrawingArea().repaint();
				getDrawingArea().resetCodeChanged();

				// A mode change rebuilds the whole window through restart, because the constructor
				// builds the drawing area for one mode. Fresh settings for interactive mode have
				// stepping turned off.
				if (!interactive && area.isInInteractiveMode()) {
					area.setInteractiveMode(false);
					restart();
				} else if (interactive && !area.isInInteractiveMode()) {
					area.setInteractiveMode(true);
					area.getController().setSettings(new Settings());
					area.getController().getSettings().useStepping = false;
					restart();
				}

			}
		};

	}

	/**
	 * Creates the open exercise menu item listener.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createOpenExerciseActionListener() {
		return new ActionListener() {
			/**
			 * Lets the user pick an exercise and loads it.
			 * 
			 * @param event
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent event) {
				boolean programRunning = (area.getController().isParsed && !area
						.getController().programEnded);

				// Unlike new-file, only a running program triggers the confirmation here.
				if (programRunning) {
					Object[] options = { Utils.getTranslatedString("general.yes"),
							Utils.getTranslatedString("general.no") };
					int n = JOptionPane.showOptionDialog(
							mainFrame,
							area.isCodeChanged() ? Utils
									.getTranslatedString("info.end_without_save")
									: Utils
											.getTranslatedString("info.open_exercise"),
							Utils.getTranslatedString("info.confirmation"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, null);

					if (n != 0) {
						return;
					}
				}

				ExercisesWindow ew = new ExercisesWindow(false);

				// When the exercise window fails to load it is not shown. The code below still
				// checks isCancelled to decide whether to continue.
				if (!ew.errorOccurred) {
					if (controller.getExercise() != null) {
						ew.selectRow(controller.getExercise().getExerciseId());
					}

					ew.setVisible(true);
					ew.requestFocus();
				}

				if (ew.isCancelled())
					return;

				Exercise exercise = ew.getExercise();
				// The same stop sequence as new-file, with a 30 ms pause, comes before the
				// exercise replaces the current state.
				area.hideComponents();
				area.animationStopRequest = true;
				area.animationPaused = true;
				area.animationInterrupt = true;
				area.repaint();

				try {
					Thread.sleep(30);

					// Load exercise.
					submitMenu.setVisible(SubmittableExercise.exerciseType != SubmittableExercise.ExerciseTypes.NONE);

					// The mode is read before setExerciseMode, which switches the area out of
					// interactive mode. In that case the window is rebuilt afterwards.
					boolean interactive = area.isInInteractiveMode();
					setExerciseMode(exercise);
					
					if (interactive) {
						getDrawingArea().setInteractiveMode(false, false);
						restart();
					}
					
					// restart sets area to null on this object, so after an
					// interactive-to-exercise switch the reset applies only if the area still
					// exists.
					if (area != null)
						area.resetCodeChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * Creates the open file menu item listener.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createOpenFileActionListener() {
		return new ActionListener() {
			/**
			 * Lets the user pick a file and loads its code.
			 * 
			 * @param event
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent event) {
				boolean programRunning = (area.getController().isParsed && !area
						.getController().programEnded);
				if (programRunning) {
					Object[] options = { Utils.getTranslatedString("general.yes"),
							Utils.getTranslatedString("general.no") };
					int n = JOptionPane.showOptionDialog(
							mainFrame,
							area.isCodeChanged() ? Utils
									.getTranslatedString("info.end_without_save")
									: Utils
											.getTranslatedString("info.open_file"),
							Utils.getTranslatedString("info.confirmation"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options, null);

					if (n != 0) {
						return;
					}
				}

				final JFileChooser openDialog = new JFileChooser();
				openDialog.addChoosableFileFilter(new PyFilter());
				int returnVal = openDialog.showOpenDialog(area);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = openDialog.getSelectedFile();

					String name = file.toString();
					// A chosen name that does not end in .py is read as name.py. For example,
					// choosing prog opens prog.py.
					if (!name.toLowerCase().endsWith(".py"))
						name = name + ".py";

					file = new File(name);

					// canRead is also false for a file that does not exist, so a wrong name shows
					// the same error dialog.
					if (!file.canRead()) {
						JOptionPane.showMessageDialog(
								mainFrame,
								Utils.getTranslatedString("info.file_error"),
								Utils.getTranslatedString("info.error_title"),
								JOptionPane.ERROR_MESSAGE, null);

						return;
					}

					StringBuilder sb = new StringBuilder();
					area.hideComponents();
					area.animationStopRequest = true;
					area.animationPaused = true;
					area.animationInterrupt = true;

					try {
						Thread.sleep(30);
						area.reset();
						controller.reset();
						FileReader fr = new FileReader(file.toString());
						BufferedReader br = new BufferedReader(fr);
						String line = null;
						// Lines are joined with single newlines, with no trailing newline.
						// readLine removes \r\n and \r endings, so Windows files load as \n-only
						// code.
						boolean first = true;
						while ((line = br.readLine()) != null) {

							if (!first) {
								sb.append("\n");
							} else {
								first = false;
							}
							sb.append(line);

						}

						area.getCodeVisualizer().resetHighlight();
						area.getCodeVisualizer().setCode(sb.toString());
						area.getCodeVisualizer().showCode(false);
						area.getCodeVisualizer().setVisibleCode(null);
						area.getCodeVisualizer().setHiddenCode(null);
						area.getCodeVisualizer().setCaretTo(0);
						// The readers are closed only after a successful read. An exception goes
						// to the catch below.
						br.close();
						fr.close();

						window.setTitle(Utils.getTranslatedString("main.title")
								+ " - " + file.getName());

						area.getStatusVisualizer().setStepText(null);
						area.getStatusVisualizer().setActionText(
								Utils.getTranslatedString("status.compile_to_start"));

						if (MainApplet.isInAppletMode())
							MainApplet.setDescription("");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The file path resets the same items as new-file: no exercise, fresh
					// settings, no breakpoints and a new undo baseline.
					submitMenu.setVisible(false);

					printExercise.setEnabled(false);
					exerciseHelp.setEnabled(false);

					tutorialMode.setEnabled(true);
					tutorialMode.setSelected(false);

					controller.setSettings(new Settings());
					controller.setAllowedSettings(null);
					area.getTrashBinVisualizer().setVisible(area.getController().getSettings().requireClear);
					
					controller.resetBreakpoints();
					controller.setExercise(null);
					controller.addStateToUndoBuffer();
					area.getCodeVisualizer().setCodeReadonly(false);
					area.animationPaused = false;
					area.updateButtonsAndStatus();
					area.getCodeVisualizer().setFocusToCode();
					area.getCodeVisualizer().enableArrowKeys();

					area.repaint();

					// A file always opens in plain mode, so loading from interactive mode rebuilds
					// the window.
					if (area.isInInteractiveMode()) {
						area.setInteractiveMode(false);
						restart();
					}
					
					// restart may have set area to null, so the changed-code flag is reset only if
					// it still exists.
					if (area != null)
						area.resetCodeChanged();
				}
			}
		};
	}

	/**
	 * Creates the print exercise menu item listener.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createPrintExerciseActionListener() {
		return new ActionListener() {

			/**
			 * Prints the current exercise as XML to the console and the
			 * description area.
			 * 
			 * @param event the event
			 */
			public void actionPerformed(ActionEvent event) {
				try {
					Exercise ex = area.getController().getExercise();

					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// The description is parsed as XML; do not resolve external entities.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					DOMImplementation impl = builder.getDOMImplementation();
					Document doc = impl.createDocument(null, null, null);

					// Create root element.
					Element exerciseElement = doc.createElement("Exercise");
					// The root element has the exercise name. Description, Points, Code and
					// HiddenCode are added under it in that order.
					exerciseElement.setAttribute("name", ex.getName());

					// Write description.
					Element descriptionElement = doc.createElement("Description");
					// <BR> is turned into <BR/> and runs of whitespace into one space, so the
					// description can be parsed as XML.
					String str = ex.getSimpleDescription().replace("<BR>",
							"<BR/>");
					str = str.replaceAll("\\s+", " ");

					// A description starting with < is parsed as an XML fragment and copied in as
					// elements; any other non-empty description becomes plain text. A description
					// that does not parse throws, and the output is skipped.
					if (str.length() > 1 && str.startsWith("<")) {
						Document descriptionDoc = builder.parse(new InputSource(
								new StringReader(str)));

						Node fragmentNode = descriptionDoc.getDocumentElement();

						// importNode copies the parsed element into doc, because a node from
						// another document cannot be appended directly.
						fragmentNode = doc.importNode(fragmentNode, true);
						descriptionElement.appendChild(fragmentNode);
					} else if (str.length() > 0) {
						descriptionElement.setTextContent(str);
					}

					exerciseElement.appendChild(descriptionElement);

					// Write some data about points.
					Element pointsElement = doc.createElement("Points");
					pointsElement.setAttribute("maxPoints", String.valueOf(ex
							.getMaximumPoints()));
					pointsElement.setAttribute("totalJumps", String.valueOf(ex
							.getLineCountSum()));
					exerciseElement.appendChild(pointsElement);

					// Write code.
					Element codeElement = doc.createElement("Code");
					final String[] visibleCode = area.getCodeVisualizer().getVisibleCode()
							.split("\\n");

					// lineNumber counts code lines from zero and is passed to getLineCount for
					// each line's occurrences attribute.
					int lineNumber = 0;
					for (String line : area.getCodeVisualizer().getCode().split("\\n")) {

						Element lineElement = doc.createElement("Line");
						lineElement.setAttribute("text", line.replace("\r", "")
								.replace("\n", ""));

						// occurrences is written only when the exercise has a positive total, so
						// exercises without line counts print plain lines.
						if (ex.getLineCountSum() > 0)
							lineElement.setAttribute("occurrences", String
									.valueOf(ex.getLineCount(lineNumber)));

						codeElement.appendChild(lineElement);
						lineNumber++;
					}

					exerciseElement.appendChild(codeElement);

					// Write hidden code if such exists.
					if (area.getCodeVisualizer().getHiddenCode().trim().length() > 0) {
						Element hiddenCodeElement = doc.createElement("HiddenCode");

						for (String line : area.getCodeVisualizer().getHiddenCode()
								.split("\\n")) {
							Element hiddenLineElement = doc.createElement("Line");
							hiddenLineElement.setAttribute("text", line.replace(
									"\r", "").replace("\n", ""));
							hiddenCodeElement.appendChild(hiddenLineElement);
						}

						exerciseElement.appendChild(hiddenCodeElement);
					}

					doc.appendChild(exerciseElement);

					StringWriter sw = new StringWriter();
					// Output has no XML declaration, an indent of 2 and lines up to 65 characters.
					OutputFormat format = new OutputFormat(doc);
					format.setMethod("xml");
					format.setOmitXMLDeclaration(true);
					format.setIndenting(true);

					format.setLineWidth(65);
					format.setIndent(2);

					XMLSerializer serializer = new XMLSerializer(sw, format);
					serializer.serialize(doc);
					// The total of line counts is written under each output as Total jumps, both
					// in the console and in the description, which is switched to plain text
					// first.
					area.console.setText(sw.toString() + "\nTotal jumps: "
							+ ex.getLineCountSum());

					area.setDescriptionAsText();
					area.setDescription(sw.toString() + "\n\nTotal jumps: "
							+ ex.getLineCountSum());
				} catch (Exception e) {
				}

			}
		};
	}

	/**
	 * Creates the print settings menu item listener.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createPrintSettingsActionListener() {
		return new ActionListener() {

			/**
			 * Prints the current settings as XML to the console.
			 * 
			 * @param event the event
			 */
			public void actionPerformed(ActionEvent event) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					DOMImplementation impl = builder.getDOMImplementation();
					Document doc = impl.createDocument(null, null, null);

					// Create root element.
					Element settingsElement = doc.createElement("Settings");
					// The settings write themselves as children of the root element, which is
					// appended to the document afterwards.
					area.getController().getSettings().saveToXML(
							settingsElement, doc);

					doc.appendChild(settingsElement);
					StringWriter sw = new StringWriter();
					OutputFormat format = new OutputFormat(doc);
					format.setMethod("xml");
					format.setOmitXMLDeclaration(true);
					format.setIndenting(true);

					// A wide line width keeps each setting on one line.
					format.setLineWidth(300);
					format.setIndent(2);

					XMLSerializer serializer = new XMLSerializer(sw, format);
					serializer.serialize(doc);
					area.console.setText(sw.toString());
				} catch (Exception e) {
				}

			}
		};
	}

	/**
	 * Creates the save file menu item listener.
	 * 
	 * @return the action listener.
	 */
	private ActionListener createSaveFileActionListener() {
		return new ActionListener() {
			/**
			 * Lets the user pick a file and saves the code to it.
			 * 
			 * @param event
			 *            the ActionEvent.
			 */
			public void actionPerformed(ActionEvent event) {
				final JFileChooser saveDialog = new JFileChooser();
				saveDialog.addChoosableFileFilter(new PyFilter());
				int returnVal = saveDialog.showSaveDialog(area);

				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = saveDialog.getSelectedFile();

					try {
						String name = file.toString();
						// As in open-file, a name without .py is saved as name.py.
						if (!name.toLowerCase().endsWith(".py")) {
							name = name + ".py";
						}

						file = new File(name);
						// An existing file is overwritten only after the first option is chosen.
						// Closing the dialog also cancels the save.
						if (file.exists()) {
							Object[] options = { Utils.getTranslatedString("general.yes"),
									Utils.getTranslatedString("general.no") };

							int n = JOptionPane.showOptionDialog(
									mainFrame,
									MessageFormat.format(
											Utils
													.getTranslatedString("info.replace_file"),
											file.getName()),
									Utils.getTranslatedString("info.confirmation"),
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE, null, options,
									options[0]);

							if (n != 0) {
								return;
							}
						}

						FileWriter fw = new FileWriter(name);
						PrintWriter pw = new PrintWriter(fw);
						// The full code is written as it is. The changed flag is reset only after
						// a successful write.
						pw.print(area.getCodeVisualizer().getCode());
						pw.close();
						fw.close();
						area.resetCodeChanged();

						window.setTitle(Utils.getTranslatedString("main.title")
								+ " - " + file.getName());

						area.getStatusVisualizer().setInformationText(
								Utils.getTranslatedString("status.saved"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Creates the settings menu.
	 * 
	 * @param menubar
	 *            the menu bar.
	 */
	private void createSettingsMenu(JMenuBar menubar) {
		JMenu settingsMenu = new JMenu(Utils.removeMnemonic(Utils.getTranslatedString("main.settings")));
		settingsMenu.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.settings")));

		// Add change settings menu item.
		settingsMenu.add(changeSettings);
		changeSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
		changeSettings.setMnemonic(Utils.getMnemonic(Utils.getTranslatedString("main.change_settings")));
		changeSettings.addActionListener(this);

		// The all-as-references item appears only when the current language enables it. F9 toggles
		// it.
		if (ProgrammingLanguage.showAllAsRefsOption) {
			allAsRefs
					.setSelected(area.getController().getSettings().showAllAsClassInstances);
			allAsRefs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
			settingsMenu.add(allAsRefs);

			allAsRefs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The setting is logged, and the arrows and elements are redrawn only while a
					// parsed program is shown.
					area.getController().getSettings().showAllAsClassInstances = allAsRefs
							.isSelected();

					getDrawingArea().getController().logEvent(
							"SHOW REFS: " + allAsRefs.isSelected());

					if (getDrawingArea().getController().isParsed) {
						getDrawingArea().resetArrows();
						getDrawingArea().repaint();
						getDrawingArea().getController().redrawElements();
					}
				}
			});
		}

		menubar.add(settingsMenu);

		settingsMenu.addMenuListener(new MenuListener() {
			/**
			 * Menu canceled.
			 * 
			 * @param e
			 *            the e
			 * 
			 */
			public void menuCanceled(MenuEvent e) {
			}

			/**
			 * Menu deselected.
			 * 
			 * @param e
			 *            the e
			 * 
			 */
			public void menuDeselected(MenuEvent e) {
			}

			/**
			 * Menu selected.
			 * 
			 * @param e
			 *            the e
			 * 
			 */
			public void menuSelected(MenuEvent e) {
				stringsAsRefs.setSelected(!ProgrammingLanguage.stringAsBaseType);
				// Each time the menu opens, the check box is set from the controller's settings,
				// so changes from the settings dialog show up.
				allAsRefs
						.setSelected(area.getController().getSettings().showAllAsClassInstances);
			}
		});
	}

	/**
	 * Method to submit exercise.
	 * 
	 * @return a submit action event listener.
	 */
	private ActionListener createSubmitActionListener() {
		return new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				int points = 0;

				if (getDrawingArea().getController().getExercise()
						.getTotalMaxPoints() == 0) {
					points = getDrawingArea().getController().getExercise()
							.getTotalPoints(
									getDrawingArea().getController().getState()
											.getPoints());
				} else if (getDrawingArea().getController().isParsed
						&& getDrawingArea().getController().programEnded)
					points = getDrawingArea().getController().getExercise()
							.getTotalPoints();
				else
					points = getDrawingArea().getController().getExercise()
							.getQuestionPoints();

				SubmittableExercise ex = (SubmittableExercise) area
						.getController().getExercise();

				// An exercise with a total maximum of zero is scored from the points gathered in
				// the current state. Otherwise its own total is used. This value is the one sent
				// to the submit dialog.
				if (ex.getTotalMaxPoints() == 0) {
					points = ex.getTotalPoints(area.getController().getState()
							.getPoints());
				} else {
					points = ex.getTotalPoints();
				}

				// The points and their description go to the static submit dialog together with
				// the exercise.
				final String pointsInfo = Exercise.getSubmitPointsDescription(ex,
						points);
				SubmittableExercise.showSubmitDialog(points, "", pointsInfo, ex);
			}
		};
	}

	/**
	 * Returns the DrawingArea.
	 * 
	 * @return the drawing area.
	 */
	public DrawingArea getDrawingArea() {
		return area;
	}

	/**
	 * Returns the frame.
	 * 
	 * @return the frame.
	 */
	public JFrame getFrame() {
		return window;
	}

	/**
	 * Returns the timer.
	 * 
	 * @return the timer.
	 */
	public Timer getTimer() {
		return timer;
	}

	/**
	 * Removes a faded element.
	 */
	private void removeFadedElement() {
		// An Animation leaves a faded visualizer in static fields. It is removed here and the
		// fields are cleared, so it is removed only once.
		if (Animation.visualizerContainer != null) {
			Animation.visualizerContainer.remove(Animation.visualizerToRemove);
			Animation.visualizerContainer = null;
			Animation.visualizerToRemove = null;
		}
	}

	/**
	 * This method removes all listeners.
	 */
	public void removeListeners() {
		// The same detaching as the frame's dispose override, for callers that keep the frame.
		timer.removeActionListener(this);
		getFrame().removeWindowListener(this);
		getFrame().removeWindowFocusListener(this);
	}

	/**
	 * This method restarts the application.
	 */
	private void restart() {
		// The font ratio and the restart flag are reset before the new window is built.
		Utils.setFontRatio(0);
		Utils.restartRequired = false;

		window.setVisible(false);
		
		// The mode is stored as a setting because the new constructor reads the interactive
		// setting to build its drawing area.
		Utils.setSetting("interactive", area.isInInteractiveMode());
		final MainWindow newWindow = new MainWindow();

		// An exercise is reloaded through setExerciseMode. Plain code is copied into the new
		// editor. Interactive mode carries no code.
		if (area.getController().getExercise() != null) {
			// Use exercise loading mechanism.
			newWindow.setExerciseMode(area.getController().getExercise());
		} else if (!area.isInInteractiveMode()) {
			newWindow.area.getCodeVisualizer().setCode(
					area.getCodeVisualizer().getCode());
			newWindow.area.getCodeVisualizer().setCaretTo(0);
		}

		newWindow.area.setInteractiveMode(area.isInInteractiveMode());
		// The new window gets the same settings object, so changes made in the settings dialog
		// survive the restart.
		newWindow.area.getController().setSettings(
				area.getController().getSettings());

		newWindow.area.getTrashBinVisualizer().setVisible(area.getController().getSettings().requireClear);
		newWindow.area.resetCodeChanged();
		
		window.setVisible(false);
		newWindow.getFrame().setVisible(true);
		
		// The applet is pointed at the new window before this one is torn down.
		MainApplet.setWindow(newWindow);

		// The old controller is detached from the area and both references are set to null.
		// Callers must not use area after restart. dispose then removes this window's timer and
		// window listeners.
		controller.setDrawingArea(null);

		controller = null;
		area = null;
		window.dispose();
	}

	/**
	 * Sets the exercise mode with the given Exercise.
	 * 
	 * @param e the exercise.
	 */
	public void setExerciseMode(Exercise e) {
		// The area and the controller are reset before the exercise's code, visible code and
		// hidden code are loaded.
		area.reset();
		controller.reset();

		area.setDescriptionAsHTML();
		area.getCodeVisualizer().resetHighlight();
		area.getCodeVisualizer().setCode(e.getCode());
		area.getCodeVisualizer().setVisibleCode(e.getVisibleCode());
		area.getCodeVisualizer().setHiddenCode(e.getHiddenCode());
		area.getCodeVisualizer().showVisibleCode(false);
		area.getCodeVisualizer().setCaretTo(0);
		// Exercises always run in plain mode. A caller coming from interactive mode must restart
		// to rebuild the window.
		area.setInteractiveMode(false);

		// An exercise without a name keeps the plain title.
		if (e.getName().length() > 0)
			window.setTitle(Utils.getTranslatedString("main.title") + " - "
					+ e.getName());
		else
			window.setTitle(Utils.getTranslatedString("main.title"));

		area.getStatusVisualizer().setStepText(null);
		area.getStatusVisualizer().setActionText(
				Utils.getTranslatedString("status.compile_to_start"));

		exerciseHelp.setEnabled(true);

		controller.setExercise(e);
		// The exercise supplies both the active settings and the allowed settings, which limit
		// what the user may change. For example, tutorial mode is enabled only when allowed.
		controller.setSettings(e.getSettings());
		controller.setAllowedSettings(e.getAllowedSettings());
		controller.resetBreakpoints();
		controller.addStateToUndoBuffer();
		area.setStepEnabled(e.getSettings().useStepping);
		tutorialMode.setSelected(e.getSettings().tutorialMode);
		tutorialMode.setEnabled(e.getAllowedSettings().tutorialMode);
		area.animationPaused = false;

		// Exercise code is read-only.
		area.getCodeVisualizer().setCodeReadonly(true);
		area.updateButtonsAndStatus();
		area.getCodeVisualizer().setFocusToCode();

		area.getTrashBinVisualizer().setVisible(area.getController().getSettings().requireClear);
		printExercise.setEnabled(true);
		area.setDescription(e.getDescription());
		
		if (MainApplet.isInAppletMode()) {
			MainApplet.setDescription(e.getDescription());
			MainApplet.setCaption(e.getName());
		}

		// Submit is offered only for a submittable exercise of a type other than NONE that allows
		// submission.
		if (SubmittableExercise.exerciseType != SubmittableExercise.ExerciseTypes.NONE
				&& e != null && e instanceof SubmittableExercise) {
			final SubmittableExercise ex = (SubmittableExercise) e;

			if (!ex.isNoSubmit())
				submitMenu.setVisible(true);
			else
				submitMenu.setVisible(false);
		} else
			submitMenu.setVisible(false);
	}

	/**
	 * Sets focus to code area.
	 */
	public void setFocusToCodeArea() {
		// Focus goes to the editor in plain mode and to the console in interactive mode.
		if (!area.isInInteractiveMode())
			area.getCodeVisualizer().setFocusToCode();
		else
			area.getInteractiveConsole().setFocusToCode();
	}

	/**
	 * Sets the settings menu enabled/disabled.
	 * 
	 * @param value
	 *            the new value.
	 */
	public void setSettingsEnabled(boolean value) {
		changeSettings.setEnabled(value);
	}

	/**
	 * If the tool is run for the first time, the welcome dialog is shown.
	 */
	public void showWelcome() {
		// The welcome help is shown once per process, through the static startedOnce, and only
		// when it is not turned off and a translation exists. Without an exercise it gets the
		// start section.
		if (!startedOnce && !Utils.getSettingBoolean("no_welcome", false)
				&& Utils.existsTranslation("main.welcome")) {
			String param = "?p1=empty";

			if (area.getController().getExercise() == null)
				param = "?s1=main.welcome_start";

			// Show welcome dialog.
			Help.showHelp("main.welcome" + param);
			startedOnce = true;
		}

		// The focus timer starts even when the welcome is skipped.
		startFocusTimer();
	}

	/**
	 * Starts the focus timer.
	 */
	private void startFocusTimer() {
		focusTimer.start();
	}

	/**
	 * Updates the control menu.
	 */
	public void updateControlMenu() {
		// Calls the control menu's listener directly, so its items are updated without the menu
		// being opened.
		if (controlMenuListener != null)
			controlMenuListener
					.menuSelected(new MenuEvent(MainWindow.this));
	}

	/**
	 * Sets focus to the code area when the window is activated.
	 * 
	 * @param e the WindowEvent
	 */
	public void windowActivated(WindowEvent e) {
		// area is set to null after a restart, so both references are checked before focus is
		// moved.
		if (area != null && area.getController() != null)
			if (!area.getController().isParsed)
				setFocusToCodeArea();
	}

	/**
	 * Handles the windowClosed method of the MainWindow object.
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Handles the exitting of the application.
	 * 
	 * @param e
	 *            the WindowEvent.
	 */
	public void windowClosing(WindowEvent e) {
		int n = 0;

		// Confirmation is asked only outside applet mode and only while a program is running.
		// Otherwise n stays 0 and the window closes.
		if (!MainApplet.isInAppletMode()) {
			if (area.getController().isParsed
					&& !area.getController().programEnded) {
				Object[] options = { Utils.getTranslatedString("general.yes"),
						Utils.getTranslatedString("general.no") };
				n = JOptionPane.showOptionDialog(mainFrame,
						Utils.getTranslatedString("info.close"),
						Utils.getTranslatedString("info.confirmation"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, null);
			}

		}

		// Declining keeps the frame visible and leaves the settings unsaved.
		if (n != 0) {
			window.setVisible(true);
			return;
		}

		// The state is read before the frame is un-maximized, so a maximized window is saved as
		// maximized, while the saved size and position are its normal bounds.
		int state = getFrame().getExtendedState();

		if ((getFrame().getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
			getFrame().setExtendedState(Frame.NORMAL);
		}

		int width = getFrame().getWidth();
		int height = getFrame().getHeight();
		int x = getFrame().getX();
		int y = getFrame().getY();

		// Save window settings.
		Utils.setSetting("window_x", x);
		Utils.setSetting("window_y", y);
		Utils.setSetting("window_w", width);
		Utils.setSetting("window_h", height);
		Utils.setSetting("window_state", state);
		// All five values are saved together; the constructor reads them back at the next start.
		Utils.saveSettings();

		// A standalone run ends the JVM. In an applet the frame is only hidden.
		if (!MainApplet.isInAppletMode())
			System.exit(0);
		else
			window.setVisible(false);
	}

	/**
	 * Handles the windowDeactivated method of the MainWindow object.
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Handles the windowDeiconified method of the MainWindow object.
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowDeiconified(WindowEvent e) {
	}

	/**
	 * Handles the windowGainedFocus method of the MainWindow object.
	 * 
	 * @param e
	 *            the WindowEvent object
	 */

	public void windowGainedFocus(WindowEvent e) {
		// Clears always-on-top whenever the frame gains focus.
		getFrame().setAlwaysOnTop(false);
	}

	/**
	 * Handles the windowIconified method of the MainWindow object
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Handles the windowLostFocus method of the MainWindow object
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowLostFocus(WindowEvent e) {
	}

	/**
	 * Handles the windowOpened method of the MainWindow object
	 * 
	 * @param e
	 *            the WindowEvent
	 */
	public void windowOpened(WindowEvent e) {
		// On opening, focus goes to the code area unless a program is already parsed.
		if (!area.getController().isParsed)
			setFocusToCodeArea();
	}
}
