package privalor;

import org.python.core.PyException;
import org.python.core.PyObject;

/**
 * An exception raised by the program, shown as a value in the evaluation area. The wrapped object
 * is the exception instance; the exception name and message are kept as text.
 */
public class Error extends Value {

	/* Name of the exception class, for example ZeroDivisionError. */
	private String errorType;

	/* Message of the exception. */
	private String errorValue;

	/**
	 * Constructor for Error.
	 * 
	 * @param exception The exception raised by the interpreter.
	 * @param id The heap id of the exception.
	 */
	public Error(PyException exception, int id) {
		// normalizedValue runs inside the super call because the super call must come first. The
		// fields below therefore read the already normalised value.
		super(normalizedValue(exception), id);
		// The name comes from the exception type's __name__ attribute, for example
		// "ZeroDivisionError".
		errorType = exception.type.__getattr__("__name__").toString();
		errorValue = exception.value.__str__().toString();
	}

	/**
	 * Makes the exception hold an instance of its exception class as its value.
	 * 
	 * @param exception The exception.
	 * @return The exception instance.
	 */
	private static PyObject normalizedValue(PyException exception) {
		// This changes the passed exception in place, so the caller's PyException also holds the
		// instance afterwards.
		exception.normalize();
		return exception.value;
	}

	/**
	 * Returns the name of the exception class, for example ZeroDivisionError or NameError.
	 * 
	 * @return The exception name.
	 */
	public String getErrorType() {
		return errorType;
	}

	/**
	 * Returns the message of the exception.
	 * 
	 * @return The message.
	 */
	public String getErrorValue() {
		return errorValue;
	}

	/**
	 * Returns the name of the exception class.
	 */
	@Override
	public String toString() {
		return errorType;
	}

	/**
	 * Returns the message of the exception.
	 * 
	 * @return The message.
	 */
	@Override
	public String toRawString() {
		return errorValue;
	}
}
