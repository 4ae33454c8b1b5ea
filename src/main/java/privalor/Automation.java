package privalor;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.Timer;

import org.python.core.AbstractDict;
import org.python.core.BaseSet;
import org.python.core.PyException;
import org.python.core.PyInstance;
import org.python.core.PyIterator;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.util.InteractiveInterpreter;

import privalor.exercises.Exercise;
import privalor.gui.visualizers.DrawingArea;
import privalor.languages.ProgrammingLanguage;

/**
 * Automation knows the model program: the queue of the steps that the program makes next. The
 * steps of a line are copies of the parser's actions of that line, and the queue is completed
 * while the program runs: the branch of a condition, the elements of a for loop, the frame and
 * the parameters of a call, the return to the caller, the route of an exception and the end of
 * the program. The head of the queue is the step that is shown and animated next; doAutomation
 * makes it through the Controller, and actionOccurred compares every recorded action (made by
 * the automation or by the user) with it.
 */
public class Automation implements Serializable {

	/**
	 * The automation is written into undo states; the transient controller and step state are not,
	 * and setController attaches the controller again.
	 */
	private static final long serialVersionUID = 1L;

	/* Verdicts of an action compared with the expected step. */

	/** The action is not what the program does next. */
	static final int WRONG = 0;

	/** The action is the expected step. */
	static final int MATCH = 1;

	/** The action created a variable and assigned it: the expected creation and assignment. */
	static final int PAIR = 2;

	/** The action is the second step of a shortcut the user made (a value dropped straight on its target). */
	static final int SHORTCUT = 3;

	/** The action is the first step of the next line, made without the jump to that line. */
	static final int FORGOTTEN_JUMP = 4;

	/** The action only reports what happened (an error occurred or was raised). */
	static final int INFO = 5;

	/**
	 * The frame and the rest of the calling line, saved while a function of the program is
	 * executed.
	 */
	private static class CallContext implements Serializable {

		private static final long serialVersionUID = 1L;

		/* The line of the call. */
		private int callerLine;

		/* The steps of the calling line after the call. */
		private ArrayList<Action> rest;

		/* Is the called function a constructor? */
		private boolean constructor;

		/* Heap id of the object a constructor initializes. */
		private int instanceId;

		/* The line of the def statement of the function. */
		private int defLine;

		/* The last line of the function. */
		private int endLine;
	}

	/**
	 * A for loop that is being executed.
	 */
	private static class ForLoop implements Serializable {

		private static final long serialVersionUID = 1L;

		/* Number of frames in the stack when the loop runs (1 = module). */
		private int depth;

		/* The line of the for statement. */
		private int line;

		/* The line after the loop. */
		private int continuation;

		/* The name of the loop variable. */
		private String name;

		/* The index of the next element. */
		private int index;
	}

	/** True once an exception has reached the top level without a handler. */
	public boolean unhandledExceptionOccurred = false;

	/* The controller that makes the steps. */
	private transient Controller controller;

	/* The steps to make, the expected one first. */
	private LinkedList<Action> queue;

	/* The latest action that occurred. */
	private Action previous;

	/* Returned instead of null when no step is pending. */
	private Action placeholder;

	/* Positions (in the calling frame) of the calls being executed, the latest on top. */
	private java.util.Stack<String> callers;

	/* The saved calling lines, one per call being executed. */
	private ArrayList<CallContext> contexts;

	/* The for loops being executed. */
	private ArrayList<ForLoop> forLoops;

	/* Queued steps that belong to an iteration of a for loop (compared by identity). */
	private ArrayList<Action> forSteps;

	/* Queued steps of the route of an exception (compared by identity). */
	private ArrayList<Action> errorSteps;

	/* The line of the call from which an exception was passed on to the caller. */
	private int errorLine;

	/* Has an error been made by the user and accepted with a warning since the latest jump? */
	private boolean yellowErrorAtLine;

	/* Is the check of isWait armed? */
	private boolean waitArmed = true;

	/* Interactive mode: the program has been executed and waits for the next command. */
	private boolean waitingAtEnd;

	/* Interactive mode: the first line of a command appended while the program still ran, or -1. */
	private int appendedLine = -1;

	/* Has a program been started? */
	private boolean started;

	/* Has the program ended? */
	private boolean ended;

	/* The user evaluated something that was not the expected step, and it raised an exception. */
	private boolean userErrorWrong;

	/* The step doAutomation is making; it is not changed before it has occurred. */
	private transient Action performing;

	/* Was the timer stopped while a step showed a dialog? */
	private transient boolean timerHeld;

	/**
	 * Creates an automation with an empty queue. The state of the controller does not exist yet.
	 *
	 * @param controller The controller that makes the steps.
	 */
	public Automation(Controller controller) {
		this.controller = controller;
		queue = new LinkedList<Action>();
		// One shared placeholder is returned every time; changing it changes every later "none".
		placeholder = new Action("none", false, "0", "", null);
		previous = placeholder;
		callers = new java.util.Stack<String>();
		contexts = new ArrayList<CallContext>();
		forLoops = new ArrayList<ForLoop>();
		forSteps = new ArrayList<Action>();
		errorSteps = new ArrayList<Action>();
	}

	/**
	 * Starts a parsed program: the first step is the jump to its first line.
	 *
	 * @param firstLine The line of the first statement.
	 */
	public void start(int firstLine) {
		queue.clear();
		callers.clear();
		contexts.clear();
		forLoops.clear();
		forSteps.clear();
		errorSteps.clear();
		previous = placeholder;
		unhandledExceptionOccurred = false;
		yellowErrorAtLine = false;
		waitingAtEnd = false;
		userErrorWrong = false;
		waitArmed = true;
		appendedLine = -1;
		started = true;
		ended = false;
		controller.programEnded = false;
		controller.programEndedShown = false;
		// The "first" parameter makes this jump automatic, keeps it out of forgotten jumps and
		// tells setLineNumber that it is the first.
		queue.add(new Action("jump", false, String.valueOf(firstLine), "", new String[] {"first"}));
	}

	/**
	 * Interactive mode: new lines were added to the model program. If the program waits at its
	 * end, it continues with them; otherwise the final jump of the program leads to them.
	 *
	 * @param firstNewLine The first of the new lines.
	 */
	public void codeAppended(int firstNewLine) {
		// While the program still runs, the line is remembered: loadLine forgets it once the
		// program reaches it, and endReached continues there.
		if (!waitingAtEnd || !queue.isEmpty()) {
			appendedLine = firstNewLine;
			return;
		}
		continueAt(firstNewLine);
	}

	/**
	 * Interactive mode: continues the program that waits at its end with the command that starts
	 * on the given line.
	 *
	 * @param line The first line of the command.
	 */
	private void continueAt(int line) {
		waitingAtEnd = false;
		appendedLine = -1;
		controller.programEnded = false;
		StackFrame frame = controller.getState().getStack().getStackFrame();
		// An unhandled exception of the previous command is left in the evaluation area.
		if (frame != null && frame.getExpression().getElements().size() > 0) {
			frame.getExpression().clear();
		}
		// Already on that line: its steps are loaded directly instead of a jump to the same line.
		if (controller.getState().getLine() == line) {
			loadLine(line);
		} else {
			queue.add(new Action("jump", false, String.valueOf(line), "", null));
		}
	}

	/**
	 * Attaches the controller after the automation has been restored from an undo state. The
	 * program has ended if it had ended in that state.
	 *
	 * @param controller The controller.
	 */
	public void setController(Controller controller) {
		this.controller = controller;
		controller.programEnded = ended;
		// programEndedShown is reset only for a program that still runs.
		if (!ended) {
			controller.programEndedShown = false;
		}
	}

	/**
	 * Returns the next step, resolved for the current situation.
	 *
	 * @return The expected step, or a placeholder named "none" if no step is pending.
	 */
	public Action getNextAction() {
		// settle changes the queue, so even this getter can drop steps and fill in values.
		settle();
		if (queue.isEmpty()) {
			return placeholder;
		}
		return queue.getFirst();
	}

	/**
	 * Returns the n-th pending step.
	 *
	 * @param n 1 for the next step, 2 for the one after it and so on.
	 * @return The step, or a placeholder named "none" if there are fewer steps.
	 */
	public Action getNextAction(int n) {
		settle();
		// n is counted from 1.
		if (n < 1 || n > queue.size()) {
			return placeholder;
		}
		return queue.get(n - 1);
	}

	/**
	 * Returns the latest action that occurred.
	 *
	 * @return The action, or a placeholder named "none" before the first one.
	 */
	public Action getPreviousAction() {
		return previous;
	}

	/**
	 * Returns the step expected in the straight line model program when the next two steps can
	 * be made as one shortcut (a value moved straight to its target): the second of them.
	 *
	 * @return The second step of the shortcut, or a placeholder named "none".
	 */
	public Action getNextShortcutAction() {
		settle();
		if (queue.size() >= 2 && isShortcutPair(queue.get(0), queue.get(1))) {
			return queue.get(1);
		}
		return placeholder;
	}

	/**
	 * Returns the positions (in the calling frame) of the calls of the program's functions that
	 * are being executed, the latest on top.
	 *
	 * @return The stack of the call positions.
	 */
	public java.util.Stack<String> getCallers() {
		return callers;
	}

	/**
	 * Forgets the calls being executed (the program ends with an error).
	 */
	public void clearCalls() {
		callers.clear();
		contexts.clear();
	}

	/**
	 * Drops every pending step: the user must correct an error before the program goes on.
	 */
	public void clearQueue() {
		queue.clear();
	}

	/**
	 * Is no step pending?
	 *
	 * @return True if the queue is empty.
	 */
	public boolean isQueueEmpty() {
		settle();
		return queue.isEmpty();
	}

	/**
	 * Does the next step belong to an iteration of a for loop?
	 *
	 * @return True if it does.
	 */
	public boolean isNextFor() {
		settle();
		return !queue.isEmpty() && contains(forSteps, queue.getFirst());
	}

	/**
	 * Has the user made a step that was accepted with a warning since the latest jump?
	 *
	 * @return True if a yellow error occurred on the current line.
	 */
	public boolean isYellowErrorAtThisLine() {
		return yellowErrorAtLine;
	}

	/**
	 * Tells whether the step that was just animated has become one that the user makes (the
	 * settings or the run mode changed while it was shown), so that the automation must not make
	 * it.
	 *
	 * @return True if the automation waits for the user.
	 */
	public boolean isWait() {
		return waitArmed && !isQueueEmpty() && !isOperationToDo();
	}

	/**
	 * Arms or disarms the check of isWait. The check is armed again at the next jump.
	 *
	 * @param armed True to check, false to skip the check until the next line.
	 */
	public void resetWait(boolean armed) {
		waitArmed = armed;
	}

	/**
	 * Tells whether the next step is made automatically now. The queue is settled first: steps
	 * that are not needed are dropped and run-time values are filled in.
	 *
	 * @return True if a step is pending and the automation makes it.
	 */
	public boolean isOperationToDo() {
		settle();
		if (queue.isEmpty()) {
			return false;
		}
		return isAutomatic(queue.getFirst());
	}

	/**
	 * Tells whether the next two steps are made as one shortcut: the value is moved straight to
	 * its target and the evaluation area is not shown. Plans the shortcut in the State when the
	 * settings use shortcuts.
	 *
	 * @return True if the next step is the first step of a shortcut.
	 */
	public boolean checkShortcut() {
		State state = controller.getState();
		settle();
		if (queue.size() < 2) {
			return false;
		}
		Action first = queue.get(0);
		Action second = queue.get(1);
		// The shortcut already planned for this head stays valid, so repeated checks return true.
		if (state.getShortcutCounter() == 2 && state.getFirstShortcutAction() == first) {
			return true;
		}
		Settings settings = controller.getSettings();
		// A shortcut starts only when nothing is counted yet and the automation makes both steps.
		if (!settings.useShortcuts || !settings.allowShortcuts || state.getShortcutCounter() != 0
				|| !isShortcutPair(first, second) || !isAutomatic(first) || !isAutomatic(second)) {
			return false;
		}
		state.setShortcutCounter(2);
		state.setFirstShortcutAction(first);
		state.setSecondShortcutAction(second);
		// The action before the shortcut is remembered for the Controller.
		state.setActionBeforeShortcut(state.getLatestAction());
		return true;
	}

	/**
	 * Makes the next step through the Controller, as an action that is not made by the user.
	 * The Controller records it, and actionOccurred consumes the step.
	 */
	public void doAutomation() {
		// A modal dialog runs its own event loop, so the timer can call this again before perform
		// returns. The nested call only holds the timer, and the finally block below starts it
		// again.
		if (performing != null) {
			// A step shows a modal dialog (an error, input), and the timer ticks meanwhile: the
			// timer waits until the step has been made.
			Timer timer = controller.getArea().getWindow().getTimer();
			if (timer.isRunning()) {
				timer.stop();
				timerHeld = true;
			}
			return;
		}
		settle();
		if (queue.isEmpty()) {
			return;
		}
		Action head = queue.getFirst();
		// Cleared so that everything recorded during perform counts as made by the automation; the
		// finally block restores the flag even if perform throws.
		boolean madeByUser = controller.actionMadeByUser;
		controller.actionMadeByUser = false;
		performing = head;
		try {
			perform(head);
		} finally {
			performing = null;
			controller.actionMadeByUser = madeByUser;
			if (timerHeld) {
				timerHeld = false;
				controller.getArea().getWindow().getTimer().start();
			}
		}
		// The head is still first only if actionOccurred did not consume it.
		if (!queue.isEmpty() && queue.getFirst() == head) {
			if (isLineJump(head)) {
				// A jump to the current line records nothing: the jump is made all the same.
				queue.removeFirst();
				previous = head;
				lineJumpDone(head, false);
			} else {
				// The step could not be made (the Controller has told why).
				clearQueue();
			}
		}
	}

	/**
	 * Compares an action that occurred with the expected step and goes on: a correct action
	 * consumes the step and the steps that follow from it are queued; a wrong one clears the
	 * queue. Feedback judges the action too.
	 *
	 * @param occurred The recorded action.
	 */
	public void actionOccurred(Action occurred) {
		State state = controller.getState();
		// Before start there is no model program: the action is only remembered.
		if (!started) {
			previous = occurred;
			return;
		}
		// Settled before judging, so that the expected step holds its run-time values.
		settle();
		Action expected = queue.isEmpty() ? null : queue.getFirst();
		int verdict = judge(expected, occurred);
		// Feedback sees the expected step before the queue moves on.
		state.getFeedback().actionOccurred(expected, occurred, state);
		previous = occurred;
		// The flag affects exactly one judgement: that of the error record following the wrong
		// evaluation.
		userErrorWrong = false;

		if (verdict == MATCH) {
			queue.removeFirst();
			stepDone(expected, occurred);
		} else if (verdict == PAIR) {
			// PAIR: the create step is dropped, and the assignment after it is the step that this
			// action completed.
			queue.removeFirst();
			stepDone(queue.removeFirst(), occurred);
		} else if (verdict == SHORTCUT) {
			// 2 or 3 steps: the value, an optional create_var and the assignment.
			int length = shortcutLength(occurred);
			for (int i = 0; i < length; i++) {
				queue.removeFirst();
			}
			controller.setUserShortcutAction(state.getUserShortcutAction());
			state.setUserShortcutAction(null);
			// The Controller counts this action, so the shortcut ends with it.
			state.setShortcutCounter(1);
		} else if (verdict == FORGOTTEN_JUMP) {
			Action jump = queue.removeFirst();
			// The jump was never recorded, so the executed line and the new line are set here,
			// before the steps of the new line are queued.
			state.addExecutedLine(state.getLine());
			state.setLine(Integer.parseInt(jump.getPosition()));
			lineJumpDone(jump, false);
			// Set after lineJumpDone, which clears the flag: in the other order the warning for
			// the forgotten jump would be lost at once.
			yellowErrorAtLine = true;
			if (!queue.isEmpty()) {
				// The occurred action is the first step of the new line, so it consumes that step
				// as a match would.
				stepDone(queue.removeFirst(), occurred);
			}
		} else if (verdict == WRONG) {
			// Only a feedback icon colour of 3 clears the queue; any other wrong action leaves the
			// expected step pending.
			if (state.getFeedback().getIconColor() == 3) {
				clearQueue();
			}
		}
		// Runs after every verdict, INFO and WRONG included, on the queue as it now stands.
		planUserShortcut(occurred);
	}

	/**
	 * Replaces the pending steps with the route of an exception. The Error is the only element
	 * of the evaluation area of the current frame: either the exception occurred in it, or the
	 * frame of the called function has been removed and the exception passed on to the caller.
	 * The route is the jump to a matching except clause of the same function, or the return of
	 * the exception to the caller, or at the top level the end of the program with the error.
	 *
	 * @param inFrame True if the exception occurred in the current frame, false if it was passed
	 * on from a called function.
	 */
	public void handleError(boolean inFrame) {
		State state = controller.getState();
		// The user's evaluation raised an exception although it was not the expected step: the
		// error that is recorded next is judged a wrong step against the expected one (which
		// clears the queue).
		if (controller.actionMadeByUser && inFrame && !queue.isEmpty() && !isEvaluation(queue.getFirst())) {
			userErrorWrong = true;
			return;
		}
		// An exception passed on from a called function is located at the line of the call, which
		// returned saved.
		int line = inFrame ? state.getLine() : errorLine;
		queue.clear();
		StackFrame frame = state.getStack().getStackFrame();
		LanguageElement element = frame.getExpression().getElementByIndex(0);
		String type = element instanceof Error ? ((Error) element).getErrorType() : "";

		ExceptionBlock block = null;
		ExceptionBlock.Handler handler = null;
		int depth = state.getStack().getStackFrameCount();
		for (ExceptionBlock candidate : controller.getExceptionBlocks()) {
			// Only try statements whose body holds the line and that belong to the code being
			// executed are candidates.
			if (line < candidate.getBodyFirst() || line > candidate.getBodyLast() || !isInCurrentCode(candidate.getTryLine())) {
				continue;
			}
			// The innermost try statement is tried first.
			if (block != null && candidate.getBodyFirst() < block.getBodyFirst()) {
				continue;
			}
			for (ExceptionBlock.Handler h : candidate.getHandlers()) {
				if (handles(h, type)) {
					block = candidate;
					handler = h;
					break;
				}
			}
		}

		Action step;
		if (handler != null) {
			// The loops inside the try body are left.
			for (ForLoop loop : new ArrayList<ForLoop>(forLoops)) {
				// Only loops of the current frame whose for line lies inside the try body are
				// left.
				if (loop.depth == depth && loop.line >= block.getBodyFirst() && loop.line <= block.getBodyLast()) {
					endLoop(loop);
				}
			}
			step = new Action("jump", false, String.valueOf(handler.getLine()), "", null);
		} else if (!callers.isEmpty()) {
			// The value "return" marks this as the route of the exception; returned recognizes it
			// through errorSteps.
			step = new Action("return", false, callers.peek(), "return", null);
		} else {
			step = new Action("show_error", false, "", type, null);
		}
		// Marked so that isAutomatic makes the route automatically and returned can tell it from a
		// normal return.
		errorSteps.add(step);
		queue.add(step);
	}

	/**
	 * Ends the program: nothing more is executed. In interactive mode the program waits for the
	 * next command instead.
	 *
	 * @param normal False if the program ends because of an unhandled exception.
	 */
	public void addEnd(boolean normal) {
		queue.clear();
		forLoops.clear();
		if (!normal) {
			unhandledExceptionOccurred = true;
		}
		DrawingArea area = controller.getArea();
		int end = area == null || area.getCodeVisualizer() == null ? -1 : area.getCodeVisualizer().getLineCount() + 1;
		if (area != null && area.isInInteractiveMode() && end > 0 && controller.getState().getLine() != end) {
			// The next command is typed at the end of the code: the program goes there.
			Action jump = new Action("jump", false, String.valueOf(end), "", null);
			// Marked as an error step so that the automation makes this jump.
			errorSteps.add(jump);
			queue.add(jump);
		} else {
			endReached();
		}
	}

	/**
	 * Compares an action that occurred with the expected step.
	 *
	 * @param expected The expected step, or null if none is pending.
	 * @param occurred The recorded action.
	 * @return One of WRONG, MATCH, PAIR, SHORTCUT, FORGOTTEN_JUMP and INFO.
	 */
	int judge(Action expected, Action occurred) {
		if (occurred.nameEquals("error_occurred") || occurred.nameEquals("raise_error")) {
			return userErrorWrong ? WRONG : INFO;
		}
		// A value the user created in the heap (its type chosen from the menu) is not a step.
		if (occurred.nameEquals("create_instance") && occurred.getPosition().length() == 0
				&& (expected == null || !expected.nameEquals("create_instance"))) {
			return INFO;
		}
		// The module frame, created when the program is parsed, is not a step.
		if (occurred.nameEquals("create_frame") && controller.getState().getStack().getStackFrameCount() == 1) {
			return INFO;
		}
		if (expected == null) {
			return WRONG;
		}
		if (matches(expected, occurred)) {
			return MATCH;
		}
		// Example: the queue holds create_var x and then assign x, and the user assigned x with
		// parameter 3 "create": this one action completes both steps.
		if ((expected.nameEquals("create_var") || expected.nameEquals("create_param")) && queue.size() >= 2
				&& occurred.nameEquals("assign") && occurred.getParameters() != null
				&& occurred.getParameters().length > 3 && occurred.getParameters()[3].equals("create")
				&& occurred.valueEquals(expected.getValue()) && matches(queue.get(1), occurred)) {
			return PAIR;
		}
		if (shortcutLength(occurred) > 0) {
			return SHORTCUT;
		}
		// A forgotten jump is judged against the unsettled first model step of the target line. It
		// never applies to the first jump of the program or to a recorded jump.
		if (expected.nameEquals("jump") && !isFirstJump(expected) && !occurred.nameEquals("jump")
				&& controller.getSettings().allowForgottenJump) {
			ArrayList<Action> next = controller.getActionSequence(Integer.parseInt(expected.getPosition()));
			if (next.size() > 0 && matches(next.get(0), occurred)) {
				return FORGOTTEN_JUMP;
			}
		}
		return WRONG;
	}

	/**
	 * Tells whether a recorded action is the given model step.
	 *
	 * @param model The model step.
	 * @param recorded The recorded action.
	 * @return True if they match.
	 */
	private boolean matches(Action model, Action recorded) {
		String name = recorded.getName();
		if (name.equals("jump")) {
			// A recorded jump matches any model jump, return_jump included, by its target line;
			// jump_function and jump_method resolve to the line of the function.
			if (!model.nameEquals("jump*") && !model.nameEquals("return_jump")) {
				return false;
			}
			return String.valueOf(jumpTarget(model)).equals(recorded.getPosition());
		}
		// Built-in calls are compared as ordinary calls.
		if (name.equals("builtin_function")) {
			name = "function";
		} else if (name.equals("builtin_method")) {
			name = "method";
		}
		// A value taken from the heap, from a variable, from a field or from a collection: the same
		// object in the same place.
		if (isValueAdd(name) && isValueAdd(model.getName())) {
			if (!model.getPosition().equals(recorded.getPosition())) {
				return false;
			}
			// Two steps of the same kind, add_var or add_field, are compared by the name, not by
			// id.
			if (model.nameEquals(name) && (name.equals("add_var") || name.equals("add_field"))) {
				return recorded.getValue().equals(model.getValue());
			}
			int id = modelValueId(model);
			// An unknown id is -1 and never matches, not even another unknown id.
			return id >= 0 && id == recordedValueId(recorded);
		}
		// A plain assign of the user matches an assign_param of the same name.
		if (name.equals("assign") && model.nameEquals("assign_param")) {
			return recorded.valueEquals(model.getValue());
		}
		if (!model.nameEquals(name)) {
			return false;
		}
		if (name.equals("create_for")) {
			return recorded.getValue().equals(MessageFormat.format(ProgrammingLanguage.forEachName, model.getValue()));
		}
		if (name.equals("create_field")) {
			return recorded.getPosition().equals(model.getPosition()) && recorded.getValue().equals(afterDot(model.getValue()));
		}
		if (name.equals("assign") || name.equals("create_var") || name.equals("create_param")
				|| name.equals("create_instance") || name.equals("def_function") || name.equals("def_method")
				|| name.equals("def_class")) {
			return recorded.getValue().equals(model.getValue());
		}
		if (name.equals("create_frame")) {
			return recorded.getValue().equals(model.getValue()) && recorded.getPosition().equals(model.getPosition());
		}
		if (name.equals("return") || name.equals("initialize")) {
			return recorded.getPosition().equals(model.getPosition());
		}
		if (name.equals("clear") || name.equals("show_error")) {
			return true;
		}
		return recorded.getPosition().equals(model.getPosition()) && recorded.getValue().equals(model.getValue());
	}

	/**
	 * Returns the user's action that is being recorded: the State holds it, and the Controller
	 * asks for the expected step before it passes the action on. The action has already changed
	 * what the expected step is resolved from (a field created, an instance replaced by the value
	 * of its field), so the step keeps what it was resolved to before.
	 *
	 * @return The action, or null if the latest action has been judged already.
	 */
	private Action recording() {
		Action latest = controller.getState().getLatestAction();
		// An action that has not been judged yet differs from previous; actions of the automation
		// are never returned.
		return latest != previous && latest.isMadeByUser() ? latest : null;
	}

	/**
	 * Is the action the adding of a value to the evaluation area?
	 *
	 * @param name The name of the action.
	 * @return True for add_value, add_ref, add_var and add_field.
	 */
	private static boolean isValueAdd(String name) {
		return name.equals("add_value") || name.equals("add_ref") || name.equals("add_var") || name.equals("add_field");
	}

	/**
	 * Returns the heap id of the value that a model step adds to the evaluation area.
	 *
	 * @param model The step.
	 * @return The id, or -1 if it is not known.
	 */
	private int modelValueId(Action model) {
		try {
			if (model.nameEquals("add_value")) {
				// Looking up a literal may create it in the heap, as resolve does.
				return controller.getState().getHeap().getValue(model.getValue()).getId();
			}
			return recordedValueId(model);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the heap id of the value that a recorded action added to the evaluation area.
	 *
	 * @param recorded The action.
	 * @return The id, or -1 if it is not known.
	 */
	private static int recordedValueId(Action recorded) {
		try {
			if (recorded.nameEquals("add_ref")) {
				// add_ref holds the id in its value, add_field in parameter 1 (parameter 0 is the
				// object), and the others in parameter 0. A marker such as "NameError" does not
				// parse, which gives -1.
				return Integer.parseInt(recorded.getValue());
			}
			if (recorded.nameEquals("add_field")) {
				return Integer.parseInt(recorded.getParameters()[1]);
			}
			return Integer.parseInt(recorded.getParameters()[0]);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the line a jump step goes to.
	 *
	 * @param jump A jump step.
	 * @return The line.
	 */
	private int jumpTarget(Action jump) {
		if (jump.nameEquals("jump_function") || jump.nameEquals("jump_method")) {
			LanguageElement element = controller.getState().getStack().getElementByPosition(jump.getPosition());
			return element instanceof Function ? ((Function) element).getLine() : -1;
		}
		try {
			return Integer.parseInt(jump.getPosition());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Carries out a step through the Controller.
	 *
	 * @param head The step.
	 */
	private void perform(Action head) {
		State state = controller.getState();
		Heap heap = state.getHeap();
		Stack stack = state.getStack();
		StackFrame frame = stack.getStackFrame();
		String name = head.getName();
		String position = head.getPosition();
		String value = head.getValue();
		String[] params = head.getParameters();

		if (name.equals("add_value")) {
			controller.addElementToExpression(heap.getValue(value), stack.getExpressionByPosition(position), null, null);
		} else if (name.equals("add_var")) {
			Variable variable = findVariable(value);
			if (variable == null || variable.getValue() == null) {
				raiseLookupError(head, value, null);
				return;
			}
			// A separate element with the same heap id; the id is written into the step so that
			// recordedValueId finds it.
			Value v = copy(variable.getValue());
			head.changeParameters(new String[] {String.valueOf(v.getId())});
			controller.addElementToExpression(v, stack.getExpressionByPosition(position), null, head);
		} else if (name.equals("add_field")) {
			Value instance = (Value) stack.getElementByPosition(position);
			PyObject attribute = fieldValue(instance, value);
			if (attribute == null) {
				// arg0 is the object, so the interpreter raises the exception for the missing
				// attribute.
				raiseLookupError(head, "arg0." + value, instance == null ? null : instance.getValue());
				return;
			}
			Value v = heap.addValue(attribute);
			// Parameter 0 is the object and parameter 1 the value of the field, as recordedValueId
			// reads them.
			head.changeParameters(new String[] {String.valueOf(instance.getId()), String.valueOf(v.getId())});
			controller.addElementToExpression(v, stack.getExpressionByPosition(position), position, head);
		} else if (name.equals("add_ref")) {
			controller.addElementToExpression(heap.getValueById(value), stack.getExpressionByPosition(position), null, head);
		} else if (name.equals("add_operator")) {
			Expression expression = stack.getExpressionByPosition(position);
			controller.addElementToExpression(new Operator(value, expression), expression,
					value.startsWith("[") ? position : null, null);
		} else if (name.equals("add_function")) {
			Function function = heap.getFunctionByName(value, Integer.parseInt(params[0]));
			if (function == null) {
				raiseLookupError(head, value, null);
				return;
			}
			Expression expression = stack.getExpressionByPosition(position);
			controller.addElementToExpression(function.makeCopy(expression), expression, null, null);
		} else if (name.equals("add_method")) {
			// Parameter 1 is the class and parameter 0 the number of arguments, as resolve leaves
			// them.
			Function method = heap.getMethodByName(params[1], value, Integer.parseInt(params[0]));
			Value receiver = (Value) stack.getElementByPosition(position);
			if (method == null) {
				raiseLookupError(head, "arg0." + value, receiver == null ? null : receiver.getValue());
				return;
			}
			Expression expression = stack.getExpressionByPosition(position);
			method.setExpression(expression);
			controller.addElementToExpression(method, expression, position, null);
		} else if (name.equals("add_initializer")) {
			int count = Integer.parseInt(params[0]);
			String[] names = new String[count];
			// Example: a count of 3 gives arg1, arg2 and arg3.
			for (int i = 0; i < count; i++) {
				names[i] = "arg" + (i + 1);
			}
			Expression expression = stack.getExpressionByPosition(position);
			Function initializer = new Function(heap.getValueById(value).getTypeName(), names, expression,
					true, false, false, false, true, false, Integer.parseInt(value));
			controller.addElementToExpression(initializer, expression, null, null);
		} else if (name.equals("operator")) {
			controller.evaluateOperator((Operator) stack.getElementByPosition(position));
		} else if (name.equals("function") || name.equals("method")) {
			controller.evaluateFunction((Function) stack.getElementByPosition(position));
		} else if (name.equals("initialize")) {
			controller.initializeCollection((Function) stack.getElementByPosition(position));
		} else if (name.equals("assign")) {
			Variable variable = findOrCreateVariable(value);
			if (variable == null) {
				return;
			}
			// True only when the previous action created this very variable.
			boolean createdNow = previous.nameEquals("create_var") && previous.valueEquals(value);
			controller.assignValueToVariable(variable, (Value) frame.getExpression().getElementByIndex(0), null, 0, createdNow);
		} else if (name.equals("assign_field")) {
			controller.assignValueToField((Value) frame.getExpression().getElementByIndex(0), value, position);
		} else if (name.equals("assign_param")) {
			Function function = (Function) stack.getElementByPosition(callers.peek(), -1);
			// The position of an assign_param step is the index of the parameter.
			Value argument = (Value) function.getParameterValue(Integer.parseInt(position)).getElementByIndex(0);
			Variable variable = findOrCreateVariable(value);
			if (variable == null) {
				return;
			}
			controller.assignValueToVariable(variable, copy(argument), null, 0, true);
		} else if (name.equals("create_var")) {
			// A dotted name is a class variable.
			if (value.contains(".")) {
				controller.addStaticVariable(value);
			} else if (controller.createVariable(value, 0) == null) {
				return;
			}
			// The creation is recorded here with the current flag, so that it is judged like the
			// other steps.
			state.addAction("create_var", controller.actionMadeByUser, "", value, null);
		} else if (name.equals("create_param")) {
			if (controller.createVariable(value, 0) == null) {
				return;
			}
			state.addAction("create_param", controller.actionMadeByUser, "", value, null);
		} else if (name.equals("create_for")) {
			controller.addFor(value);
		} else if (name.equals("create_field")) {
			controller.createField(afterDot(value), position);
		} else if (name.equals("create_instance")) {
			controller.createInstance(value);
		} else if (name.equals("create_frame")) {
			// An empty position means a frame without a class.
			controller.createNewStackFrame(value, position.length() == 0 ? null : position);
		} else if (name.equals("def_function")) {
			controller.defFunction(value, params == null ? new String[0] : params);
		} else if (name.equals("def_method")) {
			controller.defMethod(value, params);
		} else if (name.equals("def_class")) {
			controller.defClass(value);
		} else if (name.equals("jump_function") || name.equals("jump_method")) {
			controller.setLineNumber(((Function) stack.getElementByPosition(position)).getLine());
		} else if (isLineJump(head) || name.equals("return_jump")) {
			controller.setLineNumber(Integer.parseInt(position), isFirstJump(head));
		} else if (name.equals("return")) {
			Function function = (Function) stack.getElementByPosition(callers.peek(), -1);
			controller.setFunctionValue(function, (Value) frame.getExpression().getElementByIndex(0));
		} else if (name.equals("clear")) {
			controller.clearEvaluationArea();
		} else if (name.equals("raise_error")) {
			raise((Value) frame.getExpression().getElementByIndex(0));
		} else if (name.equals("show_error")) {
			controller.showError();
		}
	}

	/**
	 * Raises the value in the evaluation area as an exception (a raise statement).
	 *
	 * @param value The exception object.
	 */
	private void raise(Value value) {
		InteractiveInterpreter interpreter = controller.getInterpreter();
		// arg0 is a temporary name, deleted whatever the result.
		interpreter.set("arg0", value == null ? null : (PyObject) value.getValue());
		Object result = controller.executeExpression("raise arg0");
		deleteArgument();
		// Any result but an Error leaves the queue untouched.
		if (!(result instanceof Error)) {
			return;
		}
		// The Error must be in the evaluation area before handleError, which reads its type from
		// element 0. The raise_error record comes last, and judge treats it as INFO unless
		// userErrorWrong is set.
		putError((Error) result);
		handleError(true);
		controller.getState().addAction("raise_error", controller.actionMadeByUser, "", "", null);
	}

	/**
	 * A name or an attribute was not found: the exception that Python raises for it is put into
	 * the evaluation area and handled. If the interpreter finds a value after all, that value is
	 * added instead.
	 *
	 * @param head The step that could not be made.
	 * @param expression The expression that Python evaluates (arg0 is the object).
	 * @param object The object whose attribute is looked up, or null.
	 */
	private void raiseLookupError(Action head, String expression, Object object) {
		InteractiveInterpreter interpreter = controller.getInterpreter();
		if (object != null) {
			interpreter.set("arg0", (PyObject) object);
		}
		Object result = controller.evaluateExpression(expression);
		if (object != null) {
			deleteArgument();
		}
		if (result instanceof Error) {
			Error error = (Error) result;
			// Same order as in raise: first the error, then its route, then the record.
			putError(error);
			handleError(true);
			controller.getState().addAction("error_occurred", controller.actionMadeByUser, error.getErrorType(), error.getErrorValue(), null);
		} else if (result != null) {
			Value v = controller.getState().getHeap().addValue(result);
			controller.getState().getHeap().instanceInitialized(v.getId());
			String position = head.getPosition();
			Stack stack = controller.getState().getStack();
			head.changeParameters(head.nameEquals("add_field")
					? new String[] {String.valueOf(((Value) stack.getElementByPosition(position)).getId()), String.valueOf(v.getId())}
					: new String[] {String.valueOf(v.getId())});
			controller.addElementToExpression(v, stack.getExpressionByPosition(position),
					head.nameEquals("add_field") ? position : null, head.nameEquals("add_function") ? null : head);
		}
	}

	/**
	 * Removes the temporary name arg0 from the interpreter.
	 */
	private void deleteArgument() {
		try {
			controller.getInterpreter().exec("del arg0");
		} catch (PyException e) {
			// The name did not exist.
		}
	}

	/**
	 * Makes an Error the only element of the evaluation area of the current frame.
	 *
	 * @param error The error.
	 */
	private void putError(Error error) {
		State state = controller.getState();
		// The stored exception keeps no traceback, so that the undo states can be written.
		Value stored = state.getHeap().getValueById(String.valueOf(error.getId()));
		if (stored != null && stored.getValue() instanceof PyException) {
			((PyException) stored.getValue()).traceback = null;
		}
		Expression expression = state.getStack().getStackFrame().getExpression();
		DrawingArea area = controller.getArea();
		area.beginUpdate();
		expression.clear();
		expression.addElement(error);
		area.endUpdate();
		// Only an expression that is shown has a visualizer.
		if (expression.getFirstVisualizer() != null) {
			expression.getFirstVisualizer().resizeAll();
		}
	}

	/**
	 * Goes on after a step has occurred: the steps that follow from it are queued.
	 *
	 * @param model The step.
	 * @param occurred The recorded action.
	 */
	private void stepDone(Action model, Action occurred) {
		if (isLineJump(model)) {
			lineJumpDone(model, !occurred.isMadeByUser());
		} else if (model.nameEquals("jump_function") || model.nameEquals("jump_method") || model.nameEquals("return_jump")) {
			yellowErrorAtLine = false;
			waitArmed = true;
		} else if (model.nameEquals("add_operator") && (model.valueEquals("and") || model.valueEquals("or"))) {
			shortCircuit(model, occurred);
		} else if (model.nameEquals("create_instance")) {
			instanceCreated(model, occurred);
		} else if (occurred.nameEquals("function") || occurred.nameEquals("method")) {
			callStarted(occurred);
		} else if (model.nameEquals("return")) {
			returned(model, occurred);
		} else if (model.nameEquals("show_error")) {
			unhandledExceptionOccurred = true;
			addEnd(false);
		}
	}

	/**
	 * A jump to a line has been made: the steps of that line are queued.
	 *
	 * @param jump The jump step.
	 * @param automatic True if the automation made the jump (a breakpoint then stops the run).
	 */
	private void lineJumpDone(Action jump, boolean automatic) {
		State state = controller.getState();
		StackFrame frame = state.getStack().getStackFrame();
		int target = Integer.parseInt(jump.getPosition());
		yellowErrorAtLine = false;
		waitArmed = true;
		// The value of the condition is not needed after the branch has been chosen.
		if ((jump.nameEquals("jump_true") || jump.nameEquals("jump_false")) && frame.getExpression().getElements().size() > 0
				&& !(frame.getExpression().getElementByIndex(0) instanceof Error)) {
			frame.getExpression().clear();
		}
		// A break leaves its loop: it jumps to the line after the loop. (A loop without more
		// elements has been left already, when its iteration was dropped.)
		if (jump.nameEquals("jump")) {
			for (ForLoop loop : new ArrayList<ForLoop>(forLoops)) {
				// Only loops of the current frame are left.
				if (loop.depth == state.getStack().getStackFrameCount() && loop.continuation == target) {
					endLoop(loop);
				}
			}
		}
		// Unreferenced objects are removed before the steps of the next line are resolved against
		// the heap.
		if (controller.getSettings().useGarbageCollector) {
			removeUnreferencedObjects();
		}
		// The alternative that was not taken is dropped.
		queue.clear();
		loadLine(target);
		// Only a jump made by the automation stops the run, and only when the target line has
		// steps.
		if (automatic && controller.isBreakpoint(target - 1) && !queue.isEmpty()) {
			controller.resetRunTo();
			controller.getArea().animationStopRequest = true;
		}
	}

	/**
	 * Queues copies of the model steps of a line. A for loop whose iterator exists continues with
	 * its next iteration. An empty line ends the program.
	 *
	 * @param line The line.
	 */
	private void loadLine(int line) {
		State state = controller.getState();
		// Reaching the appended line, or any line after it, means the command needs no separate
		// jump.
		if (appendedLine > 0 && line >= appendedLine) {
			// The program has reached the appended command.
			appendedLine = -1;
		}
		ArrayList<Action> steps = new ArrayList<Action>();
		for (Action action : controller.getActionSequence(line)) {
			// Copies, because settling and replaceKey change steps in place.
			steps.add(copyAction(action));
		}
		// Pruned before the new line is marked, so the marks of a dropped branch are forgotten
		// while the saved caller lines keep theirs.
		pruneMarks();
		// A for line starts with create_for. Its setup ends with the assignment to the loop's
		// iterator name, and jump_empty gives the line after the loop.
		if (steps.size() > 0 && steps.get(0).nameEquals("create_for")) {
			String variable = steps.get(0).getValue();
			String forName = MessageFormat.format(ProgrammingLanguage.forEachName, variable);
			int setupEnd = -1;
			int continuation = -1;
			for (int i = 0; i < steps.size(); i++) {
				// Only the first such assignment ends the setup.
				if (setupEnd < 0 && steps.get(i).nameEquals("assign") && steps.get(i).valueEquals(forName)) {
					setupEnd = i;
				}
				if (steps.get(i).nameEquals("jump_empty")) {
					continuation = Integer.parseInt(steps.get(i).getPosition());
				}
			}
			ForLoop loop = findLoop(line);
			StackFrame frame = state.getStack().getStackFrame();
			// Example: with setupEnd 3 the first four steps are removed, and setupEnd becomes -1
			// so that the marking below starts at the new first step.
			if (setupEnd >= 0 && frame.isForIteratorCreated(line)) {
				// The loop goes on: the setup is not made again.
				steps.subList(0, setupEnd + 1).clear();
				setupEnd = -1;
			}
			if (loop == null) {
				loop = new ForLoop();
				loop.depth = state.getStack().getStackFrameCount();
				loop.line = line;
				forLoops.add(loop);
			}
			// The index starts again only when the setup runs.
			if (setupEnd >= 0) {
				// The loop starts: its iterator is created by the assignment of the setup.
				loop.index = 0;
			}
			loop.continuation = continuation;
			loop.name = variable;
			// The iteration: the element, the loop variable and the jump into the body, and the
			// jump out of the loop.
			for (int i = setupEnd + 1; i < steps.size(); i++) {
				forSteps.add(steps.get(i));
				if (steps.get(i).nameEquals("jump_true") && (i + 1 >= steps.size() || !steps.get(i + 1).nameEquals("jump_empty"))) {
					break;
				}
			}
		}
		queue.addAll(steps);
		// A line without steps is the end of the program.
		if (queue.isEmpty()) {
			endReached();
		}
	}

	/**
	 * The program has been executed to its end.
	 */
	private void endReached() {
		forLoops.clear();
		if (controller.getArea() != null && controller.getArea().isInInteractiveMode()) {
			waitingAtEnd = true;
			// A command appended while the program ran starts now.
			if (appendedLine > 0) {
				continueAt(appendedLine);
			}
		} else {
			ended = true;
			controller.programEnded = true;
		}
	}

	/**
	 * After the left operand of and/or: if it decides the result, the right operand is not
	 * evaluated and its steps are dropped.
	 *
	 * @param model The add_operator step.
	 * @param occurred The recorded action.
	 */
	private void shortCircuit(Action model, Action occurred) {
		Stack stack = controller.getState().getStack();
		LanguageElement operator = stack.getElementByPosition(occurred.getPosition());
		if (!(operator instanceof Operator)) {
			return;
		}
		LanguageElement left = ((Operator) operator).previous();
		// and is decided by a left operand False, or by True; the value is compared by its text.
		String decisive = model.valueEquals("and") ? "False" : "True";
		if (!(left instanceof Value) || !left.toString().equals(decisive)) {
			return;
		}
		// Steps are dropped up to, but not including, the evaluation of this operator.
		while (!queue.isEmpty() && !(queue.getFirst().nameEquals("operator")
				&& queue.getFirst().getPosition().equals(model.getPosition()))) {
			queue.removeFirst();
		}
	}

	/**
	 * A new object has been created: the later steps refer to it by its heap id.
	 *
	 * @param model The create_instance step.
	 * @param occurred The recorded action.
	 */
	private void instanceCreated(Action model, Action occurred) {
		Heap heap = controller.getState().getHeap();
		int id;
		try {
			// The recorded position is the heap id of the new object; any other text leaves the
			// steps as they are.
			id = Integer.parseInt(occurred.getPosition());
		} catch (NumberFormatException e) {
			return;
		}
		String key = model.getPosition();
		// A key "@n" is replaced with the heap id in the queue and in the saved caller lines,
		// which may refer to the object after the call.
		if (key.startsWith("@")) {
			heap.addClassIdKey(id, Integer.parseInt(key.substring(1)));
			String idText = String.valueOf(id);
			replaceKey(queue, key, idText);
			for (CallContext context : contexts) {
				replaceKey(context.rest, key, idText);
			}
		}
		// An object whose step says "uninitialized" is not marked here; a constructor marks its
		// object when it returns.
		if (model.getParameters() == null || !model.getParameters()[0].equals("uninitialized")) {
			heap.instanceInitialized(id);
		}
	}

	/**
	 * Replaces a key of an object with its heap id in the positions, values and parameters of
	 * steps.
	 *
	 * @param steps The steps.
	 * @param key The key, for example "@1".
	 * @param id The heap id.
	 */
	private static void replaceKey(java.util.List<Action> steps, String key, String id) {
		for (Action action : steps) {
			if (action.getPosition().equals(key)) {
				action.changePosition(id);
			}
			if (action.getValue().equals(key)) {
				action.changeValue(id);
			}
			String[] params = action.getParameters();
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					if (key.equals(params[i])) {
						// Written into the array itself; the steps of a line hold clones, so the
						// model steps stay as they are.
						params[i] = id;
					}
				}
			}
		}
	}

	/**
	 * A function of the program has been called: the caller's line is saved, and the jump to the
	 * function, its frame, its parameters and the jump into its body are queued.
	 *
	 * @param occurred The recorded call.
	 */
	private void callStarted(Action occurred) {
		State state = controller.getState();
		String position = occurred.getPosition();
		LanguageElement element = state.getStack().getElementByPosition(position);
		if (!(element instanceof Function)) {
			return;
		}
		Function function = (Function) element;
		// The call is evaluated until it returns: its return value can be dropped on it (a call
		// the user makes is not described in the status bar, which marks it otherwise).
		function.setIsEvaluating(true);
		CallContext context = new CallContext();
		context.callerLine = state.getLine();
		// The call step has been removed already, so rest holds the steps after it.
		context.rest = new ArrayList<Action>(queue);
		context.defLine = function.getLine();
		context.endLine = function.getEndLine();
		context.constructor = function.isMethod() && Utils.isConstructor(function.getClassName(), function.getName());
		// The object a constructor initializes is its first parameter.
		if (context.constructor && function.getParameterCount() > 0
				&& function.getParameterValue(0).getElementByIndex(0) instanceof Value) {
			context.instanceId = ((Value) function.getParameterValue(0).getElementByIndex(0)).getId();
		}
		contexts.add(context);
		// callers and contexts grow together, and returned pops both.
		callers.push(position);
		queue.clear();

		// The queue of the call: the jump to the def, the frame, a create_param and an
		// assign_param for each parameter, and the jump into the body.
		queue.add(new Action(function.isMethod() ? "jump_method" : "jump_function", false, position, function.getName(), null));
		String className = function.isMethod() && function.getClassName() != null ? function.getClassName() : "";
		queue.add(new Action("create_frame", false, className, function.getName(), null));
		String[] names = parameterNames(function);
		for (int i = 0; i < function.getParameterCount(); i++) {
			// Example: three parameters with two known names give the third the name arg3.
			String name = i < names.length ? names[i] : "arg" + (i + 1);
			queue.add(new Action("create_param", false, "", name, null));
			queue.add(new Action("assign_param", false, String.valueOf(i), name, null));
		}
		queue.add(new Action("jump_inside", false, String.valueOf(firstBodyLine(function)), "", null));
	}

	/**
	 * Returns the names of the parameters of a called function as the program defines them.
	 *
	 * @param function The function in the evaluation area.
	 * @return The names.
	 */
	private String[] parameterNames(Function function) {
		Heap heap = controller.getState().getHeap();
		if (function.isMethod()) {
			Class c = heap.getClassByName(function.getClassName());
			if (c != null) {
				for (Function method : c.getMethods()) {
					if (method.getName().equals(function.getName())) {
						return method.getParameterNames();
					}
				}
			}
		} else {
			for (Function defined : heap.getFunctions()) {
				// Only a definition of the program counts; otherwise the names of the called
				// function are used.
				if (!defined.isBuiltIn() && defined.getName().equals(function.getName())) {
					return defined.getParameterNames();
				}
			}
		}
		return function.getParameterNames();
	}

	/**
	 * Returns the first line of the body of a function: the first line after its def line that
	 * has model steps.
	 *
	 * @param function The function.
	 * @return The line.
	 */
	private int firstBodyLine(Function function) {
		int last = Math.max(function.getEndLine(), function.getLine() + 1);
		for (int line = function.getLine() + 1; line <= last; line++) {
			if (controller.getActionSequence(line).size() > 0) {
				return line;
			}
		}
		return function.getLine() + 1;
	}

	/**
	 * A function has returned: the jump back to the caller and the rest of the calling line are
	 * queued. An exception passed on to the caller is handled by handleError next.
	 *
	 * @param model The return step.
	 * @param occurred The recorded action.
	 */
	private void returned(Action model, Action occurred) {
		if (callers.isEmpty() || contexts.isEmpty()) {
			return;
		}
		callers.pop();
		CallContext context = contexts.remove(contexts.size() - 1);
		int depth = controller.getState().getStack().getStackFrameCount();
		for (ForLoop loop : new ArrayList<ForLoop>(forLoops)) {
			// Loops in frames deeper than the current one belong to the frame that has been
			// removed.
			if (loop.depth > depth) {
				forLoops.remove(loop);
			}
		}
		// The route of an exception: the caller's line is saved for handleError(false), and
		// neither a return jump nor the rest is queued.
		if (model.valueEquals("return") && contains(errorSteps, model)) {
			errorLine = context.callerLine;
			return;
		}
		if (context.constructor) {
			// The object counts as initialized only once its constructor returns.
			controller.getState().getHeap().instanceInitialized(context.instanceId);
		}
		queue.clear();
		queue.add(new Action("return_jump", false, String.valueOf(context.callerLine), "", null));
		queue.addAll(context.rest);
	}

	/**
	 * Leaves a for loop: its iterator and loop variable are removed, so that the loop starts
	 * again when it is reached again.
	 *
	 * @param loop The loop.
	 */
	private void endLoop(ForLoop loop) {
		forLoops.remove(loop);
		Stack stack = controller.getState().getStack();
		// A loop of another frame is only forgotten: its iterator and variable belong to that
		// frame.
		if (loop.depth != stack.getStackFrameCount()) {
			return;
		}
		StackFrame frame = stack.getStackFrame();
		frame.setForIterator(loop.line, null);
		Variable variable = frame.getVariableByName(MessageFormat.format(ProgrammingLanguage.forEachName, loop.name));
		if (variable != null) {
			frame.removeVariable(variable);
		}
	}

	/**
	 * Removes from the heap the objects (class instances and collections; the literal values stay)
	 * that nothing refers to any more: no variable of a frame (nor the iterable of a for loop), no
	 * element of the evaluation area of a frame, no static variable of a class, and no object that
	 * is referred to. The ids of the other values do not change, and the heap view follows.
	 */
	private void removeUnreferencedObjects() {
		State state = controller.getState();
		Heap heap = state.getHeap();
		Set<Integer> reached = new HashSet<Integer>();
		// Compared by identity, so objects that refer to each other are visited once.
		Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (StackFrame frame : state.getStack().getStackFrames()) {
			for (Variable variable : frame.getLocals()) {
				reachValue(variable.getValue(), heap, reached, visited);
			}
			reachExpression(frame.getExpression(), heap, reached, visited);
		}
		for (Class c : heap.getClasses()) {
			for (Variable variable : c.getStaticVariables()) {
				reachValue(variable.getValue(), heap, reached, visited);
			}
		}
		boolean removed = false;
		// Every id below getNextId is checked; values of the base types stay.
		for (int id = 0; id < heap.getNextId(); id++) {
			Value value = heap.getValueById(String.valueOf(id));
			if (value.getValue() instanceof PyObject && !ProgrammingLanguage.baseTypesContains(value.getTypeName())
					&& !reached.contains(id)) {
				heap.removeValue(id);
				removed = true;
			}
		}
		if (removed) {
			controller.updateHeap();
		}
	}

	/**
	 * Marks the values of an evaluation area as referred to, with the parameters of its function
	 * calls and operators.
	 */
	private static void reachExpression(Expression expression, Heap heap, Set<Integer> reached, Set<Object> visited) {
		for (LanguageElement element : expression.getElements()) {
			if (element instanceof Value) {
				reachValue((Value) element, heap, reached, visited);
			} else if (element instanceof Function) {
				for (Expression parameter : ((Function) element).getParameterValues()) {
					reachExpression(parameter, heap, reached, visited);
				}
			} else if (element instanceof Operator) {
				for (int i = 0; i < ((Operator) element).getParameterCount(); i++) {
					reachExpression(((Operator) element).getParameter(i), heap, reached, visited);
				}
			}
		}
	}

	/**
	 * Marks a value (if any) as referred to, with the objects inside it.
	 */
	private static void reachValue(Value value, Heap heap, Set<Integer> reached, Set<Object> visited) {
		if (value != null) {
			reached.add(value.getId());
			reachObject(value.getValue(), heap, reached, visited);
		}
	}

	/**
	 * Marks an object as referred to by its heap id, with the items of a list, tuple or set, the
	 * keys and values of a dict and the fields of an instance.
	 */
	private static void reachObject(Object object, Heap heap, Set<Integer> reached, Set<Object> visited) {
		// A second visit of the same object stops here.
		if (!(object instanceof PyObject) || !visited.add(object)) {
			return;
		}
		PyObject o = (PyObject) object;
		reached.add(heap.getId(o));
		if (o instanceof PySequenceList || o instanceof BaseSet) {
			for (PyObject item : o.asIterable()) {
				reachObject(item, heap, reached, visited);
			}
		} else if (o instanceof AbstractDict) {
			for (PyObject key : o.asIterable()) {
				reachObject(key, heap, reached, visited);
				reachObject(o.__finditem__(key), heap, reached, visited);
			}
		} else {
			// A missing __dict__ gives null, which the first check ends.
			reachObject(o.__findattr__("__dict__"), heap, reached, visited);
		}
	}

	/**
	 * Returns the for loop of a line in the current frame.
	 *
	 * @param line The line of the for statement.
	 * @return The loop, or null.
	 */
	private ForLoop findLoop(int line) {
		int depth = controller.getState().getStack().getStackFrameCount();
		for (ForLoop loop : forLoops) {
			if (loop.depth == depth && loop.line == line) {
				return loop;
			}
		}
		return null;
	}

	/**
	 * Settles the head of the queue: steps that are not needed are dropped (a variable that
	 * exists, an empty evaluation area to clear, the branch not taken, a loop without more
	 * elements), and run-time values are filled in. Repeated calls change nothing more.
	 */
	private void settle() {
		// Without a state or a frame the queue stays as it is.
		if (controller == null || controller.getState() == null || controller.getState().getStack().getStackFrame() == null) {
			return;
		}
		// Every false result from resolve has removed at least the head, so the loop ends. The
		// step being performed is never resolved again, so doAutomation finds it unchanged at the
		// head.
		while (!queue.isEmpty() && queue.getFirst() != performing && !resolve(queue.getFirst())) {
			// The head was dropped: settle the new head.
		}
	}

	/**
	 * Resolves the head of the queue.
	 *
	 * @param head The head.
	 * @return True if the head stays, false if the queue changed.
	 */
	private boolean resolve(Action head) {
		State state = controller.getState();
		Heap heap = state.getHeap();
		Stack stack = state.getStack();
		StackFrame frame = stack.getStackFrame();
		String name = head.getName();
		String value = head.getValue();
		String[] params = head.getParameters();

		if (name.equals("create_var") || name.equals("create_param")) {
			boolean exists = value.contains(".") ? findVariable(value) != null : frame.getVariableByName(value) != null;
			// A step whose variable exists, or one marked "created", is dropped.
			if (exists || params != null && params.length > 0 && "created".equals(params[0])) {
				queue.removeFirst();
				return false;
			}
		} else if (name.equals("clear")) {
			if (frame.getExpression().getElements().size() == 0) {
				queue.removeFirst();
				return false;
			}
		} else if (name.equals("jump_true") && !contains(forSteps, head)) {
			// The condition of if or while: when it is false, the steps after jump_true (jump_false,
			// or the return at the end of a function body) are taken. When it is true, the jump
			// drops them.
			LanguageElement condition = frame.getExpression().getElementByIndex(0);
			// An Error in the evaluation area keeps the jump.
			if (condition instanceof Value && !(condition instanceof Error) && !isTrue((Value) condition)) {
				queue.removeFirst();
				return false;
			}
		} else if (name.equals("add_ref") && value.length() == 0 && contains(forSteps, head)) {
			return nextElement(head);
		} else if (name.equals("add_ref") && params == null) {
			// The animation reads the parameters of every add_ref: one empty parameter means a
			// reference that is not taken from a collection.
			head.changeParameters(new String[] {""});
		} else if (name.equals("add_value")) {
			// A literal is created in the heap when it is needed.
			heap.getValue(value);
		} else if (name.equals("add_var")) {
			Variable variable = findVariable(value);
			if (variable != null && variable.getValue() != null) {
				head.changeParameters(new String[] {String.valueOf(variable.getValue().getId())});
			} else {
				// The marker makes the step automatic and keeps it out of shortcuts; perform then
				// raises the lookup error.
				head.changeParameters(new String[] {"NameError"});
			}
		} else if (name.equals("add_field") && (recording() == null || !isValueAdd(recording().getName())
				|| !recording().getPosition().equals(head.getPosition()))) {
			LanguageElement element = stack.getElementByPosition(head.getPosition());
			PyObject attribute = element instanceof Value ? fieldValue((Value) element, value) : null;
			if (attribute != null) {
				head.changeParameters(new String[] {String.valueOf(((Value) element).getId()), String.valueOf(heap.getId(attribute))});
			} else {
				head.changeParameters(new String[] {"AttributeError"});
			}
		} else if (name.equals("add_method")) {
			LanguageElement receiver = stack.getElementByPosition(head.getPosition());
			if (receiver instanceof Value && params != null && params.length > 0) {
				String type = methodClass(((Value) receiver).getTypeName(), value, Integer.parseInt(params[0]));
				// A class given by the parser is kept if the type of the object has no such method.
				if (params.length < 2 || params[1].length() == 0
						|| heap.getMethodByName(type, value, Integer.parseInt(params[0])) != null) {
					head.changeParameters(new String[] {params[0], type});
				}
			}
		} else if (name.equals("return")) {
			if (!callers.isEmpty()) {
				head.changePosition(callers.peek());
			}
			LanguageElement returned = frame.getExpression().getElementByIndex(0);
			// The value "return" marks the route of an exception and is kept; otherwise the step
			// takes the text of the returned value.
			if (!value.equals("return") && returned != null) {
				head.changeValue(returned.toString());
			}
		} else if (name.equals("assign_field") || name.equals("create_field")) {
			// A receiver given by variable name is replaced with the heap id of its object.
			if (!isNumber(head.getPosition())) {
				Variable receiver = findVariable(head.getPosition());
				if (receiver != null && receiver.getValue() != null) {
					head.changePosition(String.valueOf(receiver.getValue().getId()));
				}
			}
			if (name.equals("create_field") && isNumber(head.getPosition())) {
				Value instance = heap.getValueById(head.getPosition());
				// The user's creation of this field is being recorded: the field exists because of it.
				Action user = recording();
				boolean created = user != null && user.nameEquals("create_field")
						&& user.getPosition().equals(head.getPosition()) && user.valueEquals(afterDot(value));
				if (instance != null && instance.getValue() instanceof PyInstance && !created
						&& ((PyInstance) instance.getValue()).__dict__.__finditem__(afterDot(value)) != null) {
					// The field exists already.
					queue.removeFirst();
					return false;
				}
				if (instance != null) {
					head.changeParameters(new String[] {instance.getTypeName()});
				}
			}
		}
		return true;
	}

	/**
	 * Returns the class that defines a method of an object: its own class, or the base class
	 * that the method is inherited from.
	 *
	 * @param type The class of the object.
	 * @param method The name of the method.
	 * @param count The number of arguments, the object included.
	 * @return The class name (the class of the object if no class defines the method).
	 */
	private String methodClass(String type, String method, int count) {
		Heap heap = controller.getState().getHeap();
		if (heap.getMethodByName(type, method, count) != null) {
			return type;
		}
		for (Class c : heap.getClasses()) {
			if (heap.getMethodByName(c.getName(), method, count) != null) {
				try {
					if (controller.getInterpreter().eval("issubclass(" + type + ", " + c.getName() + ")").__nonzero__()) {
						return c.getName();
					}
				} catch (PyException e) {
					// The type is not a class of the interpreter.
				}
			}
		}
		return type;
	}

	/**
	 * Takes the next element of a for loop into the add_ref step of its iteration. Without more
	 * elements the iteration is dropped, up to the jump out of the loop.
	 *
	 * @param head The add_ref step of the iteration.
	 * @return True if the head stays, false if the queue changed.
	 */
	private boolean nextElement(Action head) {
		State state = controller.getState();
		StackFrame frame = state.getStack().getStackFrame();
		ForLoop loop = findLoop(state.getLine());
		PyIterator iterator = frame.getForIterator(state.getLine());
		// __iternext__ gives null when the iterator is exhausted; a missing iterator is treated
		// the same way.
		PyObject item = iterator == null ? null : iterator.__iternext__();
		if (item == null) {
			// No more elements: the iteration is dropped up to its jump into the body, and the
			// loop is left by the steps after it (jump_empty, or the return at the end of a
			// function body).
			while (!queue.isEmpty() && contains(forSteps, queue.getFirst())) {
				// The steps up to and including the iteration's jump_true are dropped.
				boolean last = queue.getFirst().nameEquals("jump_true");
				queue.removeFirst();
				if (last) {
					break;
				}
			}
			if (loop != null) {
				endLoop(loop);
			}
			return false;
		}
		Value v = state.getHeap().addValue(item);
		state.getHeap().instanceInitialized(v.getId());
		String collection = "";
		int index = 0;
		if (loop != null) {
			Variable variable = frame.getVariableByName(MessageFormat.format(ProgrammingLanguage.forEachName, loop.name));
			if (variable != null && variable.getValue() != null) {
				collection = String.valueOf(variable.getValue().getId());
			}
			index = loop.index;
			loop.index++;
		}
		head.changeValue(String.valueOf(v.getId()));
		// Example: collection id 12 and index 2 give "12.2"; without a collection variable the
		// text is ".2".
		head.changeParameters(new String[] {"", collection + "." + index});
		return true;
	}

	/**
	 * Tells whether the automation makes a step now, according to the settings.
	 *
	 * @param action The step.
	 * @return True if the step is made automatically.
	 */
	private boolean isAutomatic(Action action) {
		String name = action.getName();
		String[] params = action.getParameters();
		// Steps of iterations and exception routes, the first jump, create_for and the error steps
		// are never left to the user.
		if (contains(forSteps, action) || contains(errorSteps, action) || isFirstJump(action)
				|| name.equals("create_for") || name.equals("raise_error") || name.equals("show_error")) {
			return true;
		}
		// A jump to the line after the code, when that line is not in the code area (the code does
		// not end in a newline), has no line number to click: the program makes it.
		DrawingArea area = controller.getArea();
		// Example: in a code area of 20 lines a jump to 22 is made automatically, while 21 can
		// still be clicked.
		if (isLineJump(action) && area != null && area.getCodeVisualizer() != null
				&& Integer.parseInt(action.getPosition()) > area.getCodeVisualizer().getLineCount() + 1) {
			return true;
		}
		// A name or field that is not found leads to an exception.
		if ((name.equals("add_var") || name.equals("add_field")) && params != null && params.length > 0
				&& params[0].endsWith("Error")) {
			return true;
		}
		Settings s = controller.getSettings();
		// Without simulation, or while running to a line or to the next jump, every step is
		// automatic.
		if (!s.allowSimulation || controller.runToLine > 0 || controller.runToNextJump) {
			return true;
		}
		Exercise exercise = controller.getExercise();
		if (exercise != null && exercise.isFullAutomationLine(controller.getState().getLine())) {
			// On the full automation lines of an exercise the settings are replaced with full
			// automation.
			s = s.fullAutomation();
		}
		if (name.equals("create_frame")) {
			return s.createFramesAutomatically;
		} else if (name.equals("create_param")) {
			return s.selectParameterNamesAutomatically;
		} else if (name.equals("assign_param")) {
			return s.assignParametersAutomatically;
		} else if (name.equals("add_value") || name.equals("add_ref")) {
			return s.addValuesFromHeapAutomatically;
		} else if (name.equals("add_var")) {
			return s.addValuesFromVariablesAutomatically;
		} else if (name.equals("add_field")) {
			return s.addValuesFromFieldsAutomatically;
		} else if (name.equals("add_operator")) {
			return s.addOperatorsAutomatically;
		} else if (name.equals("add_function")) {
			return s.addFunctionsAutomatically;
		} else if (name.equals("add_method")) {
			return s.addMethodsAutomatically;
		} else if (name.equals("operator")) {
			return s.evaluateOperatorsAutomatically;
		} else if (name.equals("function") || name.equals("method")) {
			return s.evaluateFunctionsAutomatically;
		} else if (name.equals("create_var")) {
			return s.selectVariableNamesAutomatically;
		} else if (name.equals("assign")) {
			return s.assignVariablesAutomatically;
		} else if (name.equals("create_field")) {
			return s.selectFieldNamesAutomatically;
		} else if (name.equals("assign_field")) {
			return s.assignFieldsAutomatically;
		} else if (name.equals("create_instance")) {
			return s.createClassInstancesAutomatically;
		} else if (name.equals("add_initializer") || name.equals("initialize")) {
			return s.initializeCollectionsAutomatically;
		} else if (name.equals("return")) {
			return s.returnValueAutomatically;
		} else if (name.equals("return_jump")) {
			return s.goBackAfterReturnAutomatically;
		} else if (name.equals("jump_function") || name.equals("jump_method")) {
			return s.goToFunctionDefAutomatically;
		} else if (name.equals("jump_inside")) {
			return s.jumpInsideFunctionAutomatically;
		} else if (name.equals("jump")) {
			// Either always, or in stepping mode when that setting is on.
			return s.jumpAutomatically || controller.getArea().isStepEnabled() && s.jumpInSteppingModeAutomatically;
		} else if (name.equals("jump_true") || name.equals("jump_false") || name.equals("jump_empty")) {
			return s.jumpBranchesAutomatically;
		} else if (name.equals("jump_def")) {
			return s.jumpDefsAutomatically;
		} else if (name.equals("def_function") || name.equals("def_method")) {
			return s.defFunctionsAutomatically;
		} else if (name.equals("def_class")) {
			return s.defClassesAutomatically;
		} else if (name.equals("clear")) {
			// A clear is automatic as well when clearing is not required.
			return s.clearEvaluationAreaAutomatically || !s.requireClear;
		}
		// Steps not named above are automatic.
		return true;
	}

	/**
	 * After an action of the user, plans the shortcut that the user may make next: the value of
	 * the next step dropped straight on the target of the step after it.
	 *
	 * @param occurred The action that occurred.
	 */
	private void planUserShortcut(Action occurred) {
		State state = controller.getState();
		Settings settings = controller.getSettings();
		settle();
		// Only when the user makes the next step, no shortcut is counted and two steps are
		// pending.
		if (!settings.allowSimulation || !settings.allowShortcuts || state.getShortcutCounter() != 0 || queue.size() < 2
				|| isAutomatic(queue.get(0))) {
			return;
		}
		Action second = null;
		if (isShortcutPair(queue.get(0), queue.get(1))) {
			second = queue.get(1);
		} else if (queue.size() >= 3 && queue.get(1).nameEquals("create_var") && queue.get(2).nameEquals("assign")
				&& queue.get(2).valueEquals(queue.get(1).getValue()) && isShortcutPair(queue.get(0), queue.get(2))) {
			second = queue.get(2);
		}
		if (second != null) {
			state.setShortcutCounter(2);
			state.setFirstShortcutAction(queue.get(0));
			state.setSecondShortcutAction(second);
			// The Controller does not count the action after which the shortcut was planned.
			state.setActionBeforeShortcut(occurred);
		}
	}

	/**
	 * Returns how many steps a shortcut made by the user stands for.
	 *
	 * @param occurred The recorded action (the assignment).
	 * @return 2 or 3 (value, creation and assignment), or 0 if the action is no such shortcut.
	 */
	private int shortcutLength(Action occurred) {
		State state = controller.getState();
		Action user = state.getUserShortcutAction();
		// Counter 2 means a shortcut is planned, and the user's first action must match the head.
		if (user == null || state.getShortcutCounter() != 2 || queue.size() < 2 || !matches(queue.get(0), user)) {
			return 0;
		}
		if (matches(queue.get(1), occurred)) {
			return 2;
		}
		if (queue.size() >= 3 && queue.get(1).nameEquals("create_var") && occurred.valueEquals(queue.get(1).getValue())
				&& matches(queue.get(2), occurred)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Tells whether two steps can be made as one shortcut: a value put in the empty evaluation
	 * area and then assigned or returned.
	 *
	 * @param first The first step.
	 * @param second The second step.
	 * @return True if they can.
	 */
	private boolean isShortcutPair(Action first, Action second) {
		String[] params = first.getParameters();
		if (!(first.nameEquals("add_value") || first.nameEquals("add_var") || first.nameEquals("add_field")
				|| first.nameEquals("add_ref")) || !first.getPosition().equals("0") || contains(forSteps, first)) {
			return false;
		}
		// A value that leads to an error cannot start a shortcut.
		if (params != null && params.length > 0 && params[0].endsWith("Error")) {
			return false;
		}
		return second.nameEquals("assign") || second.nameEquals("assign_field") || second.nameEquals("return");
	}

	/**
	 * Is the step one that changes the line and queues the steps of the new line?
	 *
	 * @param action The step.
	 * @return True for jump, jump_true, jump_false, jump_empty, jump_def and jump_inside.
	 */
	private static boolean isLineJump(Action action) {
		return action.nameEquals("jump*") && !action.nameEquals("jump_function") && !action.nameEquals("jump_method");
	}

	/**
	 * Is the step the first jump of the program?
	 *
	 * @param action The step.
	 * @return True if it is.
	 */
	private static boolean isFirstJump(Action action) {
		return action.nameEquals("jump") && action.getParameters() != null && action.getParameters().length > 0
				&& "first".equals(action.getParameters()[0]);
	}

	/**
	 * Is the step the evaluation of an operator or a call?
	 *
	 * @param action The step.
	 * @return True if it is.
	 */
	private static boolean isEvaluation(Action action) {
		return action.nameEquals("operator") || action.nameEquals("function") || action.nameEquals("method")
				|| action.nameEquals("initialize");
	}

	/**
	 * Tells whether a try statement belongs to the function being executed (or to the module
	 * code when no function is).
	 *
	 * @param tryLine The line of the try statement.
	 * @return True if it does.
	 */
	private boolean isInCurrentCode(int tryLine) {
		if (!contexts.isEmpty()) {
			CallContext context = contexts.get(contexts.size() - 1);
			// Inside a call the try must lie in the body of the called function, after its def
			// line.
			return tryLine > context.defLine && tryLine <= context.endLine;
		}
		// At module level the try must lie outside every function and method body.
		ArrayList<Function> definitions = new ArrayList<Function>(controller.functions);
		definitions.addAll(controller.methods);
		for (Function function : definitions) {
			if (tryLine > function.getLine() && tryLine <= function.getEndLine()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether an except clause handles an exception.
	 *
	 * @param handler The except clause.
	 * @param type The name of the exception class.
	 * @return True if it handles it.
	 */
	private boolean handles(ExceptionBlock.Handler handler, String type) {
		// An except clause without types handles every exception.
		if (handler.getTypes() == null) {
			return true;
		}
		for (String handled : handler.getTypes()) {
			try {
				// The interpreter decides, so subclasses of a listed type are handled too.
				if (controller.getInterpreter().eval("issubclass(" + type + ", " + handled + ")").__nonzero__()) {
					return true;
				}
			} catch (PyException e) {
				// Not a class: the clause does not handle the exception.
			}
		}
		return false;
	}

	/**
	 * Returns the variable of a name: a local of the current frame, a global of the module frame,
	 * or a class variable ("Class.name").
	 *
	 * @param name The name.
	 * @return The variable, or null.
	 */
	private Variable findVariable(String name) {
		State state = controller.getState();
		if (name.contains(".")) {
			Class c = state.getHeap().getClassByName(name.split("\\.")[0]);
			// Example: "A.b" is the class variable b of class A.
			return c == null ? null : c.getStaticVariable(name.split("\\.")[1]);
		}
		Stack stack = state.getStack();
		Variable variable = stack.getStackFrame().getVariableByName(name);
		// Inside a call, a name not found locally is looked up in the module frame.
		if (variable == null && stack.getStackFrameCount() > 1) {
			variable = stack.getStackFrames().get(0).getVariableByName(name);
		}
		return variable;
	}

	/**
	 * Returns the variable that an assignment in the current frame assigns, creating it if it
	 * does not exist.
	 *
	 * @param name The name, or "Class.name" for a class variable.
	 * @return The variable, or null if it could not be created.
	 */
	private Variable findOrCreateVariable(String name) {
		State state = controller.getState();
		if (name.contains(".")) {
			// The class variable is created only if the class exists.
			if (findVariable(name) == null && state.getHeap().getClassByName(name.split("\\.")[0]) != null) {
				controller.addStaticVariable(name);
			}
			return findVariable(name);
		}
		// Only the current frame: inside a function an assignment creates a local even when a
		// global of that name exists.
		Variable variable = state.getStack().getStackFrame().getVariableByName(name);
		if (variable == null) {
			variable = controller.createVariable(name, 0);
		}
		return variable;
	}

	/**
	 * Returns the value of a field of an object.
	 *
	 * @param instance The object.
	 * @param field The name of the field.
	 * @return The value, or null if the object has no such field.
	 */
	private static PyObject fieldValue(Value instance, String field) {
		if (instance == null || !(instance.getValue() instanceof PyInstance)) {
			return null;
		}
		return ((PyInstance) instance.getValue()).__findattr__(field);
	}

	/**
	 * Tests the truth of a value as Python does.
	 *
	 * @param value The value.
	 * @return True if the value is true.
	 */
	private static boolean isTrue(Value value) {
		Object object = value.getValue();
		if (object instanceof PyObject) {
			return ((PyObject) object).__nonzero__();
		}
		if (object instanceof Boolean) {
			return (Boolean) object;
		}
		// Other Java objects are true unless null.
		return object != null;
	}

	/**
	 * Returns a value that refers to the same heap object, for another place in the view. Errors
	 * are returned as such.
	 *
	 * @param value The value.
	 * @return The copy.
	 */
	static Value copy(Value value) {
		if (value == null || value instanceof Error) {
			return value;
		}
		// The same heap id, so the view shows one object.
		return new Value(value.getValue(), value.getId());
	}

	/**
	 * Returns a deep copy of an action, so that changing the copy leaves the model untouched.
	 *
	 * @param action The action.
	 * @return The copy.
	 */
	private static Action copyAction(Action action) {
		String[] params = action.getParameters();
		return new Action(action.getName(), action.isMadeByUser(), action.getPosition(), action.getValue(),
				params == null ? null : params.clone());
	}

	/**
	 * Returns the part of a name after its dot ("o.f" gives "f").
	 *
	 * @param name The name.
	 * @return The part after the dot, or the name if it has none.
	 */
	private static String afterDot(String name) {
		// Example: "a.b.c" gives "b.c"; a name without a dot is returned whole.
		return name.substring(name.indexOf('.') + 1);
	}

	/**
	 * Is the text a whole number?
	 *
	 * @param text The text.
	 * @return True if it is.
	 */
	private static boolean isNumber(String text) {
		return text.length() > 0 && text.matches("-?[0-9]+");
	}

	/**
	 * Tells whether a list holds the very action (compared by identity).
	 *
	 * @param actions The list.
	 * @param action The action.
	 * @return True if it does.
	 */
	private static boolean contains(java.util.List<Action> actions, Action action) {
		for (Action a : actions) {
			if (a == action) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forgets the marks of steps that are no longer pending.
	 */
	private void pruneMarks() {
		ArrayList<Action> pending = new ArrayList<Action>(queue);
		for (CallContext context : contexts) {
			// The saved caller lines are pending too, so their marks survive a call.
			pending.addAll(context.rest);
		}
		for (ArrayList<Action> marks : new ArrayList<ArrayList<Action>>(java.util.Arrays.asList(forSteps, errorSteps))) {
			for (Action action : new ArrayList<Action>(marks)) {
				if (!contains(pending, action)) {
					marks.remove(action);
				}
			}
		}
	}
}
