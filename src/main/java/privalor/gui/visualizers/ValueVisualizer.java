package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import org.python.core.PyBaseException;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PySet;

import privalor.Action;
import privalor.Controller;
import privalor.Expression;
import privalor.Function;
import privalor.Operator;
import privalor.Settings;
import privalor.Value;
import privalor.languages.ProgrammingLanguage;

/**
 * Visualizes one value: a literal in the evaluation area, the value of a variable or field, a
 * value in the heap or an element of a collection.
 */
public class ValueVisualizer extends TextVisualizer {

	/** The value shown by this visualizer. */
	protected Value value;

	/**
	 * Creates the visualizer that suits the value. An error gets an ErrorVisualizer. A class
	 * instance or a collection gets a reference (SimpleClassInstanceVisualizer) when a reference is
	 * wanted, and otherwise the instance itself (ClassInstanceVisualizer or CollectionVisualizer).
	 * A value of a base type gets a plain ValueVisualizer, or a reference when the settings show
	 * all values as instances. An instance visualizer is returned empty: the caller fills it with
	 * updateInstance().
	 * @param v The value.
	 * @param area The drawing area.
	 * @param reference True when instances are shown as references, as in the evaluation area,
	 *        variables and collections.
	 * @param heapEntry True when the value is shown as an entry of the heap; instances are then
	 *        shown as instances, whatever the first flag says.
	 * @return The new visualizer.
	 */
	public static ValueVisualizer createNew(Value v, DrawingArea area, boolean reference, boolean heapEntry) {
		Settings settings = area.getController().getSettings();
		// A heap entry is always shown in full, whatever the reference flag says.
		boolean asReference = reference && !heapEntry;
		Object object = v.getValue();

		// Errors
		if (v instanceof privalor.Error) {
			// Outside the heap an error always gets an ErrorVisualizer, even when errors are shown
			// as instances.
			if (settings.showErrorsAsInstances && heapEntry) return new ClassInstanceVisualizer(v, area);
			return new ErrorVisualizer((privalor.Error) v, area);
		}
		if (object instanceof PyException || object instanceof PyBaseException) {
			// The heap stores raised exceptions as they are.
			if (settings.showErrorsAsInstances) {
				if (asReference) return new SimpleClassInstanceVisualizer(v, area);
				return new ClassInstanceVisualizer(v, area);
			}
			PyException exception;
			if (object instanceof PyException) {
				exception = (PyException) object;
			} else {
				// A bare PyBaseException is wrapped in a PyException of its own type, so
				// ErrorVisualizer always gets a PyException; the id of the value is kept.
				exception = new PyException(((PyBaseException) object).getType(), (PyBaseException) object);
			}
			return new ErrorVisualizer(new privalor.Error(exception, v.getId()), area);
		}

		// Values of base types
		if (isBaseValue(v)) {
			// A value with a negative id always gets a plain box, even when all values are shown
			// as instances.
			if (asReference && settings.showAllAsClassInstances && v.getId() >= 0) {
				return new SimpleClassInstanceVisualizer(v, area);
			}
			return new ValueVisualizer(v, area);
		}

		// Class instances and collections
		if (asReference) return new SimpleClassInstanceVisualizer(v, area);
		if (isCollection(v)) return new CollectionVisualizer(v, area);
		return new ClassInstanceVisualizer(v, area);
	}

	/**
	 * Is the value of a base type of the language (or of a class that acts as one)?
	 * @param v The value.
	 * @return True for base values and for objects that are not Python objects.
	 */
	private static boolean isBaseValue(Value v) {
		// An object that is not a PyObject counts as a base value. isCollection is only reached
		// when this returns false, so its cast to PyObject holds.
		if (!(v.getValue() instanceof PyObject)) return true;
		String type = v.getTypeName();
		if (ProgrammingLanguage.baseTypesContains(type)) return true;
		for (String str : ProgrammingLanguage.classesAsBaseType) {
			if (str.equals(type)) return true;
		}
		return false;
	}

	/**
	 * Is the value a collection that CollectionVisualizer shows: a sequence, a dictionary, a set,
	 * an array or a Java list or map?
	 * @param v The value.
	 * @return True for collections.
	 */
	private static boolean isCollection(Value v) {
		Object object = v.getValue();
		if (object instanceof PySequenceList || object instanceof PyDictionary || object instanceof PySet) return true;
		if (v.getTypeName().equals("array")) return true;
		PyObject pyObject = (PyObject) object;
		// __tojava__ returns something that is not an instance of the class when no conversion
		// exists, so the instanceof tests reject such objects.
		return pyObject.__tojava__(ArrayList.class) instanceof ArrayList ||
			   pyObject.__tojava__(HashMap.class) instanceof HashMap;
	}

	/**
	 * Constructor for a value visualizer. It registers itself as a listener of the value.
	 * @param v The value to show.
	 * @param area The drawing area containing this visualizer.
	 */
	public ValueVisualizer(Value v, DrawingArea area) {
		super(area);
		this.value = v;
		// The text is taken once here; this visualizer does not follow later changes of the value.
		text = v.toString();
		backColor = new Color(200, 240, 255);
		borderColor = new Color(75, 130, 200);
		textColor = Color.black;
		// The listener stays registered until a "remove" event finds this visualizer detached, or
		// until its owner removes it.
		v.addActionEventListener(this);
	}

	/**
	 * Returns the value shown by this visualizer.
	 * @return The value.
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * Handles the messages of the value. When the value is removed from an expression, a
	 * visualizer that no longer shows it in an expression stops listening to it.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("remove")) {
			// A visualizer that is still an element of its expression keeps listening.
			if (getParent() == null || (getParent() instanceof ExpressionVisualizer &&
					((ExpressionVisualizer) getParent()).getExpression().getElementIndex(value) < 0)) {
				value.removeActionEventListener(this);
			}
		}
	}

	/**
	 * Handles a drop onto this value in an expression. The dropped element takes the place of this
	 * value (an indexing operator or a method gets this value as its first parameter), or it is
	 * passed to the function call that is being evaluated.
	 */
	@Override
	public void componentDropped(InteractiveContainer container) {
		// If this value is in the middle of a function call that is evaluated, the drop belongs to
		// the call
		if (getParent() instanceof ExpressionVisualizer && getParent().getParent() instanceof FunctionVisualizer &&
				((FunctionVisualizer) getParent().getParent()).getFunction().isEvaluating()) {
			((FunctionVisualizer) getParent().getParent()).componentDropped(container);
			return;
		}
		Component comp = getParent();
		// The nearest enclosing ExpressionVisualizer is used; a value outside any expression
		// ignores the drop.
		while (comp != null && !(comp instanceof ExpressionVisualizer)) {
			comp = comp.getParent();
		}
		if (comp == null) return;
		Expression expression = ((ExpressionVisualizer) comp).getExpression();
		Controller controller = area.getController();
		// The dropped element is added at the position of this value, so it takes this value's
		// place.
		String position = expression.getRecursivePosition(this.value);

		if (container instanceof SimpleFunctionVisualizer) {
			Function newFunction = ((SimpleFunctionVisualizer) container).getFunction().makeCopy(expression);
			ExpressionVisualizer.askParameterCount(newFunction, controller);
			controller.addElementToExpression(newFunction, expression, position, null);
		} else if (container instanceof ValueVisualizer) {
			controller.addElementToExpression(((ValueVisualizer) container).getValue(), expression, position, null);
		} else if (container instanceof OperatorVisualizer) {
			Operator operator = ((OperatorVisualizer) container).getOperator();
			if (operator.getOperator().contains("[")) {
				// Check if the next action is something that the users should do
				Action nextAction = controller.getAutomation().getNextAction();
				// The check needs at least three parameters when the first is "got": the second
				// and third are heap ids that become the index and the value.
				if (operator.getOperator().equals("[ ] =") && nextAction != null && nextAction.getParameters() != null &&
						nextAction.getParameters()[0].equals("got")) {
					// The operands are filled in a copy, so the operator of the panel stays empty
					operator = operator.makeCopy(null);
					operator.setFixedParameters(true);
					operator.getParameter(1).addElement(controller.getState().getHeap().getValueById(nextAction.getParameters()[1]));
					operator.getParameter(2).addElement(controller.getState().getHeap().getValueById(nextAction.getParameters()[2]));
				}
				controller.addElementToExpression(operator, expression, position, null);
			} else {
				// Other operators are added after the elements of the expression
				controller.addElementToExpression(operator, expression, null, null);
			}
		}
	}

	/**
	 * The moving copy is a new visualizer of the same value, so the original stays in place.
	 */
	@Override
	public InteractiveContainer createMovingContainer() {
		// The copy registers itself as another listener of the same value.
		InteractiveContainer moving = new ValueVisualizer(getValue(), area);
		Dimension size = moving.getPreferredSize();
		moving.setBounds(0, 0, size.width, size.height);
		return moving;
	}

	/**
	 * Returns the text of the value, with at least the width of a short value.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		// A very short text still gives a box at least 20 px wide.
		dim.width = Math.max(dim.width, 20);
		return dim;
	}
}
