package privalor;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import privalor.languages.ProgrammingLanguage;

/**
 * A variable: a local variable or parameter of a stack frame, the variable of a for loop, a field
 * of a class instance or a static variable of a class.
 */
public class Variable extends BaseElement {

	/* The name of the variable, without the class name for a static variable. */
	private String name;

	/* The class of a static variable, null for other variables. */
	private String className;

	/* The current value, null until a value is assigned. */
	private Value value;

	/**
	 * Constructor for a variable that is not static.
	 * 
	 * @param name The name of the variable.
	 */
	public Variable(String name) {
		this.name = name;
	}

	/**
	 * Constructor for a static variable of a class.
	 * 
	 * @param name The name of the variable.
	 * @param className The name of the class the variable belongs to.
	 */
	public Variable(String name, String className) {
		this.name = name;
		this.className = className;
	}

	/**
	 * Assigns a value to this variable and sends "assign" to the listeners.
	 * 
	 * @param value The new value.
	 */
	public void assignValue(Value value) {
		this.value = value;
		sendMessageToListeners(new ActionEvent(this, 0, "assign"));
	}

	/**
	 * Returns the name of the class of a static variable.
	 * 
	 * @return The class name, or null if this is not a static variable.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Returns the name of this variable.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the current value of this variable.
	 * 
	 * @return The value, or null if no value has been assigned.
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * Is this the variable of a for loop? Its name is then the for-each name of the language with
	 * the loop variable in it, for example "for x in".
	 * 
	 * @return True if this is a for loop variable.
	 */
	public boolean isForVariable() {
		// The pattern is formatted with a marker character to get the text around the loop
		// variable's name.
		String marker = "\u0000";
		String formatted = MessageFormat.format(ProgrammingLanguage.forEachName, marker);
		int index = formatted.indexOf(marker);
		String prefix = formatted.substring(0, index);
		String suffix = formatted.substring(index + marker.length());
		return name.length() > prefix.length() + suffix.length() && name.startsWith(prefix) && name.endsWith(suffix);
	}

	/**
	 * Is this a static variable of a class?
	 * 
	 * @return True if this is a static variable.
	 */
	public boolean isStaticVariable() {
		return className != null;
	}
}
