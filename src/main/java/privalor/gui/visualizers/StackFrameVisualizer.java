package privalor.gui.visualizers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import privalor.Controller;
import privalor.StackFrame;
import privalor.Utils;
import privalor.Value;
import privalor.Variable;

/**
 * Visualizes one frame of the call stack: the name of the function, the local variables, a
 * slot for creating a new variable, and the evaluation area of the frame. The top 5 pixels of
 * the frame belong to the stack, whose menu they open.
 */
@SuppressWarnings("serial")
public class StackFrameVisualizer extends Visualizer {

	/** The frame shown. */
	private final StackFrame frame;

	/** The area of the local variables. */
	private final VariableArea variableArea;

	/** The slot for a new variable, shown on demand. */
	private final NewVariableVisualizer newVariableVisualizer;

	/** The evaluation area of the frame. */
	private final ExpressionVisualizer expressionVisualizer;

	/** Holds the evaluation area, keeping its size while it is hidden. */
	private final JPanel expressionHolder;

	/**
	 * Creates the visualizer of a frame and registers it as the frame's first visualizer.
	 * @param frame The frame.
	 * @param area The drawing area.
	 */
	public StackFrameVisualizer(StackFrame frame, DrawingArea area) {
		super(area);
		this.frame = frame;
		frame.addActionEventListener(this);
		backColor = new Color(244, 244, 248);
		borderColor = new Color(140, 140, 165);
		setLayout(new GridBagLayout());
		setDynamicResizeAllowed(true);

		JLabel caption = new JLabel(frame.getClassAndFunctionName());
		caption.setFont(new Font("SansSerif", Font.BOLD, (int) (11 * Utils.getFontRatio())));

		variableArea = new VariableArea(area);
		newVariableVisualizer = new NewVariableVisualizer(area, this);
		newVariableVisualizer.setVisible(false);
		for (Variable variable : frame.getLocals()) {
			variableArea.add(createVariableVisualizer(variable));
		}
		// The new variable slot is added last. New variables are inserted before it, so it stays
		// at the end.
		variableArea.add(newVariableVisualizer);

		JLabel evaluationLabel = new JLabel(Utils.getTranslatedString("main.eval_area"));
		evaluationLabel.setFont(new Font("SansSerif", Font.PLAIN, (int) (10 * Utils.getFontRatio())));
		expressionVisualizer = new ExpressionVisualizer(frame.getExpression(), area);
		expressionVisualizer.update();
		expressionHolder = new JPanel(new BorderLayout());
		expressionHolder.setOpaque(false);
		expressionHolder.add(expressionVisualizer, BorderLayout.CENTER);

		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 8, 0, 8), 0, 0);
		add(caption, gbc);
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 3, 0, 3);
		add(variableArea, gbc);
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(2, 8, 0, 8);
		add(evaluationLabel, gbc);
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 8, 8, 8);
		add(expressionHolder, gbc);
	}

	/**
	 * Creates the visualizer of a variable: a loop variable gets a ForVisualizer.
	 * @param variable The variable.
	 * @return The visualizer.
	 */
	private VariableVisualizer createVariableVisualizer(Variable variable) {
		if (variable.isForVariable()) {
			return new ForVisualizer(variable, area);
		}
		return new VariableVisualizer(variable, area);
	}

	/**
	 * Follows the variables of the frame: "add_variable" adds a variable visualizer before the
	 * new variable slot, "remove_variable" removes it.
	 * @param e The event of the frame.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof Variable)) {
			return;
		}
		Variable variable = (Variable) e.getSource();
		if ("add_variable".equals(e.getActionCommand())) {
			// If the slot is not found, the count of children is returned and the variable is
			// appended.
			int index = indexOfComponent(variableArea, newVariableVisualizer);
			variableArea.add(createVariableVisualizer(variable), index);
			newVariableVisualizer.setVisible(false);
			variableArea.resizeAll();
			variableArea.repaint();
		} else if ("remove_variable".equals(e.getActionCommand())) {
			// Every visualizer of the variable is removed and detached from it.
			for (Component c : variableArea.getComponents()) {
				if (c instanceof VariableVisualizer && ((VariableVisualizer) c).getVariable() == variable) {
					variable.removeActionEventListener((VariableVisualizer) c);
					variableArea.remove(c);
				}
			}
			variableArea.resizeAll();
			variableArea.repaint();
		}
	}

	/**
	 * Returns the index of a child in a container.
	 * @param container The container.
	 * @param child The child.
	 * @return The index, or the count of children if the child is not there.
	 */
	private static int indexOfComponent(JPanel container, Component child) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			if (container.getComponent(i) == child) {
				return i;
			}
		}
		return container.getComponentCount();
	}

	/**
	 * A value dropped on the new variable slot is assigned to a new local variable, whose name is
	 * asked from the user.
	 * @param component The dropped component.
	 */
	@Override
	public void componentDropped(InteractiveContainer component) {
		// Non-values, and drops while simulation is not allowed, are ignored, and the slot stays
		// shown.
		if (!(component instanceof ValueVisualizer) || !area.isSimulationAllowed()) {
			return;
		}
		Value value = ((ValueVisualizer) component).getValue();
		Controller controller = area.getController();
		String name = controller.ask(Utils.getTranslatedString("info.variable_name"),
				Utils.getTranslatedString("info.new_variable"));
		// A blank or cancelled name creates nothing. The name is trimmed, and the slot is hidden
		// either way.
		if (name != null && name.trim().length() > 0) {
			int index = frame.getIndex();
			Variable variable = controller.createVariable(name.trim(), index);
			// No assignment is made when the variable could not be created.
			if (variable != null) {
				controller.assignValueToVariable(variable, value, "", index, true);
			}
		}
		removeNewArea(true);
	}

	/**
	 * Returns the frame shown.
	 * @return The frame.
	 */
	public StackFrame getStackFrame() {
		return frame;
	}

	/**
	 * Returns the slot for a new variable.
	 * @return The new variable visualizer.
	 */
	public NewVariableVisualizer getNewVariableVisualizer() {
		return newVariableVisualizer;
	}

	/**
	 * Returns the area that holds the local variables.
	 * @return The variable area.
	 */
	public Visualizer getVariableArea() {
		return variableArea;
	}

	/**
	 * Shows the slot for a new variable and lays the frame out at once, so that the slot has its
	 * position.
	 */
	public void showNewArea() {
		if (!newVariableVisualizer.isVisible()) {
			newVariableVisualizer.setVisible(true);
			variableArea.resizeAll();
			area.validate();
			variableArea.repaint();
		}
	}

	/**
	 * Hides the slot for a new variable.
	 * @param resize True to resize the frame at once.
	 */
	public void removeNewArea(boolean resize) {
		if (newVariableVisualizer.isVisible()) {
			newVariableVisualizer.setVisible(false);
			if (resize) {
				variableArea.resizeAll();
			}
			variableArea.repaint();
		}
	}

	/**
	 * Hides or shows the evaluation area. A hidden area keeps its place, so the frame does not
	 * change its size.
	 * @param hidden True to hide.
	 */
	void setExpressionHidden(boolean hidden) {
		// This does nothing if the area is already in the requested state.
		if (hidden == !expressionVisualizer.isVisible()) {
			return;
		}
		if (hidden) {
			// Fixing the preferred size to the current size keeps the space while the area is
			// hidden. Setting it to null restores the computed size.
			expressionHolder.setPreferredSize(expressionHolder.getSize());
			expressionVisualizer.setVisible(false);
		} else {
			expressionHolder.setPreferredSize(null);
			expressionVisualizer.setVisible(true);
		}
		expressionHolder.revalidate();
		expressionHolder.repaint();
	}

	/**
	 * Detaches this visualizer and its variables and evaluation area from the model when the
	 * frame is no longer shown.
	 */
	void dispose() {
		frame.removeActionEventListener(this);
		// The evaluation area listens to the frame's expression, so it is detached here as well.
		frame.getExpression().removeActionEventListener(expressionVisualizer);
		for (Component c : variableArea.getComponents()) {
			if (c instanceof VariableVisualizer) {
				((VariableVisualizer) c).getVariable().removeActionEventListener((VariableVisualizer) c);
			}
		}
		removeReferences(this);
	}

	/**
	 * Removes the references recorded in the heap view for the values shown inside a container.
	 * @param container The container.
	 */
	private void removeReferences(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof ValueVisualizer && ((ValueVisualizer) c).getValue() != null) {
				ValueVisualizer vv = (ValueVisualizer) c;
				area.getHeapVisualizer().removeVisualizerReference(vv.getValue().getId(), vv);
			}
			// This also recurses into value visualizers, so values nested in them lose their
			// references too.
			if (c instanceof Container) {
				removeReferences((Container) c);
			}
		}
	}

	/**
	 * The area of the local variables. A value dropped on its new variable slot is handled by
	 * the frame.
	 */
	private class VariableArea extends Visualizer {

		/**
		 * Creates the area.
		 * @param area The drawing area.
		 */
		VariableArea(DrawingArea area) {
			super(area);
			// The area blends into the frame.
			backColor = StackFrameVisualizer.this.backColor;
			// The border uses the background colour, so no border is seen.
			borderColor = StackFrameVisualizer.this.backColor;
			setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
			setDynamicResizeAllowed(true);
		}

		@Override
		public void componentDropped(InteractiveContainer component) {
			StackFrameVisualizer.this.componentDropped(component);
		}

		/**
		 * The preferred size makes room for the rows the variables wrap into in the width of the
		 * stack view.
		 * @return The preferred size.
		 */
		@Override
		public Dimension getPreferredSize() {
			FlowLayout layout = (FlowLayout) getLayout();
			Insets insets = getInsets();
			// With no viewport, or a viewport of width 0, the variables never wrap.
			int maxWidth = Integer.MAX_VALUE;
			Container viewport = SwingUtilities.getAncestorOfClass(JViewport.class, this);
			if (viewport != null && viewport.getWidth() > 0) {
				// 40 pixels are kept free of the viewport width.
				maxWidth = viewport.getWidth() - 40;
			}
			int x = insets.left + layout.getHgap();
			int y = insets.top + layout.getVgap();
			int rowHeight = 0;
			int width = 0;
			for (Component c : getComponents()) {
				// Hidden components, such as the closed new variable slot, take no room.
				if (!c.isVisible()) {
					continue;
				}
				Dimension size = c.getPreferredSize();
				// A row wraps only if it already holds a component, so a component wider than
				// maxWidth gets its own row instead of leaving an empty one. For example, with
				// maxWidth 200, hgap 5 and zero insets, two 100-wide components give x 110 after
				// the first; the second would reach 215, so it wraps.
				if (x > insets.left + layout.getHgap() && x + size.width + layout.getHgap() > maxWidth) {
					y += rowHeight + layout.getVgap();
					x = insets.left + layout.getHgap();
					rowHeight = 0;
				}
				x += size.width + layout.getHgap();
				width = Math.max(width, x);
				rowHeight = Math.max(rowHeight, size.height);
			}
			// The height is the last row plus the trailing gap and the bottom inset.
			return new Dimension(width + insets.right, y + rowHeight + layout.getVgap() + insets.bottom);
		}

		@Override
		public void mouseClicked(java.awt.event.MouseEvent e) {
			// Clicks between the variables belong to the frame.
			area.getWindow().contextMenuRequested(StackFrameVisualizer.this, this, e.getX(), e.getY(),
					DrawingArea.isPopupRequest(e));
		}
	}
}
