package privalor;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import org.junit.After;
import org.junit.Test;

import privalor.gui.MainWindow;
import privalor.gui.visualizers.ValueVisualizer;

/**
 * The setting "Remove unused objects" as the program runs.
 */
public class UnusedObjectsTest {

	private MainWindow window;

	@After
	public void close() throws Exception {
		TestSupport.close(window);
	}

	/**
	 * With the option on, the list and the instance that nothing refers to any more leave the heap
	 * and its view, while the list still referred to and the literal values stay; with the option
	 * off nothing is removed.
	 */
	@Test
	public void objectsNothingRefersToAreRemovedOnlyWithTheOption() throws Exception {
		// The list [1, 2] and the A instance lose their last reference. The list [3], the number
		// literals and None stay referred to.
		String code = "class A:\n    pass\na = [1, 2]\na = [3]\nb = A()\nb = None\nprint a\n";
		window = TestSupport.open(false);
		TestSupport.runToEnd(window, code);
		assertEquals("[3]", TestSupport.console(window).trim());
		// The ints 1 and 2 stay even though their list is gone.
		assertEquals("int int list int NoneType", heapView());
		// A fresh window starts with an empty heap for the second run.
		TestSupport.close(window);

		window = TestSupport.open(false);
		// Set after the window is open and before the run starts, on that window's own settings.
		window.getDrawingArea().getController().getSettings().useGarbageCollector = false;
		TestSupport.runToEnd(window, code);
		// With the option off, both unreferenced objects stay in their order of creation.
		assertEquals("list int int list int A NoneType", heapView());
	}

	/** The type names of the values shown in the heap view, in their order. */
	private String heapView() throws Exception {
		return TestSupport.onEdt(() -> {
			StringBuilder types = new StringBuilder();
			for (Component c : window.getDrawingArea().getHeapVisualizer().getComponents()) {
				// Every component in the heap view is assumed to be a ValueVisualizer; any other
				// kind throws ClassCastException. Names are joined by single spaces.
				types.append(types.length() > 0 ? " " : "").append(((ValueVisualizer) c).getValue().getTypeName());
			}
			return types.toString();
		});
	}
}
