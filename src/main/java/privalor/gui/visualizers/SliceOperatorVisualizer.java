package privalor.gui.visualizers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import privalor.Operator;

/**
 * Visualizes an indexing or slicing operator ("[ ]", "[ : ]", "[ : : ]") or an indexed
 * assignment ("[ ] ="). On the operator panel it looks like any operator. In an expression it
 * shows one expression visualizer for each parameter of the operator: the indexed object, then
 * the indexes between the brackets, as in a [ i ] or a [ i : j ]; an assignment shows the target
 * first and the assigned value last, as in a [ i ] = v.
 */
public class SliceOperatorVisualizer extends OperatorVisualizer {

	/**
	 * Constructor for an indexing operator visualizer.
	 * @param op The operator.
	 * @param area The drawing area containing this visualizer.
	 */
	public SliceOperatorVisualizer(Operator op, DrawingArea area) {
		super(op, area);
		// On the operator panel there is no expression, so the operator keeps its text and default
		// look.
		if (operator.getExpression() == null) return;

		// In an expression the parameters are shown instead of the text of the operator; the
		// paddings keep room for the arrow image.
		text = "";
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
		setBorder(new EmptyBorder(0, paddingLeft, 0, paddingRight));
		setDynamicResizeAllowed(true);

		int count = operator.getParameterCount();
		if (operator.isAssignment()) {
			// 0 = assigned value, 1 = target, 2.. = indexes
			addParameter(1);
			addLabel("[");
			for (int i = 2; i < count; i++) {
				// Colons go only between indexes, so three parameters give a[i:j].
				if (i > 2) addLabel(":");
				addParameter(i);
			}
			addLabel("]");
			addLabel("=");
			addParameter(0);
		} else {
			// 0 = indexed object, 1.. = indexes
			addParameter(0);
			addLabel("[");
			for (int i = 1; i < count; i++) {
				if (i > 1) addLabel(":");
				addParameter(i);
			}
			addLabel("]");
		}

		// Parameters filled in beforehand are not changed by drops
		if (operator.isFixedParameters()) {
			// Drops are turned off on each parameter visualizer and on its direct children, one
			// level deep only.
			for (Component c : getComponents()) {
				if (c instanceof ExpressionVisualizer) {
					((ExpressionVisualizer) c).setDropAllowed(false);
					for (Component element : ((ExpressionVisualizer) c).getComponents()) {
						if (element instanceof InteractiveContainer) ((InteractiveContainer) element).setDropAllowed(false);
					}
				}
			}
		}
	}

	/* Adds the expression visualizer of a parameter. */
	private void addParameter(int index) {
		add(new ExpressionVisualizer(operator.getParameter(index), area));
	}

	/* Adds a label with a bracket, a colon or the assignment sign. */
	private void addLabel(String str) {
		JLabel label = new JLabel(str);
		label.setFont(font);
		label.setForeground(textColor);
		add(label);
	}

	/**
	 * Handles the messages of the operator: "remove" stops listening to it.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// All other commands are ignored.
		if (e.getActionCommand().equals("remove")) {
			operator.removeActionEventListener(this);
		}
	}

	/**
	 * On the operator panel the size of the operator text, in an expression the size of the
	 * parameters.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (operator.getExpression() == null) return super.getPreferredSize();
		Dimension dim = getLayoutPreferredSize();
		// In an expression the height is never less than 24 pixels.
		dim.height = Math.max(dim.height, 24);
		return dim;
	}
}
