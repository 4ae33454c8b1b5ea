package privalor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * An expression being evaluated: an ordered list of values, function calls and operators. The
 * root expression of a stack frame is owned by the frame; every parameter of a function call or
 * an operator is an expression owned by that call or operator.
 * <p>
 * After every change the expression sends "update" to its listeners. An element removed from the
 * expression gets "remove" first.
 */
public class Expression extends BaseElement {

	/* The elements of the expression. */
	private ArrayList<LanguageElement> elements;

	/* The function call or operator whose parameter this is, null for a root expression. */
	private LanguageElement owner;

	/* The stack frame of a root expression, null for a parameter. */
	private StackFrame stackFrame;

	/**
	 * Constructor for a parameter of a function call.
	 * 
	 * @param owner The function call.
	 */
	public Expression(Function owner) {
		this.owner = owner;
		elements = new ArrayList<LanguageElement>();
	}

	/**
	 * Constructor for a parameter of an operator.
	 * 
	 * @param owner The operator.
	 */
	public Expression(Operator owner) {
		this.owner = owner;
		elements = new ArrayList<LanguageElement>();
	}

	/**
	 * Constructor for the root expression of a stack frame.
	 * 
	 * @param stackFrame The stack frame.
	 */
	public Expression(StackFrame stackFrame) {
		this.stackFrame = stackFrame;
		elements = new ArrayList<LanguageElement>();
	}

	/**
	 * Adds an element to the end of this expression.
	 * 
	 * @param element The element to add.
	 * @return The element that was inserted; see addElement(LanguageElement, int).
	 */
	public LanguageElement addElement(LanguageElement element) {
		return addElement(element, elements.size());
	}

	/**
	 * Inserts an element at the given index and sends "update" to the listeners. An operator is
	 * inserted as a copy made for this expression, and so is a function call that belongs to
	 * another expression (or to none, as the ones on the panels), and a value that already stands
	 * in this expression is inserted as a new value with the same object and heap id, so that
	 * each occurrence has its own position; other values, and errors, are inserted as they are.
	 * 
	 * @param element The element to insert.
	 * @param index The index of the new element.
	 * @return The element that was inserted.
	 */
	public LanguageElement addElement(LanguageElement element, int index) {
		LanguageElement inserted = element;
		// An operator is always copied, even when it is already in this expression.
		if (element instanceof Operator) {
			inserted = ((Operator) element).makeCopy(this);
		}
		else if (element instanceof Function && ((Function) element).getExpression() != this) {
			inserted = ((Function) element).makeCopy(this);
		}
		else if (element instanceof Value && getElementIndex(element) >= 0) {
			inserted = Automation.copy((Value) element);
		}
		// The index may equal the size, which appends. A larger or negative index throws
		// IndexOutOfBoundsException.
		elements.add(index, inserted);
		sendMessageToListeners(new ActionEvent(this, 0, "update"));
		return inserted;
	}

	/**
	 * Removes all elements. Each removed element gets "remove", then the listeners of this
	 * expression get "update".
	 */
	public void clear() {
		// The list is emptied before any "remove" is sent. A listener that queries this expression
		// therefore already sees it empty.
		ArrayList<LanguageElement> removed = new ArrayList<LanguageElement>(elements);
		elements.clear();
		for (LanguageElement element: removed) {
			element.sendMessageToListeners(new ActionEvent(element, 0, "remove"));
		}
		sendMessageToListeners(new ActionEvent(this, 0, "update"));
	}

	/**
	 * Returns the element at the given index.
	 * 
	 * @param index The index.
	 * @return The element, or null if the index is out of range.
	 */
	public LanguageElement getElementByIndex(int index) {
		// Neighbour lookups rely on this. For example, the element before index 0 asks for -1 and
		// gets null.
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		return elements.get(index);
	}

	/**
	 * Returns the index of the element in this expression. Elements are compared by identity.
	 * 
	 * @param element The element.
	 * @return The index, or -1 if the element is not in this expression.
	 */
	public int getElementIndex(LanguageElement element) {
		for (int i = 0; i < elements.size(); i++) {
			// This uses identity, not equals. Equal values at different positions are distinct
			// elements.
			if (elements.get(i) == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the elements of this expression.
	 * 
	 * @return A copy of the list of elements.
	 */
	public ArrayList<LanguageElement> getElements() {
		return new ArrayList<LanguageElement>(elements);
	}

	/**
	 * Returns the element after the given one.
	 * 
	 * @param element An element of this expression.
	 * @return The next element, or null if there is none.
	 */
	public LanguageElement getNextElement(LanguageElement element) {
		int index = getElementIndex(element);
		if (index < 0) {
			return null;
		}
		return getElementByIndex(index + 1);
	}

	/**
	 * Returns the expression that holds the function call or operator whose parameter this is.
	 * 
	 * @return The parent expression, or null for a root expression and for the parameters of a
	 *         function call or operator that is in no expression.
	 */
	public Expression getParentExpression() {
		if (owner instanceof Function) {
			return ((Function) owner).getExpression();
		}
		if (owner instanceof Operator) {
			return ((Operator) owner).getExpression();
		}
		return null;
	}

	/**
	 * Returns the element before the given one.
	 * 
	 * @param element An element of this expression.
	 * @return The previous element, or null if there is none.
	 */
	public LanguageElement getPreviousElement(LanguageElement element) {
		int index = getElementIndex(element);
		if (index < 0) {
			return null;
		}
		return getElementByIndex(index - 1);
	}

	/**
	 * Returns the position of an element of this expression in the root expression of the frame,
	 * as Stack.getElementByPosition reads it. In a root expression the position is the index of
	 * the element, for example "2". In a parameter it is the position of the owning call or
	 * operator, the parameter index and the index of the element, for example "2/1/0".
	 * 
	 * @param element An element of this expression.
	 * @return The position of the element.
	 */
	public String getRecursivePosition(LanguageElement element) {
		// The index is "-1" if the element is not in this expression.
		String index = String.valueOf(getElementIndex(element));
		Expression parent = getParentExpression();
		// A parameter of a call or operator that is in no expression also ends here. It gets just
		// its index, which looks like a root position.
		if (parent == null) {
			return index;
		}
		// This stays -1 if the owner does not list this expression as a parameter.
		int parameter = -1;
		if (owner instanceof Function) {
			parameter = ((Function) owner).getParameterIndex(this);
		}
		else if (owner instanceof Operator) {
			parameter = ((Operator) owner).getParameterIndex(this);
		}
		// The recursion walks up through the owners. For example, element 0 of parameter 1 of a
		// call at index 2 gives "2/1/0". One level deeper appends "/param/index" again, for
		// example "2/1/0/0/3".
		return parent.getRecursivePosition(owner) + "/" + parameter + "/" + index;
	}

	/**
	 * Returns the stack frame of a root expression.
	 * 
	 * @return The stack frame, or null if this is a parameter.
	 */
	public StackFrame getStackFrame() {
		return stackFrame;
	}

	/**
	 * Removes an element from this expression. The element gets "remove", then the listeners of
	 * this expression get "update". Nothing happens if the element is null or not in this
	 * expression.
	 * 
	 * @param element The element to remove.
	 */
	public void removeElement(LanguageElement element) {
		int index = getElementIndex(element);
		// A null element is never found, since the lookup compares by identity. The null test is
		// an explicit early exit.
		if (element == null || index < 0) {
			return;
		}
		// The element is removed before its "remove" is sent, so its listeners see it already gone
		// from the expression.
		elements.remove(index);
		element.sendMessageToListeners(new ActionEvent(element, 0, "remove"));
		sendMessageToListeners(new ActionEvent(this, 0, "update"));
	}

	/**
	 * Returns the texts of the elements separated by spaces, for example "3 + 4".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elements.size(); i++) {
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(elements.get(i).toString());
		}
		return sb.toString();
	}
}
