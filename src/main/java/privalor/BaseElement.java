package privalor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;

import privalor.gui.visualizers.Visualizer;

/**
 * Base class of the elements of the program model (heap, stack, frames, expressions, values,
 * variables, classes and the state). An element keeps a list of listeners, usually the
 * visualizers that show it, and tells them about its changes with ActionEvents.
 * <p>
 * Elements are serialised for undo. The listener list is transient, because the visualizers in
 * it cannot be serialised; after deserialisation it is null and is created again when needed.
 */
public class BaseElement implements Serializable, Cloneable {

	/* Listeners of this element, created lazily. */
	private transient ArrayList<ActionListener> listeners;

	/**
	 * Adds a listener to this element. A listener already in the list is not added twice.
	 * 
	 * @param listener The listener to add.
	 */
	public void addActionEventListener(ActionListener listener) {
		// The list is null on a new element and after deserialisation, because the field is
		// transient.
		if (listeners == null) {
			listeners = new ArrayList<ActionListener>();
		}
		// contains() compares with equals, so a listener registered twice still gets each event
		// only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener from this element. A listener may remove itself while it handles a
	 * message.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeActionEventListener(ActionListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the first listener of this element that is a visualizer.
	 * 
	 * @return The first visualizer registered to this element, or null if there is none.
	 */
	public Visualizer getFirstVisualizer() {
		if (listeners == null) {
			return null;
		}
		for (ActionListener listener: listeners) {
			if (listener instanceof Visualizer) {
				return (Visualizer) listener;
			}
		}
		return null;
	}

	/**
	 * Sends the event to every listener of this element, synchronously. The listeners are called
	 * from a copy of the list, so a listener may add or remove listeners while it is called.
	 * 
	 * @param event The event to send.
	 */
	public void sendMessageToListeners(ActionEvent event) {
		if (listeners == null) {
			return;
		}
		// Iterating over a copy lets a listener add or remove listeners, itself included, during
		// the loop without a ConcurrentModificationException. Listeners added during the loop do
		// not get this event.
		for (ActionListener listener: new ArrayList<ActionListener>(listeners)) {
			listener.actionPerformed(event);
		}
	}

	/**
	 * Gives this element a new, empty listener list. The old list is not cleared, because a clone
	 * shares it with the original element, whose visualizers must stay attached.
	 */
	public void resetVisualizers() {
		// A new list is assigned rather than the old one cleared, because after clone() the old
		// list object is shared with the original element.
		listeners = new ArrayList<ActionListener>();
	}

	/**
	 * Makes a shallow copy of this element. The copy shares the listener list with the original
	 * until resetVisualizers is called on it.
	 * 
	 * @return The copy.
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies the field references, so the copy and the original point to the
			// same listener list.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// BaseElement is Cloneable, so this cannot happen.
			return null;
		}
	}
}
