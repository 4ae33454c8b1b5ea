package privalor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One step of the program: a step of the model program, or a step made by the user or the
 * automation. An action has a name (for example "add_value" or "jump"), the information whether
 * the user made it, a position, a value and parameters, all as text.
 */
public class Action implements Serializable {

	/* The name of the action. */
	private String name;

	/* Was the action made by the user? */
	private boolean madeByUser;

	/* The position of the action, for example an expression position or a line. */
	private String position;

	/* The value of the action. */
	private String value;

	/* The parameters of the action, may be null. */
	private String[] parameters;

	/**
	 * Constructor for Action.
	 * 
	 * @param name The name of the action.
	 * @param madeByUser Was the action made by the user.
	 * @param position The position of the action.
	 * @param value The value of the action.
	 * @param parameters The parameters of the action, or null.
	 */
	public Action(String name, boolean madeByUser, String position, String value, String[] parameters) {
		this.name = name;
		this.madeByUser = madeByUser;
		this.position = position;
		this.value = value;
		// The array is kept, not copied: later writes by the caller show here, and Automation
		// writes heap ids into it in place.
		this.parameters = parameters;
	}

	/**
	 * Tests a text against a pattern. A pattern ending with '*' matches every text starting with
	 * the rest of the pattern; any other pattern matches only the same text.
	 */
	private static boolean matches(String text, String pattern) {
		if (pattern.endsWith("*")) {
			// Only a trailing '*' is a wildcard: "jump*" keeps the prefix "jump" and matches jump,
			// jump_true and jump_function, while a '*' anywhere else is compared literally.
			return text.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return text.equals(pattern);
	}

	/**
	 * Changes the parameters of this action.
	 * 
	 * @param parameters The new parameters, or null.
	 */
	public void changeParameters(String[] parameters) {
		// Replacing the array does not touch an array already handed out by getParameters.
		this.parameters = parameters;
	}

	/**
	 * Changes the position of this action.
	 * 
	 * @param position The new position.
	 */
	public void changePosition(String position) {
		this.position = position;
	}

	/**
	 * Changes the value of this action.
	 * 
	 * @param value The new value.
	 */
	public void changeValue(String value) {
		this.value = value;
	}

	/**
	 * Returns the name of this action.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the parameters of this action, exactly as they were given.
	 * 
	 * @return The parameters, or null if there are none.
	 */
	public String[] getParameters() {
		// The stored array itself is returned, so writing into it changes this action.
		return parameters;
	}

	/**
	 * Returns the position of this action.
	 * 
	 * @return The position.
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * Returns the value of this action.
	 * 
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Was this action made by the user?
	 * 
	 * @return True if the user made the action.
	 */
	public boolean isMadeByUser() {
		return madeByUser;
	}

	/**
	 * Tests the name of this action. A pattern ending with '*' matches every name starting with
	 * the rest of it, so "jump*" matches jump, jump_true and jump_function.
	 * 
	 * @param pattern The name, or a prefix followed by '*'.
	 * @return True if the name matches.
	 */
	public boolean nameEquals(String pattern) {
		// Neither the name nor the pattern may be null: either one ends in a NullPointerException.
		return matches(name, pattern);
	}

	/**
	 * Tests the value of this action, with the same rule as nameEquals.
	 * 
	 * @param pattern The value, or a prefix followed by '*'.
	 * @return True if the value matches.
	 */
	public boolean valueEquals(String pattern) {
		return matches(value, pattern);
	}

	/**
	 * Returns the action on one line: name, made by user, position, value and parameters,
	 * separated by semicolons.
	 */
	@Override
	public String toString() {
		// A null parameter array appears as "null".
		return name + ";" + madeByUser + ";" + position + ";" + value + ";" + Arrays.toString(parameters);
	}
}
