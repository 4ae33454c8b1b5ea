package privalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.DrawingArea;

/**
 * The rules the model classes carry for the jobs, through Heap, Stack and Controller as the
 * program joins them.
 */
public class ModelTest {

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * Every element's recursive position leads back to the element through the Stack, at every
	 * step of a program with nested calls and operators.
	 */
	@Test
	public void positionsLeadBackToTheirElements() throws Exception {
		window = TestSupport.open(false);
		Controller controller = window.getDrawingArea().getController();
		// An array, so the lambda can write to it.
		int[] deepest = {0};
		// The whole run is one event-thread task. Each state is checked right after its step,
		// before any other step can be taken.
		TestSupport.edt(() -> {
			window.getDrawingArea().getCodeVisualizer().setCode("print abs(2 - len([1, 2][0:1])) * 3\n");
			window.getDrawingArea().parseCode();
			window.getTimer().stop();
			while (!controller.programEnded && controller.getAutomation().isOperationToDo()) {
				controller.getAutomation().doAutomation();
				Stack stack = controller.getState().getStack();
				deepest[0] = Math.max(deepest[0], checkPositions(stack, stack.getStackFrame().getExpression()));
			}
		});
		assertTrue(controller.programEnded);
		// The depth is the number of "/"-separated parts of a position. This expression nests
		// calls and operators at least four deep.
		assertTrue("nested positions were seen", deepest[0] >= 4);
		// abs(2 - len([1])) * 3 = 1 * 3 = 3.
		assertEquals("3", TestSupport.console(window).trim());
	}

	/** Checks the elements of the expression and its parameters; returns the deepest depth. */
	private static int checkPositions(Stack stack, Expression expression) {
		int deepest = 0;
		for (LanguageElement element : expression.getElements()) {
			String position = expression.getRecursivePosition(element);
			assertSame(position, element, stack.getElementByPosition(position));
			deepest = Math.max(deepest, position.split("/").length);
			// Only functions and operators hold parameter expressions; their elements are checked
			// recursively.
			if (element instanceof Function) {
				Function function = (Function) element;
				for (int i = 0; i < function.getParameterCount(); i++) {
					deepest = Math.max(deepest, checkPositions(stack, function.getParameterValue(i)));
				}
			} else if (element instanceof Operator) {
				Operator operator = (Operator) element;
				for (int i = 0; i < operator.getParameterCount(); i++) {
					deepest = Math.max(deepest, checkPositions(stack, operator.getParameter(i)));
				}
			}
		}
		return deepest;
	}

	/**
	 * An undo snapshot restores the heap values, the frames with their variables (two names for
	 * one value stay one value) and the for-loop's iterator: the program goes on from the middle of
	 * the loop and ends as before.
	 */
	@Test
	public void undoRestoresHeapFramesVariablesAndLoop() throws Exception {
		window = TestSupport.open(false);
		DrawingArea area = window.getDrawingArea();
		Controller controller = area.getController();
		// b = b + [i] makes a new list each time, so b and a part after the first iteration.
		TestSupport.runToEnd(window, "def f(a):\n    b = a\n    for i in [1, 2, 3]:\n        b = b + [i]\n    return b\nx = [0]\ny = f(x)\nprint y\n");
		assertEquals("[0, 1, 2, 3]", TestSupport.console(window).trim());
		// Back to the middle of the loop, inside the call, one stored state at a time.
		TestSupport.edt(() -> {
			area.setStepEnabled(true);
			while (area.isUndoEnabled()) {
				area.actionPerformed(new ActionEvent(area.getBackButton(), 0, ""));
				StackFrame frame = controller.getState().getStack().getStackFrame();
				Variable i = frame.getVariableByName("i");
				if (i != null && i.getValue() != null && "2".equals(i.getValue().toString())
						&& controller.getState().getLine() == 3) {
					return;
				}
			}
		});
		Heap heap = controller.getState().getHeap();
		StackFrame frame = controller.getState().getStack().getStackFrame();
		assertEquals(2, controller.getState().getStack().getStackFrameCount());
		assertEquals("f", frame.getFunction());
		StackFrame module = controller.getState().getStack().getStackFrame(-1);
		// a and x share one id: the call passes the list itself.
		assertEquals(module.getVariableByName("x").getValue().getId(), frame.getVariableByName("a").getValue().getId());
		assertEquals("[0, 1, 2]", frame.getVariableByName("b").getValue().toString());
		assertNotNull(heap.getValueById(String.valueOf(frame.getVariableByName("b").getValue().getId())));
		// print y comes later, so its output is gone again.
		assertEquals("", TestSupport.console(window));
		// Going on from here runs the rest of the loop with the restored iterator.
		TestSupport.edt(() -> {
			area.setStepEnabled(false);
			// With no stop line and no animation, play runs the rest of the program at once.
			controller.runToLine = Integer.MAX_VALUE;
			area.animationSkip = true;
			area.actionPerformed(new ActionEvent(area.getPlayButton(), 0, ""));
		});
		TestSupport.waitFor(() -> controller.programEnded, 60);
		TestSupport.settle(window);
		assertEquals("[0, 1, 2, 3]", TestSupport.console(window).trim());
	}

	/** A trailing star matches the name as a prefix; without it the name must be equal. */
	@Test
	public void actionNamesMatchWithWildcard() {
		Action jump = new Action("jump_true", false, "3", "", null);
		assertTrue(jump.nameEquals("jump*"));
		assertTrue(jump.nameEquals("jump_true"));
		assertFalse(jump.nameEquals("jump"));
		assertTrue(new Action("return_jump", false, "2", "", null).nameEquals("return*"));
		assertFalse(new Action("jump", false, "2", "", null).nameEquals("return*"));
		// No parameters were given to the Action.
		assertEquals(null, jump.getParameters());
	}
}
