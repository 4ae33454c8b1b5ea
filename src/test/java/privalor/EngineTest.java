package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.python.core.PyObject;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.CollectionVisualizer;

/**
 * The execution engine: the Parser turns the statements into steps per line, and the
 * Automation carries them out through the Controller with the values Jython gives.
 */
public class EngineTest {

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * Each statement kind becomes its steps (jumps with their target lines, operators with
	 * their symbols), and the definitions are handed to the Controller. A syntax error and an
	 * unsupported construct are rejected with their lines.
	 */
	@Test
	public void statementsBecomeStepsAndErrorsTellTheirLines() throws Exception {
		window = TestSupport.open(false);
		Controller controller = window.getDrawingArea().getController();
		String code = "x = 2 * 3\n"
				+ "if x > 5:\n"
				+ "    y = [1, 'a']\n"
				+ "elif x < 0:\n"
				+ "    y = (1,)\n"
				+ "else:\n"
				+ "    y = {1: 2}\n"
				+ "while x > 0:\n"
				+ "    x -= 4\n"
				+ "for k in y:\n"
				+ "    print k, y[0:1]\n"
				+ "def f(n):\n"
				+ "    return f(n - 1)\n"
				+ "class C:\n"
				+ "    def __init__(self):\n"
				+ "        self.v = 1\n"
				+ "    def m(self):\n"
				+ "        raise ValueError('e')\n"
				+ "try:\n"
				+ "    C().m()\n"
				+ "except ValueError as e:\n"
				+ "    s = raw_input('?')\n";
		String[] expected = {
			"add_value add_operator(*) add_value operator(*) create_var assign jump>2",
			"add_var add_operator(>) add_value operator(>) jump_true>3 jump_false>4",
			"create_instance add_initializer add_value add_value initialize create_var assign jump>8",
			"add_var add_operator(<) add_value operator(<) jump_true>5 jump_false>7",
			"create_instance add_initializer add_value initialize create_var assign jump>8",
			"",
			"create_instance add_initializer add_value add_value initialize create_var assign jump>8",
			"add_var add_operator(>) add_value operator(>) jump_true>9 jump_false>10",
			"add_var add_operator(-) add_value operator(-) assign jump>8",
			"create_for add_var assign add_ref create_var assign jump_true>11 jump_empty>12",
			"add_function add_var add_var add_operator([ : ]) add_value add_value operator([ : ]) function jump>10",
			"def_function jump_def>14",
			"add_function add_var add_operator(-) add_value operator(-) function return",
			"def_class jump>15",
			"def_method jump_def>17",
			"add_value create_field assign_field add_var return",
			"def_method jump_def>19",
			"add_function add_value function raise_error",
			"jump>20",
			"create_instance add_ref add_method method add_method method clear jump>23",
			"create_var assign jump>22",
			"add_function add_value function create_var assign jump>23",
		};
		// The timer is stopped in the same event-thread task that parses, so no step is carried
		// out before the sequences are read.
		TestSupport.edt(() -> {
			window.getDrawingArea().getCodeVisualizer().setCode(code);
			window.getDrawingArea().parseCode();
			window.getTimer().stop();
		});
		// Lines are 1-based, while the array is 0-based.
		for (int line = 1; line <= expected.length; line++) {
			StringBuilder steps = new StringBuilder();
			for (Action a : controller.getActionSequence(line)) {
				steps.append(steps.length() > 0 ? " " : "").append(a.getName());
				// "jump*" matches by prefix, so jump_true, jump_false, jump_empty and jump_def all
				// show their target.
				if (a.nameEquals("jump*")) {
					steps.append(">").append(a.getPosition());
				} else if (a.nameEquals("add_operator") || a.nameEquals("operator")) {
					steps.append("(").append(a.getValue()).append(")");
				}
			}
			assertEquals("line " + line, expected[line - 1], steps.toString());
		}
		// The sets print as "[a, b]" once sorted, so their order does not depend on hashing.
		assertEquals("[f(n)] [__init__(self), m(self)] [C]", sorted(controller.functions) + " "
				+ sorted(controller.methods) + " " + sorted(controller.classes));

		String[][] faulty = {{"x = 1\nif x > 0\n    x = 2\n", "2"}, {"x = 1\n\ny = [i for i in [1]]\n", "3"}};
		for (String[] program : faulty) {
			try {
				// Building the parser is what rejects the program; reaching fail means it was
				// accepted.
				new Parser(program[0], program[0], controller, null, null, false, true);
				fail("accepted: " + program[0]);
			} catch (Exception e) {
				assertEquals(program[0], Integer.parseInt(program[1]), Parser.getErrorLine(e));
				// The message must name the line, preceded by a space.
				assertTrue(e.getMessage(), e.getMessage().contains(" " + program[1]));
			}
		}
	}

	/**
	 * A program with every statement kind runs to its end with the right values: the
	 * console output, the variables of the module's frame, an object's field in the heap, an
	 * exception raised in a function and caught by try/except, the value typed for raw_input, a
	 * set's method, a dict's new tuples with their elements in the heap; it ends with an
	 * exception that nobody catches, which is shown and ends the program.
	 */
	@Test
	public void programRunsToItsEndWithTheRightValues() throws Exception {
		window = TestSupport.open(false);
		Controller controller = window.getDrawingArea().getController();
		String code = "class Box:\n"
				+ "    count = 0\n"
				+ "    def __init__(self, v):\n"
				+ "        self.v = v\n"
				+ "        Box.count = Box.count + 1\n"
				+ "    def get(self):\n"
				+ "        return self.v\n"
				+ "def fact(n):\n"
				+ "    if n <= 1:\n"
				+ "        return 1\n"
				+ "    return n * fact(n - 1)\n"
				+ "def show(items):\n"
				+ "    for i in items:\n"
				+ "        print i\n"
				+ "def check(v):\n"
				+ "    if v < 0:\n"
				+ "        raise ValueError('negative')\n"
				+ "x = 7 - 2 * 3\n"
				+ "if x > 1:\n"
				+ "    s = 'big'\n"
				+ "elif x == 1:\n"
				+ "    s = 'one'\n"
				+ "else:\n"
				+ "    s = 'small'\n"
				+ "n = 0\n"
				+ "while n < 3:\n"
				+ "    n += 1\n"
				+ "show(range(2))\n"
				+ "d = {'a': 1, 'b': 2}\n"
				+ "t = 0\n"
				+ "for k in d:\n"
				+ "    t = t + d[k]\n"
				+ "b = Box(fact(4))\n"
				+ "l = [1, 2, 3][1:]\n"
				+ "u = (4, 5)\n"
				+ "st = {1}\n"
				+ "st.add(2)\n"
				+ "m = dict(enumerate(enumerate('ab')))\n"
				+ "check(1)\n"
				+ "try:\n"
				+ "    check(-1)\n"
				+ "    print 'not here'\n"
				+ "except ValueError as e:\n"
				+ "    print 'caught', e\n"
				+ "name = raw_input('Name? ')\n"
				+ "print s, n, t, b.get(), Box.count, l[0], u[1], 2 in {2, 3}, name, len(st)\n"
				+ "check(-2)\n"
				+ "print 'never'\n";
		// runToEnd blocks until the program ends, so it runs on its own thread while this one
		// answers the program's two dialogs.
		ExecutorService runner = Executors.newSingleThreadExecutor();
		try {
			Future<?> run = runner.submit(() -> {
				TestSupport.runToEnd(window, code);
				return null;
			});
			// The first dialog is raw_input's, whose label is the prompt.
			assertEquals("Name? ", answer("Ann"));
			// The second dialog shows the ValueError of check(-2), which nothing catches; it is
			// pressed with no text typed.
			assertTrue(answer(null).contains("negative"));
			// Bounds the whole run. get rethrows a failure of runToEnd, wrapped in an
			// ExecutionException.
			run.get(120, TimeUnit.SECONDS);
		} finally {
			// Interrupts the runner when the wait timed out or an answer failed.
			runner.shutdownNow();
		}
		// x = 7 - 2 * 3 = 1, so s is 'one'. t = 1 + 2 = 3, fact(4) = 24, l = [2, 3], u[1] = 5, and
		// st holds 1 and 2. Neither 'not here' nor 'never' is printed.
		assertEquals("0\n1\ncaught negative\none 3 3 24 1 2 5 True Ann 2", TestSupport.console(window));
		Stack stack = controller.getState().getStack();
		// Only the module's frame is left after the uncaught exception in check.
		assertEquals("the frame of check is gone", 1, stack.getStackFrameCount());
		StackFrame module = stack.getStackFrame();
		// The values print as reprs, so strings keep their quotes.
		assertEquals("1 'one' 3 3 [2, 3] 'Ann'", value(module, "x") + " " + value(module, "s") + " "
				+ value(module, "n") + " " + value(module, "t") + " " + value(module, "l") + " " + value(module, "name"));
		// The variable holds the value's id; the heap looks it up by its text.
		Value box = controller.getState().getHeap().getValueById(String.valueOf(module.getVariableByName("b").getValue().getId()));
		assertEquals("24", ((PyObject) box.getValue()).__getattr__("v").toString());
		// The uncaught exception is left as the first element of the module frame's expression.
		assertEquals("ValueError", ((Error) module.getExpression().getElementByIndex(0)).getErrorType());
		assertTrue(controller.getAutomation().unhandledExceptionOccurred);
		// The tuples that the dict holds came to the heap with it, and show their elements.
		assertEquals(Integer.valueOf(2), TestSupport.onEdt(() -> {
			for (CollectionVisualizer collection : TestSupport.find(window.getDrawingArea().getHeapVisualizer(), CollectionVisualizer.class)) {
				if (collection.getValue().toString().equals("(1, 'b')")) {
					return collection.getComponentCount();
				}
			}
			return null;
		}));
	}

	/** The texts of the elements, sorted (the Controller keeps definitions in hash sets). */
	private static TreeSet<String> sorted(Collection<?> elements) {
		TreeSet<String> texts = new TreeSet<String>();
		for (Object element : elements) {
			texts.add(element.toString());
		}
		return texts;
	}

	/** The repr of a variable's value in the frame. */
	private static String value(StackFrame frame, String name) {
		return frame.getVariableByName(name).getValue().toString();
	}

	/**
	 * Waits for the program's next dialog, types the answer into it (if any) and presses its
	 * button, as the user does.
	 * @return The texts of the dialog's labels.
	 */
	private static String answer(String text) throws Exception {
		// Waits up to 60 seconds for the dialog to appear.
		JDialog dialog = TestSupport.dialog(60);
		List<String> labels = new ArrayList<String>();
		TestSupport.edt(() -> {
			for (JLabel label : TestSupport.find(dialog.getContentPane(), JLabel.class)) {
				if (label.getText() != null) {
					labels.add(label.getText());
				}
			}
			// With a null text the field is left as it is, for a dialog that only needs its button
			// pressed.
			if (text != null) {
				TestSupport.find(dialog.getContentPane(), JTextField.class).get(0).setText(text);
			}
		});
		JButton ok = TestSupport.find(dialog.getContentPane(), JButton.class).get(0);
		// The click is posted without waiting for it, so this thread stays free if the press leads
		// to another dialog. The wait below tells when this one is gone.
		SwingUtilities.invokeLater(() -> ok.doClick());
		TestSupport.waitFor(() -> !dialog.isShowing(), 10);
		return String.join("\n", labels);
	}
}
