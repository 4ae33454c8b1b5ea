package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;

import org.python.core.PyObject;

import privalor.Controller;
import privalor.Heap;
import privalor.Utils;
import privalor.Value;
import privalor.Variable;
import privalor.languages.ProgrammingLanguage;

/**
 * Visualizes a class instance in the heap. The header shows the id and the type of the instance
 * (and whether it is still uninitialized), and the fields are shown below it as variables.
 */
public class ClassInstanceVisualizer extends ValueVisualizer {

	/** The second part of the header: the type in parentheses. */
	protected String text2 = "";

	/** The line drawn under the header, empty when there is none. */
	protected String secondLine = "";

	/* The area where a value is dropped to create a new field. */
	private NewVariableVisualizer newVariableVisualizer;

	/**
	 * Constructor for a class instance visualizer. The fields are added by updateInstance().
	 * @param value The instance.
	 * @param area The drawing area containing this visualizer.
	 */
	public ClassInstanceVisualizer(Value value, DrawingArea area) {
		super(value, area);
		text = "id: " + value.getId();
		text2 = "(" + getTypeName() + ")";
		// The second line marks an instance that is not yet initialized; it also adds height in
		// getInsets.
		if (area.getController().getState().getHeap().isInstanceInitialized(value.getId())) {
			secondLine = "";
		} else {
			secondLine = Utils.getTranslatedString("main.uninitialized");
		}
		// Left-aligned text, because the header sits above the fields.
		centerText = false;
		updateColors();
		// Fields are laid out left to right with gaps of 5 px.
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		setDynamicResizeAllowed(true);
		setDragAllowed(true);
		setDropAllowed(true);
		// Created here but only added as a child by updateInstance or showNewArea.
		newVariableVisualizer = new NewVariableVisualizer(area, this);
	}

	/**
	 * Sets the colours by the state of the instance: blue when it is initialized, grey when not.
	 */
	private void updateColors() {
		if (area.getController().getState().getHeap().isInstanceInitialized(value.getId())) {
			backColor = new Color(190, 215, 255);
			borderColor = new Color(75, 130, 200);
		} else {
			backColor = new Color(215, 215, 215);
			borderColor = new Color(100, 100, 100);
		}
	}

	/**
	 * Creates a new field for a value dropped on this instance or on its new field area: the name
	 * of the field is asked, the field is created and the value is assigned to it.
	 */
	@Override
	public void componentDropped(InteractiveContainer container) {
		// Only a value can be dropped here; other containers are ignored.
		if (!(container instanceof ValueVisualizer)) return;
		Controller controller = area.getController();
		Value dropped = ((ValueVisualizer) container).getValue();
		String name = controller.ask(Utils.getTranslatedString("info.field_name"), Utils.getTranslatedString("info.create_field"));
		// A cancelled or blank name creates nothing.
		if (name == null || name.trim().length() == 0) return;
		name = name.trim();
		String id = String.valueOf(value.getId());
		controller.createField(name, id);
		// Assign only if the field could be created
		if (getVariableVisualizer(name) != null) {
			controller.assignValueToField(dropped, name, id);
		}
	}

	/**
	 * Dragging an instance gives a reference to it.
	 */
	@Override
	public InteractiveContainer createMovingContainer() {
		// A simpler instance visualizer is dragged, not this one, and it gets its preferred size
		// because no layout places it.
		InteractiveContainer moving = new SimpleClassInstanceVisualizer(getValue(), area);
		Dimension size = moving.getPreferredSize();
		moving.setBounds(0, 0, size.width, size.height);
		return moving;
	}

	/**
	 * The header and the second line are above the fields.
	 */
	@Override
	public Insets getInsets() {
		// Without a font the header cannot be measured.
		if (font == null) return super.getInsets();
		FontMetrics fm = getFontMetrics(font);
		// A 15 px line height gives a top inset of 20, or 35 with the uninitialized line.
		int top = fm.getHeight() + 5;
		if (secondLine != null && secondLine.length() > 0) top += fm.getHeight();
		return new Insets(top, 2, 2, 2);
	}

	/**
	 * Returns the new field area of this instance.
	 * @return The new field area.
	 */
	public NewVariableVisualizer getNewVariableVisualizer() {
		return newVariableVisualizer;
	}

	/**
	 * Returns the size of the fields, and at least the size of the header.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = getLayoutPreferredSize();
		FontMetrics fm = getFontMetrics(font);
		// The extra 10 px covers the 5 px text margin on both sides.
		dim.width = Math.max(dim.width, fm.stringWidth(getHeader()) + 10);
		if (secondLine != null) dim.width = Math.max(dim.width, fm.stringWidth(secondLine) + 10);
		// At least the header area plus 5 px, even when there are no fields.
		dim.height = Math.max(dim.height, getInsets().top + 5);
		return dim;
	}

	/**
	 * Returns the type name of the instance as the language shows it.
	 * @return The type name.
	 */
	public String getTypeName() {
		return ProgrammingLanguage.getLanguage().getTypeString(value.getTypeName());
	}

	/**
	 * Returns the value visualizer of a field: the first child of the field's variable visualizer.
	 * @param field The name of the field.
	 * @return The value visualizer, or null if there is no such field.
	 */
	public ValueVisualizer getValueVisualizer(String field) {
		VariableVisualizer varv = getVariableVisualizer(field);
		// An empty variable visualizer, or one whose first child is not a value, gives null.
		if (varv != null && varv.getComponentCount() > 0 && varv.getComponent(0) instanceof ValueVisualizer) {
			return (ValueVisualizer) varv.getComponent(0);
		}
		return null;
	}

	/**
	 * Returns the variable visualizer of a field.
	 * @param fieldName The name of the field.
	 * @return The variable visualizer, or null if there is no such field.
	 */
	public VariableVisualizer getVariableVisualizer(String fieldName) {
		for (Component c : getComponents()) {
			// The first field with the name wins.
			if (c instanceof VariableVisualizer && ((VariableVisualizer) c).getVariable().getName().equals(fieldName)) {
				return (VariableVisualizer) c;
			}
		}
		return null;
	}

	/* The header: the id and the type. */
	private String getHeader() {
		if (text2 == null || text2.length() == 0) return text;
		return text + " " + text2;
	}

	/**
	 * Draws the box in the colours of the state of the instance; while the instance fades in, the
	 * animation decides the colours.
	 */
	@Override
	public void paintComponent(Graphics g) {
		if (!isFading) updateColors();
		super.paintComponent(g);
	}

	/**
	 * Draws the header and the second line.
	 */
	@Override
	protected void paintText(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		if (Utils.isAntialiasAllowed())
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(textColor);
		FontMetrics fm = g.getFontMetrics(font);
		// The header baseline is 3 px plus the ascent below the top, and the second line is one
		// line height lower.
		g.drawString(getHeader(), 5, 3 + fm.getAscent());
		if (secondLine != null && secondLine.length() > 0) {
			g.drawString(secondLine, 5, 3 + fm.getHeight() + fm.getAscent());
		}
		// Reset, so the hint does not carry over into later painting with this Graphics.
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
	}

	/**
	 * Removes the new field area.
	 * @param resize True to resize the visualizers after the removal.
	 */
	public void removeNewArea(boolean resize) {
		// Only when it is a child, so repeated calls do nothing.
		if (newVariableVisualizer.getParent() == this) {
			remove(newVariableVisualizer);
			if (resize) resizeAll();
			repaint();
		}
	}

	/**
	 * Shows the new field area after the fields and lays it out at once, so that its position can
	 * be used right away.
	 */
	public void showNewArea() {
		if (newVariableVisualizer.getParent() != this) {
			// Added only once, even when shown repeatedly.
			add(newVariableVisualizer);
		}
		newVariableVisualizer.setVisible(true);
		resizeAll();
		Container root = this;
		// Climbs to the validate root, or the top, and validates it, so the new area gets its
		// bounds now, not at the next layout pass.
		while (root.getParent() != null && !root.isValidateRoot()) {
			root = root.getParent();
		}
		root.validate();
		repaint();
	}

	/**
	 * Rebuilds the header and the fields from the current object in the heap. The fields are shown
	 * in the order they were first assigned, then the other attributes of the object. In
	 * simulation the new field area is shown after them.
	 */
	public void updateInstance() {
		Heap heap = area.getController().getState().getHeap();
		HeapVisualizer heapVisualizer = area.getHeapVisualizer();

		// Remove the references of the old field values
		for (Component c : getComponents()) {
			if (c instanceof VariableVisualizer && ((VariableVisualizer) c).getComponentCount() > 0 &&
					((VariableVisualizer) c).getComponent(0) instanceof ValueVisualizer) {
				ValueVisualizer vv = (ValueVisualizer) ((VariableVisualizer) c).getComponent(0);
				heapVisualizer.removeVisualizerReference(vv.getValue().getId(), vv);
			}
		}
		// This also removes the new field area, which is added back at the end when simulation is
		// allowed.
		removeAll();

		// Refresh the value from the heap; a value that is not in the heap (the placeholder of an
		// animation) is kept
		boolean inHeap = false;
		// A negative id is never looked up in the heap.
		if (value.getId() >= 0) {
			Value current = heap.getValueById(String.valueOf(value.getId()));
			// An entry whose value is null counts as not in the heap, and the old value stays.
			if (current != null && current.getValue() != null) {
				value = current;
				inHeap = true;
			}
		}

		text = "id: " + value.getId();
		text2 = "(" + getTypeName() + ")";
		String initialized = "";
		if (!heap.isInstanceInitialized(value.getId())) {
			initialized = " " + Utils.getTranslatedString("main.uninitialized");
			// A non-empty secondLine makes the top inset one line taller, so the fields move down.
			secondLine = Utils.getTranslatedString("main.uninitialized");
		} else {
			secondLine = "";
		}
		tooltipString = text + " " + text2 + initialized;
		setToolTipText(tooltipString);

		// The fields
		if (value.getValue() instanceof PyObject) {
			PyObject dict = ((PyObject) value.getValue()).__findattr__("__dict__");
			if (dict != null) {
				ArrayList<String> names = new ArrayList<String>();
				// Names listed in vislaamo_fields come first, in their order; the other keys
				// follow without duplicates, and vislaamo_fields itself is never shown as a field.
				PyObject order = dict.__finditem__("vislaamo_fields");
				if (order != null) {
					for (PyObject name : order.asIterable()) {
						names.add(name.toString());
					}
				}
				for (PyObject key : dict.invoke("keys").asIterable()) {
					String name = key.toString();
					if (!name.equals("vislaamo_fields") && !names.contains(name)) {
						names.add(name);
					}
				}
				for (String name : names) {
					PyObject attribute = dict.__finditem__(name);
					// A listed name with no entry in __dict__ is skipped.
					if (attribute == null) continue;
					Variable field = new Variable(name);
					add(new VariableVisualizer(field, area));
					// Read before addValue, so the check below sees the heap as it was before this
					// attribute was added.
					int id = heap.getId(attribute);
					Value fieldValue;
					if (inHeap) {
						fieldValue = heap.addValue(attribute);
						if (id < 0) {
							// instance was never initialized before
							heap.instanceInitialized(fieldValue.getId());
						}
					} else {
						// The fields of a placeholder do not change the heap
						fieldValue = new Value(attribute, id);
					}
					field.assignValue(fieldValue);
				}
			}
		}

		// Added last, so the new field area comes after the fields in the flow.
		if (area.isSimulationAllowed()) {
			add(newVariableVisualizer);
		}
		// Validated now, so the new children are laid out before the repaint.
		validate();
		repaint();
	}
}
