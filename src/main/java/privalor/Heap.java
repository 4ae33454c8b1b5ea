package privalor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyUnicode;

import privalor.languages.ProgrammingLanguage;

/**
 * This class represents the heap of the program. It contains all values, functions and classes in the program. Methods
 * for accessing and manipulating heap are provided.
 * 
 */

public class Heap extends BaseElement {

	/* Values handled by this heap. */
	private ArrayList<Object> values;

	/* Functions defined in this heap. */
	private ArrayList<Function> functions;

	/* Classes defined in this heap. */
	private ArrayList<Class> classes;

	/* Map for class unique ids */
	private HashMap<Integer, Integer> classIds;

	/* Initialized class instances. */
	private HashSet<Integer> initializedClassInstances;

	/* The controller controlling the program. */
	private transient Controller controller;

	/* Map from value IDs to lines they were created. */
	private HashMap<Integer, Integer> createdInLine;

	/* Is this state cleaned, i.e. dead values have been removed from the memory model? */
	private boolean cleaned;

	/**
	 * Constructor for Heap.
	 * 
	 * @param controller The controller controlling the program.
	 */

	public Heap(Controller controller) {
		values = new ArrayList<Object>();
		functions = new ArrayList<Function>();
		classes = new ArrayList<Class>();
		classIds = new HashMap<Integer, Integer>();
		createdInLine = new HashMap<Integer, Integer>();
		initializedClassInstances = new HashSet<Integer>();
		this.controller = controller;
	}

	/**
	 * Add a new class to the heap.
	 * 
	 * @param newClass Class to add.
	 */

	public void addClass(Class newClass) {
		if (!classes.contains(newClass)) {
			classes.add(newClass);
		}
		// The event is sent even when the class was already present and so was not added again.
		sendMessageToListeners(new ActionEvent(newClass, 0, "add_class"));
	}

	/**
	 * Add a new class id, key pair to the class id map.
	 * 
	 * @param id The class id.
	 * @param key The key corresponding to the id.
	 */

	public void addClassIdKey(int id, int key) {
		// The map is keyed by key and returns the id. Note the argument order is the reverse of
		// put.
		classIds.put(key, id);
	}

	/**
	 * Add a new function into heap.
	 * 
	 * @param f Function to be added.
	 */

	public void addFunction(Function f) {
		functions.add(f);
		// Built-in functions are stored without notifying listeners.
		if (!f.isBuiltIn()) {
			sendMessageToListeners(new ActionEvent(f, 0, "add_function"));
		}
	}

	/**
	 * Add a new value for the heap. If the value is already in the heap, it is not added twice.
	 * 
	 * @param value New value for the heap.
	 * @return An object reference to thw value in heap.
	 */

	public Value addValue(Object value) {

		String type = "";
		// Unicode strings are stored as PyString so both kinds match as the same base type.
		if (value instanceof PyUnicode) {
			value = new PyString(value.toString());
		}

		if (value instanceof PyObject) {
			type = ((PyObject) value).__getattr__("__class__").__getattr__("__name__").toString();
		}

		// Check if the exception is already declared in the stack and return the old exception.
		if (value instanceof PyException) {
			for (int i = 0; i < values.size(); i++) {
				Object o = values.get(i);
				if (o == value || ((PyException) value).value == o) {
					return new Value(o, i);
				}
				if (o instanceof PyException && value instanceof PyException
						&& ((PyException) o).value == ((PyException) value).value) {
					return new Value(o, i);
				}

			}
		}

		// Values of base types are matched by equality and type instead of identity.

		boolean searched = false;

		// Base-type values share an id when equal and of the same Python type name. Equal values
		// of different types stay separate.
		for (String s: ProgrammingLanguage.baseTypes) {
			if (s.equals(type)) {
				for (int i = 0; i < values.size(); i++) {
					String t = "";
					if (values.get(i) instanceof PyObject) {
						t = ((PyObject) values.get(i)).__getattr__("__class__").__getattr__("__name__").toString();
						if (value.equals(values.get(i)) && t.equals(type)) {
							return new Value(values.get(i), i);
						}

					}

				}
				// For base types the identity search below is skipped. An unmatched value is
				// always added as new.
				searched = true;
				break;
			}
		}

		// If the value is not of a base type, look for the identical object.
		if (!searched) {
			for (int i = 0; i < values.size(); i++) {
				if (values.get(i) == value) {
					return new Value(values.get(i), i);
				}
			}
		}

		// The new id is its index. The controller must be set, because the creation line is read
		// from its state.
		values.add(value);

		// No similar value found, create a new value.
		int i = values.size() - 1;
		createdInLine.put(i, controller.getState().getLine());
		sendMessageToListeners(new ActionEvent(value, 0, "add"));
		return new Value(value, i);
	}

	/**
	 * Remove all values from the heap.
	 */

	public void clear() {
		// Only values are emptied. Ids restart from 0, while createdInLine, classIds and
		// initialized instances are kept.
		values.clear(); // Functions and classes have been defined by this code, so they should still remain
	}

	/**
	 * Get the Class instance with the given name from the heap.
	 * 
	 * @param name The name of the requested class.
	 * @return Class instance with the given name or null if it cannot be found.
	 */

	public Class getClassByName(String name) {
		for (Class c: classes) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;

	}

	/**
	 * Return a list containing all classes in the heap.
	 * 
	 * @return All classes in the heap.
	 */

	public ArrayList<Class> getClasses() {
		// The returned list is a copy, so changes to it do not affect the heap.
		return new ArrayList<Class>(classes);
	}

	/**
	 * Get the function with matching name and parameter count.
	 * 
	 * @param name The name of the requested function call.
	 * @param parameterCount The parameter count of this function call.
	 * @return The matching function or null if it does not exist in the heap.
	 */

	public Function getFunctionByName(String name, int parameterCount) {

		// The first matching function wins. A variable-length or optional-parameter function is
		// returned as a copy resized to the requested count. Any other function is returned as the
		// shared instance.
		for (Function f: functions) {
			if (f.getName().equals(name)
					&& (f.getParameterCount() == parameterCount || f.isVariableLength() || f.getOptionalParameterCount() > 0)) {
				// Give a new copy of the function, if it can be repeated, i.e. takes variable length arguments.
				if (f.isVariableLength() || f.getOptionalParameterCount() > 0) {
					Function newFunction = f.makeCopy(null);
					newFunction.setParamCount(parameterCount);
					return newFunction;
				}

				else {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Get the function with matching name and parameter count.
	 * 
	 * @param name The name of the requested function call.
	 * @param parameterCount The parameter count of this function call.
	 * @return The matching function or null if it does not exist in the heap.
	 */

	public Function getFunctionByName(String name, String parameterCount) {
		// A non-numeric count throws NumberFormatException.
		return getFunctionByName(name, Integer.valueOf(parameterCount));
	}

	/**
	 * Get all functions in this heap.
	 * 
	 * @return All functions in this heap in an ArrayList.
	 */

	public ArrayList<Function> getFunctions() {
		return new ArrayList<Function>(functions);
	}

	/**
	 * Get the ID of a given object in the values array.
	 * 
	 * @param o The given object.
	 * @return The index of the object in the array or -1 if the object cannot be found.
	 */

	public int getId(Object o) {

		String type = "";
		if (o instanceof PyUnicode) {
			o = new PyString(o.toString());
		}

		if (o instanceof PyObject) {
			type = ((PyObject) o).__getattr__("__class__").__getattr__("__name__").toString();
		}

		// This matches the same way addValue does. A base-type value with no equal match still
		// falls through to the identity search.
		for (String s: ProgrammingLanguage.baseTypes) {
			if (s.equals(type)) {
				for (int i = 0; i < values.size(); i++) {
					String t = "";
					if (values.get(i) instanceof PyObject) {
						t = ((PyObject) values.get(i)).__getattr__("__class__").__getattr__("__name__").toString();
						if (o.equals(values.get(i)) && t.equals(type)) {
							return i;
						}
					}

				}
			}
		}

		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == o) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get ID of a value from class id map using the given key.
	 * 
	 * @param key The key for the wanted id.
	 * @return The id corresponding to the key.
	 */

	public int getIdByKey(String key) {
		// An unknown key makes get return null, and unboxing it throws NullPointerException.
		key = key.replace("@", "");
		return classIds.get(Integer.valueOf(key));
	}

	/**
	 * Return the line number where the given ID was created.
	 * 
	 * @param id ID to be searched for the line number.
	 * @return Line number or -1 if the ID is not in the array.
	 */

	public int getLineNumberForValue(int id) {

		if (createdInLine.containsKey(id)) {
			return createdInLine.get(id);
		}
		else {
			return -1;
		}

	}

	/**
	 * Get a copy of the function with a given name and parameter count from the program class heap.
	 * 
	 * @param className The name of the class this function is defined in.
	 * @param functionName The name of the function.
	 * @param parameterCount The number of the parameters in the function.
	 * @return The function or null, if it cannot be found.
	 */

	public Function getMethodByName(String className, String functionName, int parameterCount) {

		for (Class c: classes) {
			if (c.getName().equals(className)) {
				for (Function f: c.getMethods()) {
					// Methods are copied using makeCopy, because they can be repeated in the evaluation
					// (and must be evaluated many times if they use variable length arguments).
					if (f.getName().equals(functionName)
							&& (f.getParameterCount() == parameterCount || f.getOptionalParameterCount() > 0 || f.isVariableLength())) {
						// Methods are always returned as copies resized to the requested count.
						Function newFunction = f.makeCopy(null);
						newFunction.setParamCount(parameterCount);
						return newFunction;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get all methods from all classes in the heap.
	 * 
	 * @return All methods from all classes in the heap.
	 */

	public ArrayList<Function> getMethods() {
		ArrayList<Function> methods = new ArrayList<Function>();
		for (Class c: classes) {
			for (Function f: c.getMethods()) {
				methods.add(f);
			}
		}
		return methods;
	}

	/**
	 * Get the ID which should be assigned to the next value added to the heap.
	 * 
	 * @return Next id to be assigned.
	 */

	public int getNextId() {
		// Removed values leave null in their slots, so the list never shrinks.
		return values.size();
	}

	/**
	 * Get a value corresponding to the given string representation. If none is found, a new one is created.
	 * 
	 * @param s A string representation of a value.
	 * @return A matching existing value, or a newly created one.
	 */

	public Value getValue(String s) {

		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				continue;
			}
			// A string matches its quoted form with newlines escaped. For example, a\nb matches
			// "'a\\nb'".
			if (values.get(i) instanceof PyString) {
				if (("'" + values.get(i).toString().replace("\n", "\\n") + "'")
						.equals(s)) {
					return new Value(values.get(i), i);
				}
			}
			// With the string wrapper, single quotes in s are compared as double quotes.
			if (ProgrammingLanguage.useStringWrapper && (values.get(i) instanceof PyObject)) {
				if (((PyObject) values.get(i)).__str__().toString().replace("\n", "\\n")
						.equals(s.replace("'", "\""))) {
					return new Value(values.get(i), i);
				}
			}

			if (values.get(i).toString().equals(s)
					&& !(values.get(i) instanceof PyString)) {
				return new Value(values.get(i), i);
			}
		}

		// If no value was found, try creating one and adding it.

		Action a = new Action("dummy", false, "", s, null);
		a.changeValue(a.getValue().replace("\n", "\\n"));
		// Inner quotes are escaped before evaluation. For example, 'it's' becomes 'it\'s'.
		// Literals of length 2 or less, such as '', are left as they are.
		if (a.getValue().startsWith("'") && a.getValue().length() > 2) {
			a.changeValue(("'" + a.getValue().substring(1, a.getValue().length() - 1).replace("'", "\\'") + "'"));
		}
		if (a.getValue().startsWith("\"") && a.getValue().length() > 2) {
			a.changeValue(("\"" + a.getValue().substring(1, a.getValue().length() - 1).replace("\"", "\\\"") + "\""));
		}

		// The result goes through addValue, so an existing equal value is reused.
		return addValue(controller.getInterpreter().eval(a.getValue()));

	}

	/**
	 * Get a value from the values array using an id representation as a string.
	 * 
	 * @param s The string representation of the value id.
	 * @return The value with the corresponding id or null if value cannot be found.
	 */

	public Value getValueById(String s) {
		int id = 0;
		if (s.startsWith("@")) {
			s = s.replace("@", "");
			// An id starting with "@" is a key and is looked up in the class id map.
			id = classIds.get(Integer.valueOf(s));
		}
		else {
			id = Integer.valueOf(s);
		}
		// An id past the end returns null. A removed id returns a Value holding null.
		if (id >= values.size()) {
			return null;
		}
		return new Value(values.get(id), id);
	}

	/**
	 * Get all values in heap.
	 * 
	 * @return All values in heap.
	 */

	public ArrayList<Object> getValues() {
		return new ArrayList<Object>(values);
	}

	/**
	 * Inform the heap that an instance with the given id has been initialized.
	 * 
	 * @param classId The id of the initialized class.
	 */

	public void instanceInitialized(int classId) {
		initializedClassInstances.add(classId);
		sendMessageToListeners(new ActionEvent(classId, 0, "initialized"));
	}

	/**
	 * Is this heap state of the model execution cleaned, i.e. dead values removed from var stacks.
	 * 
	 * @return True if this heap state is cleaned, false otherwise.
	 */

	public boolean isCleaned() {
		return cleaned;
	}

	/**
	 * Check if a class instance with the given id has been initialized.
	 * 
	 * @param classId The id of the checked instance.
	 * @return True if the instance has been initialized, false otherwise.
	 */

	public boolean isInstanceInitialized(int classId) {
		return initializedClassInstances.contains(classId);
	}

	/**
	 * Remove the given function from the heap.
	 * 
	 * @param f A function to be removed from the heap.
	 */

	public void removeFunction(Function f) {
		functions.remove(f);
	}

	/**
	 * Remove the value with the given id from the value array. Values are set to null, so the other values indices
	 * don't change and the removed value can perhaps be reused later.
	 * 
	 * @param id The id of the value.
	 */

	public void removeValue(int id) {
		values.set(id, null);
	}

	/**
	 * Remove the given value from the value array. Like removeValue(int), its slot is set to null.
	 * 
	 * @param value Value to be removed.
	 */

	public void removeValue(Object value) {
		// The first equal value is set to null, as removeValue(int) does, so the ids of the later
		// values don't change.
		int id = values.indexOf(value);
		if (id >= 0) {
			values.set(id, null);
		}
	}

	/**
	 * Replace the value with the given id with the given new value.
	 * 
	 * @param id The id of the replaced value.
	 * @param newValue The new value for this id.
	 */

	public void replaceValue(int id, Object newValue) {
		values.set(id, newValue);
	}

	/**
	 * Replace the old value with the new one in the values table.
	 * 
	 * @param old The old value to be replaced.
	 * @param newValue The new value to se set.
	 */

	public void replaceValue(Object old, Object newValue) {
		// Replacement is by identity, and every slot holding the old object is replaced.
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == old) {
				values.set(i, newValue);
			}
		}
	}

	/**
	 * Reset the cleaned field after the state has been cleaned.
	 */

	public void resetCleaned() {
		this.cleaned = false;

	}

	/**
	 * Set that this state has been cleaned.
	 */

	public void setCleaned() {
		this.cleaned = true;
	}

	/**
	 * Set the controller controlling the execution of the model.
	 * 
	 * @param controller The controller controlling the model program.
	 */

	public void setController(Controller controller) {
		// The controller field is transient, so it has to be set again after deserialization
		// before values are added.
		this.controller = controller;

	}

}
