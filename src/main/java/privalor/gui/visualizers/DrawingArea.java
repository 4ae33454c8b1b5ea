package privalor.gui.visualizers;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import privalor.Controller;
import privalor.Function;
import privalor.Heap;
import privalor.Help;
import privalor.Operator;
import privalor.Parser;
import privalor.Tutorial;
import privalor.Utils;
import privalor.exercises.Exercise;
import privalor.exercises.Question;
import privalor.gui.MainWindow;
import privalor.languages.ProgrammingLanguage;

/**
 * The visualization area of the main window. It holds the code area (and the command input in
 * interactive mode), the status bar, the console and the exercise description, the call stack
 * with the frames and their evaluation areas, the heap, the palettes of operators, functions
 * and classes, the trash bin and the control buttons. It drives the execution: it parses the
 * program, starts the main window's timer and keeps the flags that the timer loop and the
 * animations read and write. It also keeps the state of drag and drop, flashing, reference
 * arrows and presentation drawings.
 * <p>
 * The main content is a single panel that fills the area; dragged and animated components are
 * put on top of it at absolute positions, which is why this is a layered pane.
 */
@SuppressWarnings("serial")
public class DrawingArea extends JLayeredPane implements ActionListener {

	/** Operators offered on the operator palette, in the order shown. */
	private static final String[] OPERATORS = {"+", "-", "*", "/", "//", "%", "**",
		"==", "!=", "<", "<=", ">", ">=", "in", "not in", "and", "or", "not",
		"[ ]", "[ ] =", "[ : ]", "[ : : ]"};

	/** Slowest and fastest animation delay offered by the speed slider. */
	private static final int SLOWEST_DELAY = 60, FASTEST_DELAY = 10;

	/** Delay of one flashing step in milliseconds, and the number of steps a flash lasts. */
	private static final int FLASH_INTERVAL = 30, FLASH_STEPS = 96;

	/** Set last in the constructor; the controller's start-up thread waits for it. */
	public volatile boolean ready;

	/** An animation thread is running. */
	public volatile boolean animationInProgress;

	/** An animation has finished, so the main window's timer may apply its step. */
	public volatile boolean animationReady;

	/** Steps are applied without animating them. */
	public volatile boolean animationSkip;

	/** The rest of the running animation is skipped. */
	public volatile boolean animationSkipCurrent;

	/** Animations wait while this is set. */
	public volatile boolean animationPaused;

	/** The running animation is aborted. */
	public volatile boolean animationInterrupt;

	/** Execution stops after the current step (in stepping mode after every step). */
	public volatile boolean animationStopRequest;

	/** Execution has halted; the timer does nothing until it is started again. */
	public volatile boolean animationStopped;

	/** The timer is applying one step of the automation. */
	public volatile boolean automationInProgress;

	/** A sequence of automatic steps is running. */
	public volatile boolean automationSequenceInProgress;

	/** Delay unit of the animations, between 10 (fast) and 60 (slow). */
	public volatile int animationDelay = 30;

	/** The output console of the program. */
	public JTextArea console;

	/** The feedback button: its colour tells the feedback of the latest step, and it asks a tip. */
	public JButton feedback;

	/** The controller of the program. */
	private Controller controller;

	/** The main window that owns this area. */
	private MainWindow window;

	/** Is the area in interactive mode. */
	private volatile boolean interactive;

	/** The code area. */
	private CodeVisualizer codeVisualizer;

	/** The command input of the interactive mode, or null. */
	private SimpleCodeVisualizer interactiveConsole;

	/** The status bar. */
	private StatusVisualizer statusVisualizer;

	/** The heap. */
	private HeapVisualizer heapVisualizer;

	/** The call stack. */
	private StackVisualizer stackVisualizer;

	/** The palettes of operators, functions and classes. */
	private PanelVisualizer operatorPanel, functionPanel, classPanel;

	/** The trash bin. */
	private TrashBinVisualizer trashBin;

	/** The panel holding the class palette; hidden while there are no classes. */
	private JPanel classHolder;

	/** Tabs of the console and the exercise description. */
	private JTabbedPane infoTabs;

	/** The exercise description and its scroll pane. */
	private JEditorPane description;
	private JScrollPane descriptionScroll;

	/** The panel that holds everything and fills the area. */
	private JPanel mainPanel;

	/** The transparent layer above the main panel, for arrows and presentation drawings. */
	private Overlay overlay;

	/** The control buttons. */
	private JButton toBeginButton, backButton, playButton, forwardButton, nextLineButton, fastButton, stopButton;

	/** The stepping mode switch. */
	private JCheckBox stepBox;

	/** The animation speed. */
	private JSlider speedSlider;

	/** Icons of the play button. */
	private ControlIcon playIcon, pauseIcon, stepIcon;

	/** Split panes and scroll panes that are disabled during animations. */
	private final ArrayList<JSplitPane> splits = new ArrayList<JSplitPane>();
	private final ArrayList<JScrollPane> scrollPanes = new ArrayList<JScrollPane>();

	/** Is stepping mode on. */
	private volatile boolean stepEnabled;

	/** Latches of the play, run to next line and fast forward buttons. */
	private volatile boolean playButtonPressed, runToNextLinePressed, fastForwardPressed;

	/** The code has been changed since it was loaded or saved. */
	private boolean codeChanged;

	/** The next parse is the first one of the program (not an appended command). */
	private boolean firstParse = true;

	/** Are the splits and scroll panes enabled. */
	private boolean splitsEnabled = true;

	/** Interactive mode: a command waits to be parsed. */
	private boolean pendingCode;

	/** Has the interpreter been seen ready. */
	private boolean interpreterWasReady;

	/** An update of the buttons has been posted to the event thread. */
	private volatile boolean updatePending;

	/** Drag and drop state. */
	private InteractiveContainer movingContainer, hoveringContainer;
	private Container dragSource;

	/** Frame whose new variable slot was shown for the current drag. */
	private StackFrameVisualizer dragFrame;

	/** Visualizer highlighted while hovering. */
	private Visualizer highlightedVisualizer;

	/** Nesting count of beginUpdate calls. */
	private int updateCounter;

	/** Visualizers to flash, and the flashing timer with its state. */
	private final List<Visualizer> flashingVisualizers = new CopyOnWriteArrayList<Visualizer>();
	private Timer flashTimer;
	private int flashStep, flashCount;

	/** Paths drawn in presentation mode. */
	private final List<List<Point>> presentationPaths = new CopyOnWriteArrayList<List<Point>>();

	/** Reference arrows as pairs (reference, heap object); null when they must be searched again. */
	private volatile List<Visualizer[]> arrows;

	/** The tip popup. */
	private JPopupMenu tipPopup;

	/**
	 * Creates the drawing area of the main window.
	 * @param controller The controller of the program.
	 * @param window The main window.
	 * @param interactive True for interactive mode.
	 */
	public DrawingArea(Controller controller, MainWindow window, boolean interactive) {
		this.controller = controller;
		this.window = window;
		this.interactive = interactive;
		// Visualizers copy the background of the area as their colours, so it is set first.
		setBackground(SystemColor.control);
		// With no layout manager, doLayout places only the main panel and the overlay; anything
		// else added to this pane keeps the bounds it is given.
		setLayout(null);
		setFocusable(true);
		controller.setDrawingArea(this);

		// Interactive mode always starts without stepping, whatever the settings say.
		stepEnabled = interactive ? false : controller.getSettings().useStepping;
		// The timer's listener is this area; actionPerformed recognises it by its source before
		// anything else.
		flashTimer = new Timer(FLASH_INTERVAL, this);

		statusVisualizer = new StatusVisualizer(this);
		codeVisualizer = new CodeVisualizer(this);
		if (interactive) {
			interactiveConsole = new SimpleCodeVisualizer(this);
			interactiveConsole.setPreferredSize(new Dimension(315, (int) (90 * Utils.getFontRatio())));
			codeVisualizer.setCodeReadonly(true);
		}

		console = new JTextArea();
		console.setEditable(false);
		console.setFont(new Font("Monospaced", Font.PLAIN, (int) (12 * Utils.getFontRatio())));
		// The output of the program brings the console tab to the front.
		console.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				// Output can arrive from a thread other than the event thread, so the tab switch
				// is posted there.
				runOnEventThread(new Runnable() {
					public void run() {
						// The console exists before createViews builds the tabs, so early output
						// finds infoTabs still null.
						if (infoTabs != null) {
							infoTabs.setSelectedIndex(0);
						}
					}
				});
			}

			public void removeUpdate(DocumentEvent e) {
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});

		description = new JEditorPane();
		description.setEditable(false);
		description.setContentType("text/html");

		heapVisualizer = new HeapVisualizer(this);
		stackVisualizer = new StackVisualizer(this);
		operatorPanel = new PanelVisualizer(this);
		functionPanel = new PanelVisualizer(this);
		classPanel = new PanelVisualizer(this);
		trashBin = new TrashBinVisualizer(this);
		trashBin.setVisible(controller.getSettings().requireClear);

		feedback = new JButton(new FeedbackIcon());
		feedback.setActionCommand("menu");
		feedback.setToolTipText(Utils.removeMnemonic(Utils.getTranslatedString("main.ask_tip")));
		feedback.setFocusable(false);
		feedback.addActionListener(this);

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(createControlBar(), BorderLayout.NORTH);
		mainPanel.add(createViews(), BorderLayout.CENTER);
		add(mainPanel, JLayeredPane.DEFAULT_LAYER);
		overlay = new Overlay();
		add(overlay, JLayeredPane.PALETTE_LAYER);

		for (String op : OPERATORS) {
			OperatorVisualizer opv = OperatorVisualizer.createNew(new Operator(op, null), this);
			opv.setDragAllowed(true);
			operatorPanel.add(opv);
		}

		heapVisualizer.setHeap(controller.getState().getHeap());
		heapVisualizer.updateVisualizers();
		stackVisualizer.setStack(controller.getState().getStack());
		controller.getState().addActionEventListener(this);

		resetSpeed();
		// Must stay the last statement: updateButtonsAndStatus returns early until this is set,
		// because the buttons and the State listener are created above it.
		ready = true;
	}

	/**
	 * Builds the bar of control buttons.
	 * @return The control bar.
	 */
	private JPanel createControlBar() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
		playIcon = new ControlIcon(ControlIcon.PLAY);
		pauseIcon = new ControlIcon(ControlIcon.PAUSE);
		stepIcon = new ControlIcon(ControlIcon.STEP);

		toBeginButton = createButton(new ControlIcon(ControlIcon.BEGIN), "main.controlmenu_begin");
		backButton = createButton(new ControlIcon(ControlIcon.BACK), "main.controlmenu_undo");
		playButton = createButton(playIcon, "main.controlmenu_start");
		forwardButton = createButton(new ControlIcon(ControlIcon.FORWARD), "main.controlmenu_redo");
		nextLineButton = createButton(new ControlIcon(ControlIcon.NEXT_LINE), "main.run_to_next_line");
		fastButton = createButton(new ControlIcon(ControlIcon.FAST), "main.fast_forward");
		stopButton = createButton(new ControlIcon(ControlIcon.STOP), "main.controlmenu_stop");
		// Fast forward works while the button is held down, so it follows the button model.
		fastButton.removeActionListener(this);
		fastButton.getModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A press counts only while the button is also armed. Dragging the pointer off the
				// button disarms it, which releases fast forward.
				boolean pressed = fastButton.getModel().isPressed() && fastButton.getModel().isArmed();
				// Rollover and other model changes fire too; only a real change of the pressed
				// state is passed on.
				if (pressed != fastForwardPressed) {
					setFastForward(pressed);
				}
			}
		});
		bar.add(toBeginButton);
		bar.add(backButton);
		bar.add(playButton);
		bar.add(forwardButton);
		bar.add(nextLineButton);
		bar.add(fastButton);
		bar.add(stopButton);

		stepBox = new JCheckBox(Utils.removeMnemonic(Utils.getTranslatedString("main.step")), stepEnabled);
		stepBox.setFocusable(false);
		stepBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The guard breaks the loop with setStepEnabled and updateButtonsAndStatus, which
				// call setSelected themselves.
				if (stepBox.isSelected() != stepEnabled) {
					setStepEnabled(stepBox.isSelected());
					updateButtonsAndStatus();
				}
			}
		});
		bar.add(stepBox);

		bar.add(new JLabel(Utils.getTranslatedString("main.speed")));
		// The slider is inverted against the delay. It runs 0..50, delay = 60 - value, and it
		// starts at 60 - 30 = 30. Full right (50) gives a delay of 10, the fastest.
		speedSlider = new JSlider(0, SLOWEST_DELAY - FASTEST_DELAY, SLOWEST_DELAY - animationDelay);
		speedSlider.setFocusable(false);
		speedSlider.setPreferredSize(new Dimension((int) (120 * Utils.getFontRatio()), speedSlider.getPreferredSize().height));
		speedSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// While fast forward is held, the delay stays at FASTEST_DELAY; the slider value
				// is applied when the button is released.
				if (!fastForwardPressed) {
					resetSpeed();
				}
			}
		});
		bar.add(speedSlider);
		bar.add(feedback);
		return bar;
	}

	/**
	 * Creates one control button.
	 * @param icon The icon of the button.
	 * @param tooltipKey Translation key of the tooltip.
	 * @return The button.
	 */
	private JButton createButton(Icon icon, String tooltipKey) {
		JButton button = new JButton(icon);
		button.setToolTipText(Utils.removeMnemonic(Utils.getTranslatedString(tooltipKey)));
		button.setMargin(new Insets(2, 4, 2, 4));
		button.setFocusable(false);
		button.addActionListener(this);
		return button;
	}

	/**
	 * Builds the views: code, status, console and description on the left, the stack above the
	 * heap and the palettes on the right.
	 * @return The component holding the views.
	 */
	private Component createViews() {
		double ratio = Utils.getFontRatio();

		JPanel codePanel = new JPanel(new BorderLayout());
		codePanel.add(codeVisualizer, BorderLayout.CENTER);
		if (interactiveConsole != null) {
			codePanel.add(interactiveConsole, BorderLayout.SOUTH);
		}
		codePanel.setPreferredSize(new Dimension((int) (330 * ratio), (int) (400 * ratio)));
		codePanel.setMinimumSize(new Dimension(150, 150));

		infoTabs = new JTabbedPane();
		JScrollPane consoleScroll = new JScrollPane(console);
		infoTabs.addTab(Utils.getTranslatedString("main.console"), consoleScroll);
		descriptionScroll = new JScrollPane(description);
		JPanel lowerLeft = new JPanel(new BorderLayout());
		lowerLeft.add(statusVisualizer, BorderLayout.NORTH);
		lowerLeft.add(infoTabs, BorderLayout.CENTER);
		lowerLeft.setPreferredSize(new Dimension((int) (330 * ratio), (int) (230 * ratio)));
		lowerLeft.setMinimumSize(new Dimension(100, 100));
		JSplitPane leftSplit = createSplit(JSplitPane.VERTICAL_SPLIT, codePanel, lowerLeft, 0.65);

		stackVisualizer.setPreferredSize(new Dimension((int) (600 * ratio), (int) (300 * ratio)));
		stackVisualizer.setMinimumSize(new Dimension(100, 80));

		JPanel heapHolder = createHolder("main.heap_area", this);
		makeScrollable(heapVisualizer, heapHolder);
		heapHolder.setPreferredSize(new Dimension((int) (380 * ratio), (int) (330 * ratio)));
		heapHolder.setMinimumSize(new Dimension(100, 80));

		JPanel operatorHolder = createHolder("main.operator_area", null);
		makeScrollable(operatorPanel, operatorHolder);
		operatorHolder.setPreferredSize(new Dimension((int) (220 * ratio), (int) (150 * ratio)));
		JPanel functionHolder = createHolder("main.function_area", this);
		makeScrollable(functionPanel, functionHolder);
		functionHolder.setPreferredSize(new Dimension((int) (220 * ratio), (int) (90 * ratio)));
		classHolder = createHolder("main.class_area", this);
		makeScrollable(classPanel, classHolder);
		classHolder.setPreferredSize(new Dimension((int) (220 * ratio), (int) (120 * ratio)));

		JPanel palettes = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0);
		palettes.add(operatorHolder, gbc);
		gbc.gridy = 1;
		gbc.weighty = 0.5;
		palettes.add(functionHolder, gbc);
		gbc.gridy = 2;
		palettes.add(classHolder, gbc);
		gbc.gridy = 3;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.insets = new Insets(2, 2, 2, 8);
		palettes.add(trashBin, gbc);
		palettes.setMinimumSize(new Dimension(100, 80));

		JSplitPane bottomSplit = createSplit(JSplitPane.HORIZONTAL_SPLIT, heapHolder, palettes, 0.65);
		JSplitPane rightSplit = createSplit(JSplitPane.VERTICAL_SPLIT, stackVisualizer, bottomSplit, 0.5);
		return createSplit(JSplitPane.HORIZONTAL_SPLIT, leftSplit, rightSplit, 0.35);
	}

	/**
	 * Creates a split pane and remembers it.
	 * @param orientation Orientation of the split.
	 * @param first The left or top component.
	 * @param second The right or bottom component.
	 * @param weight Share of extra space given to the first component.
	 * @return The split pane.
	 */
	private JSplitPane createSplit(int orientation, Component first, Component second, double weight) {
		JSplitPane split = new JSplitPane(orientation, true, first, second);
		split.setResizeWeight(weight);
		split.setBorder(null);
		split.setDividerSize(6);
		splits.add(split);
		return split;
	}

	/**
	 * Creates a panel with a titled border for one view.
	 * @param key Translation key of the title.
	 * @param borderArea The area given to the border (for its "+" mark), or null.
	 * @return The panel.
	 */
	private JPanel createHolder(String key, DrawingArea borderArea) {
		JPanel holder = new JPanel(new BorderLayout());
		holder.setBorder(Utils.getBorder(key, borderArea));
		return holder;
	}

	/**
	 * Puts a scrollable visualizer into its holder inside a scroll pane. The maximum size of the
	 * scroll pane follows its real size, so the visualizer wraps its rows to the visible width.
	 * @param visualizer The visualizer.
	 * @param holder The holder panel.
	 */
	private void makeScrollable(final ScrollableVisualizer visualizer, JPanel holder) {
		holder.add(visualizer, BorderLayout.CENTER);
		visualizer.makeScrollable(new Dimension(200, 100), BorderLayout.CENTER);
		final JScrollPane scroll = visualizer.getScrollPane();
		scroll.getVerticalScrollBar().setUnitIncrement(12);
		scroll.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Pinning the maximum size to the real size lets the visualizer wrap its rows to
				// the visible width instead of growing sideways.
				scroll.setMaximumSize(scroll.getSize());
				visualizer.revalidate();
				visualizer.repaint();
			}
		});
		scrollPanes.add(scroll);
	}

	@Override
	public void doLayout() {
		// Only the main panel and the overlay are laid out; dragged and animated components keep
		// the positions they are given.
		mainPanel.setBounds(0, 0, getWidth(), getHeight());
		overlay.setBounds(0, 0, getWidth(), getHeight());
	}

	@Override
	public Dimension getPreferredSize() {
		return mainPanel.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return mainPanel.getMinimumSize();
	}

	/**
	 * Handles the control buttons, the "start" command, the feedback button, the flashing timer
	 * and the events of the State.
	 * @param e The event.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// The flashing timer ticks about every 30 ms and must not reach updateButtonsAndStatus
		// below.
		if (source == flashTimer) {
			flashStep();
			return;
		}
		// Only expression_hidden is handled; every other State event returns without updating the
		// buttons.
		if (source == controller.getState()) {
			if ("expression_hidden".equals(e.getActionCommand())) {
				final boolean hidden = controller.getState().isExpressionHidden();
				runOnEventThread(new Runnable() {
					public void run() {
						stackVisualizer.setExpressionHidden(hidden);
					}
				});
			}
			return;
		}
		// "start" is matched before the sources, so it works from any sender.
		if ("start".equals(e.getActionCommand())) {
			if (!controller.isParsed) {
				parseCode();
			} else {
				resume();
			}
		} else if (source == feedback && "menu".equals(e.getActionCommand())) {
			askTip();
		} else if (source == backButton) {
			if (isUndoEnabled()) {
				// The automation is halted first, so the timer does not go on stepping from the
				// restored state.
				haltForUndo();
				controller.undo();
				updateProgramEnded();
			}
		} else if (source == forwardButton) {
			if (isRedoEnabled()) {
				haltForUndo();
				controller.redo();
				updateProgramEnded();
			}
		} else if (source == toBeginButton) {
			if (isToBeginEnabled()) {
				haltForUndo();
				controller.undoToBegin();
				updateProgramEnded();
			}
		} else if (source == playButton) {
			play();
		} else if (source == stopButton) {
			stopExecution();
		} else if (source == nextLineButton) {
			runToNextLinePressed = true;
			// runToNextJump must be set before setAnimationSkip, which reads it. When it is false,
			// setAnimationSkip clears runToNextLinePressed.
			controller.runToNextJump = true;
			setAnimationSkip();
			resume();
		}
		updateButtonsAndStatus();
	}

	/**
	 * The play button: starts the program, pauses or resumes the animation, or goes on with the
	 * execution (one step in stepping mode).
	 */
	private void play() {
		if (!controller.isParsed || (controller.programEnded && !interactive)) {
			parseCode();
		} else if (animationPaused) {
			animationPaused = false;
		} else if (isRunning()) {
			animationPaused = true;
		} else {
			resume();
		}
	}

	/**
	 * The user sets the halted or paused execution going: the halted state becomes an undo step
	 * and the automation starts.
	 */
	private void resume() {
		markUndoStep();
		animationPaused = false;
		startAutomation();
	}

	/**
	 * The user sets the halted execution going again: the state in which it halted becomes an
	 * undo step, so that undo without stepping returns to it (with stepping every state is one).
	 * Only the newest state can be marked, so nothing is marked while redo is possible.
	 */
	private void markUndoStep() {
		// In interactive mode the waiting state is always marked, since each command resumes from
		// there.
		if ((animationStopped || interactive) && !controller.canRedo()) {
			controller.addStateToUndoStepList();
		}
	}

	/**
	 * Stops the automation before the state is changed by undo or redo, so that the restored
	 * state is not continued at once.
	 */
	private void haltForUndo() {
		animationStopped = true;
		automationSequenceInProgress = false;
		playButtonPressed = false;
		runToNextLinePressed = false;
		if (window.getTimer() != null) {
			window.getTimer().stop();
		}
		controller.resetRunTo();
		statusVisualizer.setStepText(null);
	}

	/**
	 * After undo or redo: the program has ended in the restored state if no step is pending and
	 * its line has no steps (the end of the program); the end is not part of the saved state.
	 */
	private void updateProgramEnded() {
		if (interactive || !controller.isParsed) {
			return;
		}
		boolean ended = controller.getAutomation().isQueueEmpty()
				&& controller.getActionSequence(controller.getState().getLine()).isEmpty();
		if (ended != controller.programEnded) {
			controller.programEnded = ended;
			controller.programEndedShown = false;
		}
		if (!ended) {
			// A text that told of the end goes away.
			statusVisualizer.setActionText("", false);
		}
	}

	/**
	 * Is the program being executed: an animation or a sequence of automatic steps runs.
	 * @return True if running.
	 */
	private boolean isRunning() {
		// A sequence counts as running only while it is not halted; a single step or an animation
		// counts in any case.
		return animationInProgress || automationInProgress || (automationSequenceInProgress && !animationStopped);
	}

	/**
	 * Starts or goes on with the automatic execution: clears the stop flags and starts the
	 * timer of the main window. In stepping mode the timer stops after the next step.
	 */
	public void startAutomation() {
		animationStopped = false;
		animationInterrupt = false;
		// In stepping mode a stop is requested at once, so only the next step is run.
		animationStopRequest = stepEnabled;
		Timer timer = window.getTimer();
		if (timer != null && !timer.isRunning()) {
			timer.start();
		}
	}

	/**
	 * Parses the code of the code area and starts the program. In normal mode a program already
	 * started is first reset; in interactive mode the new commands are appended to the running
	 * program.
	 */
	public void parseCode() {
		// Nothing happens until the interpreter is ready; pendingCode stays set, so
		// updateButtonsAndStatus retries later.
		if (!controller.interpreterReady) {
			return;
		}
		pendingCode = false;
		// Outside interactive mode the old program is reset before append is computed, so isParsed
		// reads false and this is never an append.
		if (!interactive && controller.isParsed) {
			resetProgram();
		}
		boolean append = interactive && !firstParse && controller.isParsed;
		if (append) {
			markUndoStep();
		}
		if (interactive) {
			// Buffered commands must reach the code before getCode reads it below.
			codeVisualizer.flushBuffer();
		}
		String code = codeVisualizer.getCode();
		String visibleCode = codeVisualizer.getVisibleCode();
		String hiddenCode = codeVisualizer.getHiddenCode();
		String startupParameter = null;
		if (controller.getExercise() != null) {
			startupParameter = controller.getExercise().getStartupParameter();
		}
		try {
			// The Parser is built only for its effect on the controller; the object itself is not
			// kept.
			new Parser(code, visibleCode, controller, hiddenCode, startupParameter, append, false);
		} catch (Exception ex) {
			showParsingError(ex, codeVisualizer);
			updateButtonsAndStatus();
			return;
		}
		firstParse = false;
		// An exercise may start at a later line: the program runs there without stopping.
		if (!append && controller.getExercise() != null && controller.getExercise().getStartLine() > 0) {
			controller.runToLine = controller.getExercise().getStartLine();
			setAnimationSkip();
		}
		codeVisualizer.setCodeReadonly(true);
		codeVisualizer.disableArrowKeys();
		codeVisualizer.resetHighlight();
		codeVisualizer.setArrowVisible(true);
		codeVisualizer.setCurrentLine(controller.getState().getLine());
		heapVisualizer.updateVisualizers();
		stackVisualizer.rearrange();
		startAutomation();
		updateButtonsAndStatus();
	}

	/**
	 * Interactive mode: a command was added to the code while the program was busy. It is
	 * parsed when the running steps have ended.
	 */
	public void codeAdded() {
		pendingCode = true;
		codeVisualizer.updateHighlight();
		updateButtonsAndStatus();
	}

	/**
	 * Shows a syntax error of the code typed in the given code area: the line is marked red and
	 * the message is shown in the status bar.
	 * @param ex The exception of the parser.
	 * @param source The code area whose code failed.
	 */
	public void showParsingError(Exception ex, SimpleCodeVisualizer source) {
		int line = Parser.getErrorLine(ex);
		// A line of 0 or less means the parser gave no line, so nothing is marked.
		if (line > 0) {
			source.updateHighlight(line, true);
		}
		// The messages of the parser tell the line themselves.
		String message = ex.getMessage();
		// Only an exception without a message gets the generic text built from its toString.
		if (message == null) {
			message = MessageFormat.format(Utils.getTranslatedString("status.parse_error"), ex.toString());
		}
		statusVisualizer.setActionText("", false);
		statusVisualizer.setErrorText(message);
		controller.logEvent("ERROR: " + message);
	}

	/**
	 * Called on every change of the code in a code area.
	 */
	public void codeChanged() {
		codeChanged = true;
	}

	/**
	 * Has the code been changed since it was loaded or saved.
	 * @return True if changed.
	 */
	public boolean isCodeChanged() {
		return codeChanged;
	}

	/**
	 * Marks the code as unchanged.
	 */
	public void resetCodeChanged() {
		codeChanged = false;
	}

	/**
	 * Makes the next parse a fresh start of the program instead of appending commands to it.
	 */
	public void resetFirstParse() {
		firstParse = true;
	}

	/**
	 * Resets the view for a new program: clears the execution flags, the drag state, the
	 * flashing, the presentation drawings, the console, the highlights and the latches of the
	 * buttons, and stops the timer.
	 */
	public void reset() {
		Timer timer = window.getTimer();
		if (timer != null) {
			timer.stop();
		}
		animationReady = false;
		animationSkipCurrent = false;
		animationInterrupt = false;
		animationStopRequest = false;
		animationStopped = false;
		automationInProgress = false;
		automationSequenceInProgress = false;
		playButtonPressed = false;
		runToNextLinePressed = false;
		pendingCode = false;
		endDrag();
		resetFlashingVisualizers();
		clearPresentationPoints();
		resetHighlight();
		resetArrows();
		showTip(false);
		console.setText("");
		codeVisualizer.clearBuffer();
		codeVisualizer.setArrowVisible(false);
		codeVisualizer.resetHighlight();
		codeVisualizer.getLineNumberVisualizer().resetColor();
		codeVisualizer.getLineNumberVisualizer().setBlink(false);
		controller.runToLine = -1;
		controller.runToNextJump = false;
		resetSpeed();
		setAnimationSkip();
		setCursor(null);
	}

	/**
	 * Resets a started program so that it can be parsed again, as File &gt; New does.
	 */
	private void resetProgram() {
		animationStopRequest = true;
		// The flags are set first and the 30 ms sleep gives an animation thread time to see the
		// interrupt before the state is reset. The pause keeps it waiting until the reset is done.
		animationPaused = true;
		animationInterrupt = true;
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
		reset();
		controller.reset();
		controller.addStateToUndoBuffer();
		animationPaused = false;
	}

	/**
	 * Stops the running program, after a confirmation if it has not ended, and returns to
	 * editing the code.
	 * @return True if the program was stopped.
	 */
	public boolean stopExecution() {
		if (controller.isParsed && !controller.programEnded && !MainWindow.testMode) {
			Object[] options = {Utils.getTranslatedString("general.yes"), Utils.getTranslatedString("general.no")};
			int n = JOptionPane.showOptionDialog(MainWindow.mainFrame,
					Utils.getTranslatedString("info.stop_execution"),
					Utils.getTranslatedString("info.confirmation"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
			// Anything but the first option (Yes), including closing the dialog (-1), cancels the
			// stop. In test mode no dialog is shown.
			if (n != 0) {
				return false;
			}
		}
		resetProgram();
		codeVisualizer.enableArrowKeys();
		if (controller.getExercise() == null && !interactive) {
			codeVisualizer.setCodeReadonly(false);
		}
		statusVisualizer.setStepText(null);
		statusVisualizer.setActionText(Utils.getTranslatedString("status.compile_to_start"), true);
		updateButtonsAndStatus();
		return true;
	}

	/**
	 * Updates the enabled state and look of the control buttons, the feedback button and the
	 * control menu. Calls from other threads are passed to the event thread.
	 */
	public void updateButtonsAndStatus() {
		if (!ready) {
			return;
		}
		if (!SwingUtilities.isEventDispatchThread()) {
			// Calls from other threads are merged: at most one update waits on the event queue at
			// a time.
			if (!updatePending) {
				updatePending = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Cleared before the update runs, so a request made during the update
						// posts a new one.
						updatePending = false;
						updateButtonsAndStatus();
					}
				});
			}
			return;
		}
		boolean parsed = controller.isParsed;
		// The welcome or start text replaces the waiting text only once, when the interpreter is
		// first seen ready.
		if (!interpreterWasReady && controller.interpreterReady) {
			interpreterWasReady = true;
			if (!parsed) {
				// The text that asked to wait goes away.
				statusVisualizer.setStepText(null);
				if (controller.getExercise() == null) {
					statusVisualizer.setActionText(Help.getHelpString("status.welcome", false), true);
				} else {
					statusVisualizer.setActionText(Utils.getTranslatedString("status.compile_to_start"), true);
				}
			}
		}
		boolean running = isRunning();
		toBeginButton.setEnabled(isToBeginEnabled());
		backButton.setEnabled(isUndoEnabled());
		forwardButton.setEnabled(isRedoEnabled());
		playButton.setEnabled(isPlayEnabled());
		stopButton.setEnabled(isStopEnabled());
		// Run to next line is offered only in stepping mode and while nothing is running.
		nextLineButton.setEnabled(parsed && !controller.programEnded && stepEnabled && !running);
		fastButton.setEnabled(parsed && !controller.programEnded && controller.isFastForwardAllowed());

		String playKey;
		Icon icon = playIcon;
		// The order of these checks follows play(), so the tooltip and icon tell what a click will
		// do.
		if (!parsed || (controller.programEnded && !interactive)) {
			playKey = "main.controlmenu_start";
		} else if (animationPaused) {
			playKey = "main.controlmenu_play";
		} else if (running) {
			playKey = "main.controlmenu_pause";
			icon = pauseIcon;
		} else if (stepEnabled) {
			playKey = "main.controlmenu_step";
			icon = stepIcon;
		} else {
			playKey = "main.controlmenu_play";
		}
		// Set only on a change, because this method runs after every step and the setters repaint.
		if (playButton.getIcon() != icon) {
			playButton.setIcon(icon);
		}
		String playTooltip = Utils.removeMnemonic(Utils.getTranslatedString(playKey));
		if (!playTooltip.equals(playButton.getToolTipText())) {
			playButton.setToolTipText(playTooltip);
		}

		if (stepBox.isSelected() != stepEnabled) {
			stepBox.setSelected(stepEnabled);
		}
		stepBox.setEnabled(controller.getAllowedSettings() == null || controller.getAllowedSettings().useStepping);
		feedback.setEnabled(getTipStatus() > 0);
		feedback.repaint();

		// The line numbers blink while the program waits for the user to jump to a line.
		LineNumberVisualizer lnv = codeVisualizer.getLineNumberVisualizer();
		lnv.setBlink(parsed && !controller.programEnded && !running
				&& !controller.getAutomation().isOperationToDo()
				&& controller.getAutomation().getNextAction().nameEquals("jump*"));

		// The end is handled once per run; programEndedShown is cleared again by
		// updateProgramEnded when an undo leaves the end.
		if (parsed && controller.programEnded && !controller.programEndedShown && !animationInProgress
				&& !automationInProgress) {
			controller.programEndedShown = true;
			// The run halts at its end, so that Start and Play set the program going again.
			animationStopped = true;
			statusVisualizer.setActionText(Utils.getTranslatedString("status.program_ended"), true);
			if (controller.getExercise() != null) {
				askAfterStep(null, controller.getExercise().getEndQuestions(), true);
			}
		}

		// A slot for a new variable shown for an animation or a drag goes away afterwards.
		if (!animationInProgress && !isDragInProgress()) {
			stackVisualizer.hideNewAreas();
		}
		updateClassPanelVisibility();
		window.updateControlMenu();
		window.setSettingsEnabled(!running);

		// Commands typed while the program was busy are run once it is idle.
		if (interactive && pendingCode && !running && !animationReady && controller.interpreterReady) {
			parseCode();
		}
	}

	/**
	 * In an exercise the program has reached a line: the line's explanation is offered in the
	 * status bar, and once the current step has ended, the line's info text (on its first
	 * execution) and its questions are shown.
	 * @param line The line (1-based).
	 */
	public void exerciseLineReached(int line) {
		Exercise exercise = controller.getExercise();
		// Exercise data is indexed from 0, while the line is 1-based.
		statusVisualizer.setLineDescription(exercise.getLineDescription(line - 1));
		statusVisualizer.setLineDescriptionCaption(exercise.getLineDescriptionCaption(line - 1));
		// The info text is shown only on the first execution of the line; the count includes the
		// current execution.
		String info = exercise.getLineCount(line - 1) == 1 ? exercise.getInfo(line - 1) : null;
		List<Question> questions = new ArrayList<Question>();
		for (Question question : exercise.getQuestions(line - 1)) {
			// Questions meant for the end and questions already asked are left out.
			if (!question.showAtEnd() && !question.isAsked()) {
				questions.add(question);
			}
		}
		if (info != null || !questions.isEmpty()) {
			askAfterStep(info, questions, false);
		}
	}

	/**
	 * Shows the info text and asks the questions not asked yet, after the current step, with
	 * the execution paused meanwhile. At the end of the program the points are shown after them.
	 * @param info Info text, or null.
	 * @param questions The questions.
	 * @param atEnd True at the end of the program.
	 */
	private void askAfterStep(final String info, final List<Question> questions, final boolean atEnd) {
		final Timer timer = window.getTimer();
		// The timer is stopped at once so no step runs before the dialogs. The dialogs open after
		// the current event because they block the event thread.
		final boolean wasRunning = timer.isRunning();
		timer.stop();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The timer may have been started again between the two calls; then it is running
				// too and is restarted afterwards.
				boolean running = wasRunning || timer.isRunning();
				timer.stop();
				String title = Utils.getTranslatedString("info.title");
				if (info != null) {
					Utils.showDialog(new JComponent[] {new JLabel(info)}, title, JOptionPane.INFORMATION_MESSAGE);
				}
				for (Question question : questions) {
					// Checked again because the same question may also be in a list posted
					// earlier.
					if (question.isAsked()) {
						continue;
					}
					boolean correct = question.ask(controller);
					String result = question.getResultText() != null ? question.getResultText()
							: Utils.getTranslatedString(correct ? "exercise.answer_correct" : "exercise.answer_wrong");
					if (result.length() > 0) {
						Utils.showDialog(new JComponent[] {new JLabel(result)}, title, JOptionPane.INFORMATION_MESSAGE);
					}
				}
				Exercise exercise = controller.getExercise();
				if (atEnd && exercise != null) {
					// An exercise with a total maximum of zero counts the points gathered in the
					// state instead.
					int points = exercise.getTotalMaxPoints() == 0
							? exercise.getTotalPoints(controller.getState().getPoints()) : exercise.getTotalPoints();
					statusVisualizer.setActionText(Utils.getTranslatedString("status.program_ended") + " "
							+ Exercise.getSubmitPointsDescription(exercise, points).replace("\n", " "), true);
				}
				// The timer restarts only if it ran before and no stop came during the dialogs.
				if (running && !animationStopped) {
					timer.start();
				}
			}
		});
	}

	/**
	 * Can the play button be used: to start the program, to pause or resume it, or to go on
	 * with the execution.
	 * @return True if enabled.
	 */
	public boolean isPlayEnabled() {
		if (!controller.interpreterReady) {
			return false;
		}
		if (!controller.isParsed) {
			// Before parsing, Play needs non-blank code; in interactive mode commands start from
			// the command input instead.
			return !interactive && codeVisualizer.getCode().trim().length() > 0;
		}
		if (controller.programEnded) {
			return !interactive;
		}
		if (animationPaused || isRunning()) {
			return true;
		}
		// When idle, Play is enabled only if an automatic operation is waiting. A step the user
		// must do himself leaves it disabled.
		return controller.getAutomation().isOperationToDo();
	}

	/**
	 * Can the program be stopped.
	 * @return True if enabled.
	 */
	public boolean isStopEnabled() {
		return controller.isParsed && !interactive;
	}

	/**
	 * Can a step be undone.
	 * @return True if enabled.
	 */
	public boolean isUndoEnabled() {
		return controller.isParsed && !isRunning() && controller.canUndo();
	}

	/**
	 * Can an undone step be done again.
	 * @return True if enabled.
	 */
	public boolean isRedoEnabled() {
		return controller.isParsed && !isRunning() && controller.canRedo();
	}

	/**
	 * Can the program be returned to its beginning.
	 * @return True if enabled.
	 */
	public boolean isToBeginEnabled() {
		return controller.isParsed && !isRunning() && controller.canUndo();
	}

	/**
	 * Is stepping mode on: the execution stops after every step.
	 * @return True in stepping mode.
	 */
	public boolean isStepEnabled() {
		return stepEnabled;
	}

	/**
	 * Switches stepping mode. With stepping on the execution stops after the current step; with
	 * it off the execution goes on.
	 * @param enabled True for stepping mode.
	 */
	public void setStepEnabled(boolean enabled) {
		stepEnabled = enabled;
		animationStopRequest = enabled;
		// The check box is touched only on the event thread and after construction; otherwise
		// updateButtonsAndStatus aligns it later.
		if (ready && SwingUtilities.isEventDispatchThread() && stepBox.isSelected() != enabled) {
			stepBox.setSelected(enabled);
		}
	}

	/**
	 * Is the play latch set: the execution goes on through the steps even in stepping mode.
	 * @return True if set.
	 */
	public boolean isPlayButtonPressed() {
		return playButtonPressed;
	}

	/**
	 * Clears the play latch.
	 */
	public void resetPlayButtonPressed() {
		playButtonPressed = false;
	}

	/**
	 * Is the execution running to the next line because of the run to next line button.
	 * @return True if so.
	 */
	public boolean isRunToNextLinePressed() {
		return runToNextLinePressed;
	}

	/**
	 * Is the fast forward button held down.
	 * @return True if held down.
	 */
	public boolean isFastForwardPressed() {
		return fastForwardPressed;
	}

	/**
	 * Presses or releases fast forward. While it is held the execution runs on without stopping
	 * and without animations; when it is released the execution goes on to the next line.
	 * @param pressed True when pressed.
	 */
	private void setFastForward(boolean pressed) {
		fastForwardPressed = pressed;
		if (pressed && controller.isParsed && !controller.programEnded) {
			// The play latch keeps the execution going through the steps even in stepping mode
			// while the button is held.
			playButtonPressed = true;
			animationDelay = FASTEST_DELAY;
			setAnimationSkip();
			resume();
		} else if (!pressed) {
			resetSpeed();
			// After release, setAnimationSkip turns skipping off unless a run to a line or to the
			// next line is still going on.
			setAnimationSkip();
		}
		updateButtonsAndStatus();
	}

	/**
	 * Returns the animation speed to the one chosen with the speed slider.
	 */
	public void resetSpeed() {
		if (speedSlider != null) {
			animationDelay = SLOWEST_DELAY - speedSlider.getValue();
		}
	}

	/**
	 * Decides whether the animations are skipped: while fast forward is held or the execution
	 * runs to a line or to the next line.
	 */
	public void setAnimationSkip() {
		// runToLine above 0 is a target line; -1 means none.
		animationSkip = fastForwardPressed || controller.runToLine > 0 || controller.runToNextJump;
		if (!controller.runToNextJump) {
			runToNextLinePressed = false;
		}
	}

	/**
	 * Tells whether a tip can be asked: 1 when the program waits for a step of the user (and, in
	 * an exercise, its tips are not used up), 0 otherwise.
	 * @return The tip status.
	 */
	public int getTipStatus() {
		// The && binds first: with an exercise, a used-up tip budget alone gives 0.
		if (!controller.isParsed || controller.programEnded || !isSimulationAllowedBySettings() || isRunning()
				|| controller.getExercise() != null && !controller.getExercise().isTipAvailable()) {
			return 0;
		}
		if (controller.getAutomation().isOperationToDo()) {
			return 0;
		}
		return 1;
	}

	/**
	 * Shows the next step as a tip and points out the parts of the view it concerns.
	 */
	private void askTip() {
		if (getTipStatus() <= 0) {
			return;
		}
		controller.logEvent("TIP");
		if (controller.getExercise() != null) {
			// The tip is counted against the exercise before it is shown.
			controller.getExercise().useTip();
		}
		Tutorial.reset();
		String tip = Tutorial.getActionString(null, controller.getAutomation().getNextAction(), controller.getState());
		statusVisualizer.setActionText(tip, true);
		tipPopup = new JPopupMenu();
		JLabel label = new JLabel("<html>" + tip + "</html>");
		label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
		tipPopup.add(label);
		showTip(true);
		if (canFlash()) {
			startFlash();
		}
	}

	/**
	 * Shows or hides the popup of the latest tip.
	 * @param visible True to show it.
	 */
	public void showTip(final boolean visible) {
		runOnEventThread(new Runnable() {
			public void run() {
				if (tipPopup == null) {
					return;
				}
				// The popup is shown only under a feedback button that is on screen.
				if (visible && feedback.isShowing()) {
					tipPopup.show(feedback, 0, feedback.getHeight());
				} else if (!visible) {
					tipPopup.setVisible(false);
				}
			}
		});
	}

	/**
	 * Runs the task on the event thread: at once if this is the event thread.
	 * @param task The task.
	 */
	private void runOnEventThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Enables or disables the dividers of the split panes and the scrolling of the views, which
	 * the animations turn off while they paint at fixed positions.
	 * @param enabled True to enable.
	 */
	public void setSplitsEnabled(final boolean enabled) {
		// The flag is read and written on the calling thread; only the changes to the components
		// are posted to the event thread.
		if (splitsEnabled == enabled) {
			return;
		}
		splitsEnabled = enabled;
		runOnEventThread(new Runnable() {
			public void run() {
				for (JSplitPane split : splits) {
					split.setEnabled(enabled);
				}
				for (JScrollPane scroll : scrollPanes) {
					scroll.setWheelScrollingEnabled(enabled);
					scroll.getVerticalScrollBar().setEnabled(enabled);
					scroll.getHorizontalScrollBar().setEnabled(enabled);
				}
			}
		});
	}

	/**
	 * Hides the areas that are not needed yet (with the setting of hiding unnecessary areas):
	 * the class palette until classes are defined, and the exercise description.
	 */
	public void hideComponents() {
		int index = infoTabs.indexOfComponent(descriptionScroll);
		if (index >= 0) {
			infoTabs.removeTabAt(index);
		}
		updateClassPanelVisibility();
	}

	/**
	 * Shows the class palette if it shows classes or unnecessary areas are not hidden, and while
	 * the user may define the classes of the program (its context menu offers them).
	 */
	private void updateClassPanelVisibility() {
		boolean visible = !controller.getSettings().hideUnnecessaryAreas
				|| (controller.isParsed && isSimulationAllowedBySettings() && !controller.classes.isEmpty());
		for (Component c : classPanel.getComponents()) {
			// Any visible ClassVisualizer keeps the palette shown, whatever the settings.
			visible = visible || c.isVisible();
		}
		if (classHolder.isVisible() != visible) {
			classHolder.setVisible(visible);
			classHolder.getParent().revalidate();
		}
	}

	/**
	 * Shows the functions and classes of the heap in the function and class palettes. The
	 * palettes are built again when the heap holds other functions or classes than shown.
	 * @param heap The heap.
	 */
	void updatePanels(Heap heap) {
		List<Function> functions = heap.getFunctions();
		// Children are compared to the heap by identity and order. Only a difference rebuilds the
		// palette, so matching visualizers are kept with their state.
		boolean same = functions.size() == functionPanel.getComponentCount();
		for (int i = 0; same && i < functions.size(); i++) {
			Component c = functionPanel.getComponent(i);
			same = c instanceof SimpleFunctionVisualizer && ((SimpleFunctionVisualizer) c).getFunction() == functions.get(i);
		}
		if (!same) {
			functionPanel.removeAll();
			for (Function function : functions) {
				functionPanel.add(new SimpleFunctionVisualizer(function, this));
			}
			functionPanel.revalidate();
			functionPanel.repaint();
		}

		List<privalor.Class> classes = heap.getClasses();
		same = classes.size() == classPanel.getComponentCount();
		for (int i = 0; same && i < classes.size(); i++) {
			Component c = classPanel.getComponent(i);
			same = c instanceof ClassVisualizer && ((ClassVisualizer) c).getVisualizedClass() == classes.get(i);
		}
		if (!same) {
			classPanel.removeAll();
			for (privalor.Class class_ : classes) {
				classPanel.add(new ClassVisualizer(class_, this));
			}
			classPanel.revalidate();
			classPanel.repaint();
		}
		updateClassPanelVisibility();
	}

	/**
	 * Shows the exercise description as HTML.
	 */
	public void setDescriptionAsHTML() {
		description.setContentType("text/html");
	}

	/**
	 * Shows the exercise description as plain text.
	 */
	public void setDescriptionAsText() {
		description.setContentType("text/plain");
	}

	/**
	 * Sets the exercise description and shows its tab; an empty text removes the tab.
	 * @param text The description.
	 */
	public void setDescription(String text) {
		description.setText(text);
		description.setCaretPosition(0);
		int index = infoTabs.indexOfComponent(descriptionScroll);
		if (text == null || text.trim().length() == 0) {
			if (index >= 0) {
				infoTabs.removeTabAt(index);
			}
		} else {
			if (index < 0) {
				infoTabs.addTab(Utils.getTranslatedString("main.description"), descriptionScroll);
			}
			infoTabs.setSelectedComponent(descriptionScroll);
		}
	}

	/**
	 * Returns the base types offered when a value is added to the heap.
	 * @return The base types of the language.
	 */
	public String[] getBaseTypes() {
		return ProgrammingLanguage.baseTypes;
	}

	/**
	 * Is the area in interactive mode.
	 * @return True in interactive mode.
	 */
	public boolean isInInteractiveMode() {
		return interactive;
	}

	/**
	 * Sets the interactive mode and updates the view for it.
	 * @param interactive True for interactive mode.
	 */
	public void setInteractiveMode(boolean interactive) {
		setInteractiveMode(interactive, true);
	}

	/**
	 * Sets the interactive mode. The command input and the code area follow the mode only if
	 * the view is updated; otherwise only the mode is stored, for a restart of the window.
	 * @param interactive True for interactive mode.
	 * @param updateView True to update the view.
	 */
	public void setInteractiveMode(boolean interactive, boolean updateView) {
		boolean changed = this.interactive != interactive;
		this.interactive = interactive;
		if (updateView && changed) {
			if (interactiveConsole != null) {
				interactiveConsole.setVisible(interactive);
			}
			codeVisualizer.setCodeReadonly(interactive || controller.isParsed);
			revalidate();
		}
	}

	/**
	 * Returns the controller.
	 * @return The controller.
	 */
	public Controller getController() {
		return controller;
	}

	/**
	 * Returns the main window.
	 * @return The main window.
	 */
	public MainWindow getWindow() {
		return window;
	}

	/**
	 * Returns the code area.
	 * @return The code visualizer.
	 */
	public CodeVisualizer getCodeVisualizer() {
		return codeVisualizer;
	}

	/**
	 * Returns the command input of the interactive mode.
	 * @return The command input, or null outside interactive mode.
	 */
	public SimpleCodeVisualizer getInteractiveConsole() {
		return interactiveConsole;
	}

	/**
	 * Returns the status bar.
	 * @return The status visualizer.
	 */
	public StatusVisualizer getStatusVisualizer() {
		return statusVisualizer;
	}

	/**
	 * Returns the heap.
	 * @return The heap visualizer.
	 */
	public HeapVisualizer getHeapVisualizer() {
		return heapVisualizer;
	}

	/**
	 * Returns the call stack.
	 * @return The stack visualizer.
	 */
	public StackVisualizer getStackVisualizer() {
		return stackVisualizer;
	}

	/**
	 * Returns the palette of functions; its children are SimpleFunctionVisualizers.
	 * @return The function panel.
	 */
	public Visualizer getFunctionPanel() {
		return functionPanel;
	}

	/**
	 * Returns the palette of classes; its children are ClassVisualizers.
	 * @return The class panel.
	 */
	public Visualizer getClassPanel() {
		return classPanel;
	}

	/**
	 * Returns the palette of operators; its children are OperatorVisualizers.
	 * @return The operator panel.
	 */
	public Visualizer getOperatorPanel() {
		return operatorPanel;
	}

	/**
	 * Returns the trash bin, where the evaluation area is cleared.
	 * @return The trash bin.
	 */
	public Visualizer getTrashBinVisualizer() {
		return trashBin;
	}

	/**
	 * Returns the back (undo) button.
	 * @return The button.
	 */
	public JButton getBackButton() {
		return backButton;
	}

	/**
	 * Returns the forward (redo) button.
	 * @return The button.
	 */
	public JButton getForwardButton() {
		return forwardButton;
	}

	/**
	 * Returns the play button.
	 * @return The button.
	 */
	public JButton getPlayButton() {
		return playButton;
	}

	/**
	 * Returns the back to the beginning button.
	 * @return The button.
	 */
	public JButton getToBeginButton() {
		return toBeginButton;
	}

	/**
	 * Returns the stop button.
	 * @return The button.
	 */
	public JButton getStopButton() {
		return stopButton;
	}

	/**
	 * Sets the container that is being dragged. At the start of dragging a value, the current
	 * frame shows its slot for a new variable.
	 * @param container The dragged container.
	 */
	public void setMovingContainer(InteractiveContainer container) {
		// The frame's new variable slot is shown only on the change from no drag to a drag, not
		// when the dragged container is replaced.
		boolean starting = movingContainer == null && container != null;
		movingContainer = container;
		if (starting && container instanceof ValueVisualizer && controller.isParsed && isSimulationAllowed()
				&& controller.getState().getStack().getStackFrame() != null) {
			Visualizer v = controller.getState().getStack().getStackFrame().getFirstVisualizer();
			if (v instanceof StackFrameVisualizer) {
				dragFrame = (StackFrameVisualizer) v;
				dragFrame.getNewVariableVisualizer().makeVisible();
			}
		}
	}

	/**
	 * Returns the container that is being dragged.
	 * @return The dragged container, or null.
	 */
	public InteractiveContainer getMovingContainer() {
		return movingContainer;
	}

	/**
	 * Is a container being dragged.
	 * @return True during a drag.
	 */
	public boolean isDragInProgress() {
		return movingContainer != null;
	}

	/**
	 * Ends a drag: forgets the dragged container, its source and the drop target.
	 */
	public void endDrag() {
		movingContainer = null;
		dragSource = null;
		hoveringContainer = null;
		if (dragFrame != null) {
			// The slot is removed again at the end of the drag, with a resize.
			dragFrame.removeNewArea(true);
			dragFrame = null;
		}
		repaint();
	}

	/**
	 * Sets the container where the dragged container came from.
	 * @param source The source container.
	 */
	public void setDragSource(Container source) {
		dragSource = source;
	}

	/**
	 * Returns the container where the dragged container came from.
	 * @return The source container, or null.
	 */
	public Container getDragSource() {
		return dragSource;
	}

	/**
	 * Sets the container under the mouse that reacts to hovering or accepts a drop.
	 * @param container The container, or null.
	 */
	public void setHoveringContainer(InteractiveContainer container) {
		hoveringContainer = container;
	}

	/**
	 * Returns the container under the mouse that reacts to hovering or accepts a drop.
	 * @return The container, or null.
	 */
	public InteractiveContainer getHoveringContainer() {
		return hoveringContainer;
	}

	/**
	 * Is the hovering container still under the mouse.
	 * @return True if so.
	 */
	public boolean isHovering() {
		InteractiveContainer container = hoveringContainer;
		if (container == null || !container.hover) {
			return false;
		}
		try {
			Point p = MouseInfo.getPointerInfo().getLocation();
			SwingUtilities.convertPointFromScreen(p, container);
			return container.contains(p);
		} catch (Exception e) {
			// If the pointer position cannot be read (for example with no mouse), the hover is
			// kept.
			return true;
		}
	}

	/**
	 * Remembers the visualizer highlighted while hovering.
	 * @param visualizer The visualizer, or null.
	 */
	public void setHighlightedVisualizer(Visualizer visualizer) {
		highlightedVisualizer = visualizer;
	}

	/**
	 * Removes the highlight set while hovering.
	 */
	public void resetHighlight() {
		Visualizer v = highlightedVisualizer;
		highlightedVisualizer = null;
		if (v != null) {
			v.setHighlight(false);
		}
	}

	/**
	 * Makes the reference arrows be searched again and repainted.
	 */
	public void resetArrows() {
		arrows = null;
		if (overlay != null) {
			overlay.repaint();
		}
	}

	/**
	 * Starts a batch of changes; visualizers are not resized until it ends.
	 */
	public void beginUpdate() {
		updateCounter++;
	}

	/**
	 * Ends a batch of changes.
	 */
	public void endUpdate() {
		// Never goes below zero, so an extra endUpdate does no harm to the count.
		if (updateCounter > 0) {
			updateCounter--;
		}
	}

	/**
	 * Is a batch of changes going on.
	 * @return True while updating.
	 */
	public boolean isUpdating() {
		return updateCounter > 0;
	}

	/**
	 * May the user carry out the steps himself (drag, drop, click to evaluate). Not during an
	 * animation.
	 * @return True if simulation is allowed.
	 */
	public boolean isSimulationAllowed() {
		return isSimulationAllowedBySettings() && !animationInProgress;
	}

	/**
	 * Is simulation allowed by the settings (not in interactive mode).
	 * @return True if allowed.
	 */
	public boolean isSimulationAllowedBySettings() {
		return controller.getSettings().allowSimulation && !interactive;
	}

	/**
	 * Adds a visualizer to flash.
	 * @param visualizer The visualizer.
	 */
	public void addFlashingVisualizer(Visualizer visualizer) {
		if (visualizer != null && !flashingVisualizers.contains(visualizer)) {
			flashingVisualizers.add(visualizer);
		}
	}

	/**
	 * Stops flashing and forgets the visualizers to flash.
	 */
	public void resetFlashingVisualizers() {
		flashTimer.stop();
		for (Visualizer v : flashingVisualizers) {
			v.setFlash(false);
		}
		flashingVisualizers.clear();
	}

	/**
	 * Is there something to flash.
	 * @return True if some visualizers are to be flashed.
	 */
	public boolean canFlash() {
		return !flashingVisualizers.isEmpty();
	}

	/**
	 * Flashes the visualizers for a few seconds.
	 */
	public void startFlash() {
		// flashStep climbs by 10 from -80 and wraps after 80, 17 values per cycle. FLASH_STEPS 96
		// ticks of 30 ms make about 2.9 seconds of flashing.
		flashStep = -80;
		flashCount = 0;
		flashTimer.restart();
	}

	/**
	 * One step of flashing.
	 */
	private void flashStep() {
		flashCount++;
		flashStep += 10;
		if (flashStep > 80) {
			flashStep = -80;
		}
		// The last tick turns the flash off on every visualizer before the timer stops.
		boolean on = flashCount < FLASH_STEPS;
		for (Visualizer v : flashingVisualizers) {
			v.setFlash(on);
			if (on) {
				v.setFlashingColor(flashStep);
			}
		}
		if (!on) {
			flashTimer.stop();
		}
	}

	/**
	 * Adds a point to the path being drawn in presentation mode.
	 * @param point The point in the coordinates of the area.
	 */
	public void addPresentationPoint(Point point) {
		if (presentationPaths.isEmpty()) {
			presentationPaths.add(new CopyOnWriteArrayList<Point>());
		}
		presentationPaths.get(presentationPaths.size() - 1).add(point);
	}

	/**
	 * Ends the path being drawn; the next point starts a new one.
	 */
	public void addNewPresentationPath() {
		// A second empty path is never added, so repeated calls leave one open path.
		if (presentationPaths.isEmpty() || !presentationPaths.get(presentationPaths.size() - 1).isEmpty()) {
			presentationPaths.add(new CopyOnWriteArrayList<Point>());
		}
	}

	/**
	 * Removes the presentation drawings.
	 */
	public void clearPresentationPoints() {
		presentationPaths.clear();
		if (overlay != null) {
			overlay.repaint();
		}
	}

	/**
	 * Are there presentation drawings.
	 * @return True if some points have been drawn.
	 */
	public boolean isPresentationPointsAvailable() {
		for (List<Point> path : presentationPaths) {
			if (!path.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the reference arrows: from the references shown in the frames to their objects in the
	 * heap. With the setting of main references only, just the values of variables are used.
	 * @return The pairs (reference, object).
	 */
	private List<Visualizer[]> getArrows() {
		// Read once into a local because resetArrows may set the field to null at any time; the
		// list built here is the one returned.
		List<Visualizer[]> list = arrows;
		if (list == null) {
			list = new ArrayList<Visualizer[]>();
			collectArrows(stackVisualizer, list);
			arrows = list;
		}
		return list;
	}

	/**
	 * Collects the reference arrows of the children of a container.
	 * @param container The container.
	 * @param list The list of pairs.
	 */
	private void collectArrows(Container container, List<Visualizer[]> list) {
		for (Component c : container.getComponents()) {
			if (c instanceof SimpleClassInstanceVisualizer) {
				SimpleClassInstanceVisualizer ref = (SimpleClassInstanceVisualizer) c;
				// With onlyMainRef only references shown directly as the value of a variable get
				// an arrow.
				if ((!controller.getSettings().onlyMainRef || ref.getParent() instanceof VariableVisualizer)
						&& ref.getValue() != null) {
					// The heap visualizer is found by the object's id as a string; a reference
					// whose object has no heap visualizer gets no arrow.
					ValueVisualizer target = heapVisualizer.getVisualizerById(String.valueOf(ref.getValue().getId()));
					if (target != null) {
						list.add(new Visualizer[] {ref, target});
					}
				}
			}
			// The search goes on inside every container, including the references found, so nested
			// references are found too.
			if (c instanceof Container) {
				collectArrows((Container) c, list);
			}
		}
	}

	/**
	 * The transparent layer over the views: it draws the reference arrows and the presentation
	 * drawings, and lets the mouse through.
	 */
	private class Overlay extends JComponent {

		@Override
		public boolean contains(int x, int y) {
			// Never containing a point lets every mouse event pass to the views below.
			return false;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// No arrows during a drag, since the dragged component changes the positions they
			// would point to.
			if (controller.isParsed && !isDragInProgress()) {
				g2.setColor(new Color(75, 130, 200, 170));
				g2.setStroke(new BasicStroke(1.5f));
				for (Visualizer[] pair : getArrows()) {
					Rectangle from = visibleBounds(pair[0]);
					Rectangle to = visibleBounds(pair[1]);
					if (from != null && to != null) {
						drawArrow(g2, from, to);
					}
				}
			}
			g2.setColor(Color.red);
			g2.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for (List<Point> path : presentationPaths) {
				Point previous = null;
				for (Point p : path) {
					if (previous != null) {
						g2.drawLine(previous.x, previous.y, p.x, p.y);
					}
					previous = p;
				}
			}
			g2.dispose();
		}

		/**
		 * Returns the visible part of a component in the coordinates of the area.
		 * @param c The component.
		 * @return The visible bounds, or null if nothing is visible.
		 */
		private Rectangle visibleBounds(JComponent c) {
			// Components that are not on screen or not inside this area are skipped.
			if (!c.isShowing() || !SwingUtilities.isDescendingFrom(c, DrawingArea.this)) {
				return null;
			}
			Rectangle r = c.getVisibleRect();
			if (r.isEmpty()) {
				return null;
			}
			return SwingUtilities.convertRectangle(c, r, this);
		}

		/**
		 * Draws an arrow from the centre of one rectangle to the nearest point of another.
		 * @param g2 The graphics.
		 * @param from The start rectangle.
		 * @param to The end rectangle.
		 */
		private void drawArrow(Graphics2D g2, Rectangle from, Rectangle to) {
			int x1 = (int) from.getCenterX(), y1 = (int) from.getCenterY();
			// The end point is the point of the target nearest to the start: from (10, 50) to a
			// target spanning x 100..160 and y 20..80 it is (100, 50).
			int x2 = Math.max(to.x, Math.min(x1, to.x + to.width));
			int y2 = Math.max(to.y, Math.min(y1, to.y + to.height));
			// A start inside the target gives no direction, so nothing is drawn.
			if (to.contains(x1, y1)) {
				return;
			}
			g2.drawLine(x1, y1, x2, y2);
			double angle = Math.atan2(y2 - y1, x2 - x1);
			// The two head strokes are 9 pixels long, at 0.4 radians (about 23 degrees) on each
			// side of the line.
			for (double side : new double[] {-0.4, 0.4}) {
				int x3 = (int) (x2 - 9 * Math.cos(angle + side));
				int y3 = (int) (y2 - 9 * Math.sin(angle + side));
				g2.drawLine(x2, y2, x3, y3);
			}
			g2.fillOval(x1 - 3, y1 - 3, 6, 6);
		}
	}

	/**
	 * A palette of operators, functions or classes, and a context menu source.
	 */
	private static class PanelVisualizer extends ScrollableVisualizer {

		/**
		 * Creates a palette.
		 * @param area The drawing area.
		 */
		PanelVisualizer(DrawingArea area) {
			super(area);
			setDynamicResizeAllowed(true);
		}
	}

	/**
	 * The trash bin. A value dragged from the evaluation area and dropped here clears the
	 * evaluation area.
	 */
	private static class TrashBinVisualizer extends Visualizer {

		/**
		 * Creates the trash bin.
		 * @param area The drawing area.
		 */
		TrashBinVisualizer(DrawingArea area) {
			super(area);
			backColor = new Color(235, 235, 235);
			borderColor = new Color(120, 120, 120);
			hoverBorderColor = Color.blue;
			setDropAllowed(true);
			setToolTipText(Utils.getTranslatedString("main.trash_bin"));
		}

		@Override
		public Dimension getPreferredSize() {
			int size = (int) (40 * Utils.getFontRatio());
			return new Dimension(size, size);
		}

		@Override
		public void componentDropped(InteractiveContainer component) {
			// Only a value dragged out of the evaluation area (an ExpressionVisualizer) clears it,
			// and only while the user may simulate.
			if (component instanceof ValueVisualizer && area.getDragSource() instanceof ExpressionVisualizer
					&& area.isSimulationAllowed()) {
				area.getController().clearEvaluationArea();
			}
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth(), h = getHeight();
			g2.setColor(new Color(90, 90, 90));
			g2.setStroke(new BasicStroke(1.5f));
			int left = w / 4, right = w - w / 4, top = h / 4 + 3, bottom = h - h / 6;
			g2.drawLine(left - 3, top - 3, right + 3, top - 3);
			g2.drawLine(w / 2 - 3, top - 6, w / 2 + 3, top - 6);
			g2.drawLine(left, top, left + 2, bottom);
			g2.drawLine(right, top, right - 2, bottom);
			g2.drawLine(left + 2, bottom, right - 2, bottom);
			g2.drawLine(w / 2, top + 3, w / 2, bottom - 3);
			g2.drawLine(left + 5, top + 3, left + 6, bottom - 3);
			g2.drawLine(right - 5, top + 3, right - 6, bottom - 3);
			g2.dispose();
		}
	}

	/**
	 * The icon of the feedback button: a light in the colour of the latest feedback.
	 */
	private class FeedbackIcon implements Icon {

		public int getIconWidth() {
			return (int) (16 * Utils.getFontRatio());
		}

		public int getIconHeight() {
			return (int) (16 * Utils.getFontRatio());
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color color = new Color(200, 200, 200);
			if (controller.isParsed) {
				// Colour 1 is green, 2 orange and 3 red; other values, and any time before
				// parsing, give grey.
				switch (controller.getState().getFeedback().getIconColor()) {
				case 1:
					color = new Color(0, 160, 0);
					break;
				case 2:
					color = new Color(230, 160, 0);
					break;
				case 3:
					color = new Color(200, 0, 0);
					break;
				default:
					break;
				}
			}
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);
			g2.fillOval(x + 1, y + 1, getIconWidth() - 2, getIconHeight() - 2);
			g2.setColor(color.darker());
			g2.drawOval(x + 1, y + 1, getIconWidth() - 2, getIconHeight() - 2);
			g2.dispose();
		}
	}

	/**
	 * Icons of the control buttons, drawn as shapes.
	 */
	private static class ControlIcon implements Icon {

		static final int BEGIN = 0, BACK = 1, PLAY = 2, STEP = 3, PAUSE = 4, FORWARD = 5, NEXT_LINE = 6,
				FAST = 7, STOP = 8;

		/** The kind of the icon. */
		private final int type;

		/**
		 * Creates an icon.
		 * @param type The kind of the icon.
		 */
		ControlIcon(int type) {
			this.type = type;
		}

		public int getIconWidth() {
			return (int) (18 * Utils.getFontRatio());
		}

		public int getIconHeight() {
			return (int) (16 * Utils.getFontRatio());
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x, y);
			// The shapes are drawn in an unscaled 18 x 16 box and scaled with the font ratio,
			// matching getIconWidth and getIconHeight.
			g2.scale(Utils.getFontRatio(), Utils.getFontRatio());
			Color color = new Color(60, 60, 60);
			if (type == PLAY || type == STEP) {
				color = new Color(0, 130, 0);
			} else if (type == STOP) {
				color = new Color(170, 0, 0);
			}
			// The disabled look is taken from the button that paints the icon, so one icon serves
			// both states.
			if (!c.isEnabled()) {
				color = new Color(170, 170, 170);
			}
			g2.setColor(color);
			switch (type) {
			case BEGIN:
				g2.fillRect(2, 3, 2, 10);
				triangle(g2, 11, 8, -6);
				triangle(g2, 17, 8, -6);
				break;
			case BACK:
				g2.fillRect(4, 3, 2, 10);
				triangle(g2, 15, 8, -8);
				break;
			case PLAY:
				triangle(g2, 5, 8, 9);
				break;
			case STEP:
				triangle(g2, 3, 8, 9);
				g2.fillRect(13, 3, 2, 10);
				break;
			case PAUSE:
				g2.fillRect(5, 3, 3, 10);
				g2.fillRect(10, 3, 3, 10);
				break;
			case FORWARD:
				triangle(g2, 3, 8, 8);
				g2.fillRect(12, 3, 2, 10);
				break;
			case NEXT_LINE:
				g2.fillRect(8, 1, 2, 7);
				g2.fillPolygon(new int[] {4, 14, 9}, new int[] {7, 7, 12}, 3);
				g2.fillRect(3, 13, 12, 2);
				break;
			case FAST:
				triangle(g2, 2, 8, 7);
				triangle(g2, 9, 8, 7);
				break;
			default:
				g2.fillRect(4, 3, 10, 10);
				break;
			}
			g2.dispose();
		}

		/**
		 * Fills a triangle pointing right (positive width) or left (negative width).
		 * @param g2 The graphics.
		 * @param x The x of the base.
		 * @param y The y of the middle.
		 * @param width The width, negative to the left.
		 */
		private static void triangle(Graphics2D g2, int x, int y, int width) {
			// The triangle is 10 high, centred on y, with its tip |width| away from the base.
			g2.fillPolygon(new int[] {x, x, x + width}, new int[] {y - 5, y + 5, y}, 3);
		}
	}

	/**
	 * Returns true when the event comes from the right mouse button or asks for a popup.
	 * @param e The mouse event.
	 * @return True for a popup request.
	 */
	static boolean isPopupRequest(MouseEvent e) {
		// Any button other than the first counts, including the middle button.
		return e.isPopupTrigger() || e.getButton() > MouseEvent.BUTTON1;
	}
}
