package privalor;

import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyUnicode;

import privalor.languages.ProgrammingLanguage;

/**
 * A value of the program: a Jython object and its id in the heap. The id is the index of the
 * object in the heap, -1 for a temporary value that is not in the heap and -9 for the void result
 * of a function. The wrapped object is usually a PyObject, but it may also be a PyException stored
 * in the heap, a plain Java object or null (a removed heap value).
 */
public class Value extends LanguageElement {

	/* The wrapped object. */
	private Object value;

	/* The id of the value in the heap. */
	private int id;

	/* Is this the result of a function that returns nothing? */
	private boolean isVoid;

	/**
	 * Constructor for Value.
	 * 
	 * @param value The wrapped object.
	 * @param id The id of the object in the heap, or a negative id for values not in the heap.
	 */
	public Value(Object value, int id) {
		this.value = value;
		this.id = id;
	}

	/**
	 * Changes the id of this value.
	 * 
	 * @param id The new id.
	 */
	public void changeId(int id) {
		this.id = id;
	}

	/**
	 * Returns the id of this value in the heap.
	 * 
	 * @return The id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the name of the type of this value: the Python class name of a PyObject (for
	 * example int, str, list, NoneType or the name of a user class), the exception name of a
	 * PyException, and NoneType for null.
	 * 
	 * @return The type name, never null.
	 */
	public String getTypeName() {
		// Null is checked first, so the getClass call at the end never sees null.
		if (value == null) {
			return "NoneType";
		}
		if (value instanceof PyObject) {
			// This reads the Python class name, so user classes give their own name instead of a
			// Jython Java class name.
			return ((PyObject) value).__getattr__("__class__").__getattr__("__name__").toString();
		}
		if (value instanceof PyException) {
			// A PyException is not a PyObject, so its name comes from the exception class it
			// holds.
			return ((PyException) value).type.__getattr__("__name__").toString();
		}
		if (value instanceof String) {
			return "str";
		}
		if (value instanceof Boolean) {
			return "bool";
		}
		// Any other Java object gives its Java class name, not a Python type name.
		return value.getClass().getSimpleName();
	}

	/**
	 * Returns the wrapped object.
	 * 
	 * @return The wrapped object.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Is this the result of a function that returns nothing?
	 * 
	 * @return True if this value is void.
	 */
	public boolean isVoid() {
		return isVoid;
	}

	/**
	 * Marks this value as the result of a function that returns nothing.
	 */
	public void setVoid() {
		isVoid = true;
	}

	/**
	 * Returns the literal text of this value. A string is quoted and its newlines are written as
	 * \n, for example 'a\nb'; any other object gives its own text, for example 3, True or
	 * [1, 'a']. Heap.getValue(String) finds the value again by this text. A PyException gives its
	 * exception name and null gives the none value of the language.
	 */
	@Override
	public String toString() {
		if (value == null) {
			return ProgrammingLanguage.noneValue;
		}
		if (value instanceof PyString || value instanceof PyUnicode) {
			// Only newlines are rewritten, so the literal stays on one line. For example, "a"
			// newline "b" gives 'a\nb'.
			return "'" + value.toString().replace("\n", "\\n") + "'";
		}
		if (value instanceof PyException) {
			return getTypeName();
		}
		return value.toString();
	}

	/**
	 * Returns the raw text of this value: a string without quotes or escapes.
	 * 
	 * @return The raw text.
	 */
	public String toRawString() {
		if (value == null) {
			return ProgrammingLanguage.noneValue;
		}
		if (value instanceof PyException) {
			// This differs from toString, which gives the exception name. Here the text is the
			// message of the exception value.
			return ((PyException) value).value.__str__().toString();
		}
		return value.toString();
	}

	/**
	 * Returns the literal text of this value for HTML texts, with &amp;, &lt; and &gt; escaped.
	 * 
	 * @return The literal text escaped for HTML.
	 */
	public String toHtmlString() {
		// The ampersand must be replaced first. Otherwise the entities made for < and > would be
		// escaped again, and "<" would come out as &amp;lt;.
		return toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns the text that print writes for this value: a string without quotes and with its
	 * real newlines, any other object as Python str gives it.
	 * 
	 * @return The printed text.
	 */
	public String toPrintString() {
		if (value == null) {
			return ProgrammingLanguage.noneValue;
		}
		if (value instanceof PyString || value instanceof PyUnicode) {
			// Strings are tested before the general PyObject branch because a PyString is also a
			// PyObject. Going through __str__ would give the same text, but keeping this order
			// stops a string from being quoted.
			return value.toString();
		}
		if (value instanceof PyObject) {
			return ((PyObject) value).__str__().toString();
		}
		if (value instanceof PyException) {
			return ((PyException) value).value.__str__().toString();
		}
		return value.toString();
	}
}
