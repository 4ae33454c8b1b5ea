/*
 * Builds a clickable row for an expression that creates a list, tuple or dict. The row holds the
 * heap value the creation produced, an arrow pointing at it, the opening bracket, each parameter
 * expression with separators, and the closing bracket. The visualizer listens to the function's
 * action events to follow evaluation highlighting and to detach itself on removal. Hovering
 * highlights the collection in the heap view and scrolls to it. Clicking, when allowed, asks the
 * controller to initialize the collection, and dropping a suitable value assigns it to the
 * function.
 */
package privalor.gui.visualizers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyTuple;

import privalor.Controller;
import privalor.Function;
import privalor.Utils;
import privalor.Value;
import privalor.languages.ProgrammingLanguage;

/**
 * Visualizes Python list, tuple or dict creation in Expression.
 */
public class CollectionInitializerVisualizer extends SimpleFunctionVisualizer {

	public CollectionInitializerVisualizer(Function f, DrawingArea area) {
		super(f, area);
		backColor = new Color(255, 210, 245);
		borderColor = new Color(200, 125, 180);
		function.addActionEventListener(this);
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		setDynamicResizeAllowed(true);
		hoverBorderColor = Color.blue;
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		text = "";

		// The created collection's heap id is the function's line number as a string. v is
		// dereferenced below, so that value must already be on the heap when this visualizer is
		// built.
		Value v = this.area.getController().getState().getHeap().getValueById(String.valueOf(function.getLine()));

		add(ValueVisualizer.createNew(v, area, true, false));

		// Draw an arrow pointing at the collection value
		add(new JPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(30, 10);
			}

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				// Alpha 0 means this fill paints nothing visible, so the container behind the
				// panel shows through.
				g2d.setColor(new Color(255, 210, 245, 0));
				g2d.fillRect(0, 0, getWidth(), getHeight());
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(2f));
				// A shaft from x=5 to x=25 at y=5, plus two short strokes from its left end, forms
				// an arrowhead pointing left at the value visualizer added just before this panel.
				g2d.drawLine(5, 5, 25, 5);
				g2d.drawLine(5, 5, 9, 0);
				g2d.drawLine(5, 5, 9, 9);
			}
		});

		JLabel label;
		String[] sym = {"[]", "()", "{}"};
		String brackets = "";

		// The value must be a list, tuple or dict. The opening and closing brackets below take
		// characters 0 and 1 of brackets. A list used as an array gets braces, the same as a dict.
		if (v.getValue() instanceof PyList && !ProgrammingLanguage.useListsAsArray) {
			brackets = sym[0];
		} else if (v.getValue() instanceof PyList && ProgrammingLanguage.useListsAsArray) {
			brackets = sym[2];
		} else if (v.getValue() instanceof PyTuple) {
			brackets = sym[1];
		} else if (v.getValue() instanceof PyDictionary) {
			brackets = sym[2];
		}

		label = new JLabel(brackets.substring(0, 1));
		label.setFont(new Font("Sans", Font.BOLD, (int) (16 * Utils.getFontRatio())));
		add(label);

		// For a dict, parameters alternate key, value, so odd indexes get ":" and even indexes
		// above zero get "  ,  ". Four parameters a, 1, b, 2 give a : 1  ,  b : 2, while a list of
		// x, y, z gives x , y , z.
		for (int i = 0; i < function.getParameterNames().length; i++) {
			if (i > 0) {
				if (v.getValue() instanceof PyDictionary && i % 2 == 1) {
					label = new JLabel(":");
					label.setFont(new Font("Sans", Font.BOLD, (int) (11 * Utils.getFontRatio())));
					add(label);
				} else {
					if (v.getValue() instanceof PyDictionary) {
						label = new JLabel("  ,  ");
					} else {
						label = new JLabel(",");
					}
					label.setFont(new Font("Sans", Font.PLAIN, (int) (11 * Utils.getFontRatio())));
					add(label);
				}
			}
			// Each parameter gets its own nested expression visualizer, updated before it is added
			// so it shows its current state.
			ExpressionVisualizer expv = new ExpressionVisualizer(function.getParameterValue(i), this.area);
			expv.update();
			add(expv);
		}

		label = new JLabel(brackets.substring(1, 2));
		label.setFont(new Font("Sans", Font.BOLD, (int) (16 * Utils.getFontRatio())));
		add(label);

		setToolTipText("");
		resizeAll();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// On "evaluate", the highlight follows whether the function is evaluating right now, and
		// drops become allowed from then on.
		if (e.getActionCommand().equals("evaluate")) {
			highlight = function.isEvaluating();
			repaint();
			setDropAllowed(true);
		}
		// On "remove", unregistering stops the function from notifying a visualizer that has left
		// the expression.
		if (e.getActionCommand().equals("remove")) {
			function.removeActionEventListener(this);
		}
	}

	@Override
	public void componentDropped(InteractiveContainer source) {
		// Assigning value to an object of function
		if (source instanceof ValueVisualizer &&
									(area.getDragSource() instanceof ExpressionVisualizer ||
									 area.getDragSource() instanceof HeapVisualizer ||
									 area.getDragSource() instanceof VariableVisualizer)) {
			// Only a value visualizer dragged out of an expression, the heap or a variable is
			// accepted. Its value is handed to the controller as the function's result.
			Controller controller = area.getController();
			Value v = ((ValueVisualizer) source).getValue();
			controller.setFunctionValue(function, v);
		}
	}

	@Override
	public Function getFunction() {
		return function;
	}

	@Override
	public Dimension getPreferredSize() {
		// The size comes from the flow layout of the children, so the row widens with the number
		// of parameters.
		return getLayoutPreferredSize();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicks are ignored while the function is already evaluating or while simulation is
		// disabled.
		if (function.isEvaluating() || !area.isSimulationAllowed()) {
			return;
		}
		// Initialization runs only when this row sits directly inside an expression visualizer.
		// Afterwards the heap highlight set by mouseEntered is cleared.
		if (getParent() instanceof ExpressionVisualizer) {
			area.getController().initializeCollection(function);
			// Remove the heap highlight of the collection
			Visualizer v = area.getHeapVisualizer().getVisualizerById(String.valueOf(function.getLine()));
			v.setHighlight(false);
			v.repaint();
		}

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		// No heap highlight is shown during an automation sequence, during a drag, or after the
		// program has ended.
		if (area.automationSequenceInProgress || area.isDragInProgress() || area.getController().programEnded) {
			return;
		}
		Visualizer v = area.getHeapVisualizer().getVisualizerById(String.valueOf(function.getLine()));
		area.setHighlightedVisualizer(v);
		v.setHighlight(true);
		v.repaint();
		// Asks the enclosing scroll container to bring the highlighted heap visualizer into view.
		Rectangle rect = v.getBounds();
		v.scrollRectToVisible(rect);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		// Unlike mouseEntered, this clears without any guard, so a highlight set on entering is
		// removed.
		Visualizer v = area.getHeapVisualizer().getVisualizerById(String.valueOf(function.getLine()));
		v.setHighlight(false);
		area.setHighlightedVisualizer(null);
		v.repaint();
	}

	@Override
	public String toString() {
		return function.getExpressionAsString();
	}
}
