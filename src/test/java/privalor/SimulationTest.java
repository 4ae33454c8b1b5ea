package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Test;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.ClassInstanceVisualizer;
import privalor.gui.visualizers.ClassVisualizer;
import privalor.gui.visualizers.DrawingArea;
import privalor.gui.visualizers.ExpressionVisualizer;
import privalor.gui.visualizers.FunctionVisualizer;
import privalor.gui.visualizers.InteractiveContainer;
import privalor.gui.visualizers.OperatorVisualizer;
import privalor.gui.visualizers.SimpleFunctionVisualizer;
import privalor.gui.visualizers.StackFrameVisualizer;
import privalor.gui.visualizers.ValueVisualizer;
import privalor.gui.visualizers.VariableVisualizer;

/**
 * Visual program simulation: the user makes the steps with the visualizers, and Feedback
 * judges them.
 */
public class SimulationTest {

	private MainWindow window;
	private DrawingArea area;
	private Controller controller;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * A correct drop is carried out and is green; Ask tip tells the next step and points at it; a
	 * wrong step is red, told in the status bar, and undone; the program then goes on.
	 */
	@Test
	public void userStepsAreCheckedAndAWrongOneIsUndone() throws Exception {
		start("x = 3\ny = x + 4\n", false);
		// The first step of x = 3 is add_value: 3 is dragged from the heap.
		drop(heap("3"), area.getHeapVisualizer(), evaluationArea());
		assertEquals(1, color());
		assertEquals("create_var", next().getName());

		// The "menu" command of the feedback button is Ask tip.
		TestSupport.edt(() -> area.actionPerformed(new ActionEvent(area.feedback, 0, "menu")));
		assertTrue(status(), status().contains(MessageFormat.format(Utils.getTranslatedString("tutorial.create_var"), "x")));
		assertTrue(TestSupport.onEdt(() -> area.canFlash()));

		// A + is wrong here, as the next step is create_var.
		drop((OperatorVisualizer) OperatorVisualizer.searchOperator("+", area), area.getOperatorPanel(), evaluationArea());
		assertEquals(3, color());
		assertTrue(status(), status().contains(Utils.getTranslatedString("feedback.wrong_step")));
		TestSupport.edt(() -> area.actionPerformed(new ActionEvent(area.getBackButton(), 0, "")));
		assertEquals(1, color());
		assertEquals("create_var", next().getName());
		// Back leaves only the 3 in the expression.
		assertEquals(1, TestSupport.onEdt(() -> frame().getExpression().getElements().size()).intValue());

		// Dropping the value on the frame creates the variable; the dialog asks its name.
		ValueVisualizer three = (ValueVisualizer) evaluationArea().getComponent(0);
		dropAndAnswer(three, evaluationArea(), (StackFrameVisualizer) frame().getFirstVisualizer(), "x");
		waitForUser();
		assertEquals(2, controller.getState().getLine());
		assertEquals("add_var", next().getName());
		assertFalse("the tip of the step made is gone", status().contains(MessageFormat.format(Utils.getTranslatedString("tutorial.create_var"), "x")));
	}

	/**
	 * A method call made by the user: the object is created from the heap's menu, the frame from
	 * the stack's menu (of the class), the parameters and a field by drops; the value is returned
	 * by a drop on the call, and a field is read by a drop on the reference.
	 */
	@Test
	public void callsAndObjectsAreSimulated() throws Exception {
		start("class Box:\n    def __init__(self, v):\n        self.v = v\nb = Box(5)\nprint(b.v)\n", false);
		assertTrue("the classes to define are offered", TestSupport.onEdt(() -> area.getClassPanel().isShowing()));
		// The definitions and the new instance are made through the Controller, as the menus do.
		TestSupport.edt(() -> controller.defClass("Box"));
		waitForUser();
		TestSupport.edt(() -> controller.defMethod("Box.__init__", new String[] {"", "self", "v"}));
		waitForUser();
		TestSupport.edt(() -> controller.createInstance("Box"));
		ClassInstanceVisualizer box = (ClassInstanceVisualizer) area.getHeapVisualizer().getVisualizerById("0");
		drop(box, area.getHeapVisualizer(), evaluationArea());
		SimpleFunctionVisualizer init = TestSupport.onEdt(() -> (SimpleFunctionVisualizer) ClassVisualizer.searchMethod("Box", "__init__", 2, controller.getState()));
		// Dropping __init__ on the instance in the evaluation area makes the method call.
		drop(init, init.getParent(), (InteractiveContainer) evaluationArea().getComponent(0));
		FunctionVisualizer call = (FunctionVisualizer) evaluationArea().getComponent(0);
		// Components 0 and 2 of the call are its argument places, self and v, as the loop below
		// uses them.
		drop(heap("5"), area.getHeapVisualizer(), (ExpressionVisualizer) call.getComponent(2));
		TestSupport.edt(() -> controller.evaluateFunction(call.getFunction()));
		waitForUser();
		// Creates the frame of the call.
		TestSupport.edt(() -> controller.createNewStackFrame("?", null));
		assertEquals(1, color());
		ExpressionVisualizer[] arguments = {(ExpressionVisualizer) call.getComponent(0), (ExpressionVisualizer) call.getComponent(2)};
		String[] names = {"self", "v"};
		for (int i = 0; i < 2; i++) {
			dropAndAnswer((ValueVisualizer) arguments[i].getComponent(0), arguments[i], (StackFrameVisualizer) frame().getFirstVisualizer(), names[i]);
		}
		waitForUser();
		assertEquals(3, controller.getState().getLine());
		VariableVisualizer v = variable("v");
		drop((ValueVisualizer) v.getComponent(0), v, evaluationArea());
		// Dropping v's value on the instance creates the field, named in the dialog.
		dropAndAnswer((ValueVisualizer) evaluationArea().getComponent(0), evaluationArea(), box, "v");
		assertEquals(1, color());
		VariableVisualizer self = variable("self");
		drop((ValueVisualizer) self.getComponent(0), self, evaluationArea());
		// Dropping self's value on the call returns it from __init__.
		drop((ValueVisualizer) evaluationArea().getComponent(0), evaluationArea(), call);
		waitForUser();
		// Back in the module, the result of Box(5) is stored in b.
		assertEquals("create_var", next().getName());
		dropAndAnswer((ValueVisualizer) evaluationArea().getComponent(0), evaluationArea(), (StackFrameVisualizer) frame().getFirstVisualizer(), "b");
		waitForUser();

		SimpleFunctionVisualizer print = (SimpleFunctionVisualizer) area.getFunctionPanel().getComponent(0);
		dropAndAnswer(print, area.getFunctionPanel(), evaluationArea(), "1");
		FunctionVisualizer printCall = (FunctionVisualizer) evaluationArea().getComponent(0);
		VariableVisualizer b = variable("b");
		drop((ValueVisualizer) b.getComponent(0), b, (ExpressionVisualizer) printCall.getComponent(1));
		VariableVisualizer field = TestSupport.find(box, VariableVisualizer.class).get(0);
		// The field's value dropped on the reference in print's argument reads b.v.
		drop((ValueVisualizer) field.getComponent(0), field, (InteractiveContainer) ((ExpressionVisualizer) printCall.getComponent(1)).getComponent(0));
		assertEquals(1, color());
		TestSupport.edt(() -> controller.evaluateFunction(printCall.getFunction()));
		TestSupport.waitFor(() -> controller.programEnded, 30);
		assertEquals("5", TestSupport.console(window).trim());
	}

	/**
	 * Feedback's colours: a wrong step of the user is red, and wrong steps in a row are counted
	 * (trial and error); a step of the next line made before the jump to it is yellow when the
	 * settings allow a forgotten jump, and red when they do not; a correct step is green again.
	 */
	@Test
	public void wrongStepsAreRedAndForgottenJumpsYellow() throws Exception {
		start("x = 1\ny = 1\n", false);
		TestSupport.edt(() -> {
			// Jumps are left to the user, so that a jump can be forgotten.
			controller.getSettings().jumpAutomatically = false;
			controller.getSettings().allowForgottenJump = true;
		});
		// Two wrong steps in a row count 1, then 2; undoing between them does not reset the count.
		for (int i = 1; i <= 2; i++) {
			drop((OperatorVisualizer) OperatorVisualizer.searchOperator("-", area), area.getOperatorPanel(), evaluationArea());
			assertEquals(3, color());
			assertEquals(i, Feedback.getErrorUndoErrorCounter());
			TestSupport.edt(() -> area.actionPerformed(new ActionEvent(area.getBackButton(), 0, "")));
		}
		drop(heap("1"), area.getHeapVisualizer(), evaluationArea());
		assertEquals(1, color());
		// A correct step resets the count.
		assertEquals(0, Feedback.getErrorUndoErrorCounter());
		dropAndAnswer((ValueVisualizer) evaluationArea().getComponent(0), evaluationArea(), (StackFrameVisualizer) frame().getFirstVisualizer(), "x");
		waitForUser();
		assertEquals("jump", next().getName());

		drop(heap("1"), area.getHeapVisualizer(), evaluationArea());
		assertEquals(2, color());
		assertTrue(controller.getState().yellowErrorOccurred);
		assertEquals(2, controller.getState().getLine());
		assertEquals("create_var", next().getName());

		// Undone, and forgotten jumps are now not allowed: the same drop is red and the line stays
		// 1.
		TestSupport.edt(() -> area.actionPerformed(new ActionEvent(area.getBackButton(), 0, "")));
		TestSupport.edt(() -> controller.getSettings().allowForgottenJump = false);
		drop(heap("1"), area.getHeapVisualizer(), evaluationArea());
		assertEquals(3, color());
		assertEquals(1, controller.getState().getLine());
	}

	/**
	 * A value that stands twice in one expression has a place of its own: the second 1 of
	 * 1 + 2 * 1 is green, and the * takes it as its right operand, not the first 1.
	 */
	@Test
	public void aValueTwiceInAnExpressionHasItsOwnPlace() throws Exception {
		start("x = 1 + 2 * 1\n", false);
		// Both 1s are dropped from the one 1 of the heap.
		for (String element: new String[] {"1", "+", "2", "*", "1"}) {
			if (Character.isDigit(element.charAt(0))) {
				drop(heap(element), area.getHeapVisualizer(), evaluationArea());
			} else {
				drop((OperatorVisualizer) OperatorVisualizer.searchOperator(element, area), area.getOperatorPanel(), evaluationArea());
			}
			assertEquals(element, 1, color());
		}
		// The order 1 + 2 * 1 puts * at component 3.
		OperatorVisualizer times = (OperatorVisualizer) evaluationArea().getComponent(3);
		TestSupport.edt(() -> controller.evaluateOperator(times.getOperator()));
		waitForUser();
		assertEquals(1, color());
		// The * took the second 1: 2 * 1 became 2, and the first 1 stays.
		assertEquals("1 + 2", TestSupport.onEdt(() -> frame().getExpression().toString()));
	}

	/**
	 * With the jumps made by the user, a program whose last line has no line break after it
	 * ends: the jump past the code, which has no line number to click, is made by the program.
	 */
	@Test
	public void jumpPastTheCodeIsMadeByTheProgram() throws Exception {
		// No line break after the last line.
		start("x = 1", false);
		TestSupport.edt(() -> controller.getSettings().jumpAutomatically = false);
		drop(heap("1"), area.getHeapVisualizer(), evaluationArea());
		dropAndAnswer((ValueVisualizer) evaluationArea().getComponent(0), evaluationArea(), (StackFrameVisualizer) frame().getFirstVisualizer(), "x");
		TestSupport.waitFor(() -> controller.programEnded, 30);
	}

	/**
	 * An evaluation of the user that Python cannot make is red: a call whose argument has not
	 * been evaluated (the Controller's own message), and an operator evaluated before its
	 * operands are there (the error it raises is a wrong step, with the help of the expected one).
	 */
	@Test
	public void failingEvaluationsOfTheUserAreRed() throws Exception {
		start("print(2 * 3)\n", false);
		SimpleFunctionVisualizer print = (SimpleFunctionVisualizer) area.getFunctionPanel().getComponent(0);
		dropAndAnswer(print, area.getFunctionPanel(), evaluationArea(), "1");
		FunctionVisualizer call = (FunctionVisualizer) evaluationArea().getComponent(0);
		// Component 1 of the call is its argument place.
		ExpressionVisualizer argument = (ExpressionVisualizer) call.getComponent(1);
		drop(heap("2"), area.getHeapVisualizer(), argument);
		drop((OperatorVisualizer) OperatorVisualizer.searchOperator("*", area), area.getOperatorPanel(), argument);
		// 2 and * are correct so far; their right operand 3 is still missing.
		assertEquals(1, color());

		// The call is evaluated while its argument is still an expression.
		TestSupport.edt(() -> controller.evaluateFunction(call.getFunction()));
		assertEquals(3, color());
		assertTrue(status(), status().contains(Utils.getTranslatedString("feedback.wrong_parameters")));
		TestSupport.edt(() -> area.actionPerformed(new ActionEvent(area.getBackButton(), 0, "")));
		// After undo, the next step is adding the 3.
		assertEquals("add_value", next().getName());

		OperatorVisualizer times = (OperatorVisualizer) argument.getComponent(1);
		// * has one operand, so its evaluation raises an error.
		TestSupport.edt(() -> controller.evaluateOperator(times.getOperator()));
		assertEquals(3, color());
		assertTrue(status(), status().contains(Utils.getTranslatedString("feedback.wrong_step")));
		assertTrue(status(), status().contains(Utils.getTranslatedString("help.add_value_link")));
		assertFalse(controller.programEnded);
	}

	/** Opens the window and starts the code with the simulation defaults of the settings. */
	private void start(String code, boolean stepping) throws Exception {
		window = TestSupport.open(false);
		area = window.getDrawingArea();
		controller = area.getController();
		TestSupport.edt(() -> {
			Settings settings = controller.getSettings();
			settings.allFalse(true);
			settings.jumpAutomation(true);
			// Set after jumpAutomation(true), so it holds whatever that call sets; jumps of
			// branches are left to the user.
			settings.jumpBranchesAutomatically = false;
			settings.allowSimulation = true;
			area.setStepEnabled(stepping);
			area.getCodeVisualizer().setCode(code);
			area.actionPerformed(new ActionEvent(area.getPlayButton(), 0, ""));
		});
		waitForUser();
	}

	/** Waits until the program waits for a step of the user. */
	private void waitForUser() throws Exception {
		// Polled on the event thread; a tip status above 0 means the program waits for the user.
		TestSupport.waitFor(() -> TestSupport.onEdt(() -> area.getTipStatus() > 0), 60);
	}

	/** Drops the source, dragged out of the container, on the target, as the mouse does. */
	private void drop(InteractiveContainer source, Container from, InteractiveContainer target) {
		// Sets what a mouse drag sets before the target receives the drop, and ends the drag
		// after.
		Runnable drop = () -> {
			area.setMovingContainer(source);
			area.setDragSource(from);
			target.componentDropped(source);
			area.endDrag();
		};
		try {
			// dropAndAnswer calls this from the event thread, where it runs at once.
			if (SwingUtilities.isEventDispatchThread()) {
				drop.run();
			} else {
				TestSupport.edt(drop);
			}
		} catch (Exception e) {
			// Unchecked, so callers need no throws clause and the test still fails.
			throw new AssertionError(e);
		}
	}

	/** Drops as the mouse does, and answers the question that the drop asks. */
	private void dropAndAnswer(InteractiveContainer source, Container from, InteractiveContainer target, String answer) throws Exception {
		// Posted without waiting: the drop opens a modal question that keeps the event thread
		// until it is answered below.
		SwingUtilities.invokeLater(() -> drop(source, from, target));
		answer(answer);
	}

	/** Types the answer into the question dialog and presses OK. */
	private void answer(String answer) throws Exception {
		JDialog dialog = TestSupport.dialog(10);
		TestSupport.edt(() -> TestSupport.find(dialog, JTextField.class).get(0).setText(answer));
		TestSupport.click(dialog, "OK");
		TestSupport.waitFor(() -> !dialog.isShowing(), 10);
		TestSupport.settle(window);
	}

	private ValueVisualizer heap(String value) throws Exception {
		// The heap's visualizer of the value with this text.
		return TestSupport.onEdt(() -> area.getHeapVisualizer().getVisualizer(value));
	}

	private StackFrame frame() {
		return controller.getState().getStack().getStackFrame();
	}

	private ExpressionVisualizer evaluationArea() throws Exception {
		// The first visualizer of the frame's expression is the evaluation area.
		return TestSupport.onEdt(() -> (ExpressionVisualizer) frame().getExpression().getFirstVisualizer());
	}

	private VariableVisualizer variable(String name) throws Exception {
		return TestSupport.onEdt(() -> (VariableVisualizer) frame().getVariableByName(name).getFirstVisualizer());
	}

	private Action next() throws Exception {
		return TestSupport.onEdt(() -> controller.getAutomation().getNextAction());
	}

	/**
	 * 1 is green, 2 yellow and 3 red, as the tests pair them.
	 */
	private int color() throws Exception {
		return TestSupport.onEdt(() -> controller.getState().getFeedback().getIconColor());
	}

	/** The text of the status bar. */
	private String status() throws Exception {
		return TestSupport.onEdt(() -> {
			Document document = TestSupport.find(area.getStatusVisualizer(), JEditorPane.class).get(0).getDocument();
			// Whitespace, no-break spaces included, is collapsed to one space, so translated texts
			// match across the HTML's line breaks.
			return document.getText(0, document.getLength()).replaceAll("[\\s\u00a0]+", " ");
		});
	}
}
