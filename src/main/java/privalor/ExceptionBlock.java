package privalor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One try statement of the program: the lines of its try body, its except handlers, its else
 * block and the line where execution continues after the statement. The parser creates these and
 * the automation uses them to find the handler of a raised exception.
 */
public class ExceptionBlock implements Serializable {

	/**
	 * One except clause of a try statement.
	 */
	public static class Handler implements Serializable {

		/* Names of the exception classes handled, null for a bare except. */
		private String[] types;

		/* The name the exception is bound to ("except E as e"), null if none. */
		private String asName;

		/* The line of the except clause. */
		private int line;

		/* The first line of the handler body. */
		private int bodyFirst;

		/* The last line of the handler body. */
		private int bodyLast;

		/**
		 * Constructor for Handler.
		 * 
		 * @param types Names of the exception classes handled, or null for a bare except.
		 * @param asName The name the exception is bound to, or null.
		 * @param line The line of the except clause.
		 * @param bodyFirst The first line of the handler body.
		 * @param bodyLast The last line of the handler body.
		 */
		public Handler(String[] types, String asName, int line, int bodyFirst, int bodyLast) {
			// The array is stored as given, not copied, and getTypes returns this same array.
			this.types = types;
			this.asName = asName;
			this.line = line;
			this.bodyFirst = bodyFirst;
			this.bodyLast = bodyLast;
		}

		/**
		 * Returns the name the exception is bound to.
		 * 
		 * @return The name, or null if none.
		 */
		public String getAsName() {
			return asName;
		}

		/**
		 * Returns the first line of the handler body.
		 * 
		 * @return The line number.
		 */
		public int getBodyFirst() {
			return bodyFirst;
		}

		/**
		 * Returns the last line of the handler body.
		 * 
		 * @return The line number.
		 */
		public int getBodyLast() {
			return bodyLast;
		}

		/**
		 * Returns the line of the except clause.
		 * 
		 * @return The line number.
		 */
		public int getLine() {
			return line;
		}

		/**
		 * Returns the names of the exception classes handled.
		 * 
		 * @return The class names, or null for a bare except.
		 */
		public String[] getTypes() {
			// This is the stored array itself, so changing it changes the handler.
			return types;
		}
	}

	/* The line of the try statement. */
	private int tryLine;

	/* The first line of the try body. */
	private int bodyFirst;

	/* The last line of the try body. */
	private int bodyLast;

	/* The first line of the else block, -1 if there is none. */
	private int elseFirst;

	/* The line where execution continues after the try statement. */
	private int continuation;

	/* The except clauses in source order. */
	private ArrayList<Handler> handlers;

	/**
	 * Constructor for ExceptionBlock.
	 * 
	 * @param tryLine The line of the try statement.
	 * @param bodyFirst The first line of the try body.
	 * @param bodyLast The last line of the try body.
	 * @param elseFirst The first line of the else block, or -1 if there is none.
	 * @param continuation The line where execution continues after the try statement.
	 */
	public ExceptionBlock(int tryLine, int bodyFirst, int bodyLast, int elseFirst, int continuation) {
		this.tryLine = tryLine;
		this.bodyFirst = bodyFirst;
		this.bodyLast = bodyLast;
		// -1 marks a missing else block. Check for it before using the value as a line.
		this.elseFirst = elseFirst;
		this.continuation = continuation;
		// Python tests except clauses in source order and the first match wins, so handlers must
		// be added in that order.
		handlers = new ArrayList<Handler>();
	}

	/**
	 * Adds an except clause after the ones already added.
	 * 
	 * @param handler The except clause.
	 */
	public void addHandler(Handler handler) {
		// Order and duplicates are not checked. The caller adds the clauses in source order.
		handlers.add(handler);
	}

	/**
	 * Returns the first line of the try body.
	 * 
	 * @return The line number.
	 */
	public int getBodyFirst() {
		return bodyFirst;
	}

	/**
	 * Returns the last line of the try body.
	 * 
	 * @return The line number.
	 */
	public int getBodyLast() {
		return bodyLast;
	}

	/**
	 * Returns the line where execution continues after the try statement.
	 * 
	 * @return The line number.
	 */
	public int getContinuation() {
		return continuation;
	}

	/**
	 * Returns the first line of the else block.
	 * 
	 * @return The line number, or -1 if there is no else block.
	 */
	public int getElseFirst() {
		return elseFirst;
	}

	/**
	 * Returns the except clauses.
	 * 
	 * @return The except clauses in source order.
	 */
	public ArrayList<Handler> getHandlers() {
		// The list is a copy, but the Handler objects in it are shared.
		return new ArrayList<Handler>(handlers);
	}

	/**
	 * Returns the line of the try statement.
	 * 
	 * @return The line number.
	 */
	public int getTryLine() {
		return tryLine;
	}
}
