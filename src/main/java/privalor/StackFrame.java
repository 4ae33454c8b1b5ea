package privalor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import org.python.core.PyIterator;

/**
 * A frame of the call stack: the call of a function (or the module level), its local variables,
 * its expression being evaluated and the iterators of its running for loops.
 */
public class StackFrame extends BaseElement {

	/* The stack this frame belongs to. */
	private Stack stack;

	/* The name of the function executed in this frame. */
	private String function;

	/* The line where the frame was created. */
	private int line;

	/* The class of a method call, null or empty otherwise. */
	private String className;

	/* The expression evaluated in this frame. */
	private Expression expression;

	/* Local variables, in the order they were created. */
	private ArrayList<Variable> locals;

	/* Iterators of the for loops of this frame, by the line of the loop. */
	private HashMap<Integer, PyIterator> forIterators;

	/**
	 * Constructor for StackFrame.
	 * 
	 * @param stack The stack the frame belongs to.
	 * @param function The name of the function executed in the frame.
	 * @param line The line where the frame is created.
	 * @param className The class of a method call, or null.
	 */
	public StackFrame(Stack stack, String function, int line, String className) {
		this.stack = stack;
		this.function = function;
		this.line = line;
		this.className = className;
		// Each frame owns its own root expression, created with this frame as owner, so evaluation
		// in one call never touches another frame's expression.
		expression = new Expression(this);
		locals = new ArrayList<Variable>();
		forIterators = new HashMap<Integer, PyIterator>();
	}

	/**
	 * Adds a local variable and sends "add_variable" (source: the variable) to the listeners.
	 * 
	 * @param variable The new variable.
	 */
	public void addVariable(Variable variable) {
		locals.add(variable);
		// The variable is added before the event is sent, so a listener reading getLocals already
		// sees it.
		sendMessageToListeners(new ActionEvent(variable, 0, "add_variable"));
	}

	/**
	 * Returns the name used to count the calls of the function of this frame: the function name,
	 * preceded by the class name and a dot for a method.
	 * 
	 * @return The class and function name, for example "Point.move" or "f".
	 */
	public String getClassAndFunctionName() {
		// Null and empty both mean a plain function: className "" with function "f" gives "f", not
		// ".f".
		if (className == null || className.equals("")) {
			return function;
		}
		return className + "." + function;
	}

	/**
	 * Returns the class of the method call of this frame.
	 * 
	 * @return The class name, or null.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Returns the expression evaluated in this frame.
	 * 
	 * @return The root expression of the frame.
	 */
	public Expression getExpression() {
		return expression;
	}

	/**
	 * Returns the iterator of the for loop on the given line.
	 * 
	 * @param line The line of the for loop.
	 * @return The iterator, or null if the loop has none.
	 */
	public PyIterator getForIterator(int line) {
		return forIterators.get(line);
	}

	/**
	 * Returns the name of the function executed in this frame.
	 * 
	 * @return The function name.
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * Returns the position of this frame in the stack: 0 for the current frame, -1 for its
	 * caller and so on.
	 * 
	 * @return The relative position of this frame.
	 */
	public int getIndex() {
		// The index is asked of the stack on every call rather than stored, so it shifts as frames
		// are pushed or popped.
		return stack.getStackFramePosition(this);
	}

	/**
	 * Returns the line where this frame was created.
	 * 
	 * @return The line number.
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Returns the local variables of this frame.
	 * 
	 * @return The local variables in the order they were created.
	 */
	public ArrayList<Variable> getLocals() {
		// A copy, so callers cannot add or remove locals without going through addVariable and
		// removeVariable and their events.
		return new ArrayList<Variable>(locals);
	}

	/**
	 * Returns the local variable with the given name.
	 * 
	 * @param name The name of the variable.
	 * @return The variable, or null if there is none.
	 */
	public Variable getVariableByName(String name) {
		// The first match in creation order wins if two locals share a name; a null name never
		// matches, so it returns null.
		for (Variable variable: locals) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Has the for loop on the given line an iterator?
	 * 
	 * @param line The line of the for loop.
	 * @return True if the iterator exists.
	 */
	public boolean isForIteratorCreated(int line) {
		return forIterators.containsKey(line);
	}

	/**
	 * Removes a local variable and sends "remove_variable" (source: the variable) to the
	 * listeners. Nothing happens if the variable is not in this frame.
	 * 
	 * @param variable The variable to remove.
	 */
	public void removeVariable(Variable variable) {
		// Only the first equal element is removed, and the event is sent only when one was, so
		// listeners never hear of a variable that was not there.
		if (locals.remove(variable)) {
			sendMessageToListeners(new ActionEvent(variable, 0, "remove_variable"));
		}
	}

	/**
	 * Sets the iterator of the for loop on the given line. A null iterator removes the iterator,
	 * so the loop can start again.
	 * 
	 * @param line The line of the for loop.
	 * @param iterator The iterator, or null.
	 */
	public void setForIterator(int line, PyIterator iterator) {
		if (iterator == null) {
			// The key is removed rather than mapped to null, because containsKey would still be
			// true for a stored null and isForIteratorCreated would report the loop as started.
			forIterators.remove(line);
		}
		else {
			forIterators.put(line, iterator);
		}
	}
}
