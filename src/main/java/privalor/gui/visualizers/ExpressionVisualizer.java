package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import privalor.Action;
import privalor.Controller;
import privalor.Expression;
import privalor.Function;
import privalor.LanguageElement;
import privalor.Operator;
import privalor.Utils;
import privalor.Value;

/**
 * Visualizes an expression: the evaluation area of a stack frame or a parameter of a function
 * call, an operator or a collection initializer. The elements of the expression are shown in a
 * row, in their order in the expression. The row is rebuilt whenever the expression changes.
 */
public class ExpressionVisualizer extends ScrollableVisualizer {

	/* Space between the elements of the row. */
	private static final int GAP = 5;

	/* Space between the border and the row, horizontally and vertically. */
	private static final int MARGIN_X = 5, MARGIN_Y = 3;

	/* The expression shown by this visualizer. */
	private Expression expression;

	/* Size of the row of an empty expression. */
	private int minWidth = 20, minHeight = 0;

	/**
	 * Asks the number of arguments of a function call that takes a variable number of arguments
	 * or optional ones, and sets it to the call.
	 * @param function The function call.
	 * @param controller The controller used for asking.
	 */
	static void askParameterCount(Function function, Controller controller) {
		if (function.isVariableLength() || function.getOptionalParameterCount() > 0) {
			String countInput = controller.ask(Utils.getTranslatedString("info.param_count"), Utils.getTranslatedString("info.add_function"));
			// An answer that is not an integer leaves the count at 0.
			int paramCount = 0;
			try {
				// The count is kept within 0 to 15: "-3" gives 0 and "20" gives 15.
				paramCount = Math.max(0, Integer.valueOf(countInput));
				paramCount = Math.min(paramCount, 15);
			} catch(Exception e) { }
			function.setParamCount(paramCount);
		}
	}

	/**
	 * Constructor for an expression visualizer. It registers itself as a listener of the
	 * expression and shows the elements the expression already has.
	 * @param e The expression to show.
	 * @param area The drawing area containing this visualizer.
	 */
	public ExpressionVisualizer(Expression e, DrawingArea area) {
		super(area);
		this.expression = e;
		setLayout(new RowLayout());
		backColor = Color.white;
		borderColor = new Color(160, 160, 160);
		// This makes an empty row as tall as a row holding one value.
		minHeight = new ValueVisualizer(new Value("0", -1), area).getPreferredSize().height;
		minimumSize = getLayoutPreferredSize();
		setDynamicResizeAllowed(true);
		setDropAllowed(true);
		// The listener is registered before the first update, so later changes of the expression
		// also rebuild the row.
		expression.addActionEventListener(this);
		update();
	}

	/**
	 * Handles the messages of the expression: "update" rebuilds the row.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("update")) {
			update();
		}
	}

	/**
	 * Handles a drop onto the expression. A value, a function from the panels or an operator is
	 * added after the elements of the expression. Inside a function call that is being
	 * evaluated, the drop belongs to the call.
	 */
	@Override
	public void componentDropped(InteractiveContainer container) {
		// Drops onto an argument of a call that is being evaluated go to the call, not into the
		// argument's expression.
		if (getParent() instanceof FunctionVisualizer && ((FunctionVisualizer) getParent()).getFunction().isEvaluating()) {
			((FunctionVisualizer) getParent()).componentDropped(container);
			return;
		}
		Controller controller = area.getController();
		if (container instanceof SimpleFunctionVisualizer) {
			// A copy of the function is added, with the number of arguments asked if needed
			Function newFunction = ((SimpleFunctionVisualizer) container).getFunction().makeCopy(expression);
			askParameterCount(newFunction, controller);
			controller.addElementToExpression(newFunction, expression, null, null);
		} else if (container instanceof ValueVisualizer) {
			Value value = ((ValueVisualizer) container).getValue();
			// A null action means the value came from a source that is not handled below.
			controller.addElementToExpression(value, expression, null, createAddAction(value));
		} else if (container instanceof OperatorVisualizer) {
			controller.addElementToExpression(((OperatorVisualizer) container).getOperator(), expression, null, null);
		}
	}

	/**
	 * Creates the action that describes where a dropped value comes from: a variable ("add_var"),
	 * a field ("add_field"), an element of a collection ("add_ref") or an instance in the heap
	 * ("add_ref"). For a value from anywhere else null is returned and the value is added as a
	 * value ("add_value"). The position "-1" is replaced with the real one when the value is added.
	 * @param value The dropped value.
	 * @return The action, or null.
	 */
	private Action createAddAction(Value value) {
		Container source = area.getDragSource();
		String id = String.valueOf(value.getId());
		if (source instanceof VariableVisualizer) {
			VariableVisualizer varv = (VariableVisualizer) source;
			if (varv.getParent() instanceof ClassInstanceVisualizer) {
				ClassInstanceVisualizer civ = (ClassInstanceVisualizer) varv.getParent();
				return new Action("add_field", true, "-1", varv.getVariable().getName(),
						new String[] {String.valueOf(civ.getValue().getId()), id});
			}
			if (varv.getParent() instanceof ClassVisualizer) {
				ClassVisualizer cv = (ClassVisualizer) varv.getParent();
				// A class variable is named with its class, as in "ClassName.variable".
				return new Action("add_var", true, "-1", cv.getVisualizedClass().getName() + "." + varv.getVariable().getName(),
						new String[] {id});
			}
			return new Action("add_var", true, "-1", varv.getVariable().getName(), new String[] {id});
		}
		if (source instanceof CollectionVisualizer) {
			CollectionVisualizer cv = (CollectionVisualizer) source;
			// This finds the position of the dragged element among the collection's components. If
			// several match, the last one wins.
			int index = 0;
			for (int i = 0; i < cv.getComponentCount(); i++) {
				if (cv.getComponent(i) == area.getMovingContainer()) index = i;
			}
			// The length takes the first component when shown. So with the length shown, component
			// 3 is element 2.
			if (cv.isLengthShown()) index--;
			// The element is referred to as "collectionId.index", so element 2 of collection 7
			// gives "7.2".
			return new Action("add_ref", true, "-1", id, new String[] {"", cv.getValue().getId() + "." + index});
		}
		// Only an instance dragged from the heap gives an action. Other drags from the heap give
		// null.
		if (source instanceof HeapVisualizer && area.getMovingContainer() instanceof ClassInstanceVisualizer) {
			return new Action("add_ref", true, "-1", id, new String[] {id});
		}
		return null;
	}

	/**
	 * Returns the expression shown by this visualizer.
	 * @return The expression.
	 */
	public Expression getExpression() {
		return expression;
	}

	/**
	 * Returns the point of the drawing area where an element added to the expression appears:
	 * right of the last element, or at the start of the row when the expression is empty.
	 * @return The position in the coordinates of the drawing area.
	 */
	public Point getFreePosition() {
		Point location = getPosition();
		Insets insets = getInsets();
		if (getComponentCount() > 0) {
			Component last = getComponent(getComponentCount() - 1);
			// The last element's coordinates are relative to this visualizer. So with the position
			// at x 100 and the last element at x 10 with width 30, x becomes 100 + 10 + 30 + 5 =
			// 145.
			location.x += last.getX() + last.getWidth() + GAP;
			location.y += last.getY();
		} else {
			location.x += insets.left + MARGIN_X;
			location.y += insets.top + MARGIN_Y;
		}
		return location;
	}

	/**
	 * Rebuilds the row from the elements of the expression, in their order. An element that is
	 * already shown in this row keeps its visualizer; the others get a new one: a value visualizer
	 * for a value, an operator visualizer for an operator and a function or collection initializer
	 * visualizer for a function call. A new visualizer is made the first visualizer of its element.
	 */
	public void update() {
		ArrayList<Component> wanted = new ArrayList<Component>();
		for (LanguageElement element : expression.getElements()) {
			Visualizer visualizer = element.getFirstVisualizer();
			// A visualizer is reused only if it is in this row and no earlier element claimed it.
			// An element that appears twice gets a second visualizer.
			if (visualizer == null || visualizer.getParent() != this || wanted.contains(visualizer)) {
				visualizer = createVisualizer(element);
				// The new visualizer is made first, so the next update finds and reuses it.
				makeFirstVisualizer(element, visualizer);
			}
			wanted.add(visualizer);
		}

		// Remove the visualizers of the elements that are no longer in the expression
		for (Component c : getComponents()) {
			if (!wanted.contains(c)) {
				remove(c);
				// Removed visualizers stop listening to their elements and leave the heap
				// references.
				detach(c);
			}
		}

		// Put the visualizers in the order of the elements
		boolean inOrder = getComponentCount() == wanted.size();
		for (int i = 0; inOrder && i < wanted.size(); i++) {
			inOrder = getComponent(i) == wanted.get(i);
		}
		if (!inOrder) {
			removeAll();
			for (Component c : wanted) {
				add(c);
			}
		}

		resizeAll();
		repaint();
	}

	/**
	 * Creates the visualizer of an element of the expression.
	 * @param element The element.
	 * @return The new visualizer.
	 */
	private Visualizer createVisualizer(LanguageElement element) {
		if (element instanceof Value) {
			ValueVisualizer vv = ValueVisualizer.createNew((Value) element, area, true, false);
			if (vv instanceof ClassInstanceVisualizer) {
				((ClassInstanceVisualizer) vv).updateInstance();
			}
			vv.setDragAllowed(true);
			vv.setDropAllowed(true);
			// Only values with a non-negative id are registered with the heap.
			if (vv.getValue().getId() >= 0) area.getHeapVisualizer().addVisualizerReference(vv.getValue().getId(), vv);
			return vv;
		} else if (element instanceof Operator) {
			return OperatorVisualizer.createNew((Operator) element, area);
		} else {
			// Any element that is neither a value nor an operator is cast to a function.
			Function function = (Function) element;
			if (function.isInitializer()) {
				return new CollectionInitializerVisualizer(function, area);
			}
			return new FunctionVisualizer(function, area);
		}
	}

	/**
	 * Makes the visualizer the first visualizer of the element, so that getFirstVisualizer() of
	 * an element in an expression gives its visualizer in the expression, also when the element
	 * is shown elsewhere too (a value dragged from the heap or from a variable).
	 * @param element The element.
	 * @param visualizer A visualizer registered to the element.
	 */
	private static void makeFirstVisualizer(LanguageElement element, Visualizer visualizer) {
		ArrayList<Visualizer> others = new ArrayList<Visualizer>();
		Visualizer first = element.getFirstVisualizer();
		// Each listener ahead of the visualizer is removed, then added back below, so the
		// visualizer ends up first. The contains check ends the loop if a removal does not change
		// the first visualizer.
		while (first != null && first != visualizer && !others.contains(first)) {
			element.removeActionEventListener(first);
			others.add(first);
			first = element.getFirstVisualizer();
		}
		// They are added back in their old order.
		for (Visualizer other : others) {
			element.addActionEventListener(other);
		}
	}

	/**
	 * Detaches a visualizer removed from the row from its element and from the heap references.
	 * @param c The removed visualizer.
	 */
	private void detach(Component c) {
		if (c instanceof ValueVisualizer) {
			ValueVisualizer vv = (ValueVisualizer) c;
			area.getHeapVisualizer().removeVisualizerReference(vv.getValue().getId(), vv);
			vv.getValue().removeActionEventListener(vv);
		} else if (c instanceof OperatorVisualizer) {
			((OperatorVisualizer) c).getOperator().removeActionEventListener((OperatorVisualizer) c);
		} else if (c instanceof SimpleFunctionVisualizer) {
			((SimpleFunctionVisualizer) c).getFunction().removeActionEventListener((SimpleFunctionVisualizer) c);
		}
	}

	/**
	 * Lays the elements out in one row, left to right, centred on a common line.
	 */
	private class RowLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int width = 0, height = 0, count = 0;
			for (Component c : parent.getComponents()) {
				// Hidden elements take neither space nor a gap.
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				width += d.width;
				height = Math.max(height, d.height);
				count++;
			}
			// Gaps are only between elements: three elements of width 20 give 60 + 2 * 5 = 70.
			if (count > 1) width += GAP * (count - 1);
			// An empty row is still 20 wide and as tall as one value.
			width = Math.max(width, minWidth);
			height = Math.max(height, minHeight);
			return new Dimension(insets.left + insets.right + 2 * MARGIN_X + width,
					insets.top + insets.bottom + 2 * MARGIN_Y + height);
		}

		public Dimension minimumLayoutSize(Container parent) {
			// The row is never made smaller than its content.
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int rowHeight = 0;
			for (Component c : parent.getComponents()) {
				if (c.isVisible()) rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
			}
			int x = insets.left + MARGIN_X;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				// Elements are centred vertically in the row. In a row 30 high, an element 20 high
				// starts 5 below the top margin.
				c.setBounds(x, insets.top + MARGIN_Y + (rowHeight - d.height) / 2, d.width, d.height);
				x += d.width + GAP;
			}
		}
	}
}
