package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

import privalor.Controller;
import privalor.Function;
import privalor.State;
import privalor.Utils;
import privalor.Value;
import privalor.Variable;

/**
 * Visualizes a class in the class panel: the class header on top, then the static variables and
 * the methods of the class below each other.
 */
public class ClassVisualizer extends TextVisualizer {

	/* Space between the members of the class. */
	private static final int GAP = 4;

	/* The class shown by this visualizer. */
	private privalor.Class visualizedClass;

	/* The area where a value is dropped to create a new static variable. */
	private NewVariableVisualizer newVariableVisualizer;

	/**
	 * Searches the visualizer of a class in the class panel.
	 * @param className The name of the class.
	 * @param state The state whose controller gives the drawing area.
	 * @return The class visualizer, or null if there is none.
	 */
	public static Visualizer searchClass(String className, State state) {
		for (Component comp : state.getController().getArea().getClassPanel().getComponents()) {
			// Every child of the class panel must be a ClassVisualizer; any other component there
			// makes this cast throw ClassCastException.
			ClassVisualizer cv = (ClassVisualizer) comp;
			if (cv.getVisualizedClass().getName().equals(className)) return cv;
		}
		return null;
	}

	/**
	 * Searches the visualizer of a method of a class in the class panel.
	 * @param className The name of the class.
	 * @param methodName The name of the method.
	 * @param paramCount The number of parameters; a method that takes a variable number of
	 *        parameters matches any number.
	 * @param state The state whose controller gives the drawing area.
	 * @return The method visualizer, or null if there is none.
	 */
	public static Visualizer searchMethod(String className, String methodName, int paramCount, State state) {
		Visualizer cv = searchClass(className, state);
		if (cv == null) return null;
		for (Component member : cv.getComponents()) {
			if (member instanceof SimpleFunctionVisualizer) {
				Function function = ((SimpleFunctionVisualizer) member).getFunction();
				if (function.getName().equals(methodName) &&
						(function.getParameterCount() == paramCount || function.isVariableLength())) {
					return (Visualizer) member;
				}
			}
		}
		return null;
	}

	/**
	 * Constructor for a class visualizer. It registers itself as a listener of the class and
	 * shows the static variables and methods the class already has.
	 * @param c The class to show.
	 * @param area The drawing area containing this visualizer.
	 */
	public ClassVisualizer(privalor.Class c, DrawingArea area) {
		super(area);
		this.visualizedClass = c;
		font = new Font("SansSerif", Font.BOLD, (int)(12 * Utils.getFontRatio()));
		if (area.getController().getSettings().showPythonClasses) {
			text = "class " + c.getName() + ":";
		} else {
			text = c.getName();
		}
		backColor = new Color(190, 215, 255);
		borderColor = new Color(75, 130, 200);
		textColor = Color.black;
		FontMetrics fm = getFontMetrics(font);
		// The top inset reserves one text line plus 6 pixels for the header, which is painted
		// above the members; the other sides keep 6 pixels.
		setBorder(new EmptyBorder(fm.getHeight() + 6, 6, 6, 6));
		setLayout(new ColumnLayout());
		setDynamicResizeAllowed(true);
		newVariableVisualizer = new NewVariableVisualizer(area, this);

		for (Variable variable : c.getStaticVariables()) {
			add(new VariableVisualizer(variable, area));
		}
		for (Function method : c.getMethods()) {
			add(new SimpleFunctionVisualizer(method, area));
		}
		c.addActionEventListener(this);
		// Called after the members are added, so that the new variable area ends up after all of
		// them.
		updateNewArea();
		updateVisibility();
	}

	/**
	 * Handles the messages of the class: "add_method" adds a method and "add_static_variable" a
	 * static variable, which goes before the methods.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("add_method")) {
			int index = getComponentCount();
			// When the new variable area is present it stays the last child, so a new method goes
			// just before it; otherwise it goes at the end.
			if (newVariableVisualizer.getParent() == this) index--;
			add(new SimpleFunctionVisualizer((Function) e.getSource(), area), index);
		} else if (e.getActionCommand().equals("add_static_variable")) {
			int index = 0;
			// Static variables form the leading run of children, so the new one goes after the
			// last VariableVisualizer and before the first method.
			while (index < getComponentCount() && getComponent(index) instanceof VariableVisualizer) {
				index++;
			}
			add(new VariableVisualizer((Variable) e.getSource(), area), index);
			updateNewArea();
		} else {
			return;
		}
		updateVisibility();
		resizeAll();
		repaint();
	}

	/**
	 * Creates a static variable for a value dropped on the new variable area: the name of the
	 * variable is asked, the variable is created and the value is assigned to it.
	 */
	@Override
	public void componentDropped(InteractiveContainer container) {
		if (!(container instanceof ValueVisualizer)) return;
		Controller controller = area.getController();
		Value value = ((ValueVisualizer) container).getValue();
		String name = controller.ask(Utils.getTranslatedString("info.static_variable_name"),
				Utils.getTranslatedString("info.create_static_variable"));
		// A cancelled dialog (null) or a blank name creates nothing.
		if (name == null || name.trim().length() == 0) return;
		name = name.trim();
		// The controller creates the variable from the qualified name, e.g. "Point.count"; an
		// existing variable of that name is only given the value.
		if (visualizedClass.getStaticVariable(name) == null) {
			controller.addStaticVariable(visualizedClass.getName() + "." + name);
		}
		// Looked up again because the controller creates the variable; if it still does not exist,
		// nothing is assigned.
		Variable variable = visualizedClass.getStaticVariable(name);
		if (variable != null) {
			controller.assignValueToVariable(variable, value, "", 0, true);
		}
	}

	/**
	 * Returns the new static variable area of this class.
	 * @return The new variable area.
	 */
	public NewVariableVisualizer getNewVariableVisualizer() {
		return newVariableVisualizer;
	}

	/**
	 * Returns the size of the members, and at least the size of the header.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = getLayoutPreferredSize();
		FontMetrics fm = getFontMetrics(font);
		// The 12 is the 6-pixel left and right border around the header text.
		dim.width = Math.max(dim.width, fm.stringWidth(text) + 12);
		dim.height = Math.max(dim.height, fm.getHeight() + 6);
		return dim;
	}

	/**
	 * Returns the class shown by this visualizer.
	 * @return The class.
	 */
	public privalor.Class getVisualizedClass() {
		return visualizedClass;
	}

	/**
	 * Removes the new static variable area.
	 * @param resize True to resize the visualizers after the removal.
	 */
	public void removeNewArea(boolean resize) {
		if (newVariableVisualizer.getParent() == this) {
			remove(newVariableVisualizer);
			if (resize) resizeAll();
			repaint();
		}
	}

	/**
	 * Shows the new static variable area after the members and lays it out at once, so that its
	 * position can be used right away.
	 */
	public void showNewArea() {
		if (newVariableVisualizer.getParent() != this) {
			add(newVariableVisualizer);
		}
		newVariableVisualizer.setVisible(true);
		setVisible(true);
		resizeAll();
		Container root = this;
		// Validating from the nearest validate root lays the new area out now instead of on a
		// later event, so its bounds can be read on return.
		while (root.getParent() != null && !root.isValidateRoot()) {
			root = root.getParent();
		}
		root.validate();
		repaint();
	}

	/* In simulation the new variable area is always shown, otherwise only when asked for. */
	private void updateNewArea() {
		if (area.isSimulationAllowed()) {
			if (newVariableVisualizer.getParent() != this) add(newVariableVisualizer);
		} else {
			removeNewArea(false);
		}
	}

	/* A built-in class without members is hidden unless the settings show empty classes. */
	private void updateVisibility() {
		boolean empty = visualizedClass.getMethods().isEmpty() && visualizedClass.getStaticVariables().isEmpty();
		// Hidden only when all three hold: no methods or static variables, a built-in class, and
		// the showEmptyClasses setting off.
		setVisible(!empty || !visualizedClass.isBuiltIn() || area.getController().getSettings().showEmptyClasses);
	}

	/**
	 * Lays the members out below each other, each in its preferred size.
	 */
	private static class ColumnLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets insets = parent.getInsets();
			int width = 0, height = 0, count = 0;
			for (Component c : parent.getComponents()) {
				// Hidden members take neither space nor a gap.
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height;
				count++;
			}
			// There are count - 1 gaps. For example, three visible members 20, 30 and 25 high give
			// 75 + 2 * 4 = 83, plus the insets.
			if (count > 1) height += GAP * (count - 1);
			return new Dimension(insets.left + insets.right + width, insets.top + insets.bottom + height);
		}

		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int y = insets.top;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				// Each member keeps its own preferred width; members are not stretched to the
				// column width.
				c.setBounds(insets.left, y, d.width, d.height);
				y += d.height + GAP;
			}
		}
	}
}
