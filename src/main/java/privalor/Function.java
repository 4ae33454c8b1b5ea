package privalor;

import java.awt.event.ActionEvent;

import privalor.languages.ProgrammingLanguage;

/**
 * This class represents single functions.
 * 
 */

public class Function extends LanguageElement {

	/* The name of the function. */
	private String name;

	/* Arguments for the function. */
	private String[] parameterNames;

	/* Expressions to be used as arguments. */
	private Expression[] parameterValues;

	/* The expression containing this function call. */
	private Expression expression;

	/* Is the call currently evaluating, i.e. is this function on the call stack? */
	private boolean isEvaluating;

	/* Is this a builtin function (or a function defined in another file) */
	private boolean builtIn;

	/* Is this an instance initializer? */
	private boolean initializer;

	/* Line number of the code invoking the function. */
	private int line;

	/* Last line number of the function call. */
	private int endLine;

	/* Is this a class method? */
	private boolean isMethod;

	/* Does this function take variable length arguments? */
	private boolean varLength;

	/* Number of optional parameters */
	private int optionalParamCount;

	/* If this is a class method, what is the name of the class. */
	private String className;

	/* Code for this function, if it is not built-in. */
	private String code;

	/* Is this a static method. */
	private boolean isStatic;

	/* Is this function a constructor call? */
	private boolean isConstructor;

	/**
	 * Constructor for Function.
	 * 
	 * @param name The name of the created function.
	 * @param parameterNames The names of arguments of the function.
	 * @param expression The expression containing this function call.
	 * @param builtIn Is this a built-in function or is it written elsewhere.
	 * @param isMethod Is this a class method.
	 * @param isStatic Is this a static method.
	 * @param varLength Does this method take variable length arguments.
	 * @param initializer Is this an instance initializer in a class.
	 * @param isConstructor Is this a constructor call.
	 * @param line The line number in the code for this function.
	 */

	public Function(String name, String[] parameterNames, Expression expression, boolean builtIn,
			boolean isMethod, boolean isStatic, boolean varLength, boolean initializer,
			boolean isConstructor, int line) {
		this.name = name;
		this.builtIn = builtIn;
		// Only the array's length is needed by createParameters below, so the slots can be created
		// before the names are filled in.
		this.parameterNames = new String[parameterNames.length];
		this.expression = expression;
		this.isEvaluating = false;
		this.line = line;
		this.isMethod = isMethod;
		this.varLength = varLength;
		this.initializer = initializer;
		this.isStatic = isStatic;
		this.isConstructor = isConstructor;

		createParameters();
		for (int i = 0; i < parameterNames.length; i++) {
			// Count optional parameters.
			if (parameterNames[i].contains("[")) {
				optionalParamCount++;
				this.varLength = true;
			}
			// Brackets are stripped from the stored name. For example, "[end]" is stored as "end"
			// and adds 1 to optionalParamCount.
			this.parameterNames[i] = parameterNames[i].replace("[", "").replace("]", "");
		}

	}

	/**
	 * Change the name of this function.
	 * 
	 * @param newName The new name.
	 */

	public void changeName(String newName) {
		name = newName;
	}

	/**
	 * Convert this function to a built-in function.
	 */

	public void convertToBuiltIn() {
		builtIn = true;
	}

	/**
	 * Create parameter slots for this function call.
	 */

	public void createParameters() {
		parameterValues = new Expression[parameterNames.length];

		for (int i = 0; i < parameterNames.length; i++) {
			parameterValues[i] = new Expression(this);
		}
	}

	/**
	 * Get a string representation of the function call for calling the corresponding Java function.
	 * 
	 * @return A string representation.
	 */

	public String getArgString() {
		// For methods, get first reference to object name and preceded argument with it.
		if (isMethod && !isStatic) {
			// Inside this branch isMethod() is always true, so this reduces to: not built-in, or
			// not named __init__. The else branch therefore handles only built-in __init__.
			if (!isMethod() || !isBuiltIn() || !name.equals("__init__")) {
				StringBuilder sb = new StringBuilder();
				// arg0 is the receiver object and the remaining arguments are numbered from 1. For
				// example, method "append" with 3 parameters gives "arg0.append(arg1, arg2)".
				sb.append(("arg0.") + getCallName() + ("("));

				for (int i = 1; i < parameterNames.length; i++) {
					if (i > 1) {
						sb.append(", ");
					}
					sb.append("arg" + i);
				}
				sb.append(")");

				return sb.toString();
			}
			else {
				// For constructor calls.
				StringBuilder sb = new StringBuilder();
				// The receiver arg0 is left out and the class name is called directly, e.g.
				// "Foo(arg1, arg2)".
				sb.append((getClassName() + ("(")));
				for (int i = 1; i < parameterNames.length; i++) {
					if (i > 1) {
						sb.append(", ");
					}
					sb.append("arg" + i);
				}
				sb.append(")");
				return sb.toString();
			}
		}
		else {
			StringBuilder sb = new StringBuilder();

			// Static calls are qualified with the class name, e.g. "Foo.bar(arg0, arg1)". All
			// parameters are numbered from 0 here because there is no receiver.
			if (!isStatic) {
				sb.append(getCallName() + ("("));
			}
			else {
				sb.append(className + ("."));
				sb.append(getCallName() + ("("));
			}
			for (int i = 0; i < parameterNames.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append("arg" + i);
			}
			sb.append(")");

			return sb.toString();
		}
	}

	/**
	 * Get the name of the class this function belongs to. This function is used only for method function calls.
	 * 
	 * @return The name of the class or null if this is not a method call.
	 */

	public String getClassName() {
		return className;
	}

	/**
	 * Get the code for this function call.
	 * 
	 * @return The code for this function call.
	 */

	public String getCode() {
		return code;
	}

	/**
	 * Get the last line number of the call.
	 * 
	 * @return The last line number of the call.
	 */

	public int getEndLine() {
		return endLine;
	}

	/**
	 * Get the expression this function call appears in.
	 * 
	 * @return The expression of the function call.
	 */

	public Expression getExpression() {
		return expression;
	}

	/**
	 * Get a string representation of the expression for using it as a header of a call frame.
	 * 
	 * @return A string representation of this expression.
	 */

	public String getExpressionAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append((getName() + ("(")));

		int j = 0;

		for (Expression parameterValue: parameterValues) {
			if (j > 0) {
				sb.append(", ");
			}
			sb.append(parameterValue.toString());
			j++;

		}
		sb.append((") "));

		return sb.toString();
	}

	/**
	 * Get the line number of this function call.
	 * 
	 * @return The line number of this call.
	 */

	public int getLine() {
		return line;
	}

	/**
	 * Get the name of this function call.
	 * 
	 * @return The name of this function call.
	 */

	public String getName() {
		return name;
	}

	/**
	 * Get a string representation of this function call name. If this is a constructor call, Java constructor name
	 * (i.e. translated name of the initializer in the original code) will be given. Otherwise the real name is
	 * returned.
	 * 
	 * @return A string representation of this function call name.
	 */

	private String getCallName() {
		// A built-in method __init__ maps to the Java name "init". Every other function keeps its
		// own name.
		if (builtIn && isMethod && name.equals("__init__")) {
			return "init";
		}
		return name;
	}

	/**
	 * Get number of optional parameters in the function call.
	 * 
	 * @return The number of optional parameters.
	 */

	public int getOptionalParameterCount() {
		return optionalParamCount;
	}

	/**
	 * Get parameter count for the function call.
	 * 
	 * @return The parameter count for this function call.
	 */

	public int getParameterCount() {
		return parameterNames.length;
	}

	/**
	 * Get the index of the given parameter in this function call.
	 * 
	 * @param e An expression assumed to be a parameter.
	 * @return The index of the expression or -1 if it is not a parameter in this function call.
	 */

	public int getParameterIndex(Expression e) {
		for (int i = 0; i < parameterValues.length; i++) {
			if (parameterValues[i] == e) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The the name of a parameter with the given index.
	 * 
	 * @param index The index of the parameter in this function call.
	 * @return The name of the given parameter.
	 */

	public String getParameterName(int index) {
		return parameterNames[index];
	}

	/**
	 * Get names of all parameters in this function call.
	 * 
	 * @return Names of all parameters.
	 */

	public String[] getParameterNames() {
		return parameterNames;
	}

	/**
	 * Get expression value of the parameter with the given index.
	 * 
	 * @param index The index of the parameter.
	 * @return The expression value of the given parameter.
	 */

	public Expression getParameterValue(int index) {
		// An index past the end returns null instead of throwing.
		if (parameterValues.length == 0 || index >= parameterValues.length) {
			return null;
		}
		else {
			return parameterValues[index];
		}
	}

	/**
	 * Get expression values of all parameters.
	 * 
	 * @return Expression values of all parameters.
	 */

	public Expression[] getParameterValues() {
		return parameterValues;
	}

	/**
	 * Is this function a built-in call, i.e. written in Java.
	 * 
	 * @return True if this function is built-in, false otherwise.
	 */

	public boolean isBuiltIn() {
		return builtIn;
	}

	/**
	 * Is this function a constructor call.
	 * 
	 * @return True if this function is a constructor call, false otherwise.
	 */

	public boolean isConstructor() {
		return isConstructor;
	}

	/**
	 * Is this function evaluated at the moment, i.e. is this function on the call stack.
	 * 
	 * @return True if this function is evaluated at the moment, false otherwise.
	 */

	public boolean isEvaluating() {
		return isEvaluating;
	}

	/**
	 * Is this function an instance initializer.
	 * 
	 * @return True if this function is instance initializer, false otherwise.
	 */

	public boolean isInitializer() {
		return initializer;
	}

	/**
	 * Is this function a class method.
	 * 
	 * @return True if this is a class method, false otherwise.
	 */

	public boolean isMethod() {
		return isMethod;
	}

	/**
	 * Is this function a static method.
	 * 
	 * @return True if the method is static, false otherwise.
	 */

	public boolean isStatic() {
		return isStatic;
	}

	/**
	 * Does this function take variable length arguments in the original code.
	 * 
	 * @return True if this function takes variable length arguments, false otherwise.
	 */

	public boolean isVariableLength() {
		return varLength;
	}

	/**
	 * Make a new copy of this function.
	 * 
	 * @param e The expression the copied function belongs to.
	 * @return A copy of this function.
	 */

	public Function makeCopy(Expression e) {
		// The copy gets its own expression and a new array of argument slots, so filling its
		// arguments leaves the original's slots untouched.
		Function newFunction = (Function) this.clone();
		newFunction.expression = e;
		newFunction.createParameters();
		newFunction.resetVisualizers();
		return newFunction;
	}

	/**
	 * Remove this function call from the expression it is a part of.
	 */

	public void remove() {
		expression.removeElement(this);
	}

	/**
	 * Replace this function call with the given value in the expression it is a part of.
	 * 
	 * @param v A value.
	 */

	public void replaceWithResult(Value v) {
		// The index must be read before removal so the result takes the call's place. A void
		// result leaves nothing in its place.
		int index = expression.getElementIndex(this);
		expression.removeElement(this);
		if (!v.isVoid()) {
			expression.addElement(v, index);
		}
	}

	/**
	 * If this is a class method call, the name of the class.
	 * 
	 * @param name The name of the class.
	 */

	public void setClassName(String name) {
		this.className = name;
	}

	/**
	 * Set the code for the function call.
	 * 
	 * @param code The code of the function call.
	 */

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Set the last line number of this function call.
	 * 
	 * @param line The last line number of this function call.
	 */

	public void setEndLine(int line) {
		this.endLine = line;
	}

	/**
	 * Set the expression this function is evaluating.
	 * 
	 * @param expression The expression which contains the function.
	 */

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * Set that this function call is currently being evaluated.
	 * 
	 * @param isEvaluating Is this function call being evaluated.
	 */

	public void setIsEvaluating(boolean isEvaluating) {
		this.isEvaluating = isEvaluating;
		if (isEvaluating) {
			// Listeners receive "evaluate" when the call goes on the stack and "update" when it
			// leaves.
			sendMessageToListeners(new ActionEvent(this, 0, "evaluate"));
		}
		else {
			sendMessageToListeners(new ActionEvent(this, 0, "update"));
		}

	}

	/**
	 * Set the parameter count of this function call.
	 * 
	 * @param count The new length of the parameters.
	 */

	public void setParamCount(int count) {
		// The original parameter names are replaced by arg1..argN and the argument slots are
		// rebuilt. For example, count 3 gives arg1, arg2, arg3. optionalParamCount is not changed.
		this.parameterNames = new String[count];
		for (int i = 0; i < count; i++) {
			this.parameterNames[i] = "arg" + (i + 1);
		}
		createParameters();
	}

	/**
	 * Set the value of the given parameter in this function call.
	 * 
	 * @param i The index of the parameter.
	 * @param value The expression value to be set.
	 */

	public void setParameter(int i, Expression value) {
		parameterValues[i] = value;
	}

	/**
	 * Set this function to be a static method.
	 */

	public void setStatic() {
		this.isStatic = true;
		// One parameter is dropped and the rest are renamed from arg1. For example, 3 parameters
		// become arg1, arg2. There must be at least one parameter, otherwise the array size is
		// negative.
		this.parameterNames = new String[parameterNames.length - 1];
		for (int i = 1; i <= parameterNames.length; i++) {
			this.parameterNames[i - 1] = "arg" + i;
		}
		createParameters();
	}

	/**
	 * Set that this function call takes variable length arguments.
	 */
	public void setVariableLength() {
		varLength = true;
		// A set class name makes "self" the first placeholder. The argument slots are not rebuilt
		// here.
		if (className != null) {
			parameterNames = new String[] { "self", "arg1", "..." };
		}
		else {
			parameterNames = new String[] { "arg1", "..." };
		}
	}

	/**
	 * A string representation of this function call.
	 */

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// An array constructor shows one dimension fewer than its parameter count. For example,
		// "int[]" with 3 parameters prints "int[dim1][dim2]".
		if (isConstructor && name.endsWith("[]")) {
			sb.append(name.replace("[]", ""));
			for (int i = 0; i < getParameterCount() - 1; i++) {
				sb.append(("[dim" + (i + 1) + "]"));
			}
			return sb.toString();
		}

		// "static " is shown for every static call except println on PrintStream when
		// usePrintStream is set.
		if (isStatic && (!ProgrammingLanguage.usePrintStream || className == null || !className.equals("PrintStream") || !name
				.equals("println"))) {
			sb.append(("static "));
		}

		// When print is not a function it prints as a statement, "print a", with no parentheses.
		// The closing parenthesis below follows the same rule.
		if (name.equals("print") && !ProgrammingLanguage.printIsFunction) {
			sb.append((name + (" ")));
		}
		else {
			sb.append((name + ("(")));
		}

		int counter = 0;
		int i = 0;
		int paramStart = 0;

		// The receiver parameter is hidden for instance methods when the language does not show
		// self.
		if (!ProgrammingLanguage.selfAsParameter && isMethod && !isStatic) {
			paramStart++;
		}

		for (i = paramStart; i < parameterNames.length; i++) {
			if (i > paramStart) {
				sb.append(", ");
			}

			// The last optionalParamCount parameters each open a bracket, and all the brackets
			// close at the end. For example, a, b, c with 2 optional gives "f(a, [b, [c]])".
			if (i >= parameterNames.length - optionalParamCount) {
				sb.append(("["));
				counter++;
			}
			sb.append(parameterNames[i]);

		}
		for (i = 0; i < counter; i++) {
			sb.append(("]"));
		}

		if (!name.equals("print") || ProgrammingLanguage.printIsFunction) {
			sb.append((")"));
		}

		return sb.toString();
	}
}
