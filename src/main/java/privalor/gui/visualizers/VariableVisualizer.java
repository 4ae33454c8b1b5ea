package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import privalor.Controller;
import privalor.Stack;
import privalor.StackFrame;
import privalor.Value;
import privalor.Variable;

/**
 * Visualizes a variable: a local variable or parameter in a stack frame, a field of a class
 * instance or a static variable of a class. The name is drawn at the top and the value box below
 * it; the value box is the first child of this visualizer.
 */
public class VariableVisualizer extends TextVisualizer {

	/* The variable shown by this visualizer. */
	private Variable variable;

	/**
	 * Constructor for a variable visualizer. It registers itself as a listener of the variable and
	 * shows its value, if it has one.
	 * @param v The variable to show.
	 * @param area The drawing area containing this visualizer.
	 */
	public VariableVisualizer(Variable v, DrawingArea area) {
		super(area);
		this.variable = v;
		text = v.getName();
		backColor = new Color(230, 255, 230);
		borderColor = new Color(95, 175, 95);
		textColor = Color.black;
		FontMetrics fm = getFontMetrics(font);
		// The vertical gap keeps the value box below the name.
		setLayout(new FlowLayout(FlowLayout.CENTER, 5, fm.getHeight() + 8));
		setDynamicResizeAllowed(true);
		setDropAllowed(true);
		variable.addActionEventListener(this);
		showValue();
	}

	/**
	 * Handles the messages of the variable: "assign" shows the new value.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("assign")) {
			showValue();
		}
	}

	/**
	 * Replaces the value box with one for the current value of the variable.
	 */
	private void showValue() {
		HeapVisualizer heapVisualizer = area.getHeapVisualizer();
		// Only child 0 is replaced, so the value box has to stay the first child.
		if (getComponentCount() > 0) {
			Component old = getComponent(0);
			remove(old);
			if (old instanceof ValueVisualizer) {
				ValueVisualizer oldVisualizer = (ValueVisualizer) old;
				// The old box is removed from the heap's references and from the value's
				// listeners, so the heap and the value do not keep pointing to a box that is gone.
				heapVisualizer.removeVisualizerReference(oldVisualizer.getValue().getId(), oldVisualizer);
				oldVisualizer.getValue().removeActionEventListener(oldVisualizer);
			}
		}
		Value value = variable.getValue();
		if (value != null) {
			ValueVisualizer vv = ValueVisualizer.createNew(value, area, true, false);
			// createNew returns instance visualizers empty, so they are filled here.
			if (vv instanceof ClassInstanceVisualizer) {
				((ClassInstanceVisualizer) vv).updateInstance();
			}
			vv.setDragAllowed(true);
			// Values with a negative id are never registered with the heap visualizer.
			if (value.getId() >= 0) heapVisualizer.addVisualizerReference(value.getId(), vv);
			add(vv, 0);
		}
		resizeAll();
		repaint();
	}

	/**
	 * Assigns a value dropped on this variable: to the field of a class instance, to the static
	 * variable of a class or to the local variable of a stack frame.
	 */
	@Override
	public void componentDropped(InteractiveContainer container) {
		if (!(container instanceof ValueVisualizer)) return;
		Container parent = getParent();
		// The length of an array is not assignable.
		if (parent instanceof CollectionVisualizer) return;
		Value value = ((ValueVisualizer) container).getValue();
		Controller controller = area.getController();

		// A value dragged straight to the variable may be a shortcut, as with a new variable
		new NewVariableVisualizer(area, this).handleShortcut(container);

		if (parent instanceof ClassInstanceVisualizer) {
			controller.assignValueToField(value, variable.getName(),
					String.valueOf(((ClassInstanceVisualizer) parent).getValue().getId()));
		} else if (parent instanceof ClassVisualizer || variable.isStaticVariable()) {
			controller.assignValueToVariable(variable, value, "", 0, false);
		} else {
			// The index of the frame whose local variable this is
			int frameIndex = 0;
			Stack stack = controller.getState().getStack();
			for (StackFrame frame : stack.getStackFrames()) {
				// If the variable is in several frames, the last match wins; if it is in none,
				// index 0 is used.
				if (frame.getLocals().contains(variable)) {
					frameIndex = stack.getStackFramePosition(frame);
				}
			}
			controller.assignValueToVariable(variable, value, "", frameIndex, false);
		}
	}

	/**
	 * Returns the size of the box: the name above the value box.
	 */
	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(font);
		// A 30 px name with a 15 px line gives 40 × 25 before the value box; a 20 × 20 value box
		// makes it 40 × 50.
		Dimension dim = new Dimension(fm.stringWidth(text) + 10 + paddingLeft + paddingRight, fm.getHeight() + 10);
		if (getComponentCount() > 0) {
			Dimension child = getComponent(0).getPreferredSize();
			dim.height += child.height + 5;
			dim.width = Math.max(dim.width, child.width + 10);
		}
		// A short name still gives a box at least 35 px wide.
		dim.width = Math.max(dim.width, 35);
		return dim;
	}

	/**
	 * Returns the variable shown by this visualizer.
	 * @return The variable.
	 */
	public Variable getVariable() {
		return variable;
	}

	/**
	 * Only a value can be dropped on a variable.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		// Whether a drop is allowed is decided again on each entry, from what is being dragged and
		// whether simulation is allowed now.
		setDropAllowed(area.getMovingContainer() instanceof ValueVisualizer && area.isSimulationAllowed());
		super.mouseEntered(e);
	}
}
