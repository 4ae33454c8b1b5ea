package privalor;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.python.core.Py;
import org.python.core.PyObject;

import privalor.languages.ProgrammingLanguage;

/**
 * A class of the program: a class defined by the user or a built-in class, with its methods and
 * static variables.
 */
public class Class extends BaseElement {

	/* The name of the class. */
	private String name;

	/* The line where the class is defined. */
	private int line;

	/* Is this a built-in class? */
	private boolean builtIn;

	/* Is this class hidden from view? */
	private boolean hidden;

	/* Methods of the class. */
	private ArrayList<Function> methods;

	/* Static variables of the class. */
	private ArrayList<Variable> staticVariables;

	/**
	 * Constructor for Class.
	 * 
	 * @param name The name of the class.
	 * @param line The line where the class is defined.
	 * @param builtIn Is this a built-in class.
	 */
	public Class(String name, int line, boolean builtIn) {
		this.name = name;
		this.line = line;
		this.builtIn = builtIn;
		methods = new ArrayList<Function>();
		staticVariables = new ArrayList<Variable>();
	}

	/**
	 * Adds a method to this class and sends "add_method" (source: the method) to the listeners.
	 * 
	 * @param method The method.
	 */
	public void addMethod(Function method) {
		methods.add(method);
		// The event source is the new method, not this class, so listeners take the added element
		// from getSource().
		sendMessageToListeners(new ActionEvent(method, 0, "add_method"));
	}

	/**
	 * Creates a static variable in this class and sends "add_static_variable" (source: the new
	 * variable) to the listeners.
	 * 
	 * @param field The name of the variable.
	 */
	public void addStaticVariable(String field) {
		Variable variable = new Variable(field, name);
		staticVariables.add(variable);
		// The event source is the new variable. Names are not checked for duplicates here.
		sendMessageToListeners(new ActionEvent(variable, 0, "add_static_variable"));
	}

	/**
	 * Returns the default element of an array of this class (a class named like "int[]"): 0 for
	 * integer types, 0.0 for decimal types, False for boolean and None for the others.
	 * 
	 * @return The default element.
	 */
	public PyObject getArrayDefaultValue() {
		// Every "[]" is removed, so "int[][]" also gives "int" and its default is 0, not None.
		String type = name.replace("[]", "");
		// Only these exact primitive names are matched. Any other element type, including a class
		// named like a wrapper type, gets None.
		if (type.equals("int") || type.equals("long") || type.equals("short") || type.equals("byte")) {
			return Py.newInteger(0);
		}
		if (type.equals("double") || type.equals("float")) {
			return Py.newFloat(0.0);
		}
		if (type.equals("boolean")) {
			return Py.False;
		}
		return Py.None;
	}

	/**
	 * Returns the line where this class is defined.
	 * 
	 * @return The line number.
	 */
	public int getLine() {
		return line;
	}

	/**
	 * Returns the methods of this class.
	 * 
	 * @return The methods in the order they were added.
	 */
	public ArrayList<Function> getMethods() {
		// A copy is returned, so adding to it changes nothing. Use addMethod so that the listeners
		// are told.
		return new ArrayList<Function>(methods);
	}

	/**
	 * Returns the name of this class.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the static variable with the given name.
	 * 
	 * @param name The name of the variable, without the class name.
	 * @return The variable, or null if there is none.
	 */
	public Variable getStaticVariable(String name) {
		// The first variable with this name is returned when several share it.
		for (Variable variable: staticVariables) {
			if (variable.getName().equals(name)) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Returns the static variables of this class.
	 * 
	 * @return The static variables in the order they were created.
	 */
	public ArrayList<Variable> getStaticVariables() {
		return new ArrayList<Variable>(staticVariables);
	}

	/**
	 * Has this class a constructor method (__init__ in Python)?
	 * 
	 * @return True if one of the methods is the constructor.
	 */
	public boolean hasInit() {
		// constructorName is a MessageFormat pattern with the class name as argument 0. Single
		// quotes in the pattern are treated as quoting by MessageFormat.
		String constructor = MessageFormat.format(ProgrammingLanguage.constructorName, name);
		for (Function method: methods) {
			if (method.getName().equals(constructor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is this a built-in class?
	 * 
	 * @return True if the class is built-in.
	 */
	public boolean isBuiltIn() {
		return builtIn;
	}

	/**
	 * Is this class hidden from view?
	 * 
	 * @return True if the class is hidden.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Hides this class from view or shows it.
	 * 
	 * @param hidden True to hide the class.
	 */
	public void setHidden(boolean hidden) {
		// No event is sent, so visualizers are not told about the change.
		this.hidden = hidden;
	}
}
