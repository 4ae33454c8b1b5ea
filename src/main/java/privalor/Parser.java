package privalor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;

import org.python.antlr.PythonTree;
import org.python.antlr.ast.Assign;
import org.python.antlr.ast.Attribute;
import org.python.antlr.ast.AugAssign;
import org.python.antlr.ast.BinOp;
import org.python.antlr.ast.BoolOp;
import org.python.antlr.ast.Break;
import org.python.antlr.ast.Call;
import org.python.antlr.ast.ClassDef;
import org.python.antlr.ast.Compare;
import org.python.antlr.ast.Continue;
import org.python.antlr.ast.Dict;
import org.python.antlr.ast.ExceptHandler;
import org.python.antlr.ast.Expr;
import org.python.antlr.ast.For;
import org.python.antlr.ast.FunctionDef;
import org.python.antlr.ast.If;
import org.python.antlr.ast.Index;
import org.python.antlr.ast.Name;
import org.python.antlr.ast.Num;
import org.python.antlr.ast.Pass;
import org.python.antlr.ast.Print;
import org.python.antlr.ast.Raise;
import org.python.antlr.ast.Return;
import org.python.antlr.ast.Slice;
import org.python.antlr.ast.Str;
import org.python.antlr.ast.Subscript;
import org.python.antlr.ast.TryExcept;
import org.python.antlr.ast.Tuple;
import org.python.antlr.ast.UnaryOp;
import org.python.antlr.ast.VisitorBase;
import org.python.antlr.ast.While;
import org.python.antlr.ast.boolopType;
import org.python.antlr.ast.cmpopType;
import org.python.antlr.ast.expr_contextType;
import org.python.antlr.ast.operatorType;
import org.python.antlr.ast.unaryopType;
import org.python.antlr.base.excepthandler;
import org.python.antlr.base.expr;
import org.python.antlr.base.mod;
import org.python.antlr.base.slice;
import org.python.antlr.base.stmt;
import org.python.core.CodeFlag;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyUnicode;

import privalor.languages.ProgrammingLanguage;

/**
 * Parses the user's Python program with Jython's parser and builds the model program: the
 * expected actions of every line, the user functions, methods and classes, the variable names,
 * the try/except blocks, the built-in functions and classes of the heap, the user classes of the
 * interpreter and, for a new program, the module stack frame and the first jump of the
 * automation. Constructs that the model cannot show are rejected with the line number.
 */
public class Parser {

	/* Continuation marker: the statement ends the function body, so it returns implicitly. */
	private static final int IMPLICIT_RETURN = -1;

	/* Continuation marker: the next statement is on the same line, so no jump is needed. */
	private static final int SAME_LINE = -2;

	/* The controller whose model is filled. */
	private Controller controller;

	/* Lines of the shown code, used as the code of functions and methods. */
	private String[] visibleLines;

	/* Line of the first statement. */
	private int firstLine;

	/* Last line of the code; the program ends with a jump to the line after it. */
	private int lastLine;

	/* Model actions per line. */
	private HashMap<Integer, ArrayList<Action>> actions = new HashMap<Integer, ArrayList<Action>>();

	/* Names of the functions defined outside classes and functions. */
	private HashSet<String> userFunctions = new HashSet<String>();

	/* Class definitions by class name. */
	private LinkedHashMap<String, ClassDef> userClasses = new LinkedHashMap<String, ClassDef>();

	/* Names that the program assigns (variables, parameters, loop and exception names). */
	private HashSet<String> storedNames = new HashSet<String>();

	/* Function and method descriptions for the controller. */
	private ArrayList<Function> functions = new ArrayList<Function>();
	private ArrayList<Function> methods = new ArrayList<Function>();

	/* Variable names for autocomplete. */
	private LinkedHashSet<String> varnames = new LinkedHashSet<String>();

	/* The try statements, inner ones first. */
	private ArrayList<ExceptionBlock> exceptionBlocks = new ArrayList<ExceptionBlock>();

	/* Built-in functions called, with the argument counts used. */
	private LinkedHashMap<String, TreeSet<Integer>> builtInFunctions = new LinkedHashMap<String, TreeSet<Integer>>();

	/* Methods called on values, with the argument count (receiver included) of the first call. */
	private LinkedHashMap<String, Integer> calledMethods = new LinkedHashMap<String, Integer>();

	/* Literal values of the program as Python source. */
	private LinkedHashSet<String> literals = new LinkedHashSet<String>();

	/* Counter for the "@k" keys of the created instances. */
	private int keyCounter = 0;

	/**
	 * Where the statements being translated are: in a class body, in a function and in a loop.
	 */
	private static class Context {
		String className;
		FunctionDef function;
		boolean isInit;
		/**
		 * First parameter of the method, or null for a static method.
		 */
		String selfName;
		/**
		 * -1 when the statements are not in a loop.
		 */
		int loopLine = -1;
		/**
		 * Where a break goes: a line, or IMPLICIT_RETURN.
		 */
		int loopContinuation;
		/**
		 * Names assigned directly in the class body. Copies share the same set.
		 */
		HashSet<String> statics;

		/**
		 * Shallow copy: statics is shared with the original.
		 */
		Context copy() {
			Context c = new Context();
			c.className = className;
			c.function = function;
			c.isInit = isInit;
			c.selfName = selfName;
			c.loopLine = loopLine;
			c.loopContinuation = loopContinuation;
			c.statics = statics;
			return c;
		}
	}

	/**
	 * A syntax error or an unsupported construct, with its 1-based line.
	 */
	private static class ParsingException extends Exception {
		private static final long serialVersionUID = 1L;
		private final int line;

		ParsingException(int line, String message) {
			super(message);
			this.line = line;
		}
	}

	/**
	 * Parses the program and, unless only a check is asked, fills the controller's model and
	 * prepares the run.
	 *
	 * @param code the executed code
	 * @param visibleCode the shown code (line by line the same lines), or null to use the code
	 * @param controller the controller to fill
	 * @param hiddenCode lines executed after the code but never shown, or null
	 * @param startupParameter arguments of a startup method; Python programs have none, so it is
	 *            not used
	 * @param append interactive mode: the code ends with new commands whose lines are added to
	 *            the model of a started program
	 * @param checkOnly only check that the code parses and is supported, change nothing
	 * @throws Exception on a syntax error or an unsupported construct, with the line in the
	 *             message
	 */
	public Parser(String code, String visibleCode, Controller controller, String hiddenCode,
			String startupParameter, boolean append, boolean checkOnly) throws Exception {
		this.controller = controller;
		// "\r" is removed so that only "\n" splits lines and line numbers match the parser's. The
		// hidden code is appended without a separator.
		String fullCode = code.replace("\r", "") + (hiddenCode == null ? "" : hiddenCode.replace("\r", ""));
		String shown = (visibleCode == null ? code : visibleCode).replace("\r", "")
				+ (hiddenCode == null ? "" : hiddenCode.replace("\r", ""));
		// The limit -1 keeps trailing empty lines, so the array index plus one is the line number.
		visibleLines = shown.split("\n", -1);

		String[] codeLines = fullCode.split("\n", -1);
		lastLine = codeLines.length;
		// Trailing blank lines are not counted. The jump to lastLine + 1 that ends the program
		// then comes right after the last line with text.
		while (lastLine > 0 && codeLines[lastLine - 1].trim().length() == 0) {
			lastLine--;
		}

		java.util.List<stmt> body = parse(fullCode);
		// An empty program starts at its end line, lastLine + 1.
		firstLine = body.isEmpty() ? lastLine + 1 : lineOf(body.get(0));

		// Functions, classes and assigned names are collected before any translation. A call or a
		// name may then refer to a definition that comes later in the code, and it is still
		// translated the same way.
		collectDefinitions(body);
		collectStoredNames(body);
		Context context = new Context();
		generateBlock(body, context, lastLine + 1);

		// A check translates everything, so unsupported constructs are found, but it leaves the
		// controller untouched. Because classes are not defined in the interpreter during a check,
		// an unknown base class is reported only by a full parse.
		if (checkOnly) {
			return;
		}

		boolean started = append && controller.isParsed;
		// The old class names are copied before controller.classes is cleared further down. The
		// copy tells which classes the interpreter already has.
		HashSet<String> oldClasses = new HashSet<String>(controller.classes);
		for (ClassDef classDef : userClasses.values()) {
			// In a started program, only classes that are new to it are defined in the
			// interpreter.
			if (!started || !oldClasses.contains(classDef.getInternalName())) {
				defineClassInInterpreter(classDef);
			}
		}

		int firstNewLine = lastLine + 1;
		if (started) {
			// Lines before the current line keep their model; the rest comes from this parse.
			int currentLine = Math.max(1, controller.getState().getLine());
			// Actions of lines already executed stay as they were. Lines from the current one on
			// come from this parse.
			HashMap<Integer, ArrayList<Action>> merged = new HashMap<Integer, ArrayList<Action>>();
			for (int line = 1; line < currentLine; line++) {
				ArrayList<Action> old = controller.getActionSequence(line);
				if (!old.isEmpty()) {
					merged.put(line, old);
				}
			}
			for (Integer line : actions.keySet()) {
				if (line >= currentLine) {
					merged.put(line, actions.get(line));
				}
			}
			controller.setActions(merged);
			// The automation goes on at the first top-level statement at or after the current
			// line. With none, it goes to lastLine + 1, the end.
			for (stmt s : body) {
				if (lineOf(s) >= currentLine) {
					firstNewLine = lineOf(s);
					break;
				}
			}
		} else {
			controller.setActions(actions);
		}

		controller.functions.clear();
		controller.functions.addAll(functions);
		controller.methods.clear();
		controller.methods.addAll(methods);
		controller.classes.clear();
		controller.classes.addAll(userClasses.keySet());
		controller.varnames.clear();
		controller.varnames.addAll(varnames);
		controller.setExceptionBlocks(exceptionBlocks);

		addBuiltIns();
		// Unless values are created when needed, every literal of the program is created on the
		// heap before the run.
		if (!controller.getSettings().createValuesWhenNeeded) {
			for (String literal : literals) {
				controller.getState().getHeap().getValue(literal);
			}
		}

		if (started) {
			controller.getAutomation().codeAppended(firstNewLine);
		} else {
			// The module frame is created with actionMadeByUser off, and the flag is restored
			// afterwards.
			boolean madeByUser = controller.actionMadeByUser;
			controller.actionMadeByUser = false;
			controller.createNewStackFrame(Utils.getTranslatedString("parser.module_frame"), null);
			controller.actionMadeByUser = madeByUser;
			controller.isParsed = true;
			controller.getAutomation().start(firstLine);
		}
	}

	/**
	 * Returns the line of the first statement of the program (the target of the first jump).
	 *
	 * @return 1-based line number
	 */
	public int getFirstLine() {
		return firstLine;
	}

	/**
	 * Returns the line of an exception thrown by the parser.
	 *
	 * @param e exception thrown when parsing
	 * @return the 1-based line, or -1 if the exception tells no line
	 */
	public static int getErrorLine(Exception e) {
		if (e instanceof ParsingException) {
			return ((ParsingException) e).line;
		}
		if (e instanceof PyException) {
			return syntaxErrorLine((PyException) e);
		}
		return -1;
	}

	/* Line of a Jython syntax error, or -1. */
	private static int syntaxErrorLine(PyException e) {
		try {
			// normalize makes value the exception instance that holds lineno.
			e.normalize();
			PyObject line = e.value.__findattr__("lineno");
			if (line != null) {
				return line.asInt();
			}
		} catch (Exception ex) {
			// The exception tells no line.
		}
		return -1;
	}

	/* Parses the code into the statements of the module. */
	private java.util.List<stmt> parse(String code) throws ParsingException {
		CompilerFlags flags = new CompilerFlags();
		if (ProgrammingLanguage.printIsFunction) {
			flags.setFlag(CodeFlag.CO_FUTURE_PRINT_FUNCTION);
		}
		try {
			mod module = ParserFacade.parse(code, CompileMode.exec, "<string>", flags);
			// In exec mode the parser returns a Module.
			return ((org.python.antlr.ast.Module) module).getInternalBody();
		} catch (PyException e) {
			int line = syntaxErrorLine(e);
			// Falls back to the whole exception value when it has no msg, and to "" when there is
			// no value.
			String message = e.value == null ? "" : e.value.__findattr__("msg") == null
					? e.value.toString() : e.value.__findattr__("msg").toString();
			throw new ParsingException(line, MessageFormat.format(Utils.getTranslatedString("parser.syntax_error"),
					String.valueOf(line), message));
		}
	}

	/* Exception for a construct the model does not support. */
	private static ParsingException unsupported(PythonTree node, String construct) {
		return new ParsingException(node.getLineno(), MessageFormat.format(Utils.getTranslatedString("parser.unsupported"),
				String.valueOf(node.getLineno()), construct));
	}

	/* The line of a statement; a decorated definition is on the line of its name. */
	private static int lineOf(stmt s) {
		if (s instanceof FunctionDef && !((FunctionDef) s).getInternalDecorator_list().isEmpty()) {
			return ((FunctionDef) s).getInternalNameNode().getLineno();
		}
		return s.getLineno();
	}

	/* The last line that a node or any of its parts is on. */
	private static int lastLineOf(PythonTree node) throws Exception {
		// Starts at the node's own line and takes the maximum line of every node below it.
		final int[] max = new int[]{node.getLineno()};
		node.traverse(new VisitorBase<Object>() {
			@Override
			protected Object unhandled_node(PythonTree n) throws Exception {
				return null;
			}

			@Override
			public void traverse(PythonTree n) throws Exception {
				max[0] = Math.max(max[0], n.getLineno());
				n.traverse(this);
			}
		});
		return max[0];
	}

	/* The last line of a block of statements. */
	private static int lastLineOf(java.util.List<stmt> block) throws Exception {
		// An empty block gives 0.
		int max = 0;
		for (stmt s : block) {
			max = Math.max(max, lastLineOf(s));
		}
		return max;
	}

	/* Finds the user functions and classes defined outside functions and classes. */
	private void collectDefinitions(java.util.List<stmt> block) {
		// Only definitions outside functions and classes are collected, including those inside if,
		// loops and try. Methods never become user functions.
		for (stmt s : block) {
			if (s instanceof FunctionDef) {
				userFunctions.add(((FunctionDef) s).getInternalName());
			} else if (s instanceof ClassDef) {
				userClasses.put(((ClassDef) s).getInternalName(), (ClassDef) s);
			} else if (s instanceof If) {
				collectDefinitions(((If) s).getInternalBody());
				collectDefinitions(((If) s).getInternalOrelse());
			} else if (s instanceof While) {
				collectDefinitions(((While) s).getInternalBody());
				collectDefinitions(((While) s).getInternalOrelse());
			} else if (s instanceof For) {
				collectDefinitions(((For) s).getInternalBody());
				collectDefinitions(((For) s).getInternalOrelse());
			} else if (s instanceof TryExcept) {
				collectDefinitions(((TryExcept) s).getInternalBody());
				for (excepthandler h : ((TryExcept) s).getInternalHandlers()) {
					collectDefinitions(((ExceptHandler) h).getInternalBody());
				}
				collectDefinitions(((TryExcept) s).getInternalOrelse());
			}
		}
	}

	/* Finds every name that the program assigns. */
	private void collectStoredNames(java.util.List<stmt> block) throws Exception {
		VisitorBase<Object> visitor = new VisitorBase<Object>() {
			@Override
			protected Object unhandled_node(PythonTree n) throws Exception {
				return null;
			}

			@Override
			public void traverse(PythonTree n) throws Exception {
				// Every scope counts: parameters, loop variables and assignments in functions and
				// class bodies.
				if (n instanceof Name && (((Name) n).getInternalCtx() == expr_contextType.Store
						|| ((Name) n).getInternalCtx() == expr_contextType.Param)) {
					storedNames.add(((Name) n).getInternalId());
				}
				n.traverse(this);
			}
		};
		for (stmt s : block) {
			visitor.traverse(s);
		}
	}

	/* Does the class define its own constructor? */
	private static boolean hasInit(ClassDef classDef) {
		String init = MessageFormat.format(ProgrammingLanguage.constructorName, classDef.getInternalName());
		for (stmt s : classDef.getInternalBody()) {
			if (s instanceof FunctionDef && ((FunctionDef) s).getInternalName().equals(init)) {
				return true;
			}
		}
		return false;
	}

	/* Is the method of the class a static method? */
	private static boolean isStaticMethod(ClassDef classDef, String method) {
		// Any decorator counts. generateDefinition rejects everything but a single @staticmethod,
		// so a program that parses has only that one.
		for (stmt s : classDef.getInternalBody()) {
			if (s instanceof FunctionDef && ((FunctionDef) s).getInternalName().equals(method)
					&& !((FunctionDef) s).getInternalDecorator_list().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/* The base class names, "object" left out (the classes are old-style in the interpreter). */
	private static ArrayList<String> baseNames(ClassDef classDef) throws ParsingException {
		ArrayList<String> bases = new ArrayList<String>();
		for (expr base : classDef.getInternalBases()) {
			if (!(base instanceof Name)) {
				throw unsupported(base, "class " + classDef.getInternalName() + "(...)");
			}
			// "object" is dropped, so "class A(object)" has no bases here.
			if (!((Name) base).getInternalId().equals("object")) {
				bases.add(((Name) base).getInternalId());
			}
		}
		return bases;
	}

	/*
	 * Is the class created from the interpreter like a built-in call? True for a class without
	 * its own constructor that extends a class the program does not define (an exception class),
	 * so that the inherited constructor takes the arguments.
	 */
	private boolean isCreatedByCall(ClassDef classDef) throws ParsingException {
		if (hasInit(classDef)) {
			return false;
		}
		for (String base : baseNames(classDef)) {
			// One base that is not a user class is enough.
			if (!userClasses.containsKey(base)) {
				return true;
			}
		}
		return false;
	}

	/* Defines the user class in the interpreter, so that instances can be created. */
	private void defineClassInInterpreter(ClassDef classDef) throws ParsingException {
		ArrayList<String> bases = baseNames(classDef);
		StringBuilder sb = new StringBuilder("class " + classDef.getInternalName());
		if (!bases.isEmpty()) {
			sb.append("(");
			for (int i = 0; i < bases.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(bases.get(i));
			}
			sb.append(")");
		}
		// The interpreter class gets an empty body; only its name and bases are needed to create
		// instances.
		sb.append(":\n pass");
		try {
			controller.getInterpreter().exec(sb.toString());
		} catch (PyException e) {
			e.normalize();
			throw new ParsingException(classDef.getLineno(), MessageFormat.format(
					Utils.getTranslatedString("parser.class_error"), String.valueOf(classDef.getLineno()),
					e.type.__findattr__("__name__") + ": " + e.value.__str__()));
		}
	}

	/* Adds the built-in functions and classes that the program uses to the heap. */
	private void addBuiltIns() {
		Heap heap = controller.getState().getHeap();
		ArrayList<String> existing = new ArrayList<String>();
		for (Function f : heap.getFunctions()) {
			if (f.isBuiltIn()) {
				existing.add(f.getName());
			}
		}
		if (!existing.contains(ProgrammingLanguage.printCommand)) {
			heap.addFunction(new Function(ProgrammingLanguage.printCommand, new String[]{"arg1", "..."}, null,
					true, false, false, true, false, false, 0));
		}
		for (String name : builtInFunctions.keySet()) {
			if (existing.contains(name)) {
				continue;
			}
			TreeSet<Integer> counts = builtInFunctions.get(name);
			// One argument count seen gives fixed parameters arg1..argN. Different counts for the
			// same name give the variadic form arg1, ... .
			if (counts.size() == 1) {
				heap.addFunction(new Function(name, argumentNames(counts.first(), false), null,
						true, false, false, false, false, false, 0));
			} else {
				heap.addFunction(new Function(name, new String[]{"arg1", "..."}, null,
						true, false, false, true, false, false, 0));
			}
		}
		for (String className : ProgrammingLanguage.builtInClasses) {
			Class builtInClass = heap.getClassByName(className);
			if (builtInClass == null) {
				builtInClass = new Class(className, 0, true);
				heap.addClass(builtInClass);
			}
			PyObject type = controller.getInterpreter().eval(className);
			for (String method : calledMethods.keySet()) {
				if (type.__findattr__(method) == null) {
					continue;
				}
				boolean defined = false;
				for (Function f : builtInClass.getMethods()) {
					if (f.getName().equals(method)) {
						defined = true;
					}
				}
				if (!defined) {
					// calledMethods counts the receiver, and argumentNames adds "self" again.
					// Example: s.split(',') was stored as 2, which gives [self, arg1].
					Function function = new Function(method, argumentNames(calledMethods.get(method) - 1, true), null,
							true, true, false, true, false, false, 0);
					function.setClassName(className);
					builtInClass.addMethod(function);
				}
			}
		}
	}

	/* Parameter names arg1..argN of a built-in, with "self" first for a method. */
	private static String[] argumentNames(int count, boolean method) {
		// Example: argumentNames(2, true) = [self, arg1, arg2].
		int start = method ? 1 : 0;
		String[] names = new String[count + start];
		if (method) {
			names[0] = ProgrammingLanguage.selfName;
		}
		for (int i = 0; i < count; i++) {
			names[i + start] = "arg" + (i + 1);
		}
		return names;
	}

	/* The model actions of a line (created when missing). */
	private ArrayList<Action> lineActions(int line) {
		ArrayList<Action> list = actions.get(line);
		if (list == null) {
			list = new ArrayList<Action>();
			actions.put(line, list);
		}
		return list;
	}

	/* Adds a model action. */
	private static void add(ArrayList<Action> list, String name, String position, String value, String[] parameters) {
		list.add(new Action(name, false, position, value, parameters));
	}

	/* The same position with the last index moved by d: "0/1/2" + 1 = "0/1/3". */
	private static String shift(String position, int d) {
		// Without a slash the whole position is the index: "0" + 1 = "1".
		int slash = position.lastIndexOf('/');
		return position.substring(0, slash + 1) + (Integer.parseInt(position.substring(slash + 1)) + d);
	}

	/* The first element of parameter param of the element at position. */
	private static String inner(String position, int param) {
		// Example: inner("0", 2) = "0/2/0".
		return position + "/" + param + "/0";
	}

	/* Translates a block whose last statement continues at the given line. */
	private void generateBlock(java.util.List<stmt> block, Context context, int continuation) throws Exception {
		for (int i = 0; i < block.size(); i++) {
			int next = continuation;
			if (i + 1 < block.size()) {
				next = lineOf(block.get(i + 1));
				// Two statements on one line ("a = 1; b = 2") share one action list, so the first
				// needs no jump to the second.
				if (next == lineOf(block.get(i))) {
					next = SAME_LINE;
				}
			}
			generateStatement(block.get(i), context, next);
		}
	}

	/* Rejects a block that starts on the line of its header. */
	private static void checkOwnLines(stmt header, java.util.List<stmt> block) throws ParsingException {
		// The header's actions jump to the first body line, and the body's actions are added to
		// that line's list. The two must not be the same line.
		if (!block.isEmpty() && lineOf(block.get(0)) == lineOf(header)) {
			throw new ParsingException(lineOf(header), MessageFormat.format(
					Utils.getTranslatedString("parser.same_line"), String.valueOf(lineOf(header))));
		}
	}

	/* Adds the end of a statement: a jump to the continuation or the implicit return. */
	private void addContinuation(ArrayList<Action> list, int continuation, Context context) {
		// Both markers are negative and so never clash with line numbers, which start at 1.
		if (continuation == SAME_LINE) {
			return;
		}
		if (continuation == IMPLICIT_RETURN) {
			addImplicitReturn(list, context);
			return;
		}
		add(list, "jump", String.valueOf(continuation), "", null);
	}

	/* The return at the end of a function body: None, or the instance from a constructor. */
	private void addImplicitReturn(ArrayList<Action> list, Context context) {
		if (context.isInit) {
			add(list, "add_var", "0", context.selfName, null);
		} else {
			addValue(list, "0", ProgrammingLanguage.noneValue);
		}
		add(list, "return", "", "", null);
	}

	/*
	 * The false branch of a condition or the end of a for loop: a jump, or, when the statement
	 * ends a function body, the implicit return on the same line (the jump_true before it is then
	 * the last jump of the line).
	 */
	private void addFalseBranch(ArrayList<Action> list, String jumpName, int target, Context context) {
		if (target == IMPLICIT_RETURN) {
			// Drops what the condition left, as an expression statement does, before the return
			// value is added.
			add(list, "clear", "", "", null);
			addImplicitReturn(list, context);
		} else {
			add(list, jumpName, String.valueOf(target), "", null);
		}
	}

	/* A literal value. */
	private void addValue(ArrayList<Action> list, String position, String repr) {
		// Every literal is recorded so that it can be created on the heap before the run.
		literals.add(repr);
		add(list, "add_value", position, repr, null);
	}

	/* Translates one statement. */
	private void generateStatement(stmt s, Context context, int continuation) throws Exception {
		int line = lineOf(s);
		ArrayList<Action> list = lineActions(line);

		// A class body may hold only defs, pass, docstrings and single assignments to one name.
		// Anything else is rejected.
		if (context.className != null && context.function == null
				&& !(s instanceof FunctionDef || s instanceof Pass
				|| (s instanceof Assign && ((Assign) s).getInternalTargets().size() == 1
				&& ((Assign) s).getInternalTargets().get(0) instanceof Name)
				|| (s instanceof Expr && ((Expr) s).getInternalValue() instanceof Str))) {
			throw unsupported(s, "class " + context.className + ": " + statementName(s));
		}

		if (s instanceof Expr) {
			generateExpression(((Expr) s).getInternalValue(), "0", list, context);
			add(list, "clear", "", "", null);
			addContinuation(list, continuation, context);

		} else if (s instanceof Print) {
			Print print = (Print) s;
			if (print.getInternalDest() != null) {
				throw unsupported(s, "print >>");
			}
			java.util.List<expr> values = print.getInternalValues();
			add(list, "add_function", "0", ProgrammingLanguage.printCommand,
					new String[]{String.valueOf(values.size()), ""});
			for (int i = 0; i < values.size(); i++) {
				generateExpression(values.get(i), inner("0", i), list, context);
			}
			add(list, "function", "0", ProgrammingLanguage.printCommand, null);
			addContinuation(list, continuation, context);

		} else if (s instanceof Assign) {
			Assign assign = (Assign) s;
			if (assign.getInternalTargets().size() != 1) {
				throw unsupported(s, "a = b = ...");
			}
			expr target = assign.getInternalTargets().get(0);
			if (target instanceof Subscript) {
				// The value is evaluated before the target. The container and index become
				// parameters 1 and 2 of the "[ ] =" operator at 0.
				generateExpression(assign.getInternalValue(), "0", list, context);
				generateItemAssignment((Subscript) target, list, context);
			} else {
				// generateStore casts without checking. checkTarget guarantees a name or a field
				// of a plain name.
				checkTarget(target);
				generateExpression(assign.getInternalValue(), "0", list, context);
				generateStore(target, true, list, context);
			}
			addContinuation(list, continuation, context);

		} else if (s instanceof AugAssign) {
			AugAssign assign = (AugAssign) s;
			expr target = assign.getInternalTarget();
			String operator = operatorString(assign.getInternalOp(), s);
			if (!(target instanceof Subscript)) {
				checkTarget(target);
			}
			// "x += v" reads x at 0, applies the operator at 1 with v at 2, then stores without
			// creating. For c[i] += v, the container and index are evaluated again for the store.
			generateExpression(target, "0", list, context);
			add(list, "add_operator", "1", operator, null);
			generateExpression(assign.getInternalValue(), "2", list, context);
			add(list, "operator", "1", operator, null);
			if (target instanceof Subscript) {
				generateItemAssignment((Subscript) target, list, context);
			} else {
				generateStore(target, false, list, context);
			}
			addContinuation(list, continuation, context);

		} else if (s instanceof If) {
			If ifStatement = (If) s;
			checkOwnLines(s, ifStatement.getInternalBody());
			generateExpression(ifStatement.getInternalTest(), "0", list, context);
			add(list, "jump_true", String.valueOf(lineOf(ifStatement.getInternalBody().get(0))), "", null);
			java.util.List<stmt> orelse = ifStatement.getInternalOrelse();
			// An elif is an If in orelse, so the false branch jumps to its line.
			addFalseBranch(list, "jump_false", orelse.isEmpty() ? continuation : lineOf(orelse.get(0)), context);
			generateBlock(ifStatement.getInternalBody(), context, continuation);
			generateBlock(orelse, context, continuation);

		} else if (s instanceof While) {
			While whileStatement = (While) s;
			checkOwnLines(s, whileStatement.getInternalBody());
			java.util.List<stmt> orelse = whileStatement.getInternalOrelse();
			generateExpression(whileStatement.getInternalTest(), "0", list, context);
			add(list, "jump_true", String.valueOf(lineOf(whileStatement.getInternalBody().get(0))), "", null);
			addFalseBranch(list, "jump_false", orelse.isEmpty() ? continuation : lineOf(orelse.get(0)), context);
			Context loop = context.copy();
			loop.loopLine = line;
			loop.loopContinuation = continuation;
			// The last body statement jumps back to the loop line, which tests the condition
			// again. Continue jumps there too; break goes to loopContinuation.
			generateBlock(whileStatement.getInternalBody(), loop, line);
			// The else block runs with the outer context, so a break or continue there belongs to
			// an enclosing loop.
			generateBlock(orelse, context, continuation);

		} else if (s instanceof For) {
			For forStatement = (For) s;
			checkOwnLines(s, forStatement.getInternalBody());
			if (!(forStatement.getInternalTarget() instanceof Name)) {
				throw unsupported(s, "for a, b in ...");
			}
			String name = ((Name) forStatement.getInternalTarget()).getInternalId();
			varnames.add(name);
			java.util.List<stmt> orelse = forStatement.getInternalOrelse();
			add(list, "create_for", "", name, null);
			generateExpression(forStatement.getInternalIter(), "0", list, context);
			// The iterator is kept in a variable whose name is formed from the loop variable, so
			// that nested loops do not share it.
			add(list, "assign", "", MessageFormat.format(ProgrammingLanguage.forEachName, name), null);
			add(list, "add_ref", "0", "", new String[]{"", ""});
			add(list, "create_var", "", name, null);
			add(list, "assign", "", name, null);
			add(list, "jump_true", String.valueOf(lineOf(forStatement.getInternalBody().get(0))), "", null);
			// jump_empty leaves the loop when no element is left.
			addFalseBranch(list, "jump_empty", orelse.isEmpty() ? continuation : lineOf(orelse.get(0)), context);
			Context loop = context.copy();
			loop.loopLine = line;
			loop.loopContinuation = continuation;
			generateBlock(forStatement.getInternalBody(), loop, line);
			generateBlock(orelse, context, continuation);

		} else if (s instanceof FunctionDef) {
			generateDefinition((FunctionDef) s, context, continuation, list);

		} else if (s instanceof ClassDef) {
			ClassDef classDef = (ClassDef) s;
			if (context.function != null || context.className != null) {
				throw unsupported(s, "class");
			}
			if (!classDef.getInternalDecorator_list().isEmpty()) {
				throw unsupported(s, "@");
			}
			// Called only to reject bases that are not plain names before any action is added.
			baseNames(classDef);
			add(list, "def_class", String.valueOf(line), classDef.getInternalName(), null);
			Context classContext = new Context();
			classContext.className = classDef.getInternalName();
			classContext.statics = new HashSet<String>();
			java.util.List<stmt> body = classDef.getInternalBody();
			// A class body on the header line is allowed only if it is made of pass. Any other
			// member fails checkOwnLines, because the body starts on the header line.
			if (lineOf(body.get(0)) == line) {
				// A one-line class such as "class E(Exception): pass".
				for (stmt member : body) {
					if (!(member instanceof Pass)) {
						checkOwnLines(s, body);
					}
				}
				addContinuation(list, continuation, context);
			} else {
				// The class body runs in line, and its last statement continues after the class.
				add(list, "jump", String.valueOf(lineOf(body.get(0))), "", null);
				generateBlock(body, classContext, continuation);
			}

		} else if (s instanceof Return) {
			if (context.function == null) {
				throw new ParsingException(line, MessageFormat.format(
						Utils.getTranslatedString("parser.return_outside"), String.valueOf(line)));
			}
			expr value = ((Return) s).getInternalValue();
			// In a constructor the instance is returned. A value after return is not evaluated.
			if (context.isInit) {
				add(list, "add_var", "0", context.selfName, null);
			} else if (value == null) {
				addValue(list, "0", ProgrammingLanguage.noneValue);
			} else {
				generateExpression(value, "0", list, context);
			}
			add(list, "return", "", "", null);

		} else if (s instanceof Pass) {
			addContinuation(list, continuation, context);

		} else if (s instanceof Break || s instanceof Continue) {
			// loopLine is -1 outside a loop. Function bodies start a fresh context, so a loop
			// around a def does not count.
			if (context.loopLine < 0) {
				throw new ParsingException(line, MessageFormat.format(Utils.getTranslatedString("parser.loop_outside"),
						String.valueOf(line), s instanceof Break ? "break" : "continue"));
			}
			if (s instanceof Break) {
				// A break in a loop that ends a function body returns from the function.
				if (context.loopContinuation == IMPLICIT_RETURN) {
					addImplicitReturn(list, context);
				} else {
					add(list, "jump", String.valueOf(context.loopContinuation), "", null);
				}
			} else {
				add(list, "jump", String.valueOf(context.loopLine), "", null);
			}

		} else if (s instanceof TryExcept) {
			generateTry((TryExcept) s, context, continuation, list);

		} else if (s instanceof Raise) {
			Raise raise = (Raise) s;
			if (raise.getInternalType() == null) {
				throw unsupported(s, "raise");
			}
			if (raise.getInternalInst() != null || raise.getInternalTback() != null) {
				throw unsupported(s, "raise E, value");
			}
			expr error = raise.getInternalType();
			// A name that is never assigned is taken as a class. "raise E" then creates an
			// instance with no arguments, while a variable holding an exception is raised as it
			// is.
			if (error instanceof Name && !storedNames.contains(((Name) error).getInternalId())) {
				// "raise E" raises an instance of the class, as "raise E()" does.
				generateCall(((Name) error).getInternalId(), new ArrayList<expr>(), "0", list, context, error);
			} else {
				generateExpression(error, "0", list, context);
			}
			add(list, "raise_error", "", "", null);

		} else {
			throw unsupported(s, statementName(s));
		}
	}

	/* A short code text naming an unsupported statement. */
	private static String statementName(stmt s) {
		String name = s.getClass().getSimpleName();
		if (name.equals("TryFinally")) {
			return "finally";
		}
		if (name.equals("ImportFrom")) {
			return "from ... import";
		}
		if (name.equals("Delete")) {
			return "del";
		}
		if (name.equals("AugAssign")) {
			return "+=";
		}
		// Other statements are named by their node class in lower case: Import gives "import".
		return name.toLowerCase();
	}

	/* Checks that an assignment target is a name or a field of a variable. */
	private void checkTarget(expr target) throws ParsingException {
		if (target instanceof Name) {
			return;
		}
		if (target instanceof Attribute && ((Attribute) target).getInternalValue() instanceof Name) {
			return;
		}
		if (target instanceof Tuple || target instanceof org.python.antlr.ast.List) {
			throw unsupported(target, "a, b = ...");
		}
		throw unsupported(target, "... = ");
	}

	/*
	 * Stores the value of the evaluation area into a name or a field. create tells if the
	 * variable or field is created first (a plain assignment, not an augmented one).
	 */
	private void generateStore(expr target, boolean create, ArrayList<Action> list, Context context) {
		if (target instanceof Name) {
			String name = ((Name) target).getInternalId();
			// An assignment directly in a class body makes a static variable "Class.name". It is
			// recorded in statics so that later reads in the same class body find it, and it is
			// not added to varnames.
			if (context.className != null && context.function == null) {
				context.statics.add(name);
				name = context.className + "." + name;
			} else {
				varnames.add(name);
			}
			if (create) {
				add(list, "create_var", "", name, null);
			}
			add(list, "assign", "", name, null);
			return;
		}
		Attribute attribute = (Attribute) target;
		String receiver = ((Name) attribute.getInternalValue()).getInternalId();
		String field = attribute.getInternalAttr();
		// Same class-name rule as when reading: an unassigned user class name makes "C.f = v" a
		// static variable, not a field.
		if (userClasses.containsKey(receiver) && !storedNames.contains(receiver)) {
			// A static variable of a user class.
			if (create) {
				add(list, "create_var", "", receiver + "." + field, null);
			}
			add(list, "assign", "", receiver + "." + field, null);
			return;
		}
		if (create) {
			add(list, "create_field", receiver, receiver + "." + field, null);
		}
		add(list, "assign_field", receiver, field, null);
	}

	/* Stores the value of the evaluation area into an item: c[i] = value. */
	private void generateItemAssignment(Subscript target, ArrayList<Action> list, Context context) throws Exception {
		if (!(target.getInternalSlice() instanceof Index)) {
			throw unsupported(target, "x[a:b] = ...");
		}
		add(list, "add_operator", "0", "[ ] =", null);
		generateExpression(target.getInternalValue(), inner("0", 1), list, context);
		generateExpression(((Index) target.getInternalSlice()).getInternalValue(), inner("0", 2), list, context);
		add(list, "operator", "0", "[ ] =", null);
	}

	/* Translates a function or method definition and its body. */
	private void generateDefinition(FunctionDef def, Context context, int continuation, ArrayList<Action> list)
			throws Exception {
		int line = lineOf(def);
		if (context.function != null) {
			throw unsupported(def, "def");
		}
		checkOwnLines(def, def.getInternalBody());
		boolean isMethod = context.className != null;
		boolean isStatic = false;
		for (expr decorator : def.getInternalDecorator_list()) {
			// Only a single @staticmethod on a method is accepted. Every other decorator, or more
			// than one, is rejected.
			if (isMethod && decorator instanceof Name && ((Name) decorator).getInternalId().equals("staticmethod")
					&& def.getInternalDecorator_list().size() == 1) {
				isStatic = true;
			} else {
				throw unsupported(decorator, "@");
			}
		}
		if (!def.getInternalArgs().getInternalDefaults().isEmpty()) {
			throw unsupported(def, "def " + def.getInternalName() + "(x=...)");
		}
		if (def.getInternalArgs().getInternalVararg() != null || def.getInternalArgs().getInternalKwarg() != null) {
			throw unsupported(def, "def " + def.getInternalName() + "(*args)");
		}
		ArrayList<String> names = new ArrayList<String>();
		for (expr arg : def.getInternalArgs().getInternalArgs()) {
			if (!(arg instanceof Name)) {
				throw unsupported(def, "def " + def.getInternalName() + "((a, b))");
			}
			names.add(((Name) arg).getInternalId());
			varnames.add(((Name) arg).getInternalId());
		}
		String name = def.getInternalName();
		int endLine = lastLineOf(def);
		StringBuilder code = new StringBuilder();
		// The function's code is taken from the shown lines, from its node line to the last line
		// of its body. Lines beyond the shown code are left out.
		for (int i = def.getLineno(); i <= endLine && i <= visibleLines.length; i++) {
			if (i > def.getLineno()) {
				code.append("\n");
			}
			code.append(visibleLines[i - 1]);
		}

		Context body = new Context();
		body.function = def;
		if (isMethod) {
			boolean isInit = MessageFormat.format(ProgrammingLanguage.constructorName, context.className).equals(name);
			// A constructor needs the instance parameter and cannot be static. Every non-static
			// method needs at least that one parameter.
			if (isInit && (isStatic || names.isEmpty())) {
				throw unsupported(def, "def " + name + "()");
			}
			if (!isStatic && names.isEmpty()) {
				throw unsupported(def, "def " + name + "()");
			}
			body.isInit = isInit;
			body.selfName = isStatic ? null : names.get(0);
			ArrayList<String> parameters = new ArrayList<String>(names);
			// The instance parameter is dropped from the listed parameters unless the language
			// shows self as a parameter.
			if (!ProgrammingLanguage.selfAsParameter && !isStatic) {
				parameters.remove(0);
			}
			String[] parameterNames = parameters.toArray(new String[0]);
			Function method = new Function(name, parameterNames, null, false, true, isStatic, false, false, isInit, line);
			method.setCode(code.toString());
			method.setEndLine(endLine);
			method.setClassName(context.className);
			methods.add(method);

			String[] actionParameters = new String[parameterNames.length + 1];
			// The first action parameter marks a static method; the parameter names follow it.
			actionParameters[0] = isStatic ? "static" : "";
			System.arraycopy(parameterNames, 0, actionParameters, 1, parameterNames.length);
			add(list, "def_method", String.valueOf(line), context.className + "." + name, actionParameters);
		} else {
			String[] parameterNames = names.toArray(new String[0]);
			Function function = new Function(name, parameterNames, null, false, false, false, false, false, false, line);
			function.setCode(code.toString());
			function.setEndLine(endLine);
			functions.add(function);
			// The array is cloned so that the Function and the action do not share it.
			add(list, "def_function", String.valueOf(line), name, parameterNames.clone());
		}
		// The definition itself skips the body and goes on at the statement after it.
		add(list, "jump_def", String.valueOf(continuation), "", null);
		// The last statement of the body gets IMPLICIT_RETURN instead of a line. Falling off the
		// end of a function therefore returns None, or the instance in a constructor.
		generateBlock(def.getInternalBody(), body, IMPLICIT_RETURN);
	}

	/*
	 * Translates try/except and registers its exception block. Blocks are listed inner ones first
	 * (a try inside the body of another comes before it). The continuation of a try that ends a
	 * function body is -1 (the implicit return).
	 */
	private void generateTry(TryExcept tryStatement, Context context, int continuation, ArrayList<Action> list)
			throws Exception {
		int line = lineOf(tryStatement);
		checkOwnLines(tryStatement, tryStatement.getInternalBody());
		java.util.List<stmt> body = tryStatement.getInternalBody();
		java.util.List<stmt> orelse = tryStatement.getInternalOrelse();
		add(list, "jump", String.valueOf(lineOf(body.get(0))), "", null);
		// Without an exception, the try body goes on at the else block, or at the statement after
		// the try when there is no else.
		generateBlock(body, context, orelse.isEmpty() ? continuation : lineOf(orelse.get(0)));

		// -1 marks a missing else block, and also a try that ends a function body
		// (IMPLICIT_RETURN).
		ExceptionBlock block = new ExceptionBlock(line, lineOf(body.get(0)), lastLineOf(body),
				orelse.isEmpty() ? -1 : lineOf(orelse.get(0)), continuation == IMPLICIT_RETURN ? -1 : continuation);
		for (excepthandler h : tryStatement.getInternalHandlers()) {
			ExceptHandler handler = (ExceptHandler) h;
			int handlerLine = handler.getLineno();
			java.util.List<stmt> handlerBody = handler.getInternalBody();
			// As in checkOwnLines, the handler line jumps to the first line of its body, so the
			// body may not start on the handler line.
			if (lineOf(handlerBody.get(0)) == handlerLine) {
				throw new ParsingException(handlerLine, MessageFormat.format(
						Utils.getTranslatedString("parser.same_line"), String.valueOf(handlerLine)));
			}
			// types stays null for a bare "except:".
			String[] types = null;
			expr type = handler.getInternalType();
			if (type instanceof Name) {
				types = new String[]{((Name) type).getInternalId()};
			} else if (type instanceof Tuple) {
				java.util.List<expr> elements = ((Tuple) type).getInternalElts();
				types = new String[elements.size()];
				for (int i = 0; i < types.length; i++) {
					if (!(elements.get(i) instanceof Name)) {
						throw unsupported(handler, "except ...");
					}
					types[i] = ((Name) elements.get(i)).getInternalId();
				}
			} else if (type != null) {
				throw unsupported(handler, "except ...");
			}
			// The handler line stores or drops the caught value and then jumps to its body. The
			// handler body continues after the whole try.
			ArrayList<Action> handlerActions = lineActions(handlerLine);
			expr name = handler.getInternalName();
			String variable = null;
			if (name instanceof Name) {
				variable = ((Name) name).getInternalId();
				varnames.add(variable);
				add(handlerActions, "create_var", "", variable, null);
				add(handlerActions, "assign", "", variable, null);
			} else if (name != null) {
				throw unsupported(handler, "except E as ...");
			} else {
				// Without "as name", the caught value is dropped.
				add(handlerActions, "clear", "", "", null);
			}
			add(handlerActions, "jump", String.valueOf(lineOf(handlerBody.get(0))), "", null);
			generateBlock(handlerBody, context, continuation);
			block.addHandler(new ExceptionBlock.Handler(types, variable, handlerLine, lineOf(handlerBody.get(0)),
					lastLineOf(handlerBody)));
		}
		// The block is registered only after its body and handlers are translated. Every try
		// nested in them is therefore listed first, and the inner-first order of exceptionBlocks
		// depends on this.
		exceptionBlocks.add(block);
		generateBlock(orelse, context, continuation);
	}

	/* Operator text of a binary operator. */
	private static String operatorString(operatorType op, PythonTree node) throws ParsingException {
		switch (op) {
			case Add:
				return "+";
			case Sub:
				return "-";
			case Mult:
				return "*";
			case Div:
				return "/";
			case FloorDiv:
				return "//";
			case Mod:
				return "%";
			case Pow:
				return "**";
			case LShift:
				throw unsupported(node, "<<");
			case RShift:
				throw unsupported(node, ">>");
			case BitOr:
				throw unsupported(node, "|");
			case BitXor:
				throw unsupported(node, "^");
			case BitAnd:
				throw unsupported(node, "&");
			default:
				throw unsupported(node, op.toString());
		}
	}

	/* Operator text of a comparison. */
	private static String comparisonString(cmpopType op, PythonTree node) throws ParsingException {
		switch (op) {
			case Eq:
				return "==";
			case NotEq:
				return "!=";
			case Lt:
				return "<";
			case LtE:
				return "<=";
			case Gt:
				return ">";
			case GtE:
				return ">=";
			case In:
				return "in";
			case NotIn:
				return "not in";
			case Is:
				throw unsupported(node, "is");
			case IsNot:
				throw unsupported(node, "is not");
			default:
				throw unsupported(node, op.toString());
		}
	}

	/* The Python source of a literal number or string. */
	private static String literal(Object value) {
		// A unicode literal whose characters all fit in one byte is shown as a byte string. For
		// example u'abc' gets the repr 'abc', while any character above 255 keeps the unicode
		// repr.
		if (value instanceof PyUnicode) {
			String text = value.toString();
			boolean bytes = true;
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) > 255) {
					bytes = false;
				}
			}
			if (bytes) {
				value = new PyString(text);
			}
		}
		return ((PyObject) value).__repr__().toString();
	}

	/* Adds actions that leave the value of the expression as one value at the position. */
	private void generateExpression(expr e, String p, ArrayList<Action> list, Context context) throws Exception {
		if (e instanceof Num) {
			addValue(list, p, literal(((Num) e).getInternalN()));

		} else if (e instanceof Str) {
			addValue(list, p, literal(((Str) e).getInternalS()));

		} else if (e instanceof Name) {
			String id = ((Name) e).getInternalId();
			if (id.equals(ProgrammingLanguage.trueValue) || id.equals(ProgrammingLanguage.falseValue)
					|| id.equals(ProgrammingLanguage.noneValue)) {
				addValue(list, p, id);
			} else if (context.className != null && context.function == null && context.statics.contains(id)) {
				add(list, "add_var", p, context.className + "." + id, null);
			} else {
				add(list, "add_var", p, id, null);
			}

		} else if (e instanceof Attribute) {
			Attribute attribute = (Attribute) e;
			expr object = attribute.getInternalValue();
			// Same rule as for method calls: "C.x" is the static variable "C.x" only while no
			// assignment anywhere stores into the name C.
			if (object instanceof Name && userClasses.containsKey(((Name) object).getInternalId())
					&& !storedNames.contains(((Name) object).getInternalId())) {
				add(list, "add_var", p, ((Name) object).getInternalId() + "." + attribute.getInternalAttr(), null);
			} else {
				generateExpression(object, p, list, context);
				add(list, "add_field", p, attribute.getInternalAttr(), null);
			}

		} else if (e instanceof BinOp) {
			BinOp binOp = (BinOp) e;
			generateBinary(binOp.getInternalLeft(), operatorString(binOp.getInternalOp(), e),
					binOp.getInternalRight(), p, list, context);

		} else if (e instanceof Compare) {
			Compare compare = (Compare) e;
			// Chained comparisons are rejected; only one operator is translated.
			if (compare.getInternalOps().size() != 1) {
				throw unsupported(e, "a < b < c");
			}
			generateBinary(compare.getInternalLeft(), comparisonString(compare.getInternalOps().get(0), e),
					compare.getInternalComparators().get(0), p, list, context);

		} else if (e instanceof BoolOp) {
			BoolOp boolOp = (BoolOp) e;
			String operator = boolOp.getInternalOp() == boolopType.And ? "and" : "or";
			java.util.List<expr> values = boolOp.getInternalValues();
			generateExpression(values.get(0), p, list, context);
			// For "a and b and c", each further operand reuses the same positions shift(p, 1) and
			// shift(p, 2) after the previous operator.
			for (int i = 1; i < values.size(); i++) {
				add(list, "add_operator", shift(p, 1), operator, null);
				generateExpression(values.get(i), shift(p, 2), list, context);
				add(list, "operator", shift(p, 1), operator, null);
			}

		} else if (e instanceof UnaryOp) {
			UnaryOp unaryOp = (UnaryOp) e;
			expr operand = unaryOp.getInternalOperand();
			if (unaryOp.getInternalOp() == unaryopType.Not) {
				add(list, "add_operator", p, "not", null);
				generateExpression(operand, shift(p, 1), list, context);
				add(list, "operator", p, "not", null);
			} else if (unaryOp.getInternalOp() == unaryopType.USub && operand instanceof Num) {
				// A minus sign before a number literal is folded into the value: "-5" becomes the
				// literal -5. Any other unary minus or plus is rejected below.
				addValue(list, p, literal(((PyObject) ((Num) operand).getInternalN()).__neg__()));
			} else if (unaryOp.getInternalOp() == unaryopType.UAdd && operand instanceof Num) {
				addValue(list, p, literal(((PyObject) ((Num) operand).getInternalN()).__pos__()));
			} else {
				throw unsupported(e, unaryOp.getInternalOp() == unaryopType.Invert ? "~x"
						: unaryOp.getInternalOp() == unaryopType.USub ? "-x" : "+x");
			}

		} else if (e instanceof Subscript) {
			Subscript subscript = (Subscript) e;
			slice part = subscript.getInternalSlice();
			if (part instanceof Index) {
				generateExpression(subscript.getInternalValue(), p, list, context);
				add(list, "add_operator", p, "[ ]", null);
				generateExpression(((Index) part).getInternalValue(), inner(p, 1), list, context);
				add(list, "operator", p, "[ ]", null);
			} else if (part instanceof Slice) {
				Slice range = (Slice) part;
				// The step decides the operator: "[ : ]" or "[ : : ]".
				String operator = range.getInternalStep() == null ? "[ : ]" : "[ : : ]";
				generateExpression(subscript.getInternalValue(), p, list, context);
				add(list, "add_operator", p, operator, null);
				// A missing bound leaves its parameter empty.
				if (range.getInternalLower() != null) {
					generateExpression(range.getInternalLower(), inner(p, 1), list, context);
				}
				if (range.getInternalUpper() != null) {
					generateExpression(range.getInternalUpper(), inner(p, 2), list, context);
				}
				if (range.getInternalStep() != null) {
					generateExpression(range.getInternalStep(), inner(p, 3), list, context);
				}
				add(list, "operator", p, operator, null);
			} else {
				throw unsupported(e, "x[...]");
			}

		} else if (e instanceof Call) {
			Call call = (Call) e;
			if (!call.getInternalKeywords().isEmpty()) {
				throw unsupported(e, "f(x=...)");
			}
			if (call.getInternalStarargs() != null || call.getInternalKwargs() != null) {
				throw unsupported(e, "f(*args)");
			}
			expr function = call.getInternalFunc();
			if (function instanceof Name) {
				generateCall(((Name) function).getInternalId(), call.getInternalArgs(), p, list, context, e);
			} else if (function instanceof Attribute) {
				generateMethodCall((Attribute) function, call.getInternalArgs(), p, list, context);
			} else {
				throw unsupported(e, "(...)(...)");
			}

		} else if (e instanceof org.python.antlr.ast.List) {
			generateCollection("list", ((org.python.antlr.ast.List) e).getInternalElts(), p, list, context);

		} else if (e instanceof Tuple) {
			generateCollection("tuple", ((Tuple) e).getInternalElts(), p, list, context);

		} else if (e instanceof Dict) {
			Dict dict = (Dict) e;
			// Keys and values are flattened in pairs: {1: 'a'} gives [1, 'a'] and an initializer
			// count of 2.
			ArrayList<expr> elements = new ArrayList<expr>();
			for (int i = 0; i < dict.getInternalKeys().size(); i++) {
				elements.add(dict.getInternalKeys().get(i));
				elements.add(dict.getInternalValues().get(i));
			}
			generateCollection("dict", elements, p, list, context);

		} else if (e instanceof org.python.antlr.ast.Set) {
			// The initializer fills lists, tuples and dictionaries only, so a set literal is built
			// from a list by the built-in set.
			useBuiltIn("set", 1);
			add(list, "add_function", p, "set", new String[]{"1", ""});
			generateCollection("list", ((org.python.antlr.ast.Set) e).getInternalElts(), inner(p, 0), list, context);
			add(list, "function", p, "set", null);

		} else {
			throw unsupported(e, expressionName(e));
		}
	}

	/* A short code text naming an unsupported expression. */
	private static String expressionName(expr e) {
		String name = e.getClass().getSimpleName();
		if (name.equals("ListComp")) {
			return "[x for ...]";
		}
		if (name.equals("SetComp")) {
			return "{x for ...}";
		}
		if (name.equals("DictComp")) {
			return "{k: v for ...}";
		}
		if (name.equals("GeneratorExp")) {
			return "(x for ...)";
		}
		if (name.equals("IfExp")) {
			return "x if c else y";
		}
		if (name.equals("Repr")) {
			return "`x`";
		}
		// Other expressions are named by their node class in lower case: Lambda gives "lambda".
		return name.toLowerCase();
	}

	/* Left operand, operator, right operand, evaluation. */
	private void generateBinary(expr left, String operator, expr right, String p, ArrayList<Action> list,
			Context context) throws Exception {
		generateExpression(left, p, list, context);
		add(list, "add_operator", shift(p, 1), operator, null);
		generateExpression(right, shift(p, 2), list, context);
		add(list, "operator", shift(p, 1), operator, null);
	}

	/* Records a built-in function and the argument count of a call. */
	private void useBuiltIn(String name, int count) {
		// print is not recorded, because addBuiltIns always adds it with a variadic signature.
		if (name.equals(ProgrammingLanguage.printCommand)) {
			return;
		}
		TreeSet<Integer> counts = builtInFunctions.get(name);
		if (counts == null) {
			counts = new TreeSet<Integer>();
			builtInFunctions.put(name, counts);
		}
		counts.add(count);
	}

	/* A call of a user function, a user class or a built-in function. */
	private void generateCall(String name, java.util.List<expr> arguments, String p, ArrayList<Action> list,
			Context context, expr node) throws Exception {
		ClassDef classDef = userClasses.get(name);
		// A function with the same name as a class wins. A class created by call, such as an
		// exception subclass, is called like a function below.
		if (classDef != null && !userFunctions.contains(name) && !isCreatedByCall(classDef)) {
			boolean init = hasInit(classDef);
			// Without its own constructor a class takes no arguments.
			if (!init && !arguments.isEmpty()) {
				throw unsupported(node, name + "(...)");
			}
			// Keys are "@1", "@2", ... counted per Parser, and they restart with each parse.
			String key = "@" + (++keyCounter);
			add(list, "create_instance", key, name, init ? new String[]{"uninitialized"} : null);
			add(list, "add_ref", p, key, null);
			if (init) {
				String constructor = MessageFormat.format(ProgrammingLanguage.constructorName, name);
				// The constructor is called as a method with the new instance as receiver, so the
				// count is arguments + 1 and the arguments start at parameter 1.
				add(list, "add_method", p, constructor, new String[]{String.valueOf(arguments.size() + 1), name});
				for (int i = 0; i < arguments.size(); i++) {
					generateExpression(arguments.get(i), inner(p, i + 1), list, context);
				}
				add(list, "method", p, constructor, null);
			}
			return;
		}
		if (!userFunctions.contains(name)) {
			useBuiltIn(name, arguments.size());
		}
		add(list, "add_function", p, name, new String[]{String.valueOf(arguments.size()), ""});
		for (int i = 0; i < arguments.size(); i++) {
			generateExpression(arguments.get(i), inner(p, i), list, context);
		}
		add(list, "function", p, name, null);
	}

	/* A method call: o.m(...), or C.m(...) for a static method of a user class. */
	private void generateMethodCall(Attribute function, java.util.List<expr> arguments, String p,
			ArrayList<Action> list, Context context) throws Exception {
		expr object = function.getInternalValue();
		String name = function.getInternalAttr();
		// A user class name counts as the class only if the program never assigns that name
		// anywhere (storedNames covers every scope). Otherwise it is a variable and the call below
		// is an ordinary method call.
		if (object instanceof Name && userClasses.containsKey(((Name) object).getInternalId())
				&& !storedNames.contains(((Name) object).getInternalId())) {
			String className = ((Name) object).getInternalId();
			if (!isStaticMethod(userClasses.get(className), name)) {
				throw unsupported(function, className + "." + name + "(...)");
			}
			add(list, "add_method", p, name, new String[]{String.valueOf(arguments.size()), className});
			for (int i = 0; i < arguments.size(); i++) {
				generateExpression(arguments.get(i), inner(p, i), list, context);
			}
			add(list, "method", p, name, null);
			return;
		}
		// Only the first call fixes the argument count. A later call of the same method name with
		// another count does not change it.
		if (!calledMethods.containsKey(name)) {
			calledMethods.put(name, arguments.size() + 1);
		}
		generateExpression(object, p, list, context);
		add(list, "add_method", p, name, new String[]{String.valueOf(arguments.size() + 1), ""});
		for (int i = 0; i < arguments.size(); i++) {
			generateExpression(arguments.get(i), inner(p, i + 1), list, context);
		}
		add(list, "method", p, name, null);
	}

	/* A list, tuple or dictionary literal (the elements of a dictionary as key, value pairs). */
	private void generateCollection(String type, java.util.List<expr> elements, String p, ArrayList<Action> list,
			Context context) throws Exception {
		String key = "@" + (++keyCounter);
		// An empty collection needs no initializer.
		if (elements.isEmpty()) {
			add(list, "create_instance", key, type, null);
			add(list, "add_ref", p, key, null);
			return;
		}
		add(list, "create_instance", key, type, new String[]{"uninitialized"});
		add(list, "add_initializer", p, key, new String[]{String.valueOf(elements.size()), ""});
		for (int i = 0; i < elements.size(); i++) {
			generateExpression(elements.get(i), inner(p, i), list, context);
		}
		add(list, "initialize", p, "", new String[]{key});
	}
}
