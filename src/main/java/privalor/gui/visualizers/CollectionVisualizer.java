package privalor.gui.visualizers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyInteger;
import org.python.core.PyIterator;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PySet;
import org.python.core.PyString;
import org.python.core.PyUnicode;

import privalor.Utils;
import privalor.Value;
import privalor.Variable;
import privalor.languages.ProgrammingLanguage;

/**
 * Class for visualizing Python data structures: sequences, sets, dictionary.
 */
public class CollectionVisualizer extends ClassInstanceVisualizer {

	private boolean isMap = false;
	private boolean isList = false;
	private boolean isArrayList = false;
	private boolean showLength;
	/**
	 * Both statics only supply their class to __tojava__. They are shared by all instances.
	 */
	private static ArrayList<Object> arrayList = new ArrayList<Object>();
	private static HashMap<Object, Object> hashMap = new HashMap<Object, Object>();

	/**
	 * Constructor.
	 * @param value - Value that should be visualized.
	 * @param drawingArea - DrawingArea.
	 */
	public CollectionVisualizer(Value value, DrawingArea drawingArea) {
		super(value, drawingArea);
		isList = this.value.getValue() instanceof PySequenceList;
		// Arrays and values convertible to a Java ArrayList
		isArrayList = value.getTypeName().equals("array") ||
					  ((PyObject) value.getValue()).__tojava__(arrayList.getClass()) instanceof ArrayList;

		// Dictionaries and values convertible to a Java HashMap
		isMap = this.value.getValue() instanceof PyDictionary ||
				((PyObject) value.getValue()).__tojava__(hashMap.getClass()) instanceof HashMap;

		if (isMap) {
			this.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 5));
		}
		// A list used as an array holds an extra last element that is not an item. It is shown in
		// the header text instead.
		if (isList && ProgrammingLanguage.useListsAsArray && ((PySequenceList) value.getValue()).__len__() > 0) {
			text2 = "(" + ((PyObject) value.getValue()).__getitem__(-1).toString() + ")";
		}
		setDropAllowed(false);
	}

	/**
	 * Assigns new value for this instance.
	 * @param newValue - new value.
	 */
	public void changeValue(Value newValue) {
		// isList, isArrayList and isMap are not recomputed; they keep the classification of the
		// first value.
		value = newValue;
		if (isMap) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 2, 5));
		}
	}

	@Override
	public InteractiveContainer createMovingContainer() {
		InteractiveContainer moving = new SimpleClassInstanceVisualizer(this.getValue(), this.area);
		Dimension size = moving.getPreferredSize();
		moving.setBounds(0, 0, size.width, size.height);
		return moving;
	}

	/**
	 * Gets position for new added child component.
	 * @return Position.
	 */
	public Point getFreePosition() {
		// The child goes 25 px below this position, 5 px right of the last child. Example: last
		// child at x=40 with width 30 gives an x offset of 75.
		Point location = getPosition();
		location.y += 25;
		if (this.getComponentCount() > 0) {
			location.x += this.getComponent(getComponentCount() - 1).getX() + this.getComponent(getComponentCount() - 1).getWidth() + 5;
		} else {
			location.x += 5;
		}
		return location;
	}

	/**
	 * Gets ValueVisualizer representing a specific field (length). Returns null if there is no such field.
	 * @param field - Field of Class to be searched, e.g. "length".
	 */
	@Override
	public ValueVisualizer getValueVisualizer(String field) {
		// Search for ValueVisualizer that represents the "length" value in collection
		if ("length".equals(field) && ProgrammingLanguage.useListsAsArray) {
			// This relies on updateInstance having added the length VariableVisualizer as
			// component 0, with its value visualizer as that variable's first child.
			VariableVisualizer varv = (VariableVisualizer) this.getComponent(0);
			return (ValueVisualizer) varv.getComponent(0);
		}

		return null;
	}

	/**
	 * Gets Visualizer that represents Value with specific Id.
	 * @param id - Id.
	 */
	public Visualizer getVisualizerById(int id) {

		// Only direct child components are searched
		for (Component comp : getComponents()) {

			if (comp instanceof ValueVisualizer) {
				if (((ValueVisualizer) comp).getValue().getId() == id) {
					return (Visualizer) comp;
				}
			}
		}
		return null;
	}

	/**
	 * Gets Visualizer that represents Value with specific Id.
	 * @param id - Id.
	 * @param startIndex - Index, from which component search begins.
	 */
	public Visualizer getVisualizerById(int id, int startIndex) {

		// Only direct child components are searched
		for (int i = startIndex; i < this.getComponentCount(); i++) {
			Component comp = this.getComponent(i);
			if (comp instanceof ValueVisualizer) {
				if (((ValueVisualizer) comp).getValue().getId() == id) {
					return (Visualizer) comp;
				}
			}
		}
		return null;
	}

	/**
	 * Checks whether an array length is displayed. It relates to the implementation of Python arrays via lists.
	 * */
	public boolean isLengthShown() {
		return showLength;
	}

	/**
	 * This method updates the contents of the instance visualizer.
	 */
	@Override
	public void updateInstance() {
		// Returns before anything is removed, so an uninitialized instance keeps its old children.
		if (!area.getController().getState().getHeap().isInstanceInitialized(value.getId())) {
			// don't update uninitialized instances
			return;
		}

		// remove possible old ValueVisualizers from area's maps
		for (Component c : this.getComponents()) {
			if (c instanceof ValueVisualizer) {
				ValueVisualizer v = (ValueVisualizer) c;
				// References must be dropped before removeAll, or the heap visualizer keeps
				// pointing at discarded visualizers.
				area.getHeapVisualizer().removeVisualizerReference(v.getValue().getId(), v);
			}
		}

		// update tooltip
		String type = this.value.getTypeName();
		text2 = "(" + ProgrammingLanguage.getLanguage().getTypeString(type) + ")";
		text = "id: " + this.value.getId();
		String tooltip = text;
		String initialized = "";
		if (!area.getController().getState().getHeap().isInstanceInitialized(value.getId())) {
			initialized = " " + Utils.getTranslatedString("main.uninitialized");
			secondLine = Utils.getTranslatedString("main.uninitialized");
		} else {
			secondLine = "";
		}
		tooltipString = tooltip + " " + text2 + initialized;
		this.setToolTipText(tooltip + " " + text2 + initialized);

		JLabel label = null;

		// remove old ValueVisualizers
		this.removeAll();

		// refresh the value from the heap
		value = area.getController().getState().getHeap().getValueById(String.valueOf(value.getId()));

		if (value != null && (isList || isArrayList)) {

			// update length
			if (isList && ProgrammingLanguage.useListsAsArray && ((PySequenceList) value.getValue()).__len__() > 0) {
				text2 = "(" + ((PyObject) value.getValue()).__getitem__(-1).toString() + ")";
			}

			PyObject list = (PyObject) value.getValue();
			// 1 when the trailing element is hidden; 0 otherwise.
			int asArray = 0;

			// If it is Python list that simulates the array, then we do not need to display the last element:
			// it displays the variable "length"
			if (ProgrammingLanguage.useListsAsArray && isList) {
				showLength = true;
				asArray++;
				// Separate variable holding the array length
				Variable lengthVariable = new Variable("length");
				this.add(new VariableVisualizer(lengthVariable, area));
				// The length excludes the hidden last element. Example: a list of 4 elements shows
				// length 3 and items 0..2.
				lengthVariable.assignValue(area.getController().getState().getHeap().addValue(new PyInteger(list.__len__() - 1)));
			}

			for (int i = 0; i < list.__len__() - asArray; i++) {
				// The id is read before addValue, so a negative id means the object was not on the
				// heap until now. Only then is it marked initialized.
				int id = area.getController().getState().getHeap().getId(list.__getitem__(i)); // is this object always the same?
				Value value = area.getController().getState().getHeap().addValue(list.__getitem__(i));
				if (id < 0) {
					// instance was never initialized before
					area.getController().getState().getHeap().instanceInitialized(value.getId());
				}
				ValueVisualizer vv = ValueVisualizer.createNew(value, area, true, false);
				// Nested instances build their own children.
				if (vv instanceof ClassInstanceVisualizer) {
					((ClassInstanceVisualizer) vv).updateInstance();
				}
				// Registered here so that the next update can remove it again.
				area.getHeapVisualizer().addVisualizerReference(vv.getValue().getId(), vv);
				vv.setDragAllowed(true);
				add(vv);
			}
		}

		// Python Set: elements must be taken out via iterator.
		if (value != null && value.getValue() instanceof PySet) {
			PySet set = (PySet) value.getValue();

			PyIterator iter = (PyIterator) set.__iter__();

			// the iteration ends with an exception
			try {
				while (true) {
					// Any exception ends the loop silently, not only the end of iteration.
					Object o = iter.next();

					int id = area.getController().getState().getHeap().getId(o); // is this object always the same?
					Value value = area.getController().getState().getHeap().addValue(o);

					if (id < 0) {
						// instance was never initialized before
						area.getController().getState().getHeap().instanceInitialized(value.getId());
					}
					ValueVisualizer vv = ValueVisualizer.createNew(value, area, true, false);
					if (vv instanceof ClassInstanceVisualizer) {
						((ClassInstanceVisualizer) vv).updateInstance();
					}
					area.getHeapVisualizer().addVisualizerReference(vv.getValue().getId(), vv);
					vv.setDragAllowed(true);
					add(vv);
				}
			} catch (Exception exc) {
			}
			// Dict: items are shown as key : value
		} else if (value != null && isMap) {
			Map dict = null;

			if (value.getValue() instanceof PyDictionary) {
				dict = (PyDictionary) value.getValue();
			} else {
				// A non-PyDictionary map is converted to a Java HashMap.
				dict = (Map) ((PyObject) value.getValue()).__tojava__(hashMap.getClass());
			}

			int i = 0;

			// A leading " " comes before the first entry, " , " goes between entries, and a
			// closing " " follows if there was any entry. An empty map adds nothing.
			for (Object key : dict.keySet()) {
				if (i > 0) {
					label = new JLabel(" , ");
					label.setFont(new Font("Sans", Font.PLAIN, (int) (11 * Utils.getFontRatio())));
					add(label);
				} else {
					add(new JLabel(" "));
				}

				PyObject k = Py.java2py(key);

				// If key is Unicode object, convert to PyString
				if (k instanceof PyUnicode) {
					// Keys are turned into PyString before the heap lookup and display.
					k = new PyString(k.toString());
				}

				int id = area.getController().getState().getHeap().getId(k);
				Value key_value = area.getController().getState().getHeap().addValue(k);

				if (id < 0) {
					// instance was never initialized before
					area.getController().getState().getHeap().instanceInitialized(key_value.getId());
				}
				ValueVisualizer vv = ValueVisualizer.createNew(key_value, area, true, false);
				area.getHeapVisualizer().addVisualizerReference(vv.getValue().getId(), vv);
				// Keys can be dragged, but values cannot.
				vv.setDragAllowed(true);
				add(vv);

				k = Py.java2py(dict.get(key));

				// If value is Unicode object, convert to PyString
				if (k instanceof PyUnicode) {
					k = new PyString(k.toString());
				}
				label = new JLabel(":");
				label.setFont(new Font("Sans", Font.BOLD, (int) (11 * Utils.getFontRatio())));
				add(label);

				id = area.getController().getState().getHeap().getId(k);
				key_value = area.getController().getState().getHeap().addValue(k);
				if (id < 0) {
					// instance was never initialized before
					area.getController().getState().getHeap().instanceInitialized(key_value.getId());
				}
				vv = ValueVisualizer.createNew(key_value, area, true, false);
				if (vv instanceof ClassInstanceVisualizer) {
					((ClassInstanceVisualizer) vv).updateInstance();
				}
				area.getHeapVisualizer().addVisualizerReference(vv.getValue().getId(), vv);
				vv.setDragAllowed(false);
				add(vv);
				i++;
			}
			if (i > 0) {
				add(new JLabel(" "));
			}
		}
		// Lays out the children that were just added.
		this.validate();
	}

}
