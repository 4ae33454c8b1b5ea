package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import privalor.Expression;
import privalor.Function;
import privalor.State;
import privalor.Utils;
import privalor.Value;
import privalor.gui.MainWindow;
import privalor.languages.ProgrammingLanguage;

/**
 * Visualizes a function or method call in an expression: the name of the function and one
 * expression visualizer for each argument, for example f ( a , b ) or, for a method, the object
 * first: obj . m ( a ). Clicking the call evaluates it. While the call is evaluated, its return
 * value is dropped on it.
 */
public class FunctionVisualizer extends SimpleFunctionVisualizer {

	/**
	 * Searches the visualizer of a function in the function panel.
	 * @param name The name of the function.
	 * @param paramCount The number of parameters; a function that takes a variable number of
	 *        parameters matches any number.
	 * @param state The state whose controller gives the drawing area.
	 * @return The function visualizer, or null if there is none.
	 */
	public static Visualizer searchFunction(String name, int paramCount, State state) {
		for (Component comp : state.getController().getArea().getFunctionPanel().getComponents()) {
			// Every child of the function panel must be a SimpleFunctionVisualizer, or this cast
			// throws.
			SimpleFunctionVisualizer sfv = (SimpleFunctionVisualizer) comp;
			if (sfv.getFunction().getName().equals(name) &&
					(sfv.getFunction().getParameterCount() == paramCount || sfv.getFunction().isVariableLength())) {
				return sfv;
			}
		}
		return null;
	}

	/**
	 * Constructor for a function call visualizer. It registers itself as a listener of the
	 * function.
	 * @param f The function call.
	 * @param area The drawing area containing this visualizer.
	 */
	public FunctionVisualizer(Function f, DrawingArea area) {
		super(f, area);
		backColor = new Color(255, 210, 245);
		borderColor = new Color(200, 125, 180);
		hoverBorderColor = Color.blue;
		text = "";
		setLayout(new FlowLayout(FlowLayout.LEFT, 3, 3));
		setDynamicResizeAllowed(true);
		function.addActionEventListener(this);

		Expression[] parameters = function.getParameterValues();
		int first = 0;
		// print is shown without parentheses unless the language treats it as a function.
		boolean parentheses = !function.getName().equals("print") || ProgrammingLanguage.printIsFunction;
		// For an instance method, parameter 0 is the receiver. For obj.m(a, b): index 0 is obj, 1
		// is a, 2 is b.
		if (function.isMethod() && !function.isStatic() && parameters.length > 0) {
			// The object whose method is called comes first
			addParameter(0);
			first = 1;
			addLabel("." + function.getName() + (parentheses ? "(" : ""), true);
		} else if (function.isMethod() && function.isStatic() && function.getClassName() != null) {
			addLabel(function.getClassName() + "." + function.getName() + (parentheses ? "(" : ""), true);
		} else {
			addLabel(function.getName() + (parentheses ? "(" : ""), true);
		}
		for (int i = first; i < parameters.length; i++) {
			// Commas go only between shown arguments, so obj.m(a, b) gets one comma, before b.
			if (i > first) addLabel(",", false);
			addParameter(i);
		}
		if (parentheses) addLabel(")", true);
		// A call built while its evaluation is running starts highlighted and accepting drops, as
		// the "evaluate" event would leave it.
		setHighlight(function.isEvaluating());
		setDropAllowed(function.isEvaluating());
	}

	/* Adds the expression visualizer of a parameter. */
	private void addParameter(int index) {
		add(new ExpressionVisualizer(function.getParameterValue(index), area));
	}

	/* Adds a label with the name, a parenthesis or a separator. */
	private void addLabel(String str, boolean bold) {
		JLabel label = new JLabel(str);
		label.setFont(new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, (int)(12 * Utils.getFontRatio())));
		label.setForeground(textColor);
		add(label);
	}

	/**
	 * Handles the messages of the function: "evaluate" highlights the call and lets its return
	 * value be dropped on it, "update" ends that, and "remove" stops listening to the function.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("evaluate")) {
			// Drops are enabled even when the highlight follows isEvaluating() and is false.
			highlight = function.isEvaluating();
			setDropAllowed(true);
			repaint();
		} else if (e.getActionCommand().equals("update")) {
			highlight = false;
			setDropAllowed(false);
			repaint();
		} else if (e.getActionCommand().equals("remove")) {
			function.removeActionEventListener(this);
		}
	}

	/**
	 * Sets the return value of the call that is being evaluated: a value dragged from the
	 * evaluation area, from the heap or from a variable.
	 */
	@Override
	public void componentDropped(InteractiveContainer source) {
		// Only a value dragged from the evaluation area, the heap or a variable becomes the return
		// value, and only during evaluation.
		if (function.isEvaluating() && source instanceof ValueVisualizer &&
				(area.getDragSource() instanceof ExpressionVisualizer ||
				 area.getDragSource() instanceof HeapVisualizer ||
				 area.getDragSource() instanceof VariableVisualizer)) {
			Value v = ((ValueVisualizer) source).getValue();
			area.getController().setFunctionValue(function, v);
		}
	}

	/**
	 * The moving copy shows the function like the function panel does.
	 */
	@Override
	public InteractiveContainer createMovingContainer() {
		InteractiveContainer moving = new SimpleFunctionVisualizer(function, area);
		Dimension size = moving.getPreferredSize();
		// Bounds are set here so the copy has a size before any layout places it.
		moving.setBounds(0, 0, size.width, size.height);
		return moving;
	}

	/**
	 * Returns the size of the name and the arguments.
	 */
	@Override
	public Dimension getPreferredSize() {
		return getLayoutPreferredSize();
	}

	/**
	 * A left click on a call in an expression of the topmost frame evaluates it.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// When simulation is not allowed, left clicks are ignored here; other buttons go on.
		if (!area.isSimulationAllowed() && e.getButton() == MouseEvent.BUTTON1) return;
		Expression exp = function.getExpression();
		// Climbs to the root expression. Calls in any frame other than the topmost are refused.
		while (exp != null && exp.getParentExpression() != null) {
			exp = exp.getParentExpression();
		}
		// Frame index 0 is the topmost frame. Expressions with no stack frame pass this check.
		if (e.getButton() == MouseEvent.BUTTON1 && exp != null && exp.getStackFrame() != null && exp.getStackFrame().getIndex() != 0) {
			area.getController().logEvent("ERROR: not_topmost_frame_function");
			JOptionPane.showMessageDialog(MainWindow.mainFrame,
					Utils.getTranslatedString("feedback.not_topmost_frame_function"),
					Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		super.mouseClicked(e);
		// Only a call inside an expression that is not already being evaluated starts an
		// evaluation. The copy on the function panel is never evaluated from here.
		if (getParent() instanceof ExpressionVisualizer && e.getButton() == MouseEvent.BUTTON1 && !function.isEvaluating()) {
			area.getController().evaluateFunction(function);
		}
	}
}
