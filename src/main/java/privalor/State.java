package privalor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * The state of the visualized program: heap, stack, current line, the actions that have occurred,
 * the automation, feedback and help, the shortcut bookkeeping, the printed output and the points.
 * <p>
 * The state is serialised for every undo step and restored field by field into the live state,
 * so everything it holds is serialisable except the controller, which is transient.
 */
public class State extends BaseElement {

	/* The controller controlling the program. */
	private transient Controller controller;

	/* The heap of the program. */
	private Heap heap;

	/* The call stack of the program. */
	private Stack stack;

	/* The automation that knows the model program. */
	private Automation automation;

	/* Feedback on the user's actions. */
	private Feedback feedback;

	/* Help for the user's next action. */
	private Help help;

	/* The current line, 0 before the first line. */
	private int line;

	/* The actions that have occurred, oldest first. */
	private ArrayList<Action> actions;

	/* The number of actions that have occurred. */
	private int actionCounter;

	/* The action the model program expected before the latest action. */
	private Action previousExpected;

	/* Was the latest action made while a shortcut was pending? */
	private boolean previousActionShortcut;

	/* The number of steps of a shortcut still to be made. */
	private int shortcutCounter;

	/* The first action of the pending shortcut. */
	private Action firstShortcutAction;

	/* The second action of the pending shortcut. */
	private Action secondShortcutAction;

	/* The action after which the shortcut started. */
	private Action actionBeforeShortcut;

	/* The action the user's shortcut stands for. */
	private Action userShortcutAction;

	/* Is the evaluation area hidden? */
	private boolean expressionHidden;

	/* The lines executed so far. */
	private ArrayList<Integer> executedLines;

	/* The code in the editor (interactive mode). */
	private String code;

	/* The text printed by the program. */
	private String consoleText;

	/* The points collected in an exercise. */
	private double points;

	/* The number of jumps that have occurred. */
	private int jumpsOccurred;

	/**
	 * Has a red (wrong) error occurred on the current line?
	 */
	public boolean redErrorOccurred;

	/**
	 * Has a yellow error occurred on the current line?
	 */
	public boolean yellowErrorOccurred;

	/**
	 * Constructor for State. The automation is taken from the controller, feedback and help are
	 * created for this state.
	 * 
	 * @param heap The heap of the program.
	 * @param stack The call stack of the program.
	 * @param controller The controller controlling the program.
	 */
	public State(Heap heap, Stack stack, Controller controller) {
		this.heap = heap;
		this.stack = stack;
		this.controller = controller;
		// The automation is shared with the controller, while feedback and help are fresh objects
		// belonging to this state.
		automation = controller.getAutomation();
		feedback = new Feedback();
		help = new Help();
		actions = new ArrayList<Action>();
		executedLines = new ArrayList<Integer>();
		// Code and console text start empty, not null, so readers can append or compare before
		// anything is set.
		code = "";
		consoleText = "";
	}

	/**
	 * Records an action and passes it to the controller (Controller.actionOccurred), which saves
	 * the undo step and informs the automation, feedback and help.
	 * 
	 * @param name The name of the action.
	 * @param madeByUser Was the action made by the user.
	 * @param position The position of the action.
	 * @param value The value of the action.
	 * @param parameters The parameters of the action, or null.
	 */
	public void addAction(String name, boolean madeByUser, String position, String value, String[] parameters) {
		Action action = new Action(name, madeByUser, position, value, parameters);
		// This must be computed before the action is recorded and handed to the controller, which
		// reads it through wasPreviousActionShortcut. The flag reflects the shortcut counter as it
		// stood when the action was made.
		previousActionShortcut = shortcutCounter > 0;
		actions.add(action);
		// The counter is kept beside the list, not derived from it, because setActions and
		// setActionCounter restore them separately. Here both always grow together.
		actionCounter++;
		// The controller is transient, so this call needs the live state. On a deserialised copy
		// it would be null.
		controller.actionOccurred(action);
	}

	/**
	 * Adds a line to the executed lines.
	 * 
	 * @param line The executed line.
	 */
	public void addExecutedLine(int line) {
		// Duplicates are kept, so a line run three times in a loop appears three times.
		executedLines.add(line);
	}

	/**
	 * Returns an action that has occurred, counted from the latest one.
	 * 
	 * @param n 1 for the latest action, 2 for the one before it and so on.
	 * @return The action, or null if there are fewer actions.
	 */
	public Action getAction(int n) {
		// Out of range gives null instead of an exception. With 3 actions, n = 0 and n = 4 both
		// return null.
		if (n < 1 || n > actions.size()) {
			return null;
		}
		// With 3 actions, n = 1 reads index 2, the latest, and n = 3 reads index 0, the oldest.
		return actions.get(actions.size() - n);
	}

	/**
	 * Returns the action after which the pending shortcut started.
	 * 
	 * @return The action, or null.
	 */
	public Action getActionBeforeShortcut() {
		return actionBeforeShortcut;
	}

	/**
	 * Returns the number of actions that have occurred.
	 * 
	 * @return The action count.
	 */
	public int getActionCounter() {
		return actionCounter;
	}

	/**
	 * Returns the actions that have occurred.
	 * 
	 * @return The actions, oldest first.
	 */
	public ArrayList<Action> getActions() {
		// The live list, not a copy, so changes by the caller change the recorded actions without
		// touching actionCounter.
		return actions;
	}

	/**
	 * Returns the automation of the program.
	 * 
	 * @return The automation.
	 */
	public Automation getAutomation() {
		return automation;
	}

	/**
	 * Returns the code in the editor (interactive mode).
	 * 
	 * @return The code.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Returns the text printed by the program.
	 * 
	 * @return The printed text.
	 */
	public String getConsoleText() {
		return consoleText;
	}

	/**
	 * Returns the controller controlling the program.
	 * 
	 * @return The controller, null in a deserialised copy.
	 */
	public Controller getController() {
		return controller;
	}

	/**
	 * Returns the lines executed so far.
	 * 
	 * @return The executed lines in order.
	 */
	public ArrayList<Integer> getExecutedLines() {
		// The live list, as with getActions, so callers must not alter it unless they mean to
		// change the state.
		return executedLines;
	}

	/**
	 * Returns the feedback on the user's actions.
	 * 
	 * @return The feedback.
	 */
	public Feedback getFeedback() {
		return feedback;
	}

	/**
	 * Returns the first action of the pending shortcut.
	 * 
	 * @return The action, or null.
	 */
	public Action getFirstShortcutAction() {
		return firstShortcutAction;
	}

	/**
	 * Returns the heap of the program.
	 * 
	 * @return The heap.
	 */
	public Heap getHeap() {
		return heap;
	}

	/**
	 * Returns the help for the user's next action.
	 * 
	 * @return The help.
	 */
	public Help getHelp() {
		return help;
	}

	/**
	 * Returns the number of jumps that have occurred.
	 * 
	 * @return The jump count.
	 */
	public int getJumpsOccurred() {
		return jumpsOccurred;
	}

	/**
	 * Returns the latest action.
	 * 
	 * @return The latest action, or an empty action (name "") before the first one.
	 */
	public Action getLatestAction() {
		if (actions.isEmpty()) {
			// A new empty action that is not stored and does not change the counter, so callers
			// can compare names without checking for null.
			return new Action("", false, "", "", null);
		}
		return actions.get(actions.size() - 1);
	}

	/**
	 * Returns the current line.
	 * 
	 * @return The 1-based line, or 0 before the first line.
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Returns the points collected in an exercise.
	 * 
	 * @return The points.
	 */
	public double getPoints() {
		return points;
	}

	/**
	 * Returns the action the model program expected before the latest action.
	 * 
	 * @return The action, or null.
	 */
	public Action getPreviousExpected() {
		return previousExpected;
	}

	/**
	 * Returns the second action of the pending shortcut.
	 * 
	 * @return The action, or null.
	 */
	public Action getSecondShortcutAction() {
		return secondShortcutAction;
	}

	/**
	 * Returns the number of steps of the pending shortcut still to be made.
	 * 
	 * @return The shortcut counter.
	 */
	public int getShortcutCounter() {
		return shortcutCounter;
	}

	/**
	 * Returns the call stack of the program.
	 * 
	 * @return The stack.
	 */
	public Stack getStack() {
		return stack;
	}

	/**
	 * Returns the action the user's shortcut stands for.
	 * 
	 * @return The action, or null.
	 */
	public Action getUserShortcutAction() {
		return userShortcutAction;
	}

	/**
	 * Is the evaluation area hidden?
	 * 
	 * @return True if the evaluation area is hidden.
	 */
	public boolean isExpressionHidden() {
		return expressionHidden;
	}

	/**
	 * Sets the points to 0.
	 */
	public void resetPoints() {
		points = 0;
	}

	/**
	 * Sets the action after which the pending shortcut started.
	 * 
	 * @param action The action, or null.
	 */
	public void setActionBeforeShortcut(Action action) {
		actionBeforeShortcut = action;
	}

	/**
	 * Sets the number of actions that have occurred.
	 * 
	 * @param actionCounter The action count.
	 */
	public void setActionCounter(int actionCounter) {
		this.actionCounter = actionCounter;
	}

	/**
	 * Sets the actions that have occurred.
	 * 
	 * @param actions The actions, oldest first.
	 */
	public void setActions(ArrayList<Action> actions) {
		// The given list itself is kept, not a copy, so the caller must not reuse it for another
		// state.
		this.actions = actions;
	}

	/**
	 * Sets the automation of the program.
	 * 
	 * @param automation The automation.
	 */
	public void setAutomation(Automation automation) {
		this.automation = automation;
	}

	/**
	 * Sets the code in the editor (interactive mode).
	 * 
	 * @param code The code.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the text printed by the program.
	 * 
	 * @param consoleText The printed text.
	 */
	public void setConsoleText(String consoleText) {
		this.consoleText = consoleText;
	}

	/**
	 * Sets the lines executed so far.
	 * 
	 * @param executedLines The executed lines in order.
	 */
	public void setExecutedLines(ArrayList<Integer> executedLines) {
		// As with setActions, the list itself is kept.
		this.executedLines = executedLines;
	}

	/**
	 * Hides or shows the evaluation area and sends "expression_hidden" to the listeners.
	 * 
	 * @param hidden True to hide the evaluation area.
	 */
	public void setExpressionHidden(boolean hidden) {
		expressionHidden = hidden;
		// The event is sent even when the value does not change; listeners read isExpressionHidden
		// to learn the new value.
		sendMessageToListeners(new ActionEvent(this, 0, "expression_hidden"));
	}

	/**
	 * Sets the feedback on the user's actions.
	 * 
	 * @param feedback The feedback.
	 */
	public void setFeedback(Feedback feedback) {
		this.feedback = feedback;
	}

	/**
	 * Sets the first action of the pending shortcut.
	 * 
	 * @param action The action, or null.
	 */
	public void setFirstShortcutAction(Action action) {
		firstShortcutAction = action;
	}

	/**
	 * Sets the heap of the program.
	 * 
	 * @param heap The heap.
	 */
	public void setHeap(Heap heap) {
		this.heap = heap;
	}

	/**
	 * Sets the help for the user's next action.
	 * 
	 * @param help The help.
	 */
	public void setHelp(Help help) {
		this.help = help;
	}

	/**
	 * Sets the number of jumps that have occurred.
	 * 
	 * @param jumpsOccurred The jump count.
	 */
	public void setJumpsOccurred(int jumpsOccurred) {
		this.jumpsOccurred = jumpsOccurred;
	}

	/**
	 * Sets the current line and sends "line" to the listeners.
	 * 
	 * @param line The 1-based line.
	 */
	public void setLine(int line) {
		this.line = line;
		// The event carries no value; listeners read getLine, and it fires even when the line is
		// unchanged.
		sendMessageToListeners(new ActionEvent(this, 0, "line"));
	}

	/**
	 * Sets the points collected in an exercise.
	 * 
	 * @param points The points.
	 */
	public void setPoints(double points) {
		this.points = points;
	}

	/**
	 * Sets the action the model program expected before the latest action.
	 * 
	 * @param action The action, or null.
	 */
	public void setPreviousExpected(Action action) {
		previousExpected = action;
	}

	/**
	 * Sets the second action of the pending shortcut.
	 * 
	 * @param action The action, or null.
	 */
	public void setSecondShortcutAction(Action action) {
		secondShortcutAction = action;
	}

	/**
	 * Sets the number of steps of the pending shortcut still to be made.
	 * 
	 * @param shortcutCounter The shortcut counter.
	 */
	public void setShortcutCounter(int shortcutCounter) {
		this.shortcutCounter = shortcutCounter;
	}

	/**
	 * Sets the call stack of the program.
	 * 
	 * @param stack The stack.
	 */
	public void setStack(Stack stack) {
		this.stack = stack;
	}

	/**
	 * Sets the action the user's shortcut stands for.
	 * 
	 * @param action The action, or null.
	 */
	public void setUserShortcutAction(Action action) {
		userShortcutAction = action;
	}

	/**
	 * Was the latest action made while a shortcut was pending, that is, was it a step of a
	 * shortcut? Controller.actionOccurred reads this right after the action has been recorded.
	 * 
	 * @return True if the latest action was a step of a shortcut.
	 */
	public boolean wasPreviousActionShortcut() {
		return previousActionShortcut;
	}
}
