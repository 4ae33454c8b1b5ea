package privalor.gui.visualizers;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import privalor.Heap;
import privalor.Value;

/**
 * Visualizes the heap: one visualizer per value, in the order of their ids, wrapped in rows.
 * It follows the heap through its events, finds the visualizers of values by id or by their
 * text, and keeps the references shown for each value elsewhere (elements of collections and
 * fields of objects).
 */
@SuppressWarnings("serial")
public class HeapVisualizer extends ScrollableVisualizer {

	/** The heap shown. */
	private Heap heap;

	/** Visualizers of the values by id. */
	private final TreeMap<Integer, ValueVisualizer> visualizers = new TreeMap<Integer, ValueVisualizer>();

	/** Visualizers that show or refer to a value, by the id of the value. */
	private final Map<Integer, List<ValueVisualizer>> references = new HashMap<Integer, List<ValueVisualizer>>();

	/**
	 * Creates the heap view. The heap is given with setHeap.
	 * @param area The drawing area.
	 */
	public HeapVisualizer(DrawingArea area) {
		super(area);
		setDynamicResizeAllowed(true);
	}

	/**
	 * Shows the given heap: registers as its listener. The visualizers are brought up to date
	 * with updateVisualizers.
	 * @param heap The heap.
	 */
	public void setHeap(Heap heap) {
		if (this.heap != null && this.heap != heap) {
			this.heap.removeActionEventListener(this);
		}
		this.heap = heap;
		heap.addActionEventListener(this);
	}

	/**
	 * Follows the heap: "add" shows the new value, "initialized" updates an instance,
	 * "add_class" and "add_function" update the class and function palettes.
	 * @param e The event of the heap.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("add".equals(command)) {
			addMissingVisualizers();
		} else if ("initialized".equals(command) && e.getSource() instanceof Integer) {
			// The event source is the id as an Integer, which is the key type of the map.
			final ValueVisualizer v = visualizers.get(e.getSource());
			if (v instanceof ClassInstanceVisualizer) {
				Runnable r = new Runnable() {
					public void run() {
						((ClassInstanceVisualizer) v).updateInstance();
						v.repaint();
						revalidate();
					}
				};
				// updateInstance changes Swing components, so it must run on the event thread. It
				// runs at once if already there, otherwise it is queued.
				if (SwingUtilities.isEventDispatchThread()) {
					r.run();
				} else {
					SwingUtilities.invokeLater(r);
				}
			}
		} else if ("add_class".equals(command) || "add_function".equals(command)) {
			area.updatePanels(heap);
		}
	}

	/**
	 * Creates the visualizers of the values that have none yet.
	 */
	private void addMissingVisualizers() {
		boolean added = false;
		for (int id = 0; id < heap.getNextId(); id++) {
			if (!visualizers.containsKey(id)) {
				Value value = heap.getValueById(String.valueOf(id));
				// Ids whose value or object is null get no visualizer; a later round tries them
				// again.
				if (value != null && value.getValue() != null) {
					createVisualizer(id, value);
					added = true;
				}
			}
		}
		if (added) {
			revalidate();
			repaint();
		}
	}

	/**
	 * Creates the visualizer of a value and puts it in its place by id.
	 * @param id The id of the value.
	 * @param value The value.
	 */
	private void createVisualizer(int id, Value value) {
		ValueVisualizer vv = ValueVisualizer.createNew(value, area, false, true);
		vv.setDragAllowed(true);
		visualizers.put(id, vv);
		// This counts the visualizers with a smaller id, which keeps the component order equal to
		// the id order. For example, with ids 0, 2 and 5 present, id 3 goes to index 2. The min
		// guards against the map holding more entries than there are children.
		int index = Math.min(visualizers.headMap(id).size(), getComponentCount());
		add(vv, index);
		if (vv instanceof ClassInstanceVisualizer) {
			((ClassInstanceVisualizer) vv).updateInstance();
		}
	}

	/**
	 * Removes the visualizer of a value, with the references held by its children.
	 * @param id The id of the value.
	 */
	private void removeVisualizer(int id) {
		ValueVisualizer vv = visualizers.remove(id);
		if (vv == null) {
			return;
		}
		remove(vv);
		for (List<ValueVisualizer> list : references.values()) {
			// The list is copied so that entries can be removed while it is being iterated.
			for (ValueVisualizer ref : new ArrayList<ValueVisualizer>(list)) {
				// Only references held by the removed visualizer or its descendants are dropped.
				if (SwingUtilities.isDescendingFrom(ref, vv)) {
					list.remove(ref);
				}
			}
		}
	}

	/**
	 * Brings the visualizers up to date with the heap: adds the new values, replaces those whose
	 * object has changed, removes the removed ones, and updates the contents of the instances.
	 * The class and function palettes are updated too.
	 */
	public void updateVisualizers() {
		if (heap == null) {
			return;
		}
		// The heap may grow while instances are updated, so its size is read on every round.
		for (int id = 0; id < heap.getNextId(); id++) {
			Value value = heap.getValueById(String.valueOf(id));
			Object object = value == null ? null : value.getValue();
			ValueVisualizer vv = visualizers.get(id);
			if (object == null) {
				removeVisualizer(id);
			} else if (vv == null || vv.getValue() == null || vv.getValue().getValue() != object) {
				removeVisualizer(id);
				createVisualizer(id, value);
			} else if (vv instanceof ClassInstanceVisualizer) {
				((ClassInstanceVisualizer) vv).updateInstance();
			}
		}
		// The keys are copied because removeVisualizer changes the map. Ids at or beyond the
		// heap's next id no longer exist.
		for (Integer id : new ArrayList<Integer>(visualizers.keySet())) {
			if (id >= heap.getNextId()) {
				removeVisualizer(id);
			}
		}
		area.updatePanels(heap);
		resizeAll();
		revalidate();
		repaint();
	}

	/**
	 * Removes all visualizers and references, before the heap is replaced.
	 */
	public void clearVisualizers() {
		removeAll();
		visualizers.clear();
		// References are cleared too, so getReferences returns nothing for the old heap.
		references.clear();
		area.resetArrows();
		revalidate();
		repaint();
	}

	/**
	 * Returns the visualizer of the value with the given id.
	 * @param id The id as text: a number, or "@key" for an id given by key.
	 * @return The visualizer, or null if there is none.
	 */
	public ValueVisualizer getVisualizerById(String id) {
		if (heap == null) {
			return null;
		}
		// Any failure of the heap lookup, such as malformed id text, yields null.
		try {
			Value value = heap.getValueById(id);
			if (value == null) {
				return null;
			}
			return visualizers.get(value.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the visualizer of the value with the given text, matched as the heap matches
	 * literals. A value not in the heap yet is created there.
	 * @param value The text of the value, for example 5 or 'abc'.
	 * @return The visualizer, or null if the value cannot be made.
	 */
	public ValueVisualizer getVisualizer(String value) {
		if (heap == null) {
			return null;
		}
		try {
			// getValue may add a new value to the heap, so missing visualizers are created before
			// the lookup. Any exception, including a null result, yields null.
			Value v = heap.getValue(value);
			addMissingVisualizers();
			return visualizers.get(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Records a visualizer that shows or refers to a value.
	 * @param valueId The id of the value.
	 * @param visualizer The visualizer.
	 */
	public void addVisualizerReference(int valueId, ValueVisualizer visualizer) {
		List<ValueVisualizer> list = references.get(valueId);
		if (list == null) {
			list = new ArrayList<ValueVisualizer>();
			references.put(valueId, list);
		}
		// A visualizer is recorded at most once per value.
		if (!list.contains(visualizer)) {
			list.add(visualizer);
		}
	}

	/**
	 * Forgets a visualizer that showed or referred to a value.
	 * @param valueId The id of the value.
	 * @param visualizer The visualizer.
	 */
	public void removeVisualizerReference(int valueId, Visualizer visualizer) {
		List<ValueVisualizer> list = references.get(valueId);
		if (list != null) {
			list.remove(visualizer);
		}
	}

	/**
	 * Returns the visualizers that show or refer to a value.
	 * @param valueId The id of the value.
	 * @return The visualizers.
	 */
	public List<ValueVisualizer> getReferences(int valueId) {
		List<ValueVisualizer> list = references.get(valueId);
		if (list == null) {
			return new ArrayList<ValueVisualizer>();
		}
		// A copy is returned, so callers may change it without touching the recorded references.
		return new ArrayList<ValueVisualizer>(list);
	}
}
