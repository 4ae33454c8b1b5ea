/*
 * Holds one operator token inside an Expression. Slice forms starting with "[" carry their own
 * parameter expressions. Evaluation finds operands through previous and next, which ask the owning
 * expression for neighbouring elements, or read the parameters for slices. replaceWithResult then
 * removes the operands and the operator and inserts the result Value in their place. For "and"
 * after False or "or" after True, next yields Value(true, -1) and the right operand stays in the
 * expression.
 */
package privalor;

import java.util.ArrayList;

/**
 * Operator -class handles operators such as + or -
 *
 */
public class Operator extends LanguageElement {

	private String operator;
	private Expression expression;
	private ArrayList<Expression> parameters;
	/**
	 * After the constructor runs, at most one of these two flags is true.
	 */
	private boolean isSlice;
	private boolean isSliceAssignment;
	private boolean fixedParameters;

	public Operator(String operator, Expression expression) {
		this.operator = operator;
		this.expression = expression;
		parameters = new ArrayList<Expression>();
		isSlice = operator.startsWith("["); //$NON-NLS-1$
		// "[1:2]" sets only isSlice. "[:2:3] =" first sets both flags, and the xor below then
		// clears isSlice.
		isSliceAssignment = operator.startsWith("[") && operator.endsWith("="); //$NON-NLS-1$ //$NON-NLS-2$
		//In assignment, operator is like [:2:3] = (so it ends with '=') unlike [:2:3]+....
		isSlice ^= isSliceAssignment; //Xor
		createParameters();
	}

	/**
	 * Is this a shortcircuit-expression ie. False and None
	 */
	private boolean andShortCircuit() {
		if (operator.equals("and") && previous() instanceof Value && previous().toString().equals("False")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	private void createParameters() {
		if (isSlice||isSliceAssignment) {
			parameters = new ArrayList<Expression>();
			// split drops trailing empty strings. "[1:2]" gives 2 pieces and so 3 parameters:
			// index 0 is read by previous, and indexes 1 and 2 are printed. "[:2:3] =" gives 3
			// pieces, 4 parameters, plus 1 more below, for 5.
			int count = operator.split(":").length; //$NON-NLS-1$
			for (int i = 0; i < count + 1; i++) {
				parameters.add(new Expression(this));
			}
			if (isSliceAssignment) {
				// In an assignment, next reads parameter 0, previous reads parameter 1 and the
				// string shows parameter 2.
				parameters.add(new Expression(this));
			}
		}
	}
	public Expression getExpression() {
		return expression;
	}
	public String getOperator() {
		return operator;
	}
	/**
	 * Get the string representation. Returns slices correctly too.
	 */
	public String getOperatorString() {
		if (isSlice||isSliceAssignment) {

			String str = "["; //$NON-NLS-1$
			if (isSliceAssignment) {
				// An assignment shows only the first element of parameter 2 inside the brackets.
				if (parameters.get(2).getElements().size() > 0) {
					str = str + parameters.get(2).getElementByIndex(0).toString();
				}
			}
			else {
				// Parameter 0 is skipped. For example, parameters 1 and 2 holding 1 and 3 give
				// "[1:3".
				for (int i = 1; i < parameters.size(); i++) {
					if ( i > 1) {
						str = str + ":";  //$NON-NLS-1$
					}
					if (parameters.get(i).getElements().size() > 0) {
						str = str + parameters.get(i).getElementByIndex(0).toString();
					}
				}
			}

			String endText = "]"; //$NON-NLS-1$
			// Text after the first "]" is kept; for example "[:2:3] =" ends as "] =".
			if (operator.split("]").length > 1)  //$NON-NLS-1$
			{
				endText = endText + operator.split("]")[1];  //$NON-NLS-1$
			}
			str = str + endText;

			return str;
		}
		else {
			return operator;
		}
	}
	public Expression getParameter(int index) {
		return parameters.get(index);
	}
	public int getParameterCount() {
		return parameters.size();
	}
	public int getParameterIndex(Expression expression) {
		for (int i = 0; i < parameters.size(); i++) {
			// Compares by identity, so an equal but different Expression is not found and the
			// method returns -1.
			if (parameters.get(i) == expression) {
				return i;
			}
		}
		return -1;
	}
	public boolean isAssignment() {
		return isSliceAssignment;
	}
	public boolean isFixedParameters() {
		return fixedParameters;
	}
	public Operator makeCopy(Expression expression) {
		// createParameters gives the copy new, empty slice parameters. Only a Value in first
		// position is carried over, as a new Value with the same id.
		Operator newOperator = (Operator)this.clone();
		newOperator.expression = expression;
		newOperator.createParameters();
		newOperator.resetVisualizers();
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).getElements().size() > 0 && parameters.get(i).getElementByIndex(0) instanceof Value) {
				Value val = ((Value)parameters.get(i).getElementByIndex(0));
				newOperator.getParameter(i).addElement(new Value(val.getValue(), val.getId()));
			}
		}
		return newOperator;
	}
	public LanguageElement next() {
		if (andShortCircuit() || orShortCircuit()) {
			// A short-circuit returns a new Value instead of the real right operand.
			return new Value(true, -1);
		}
		if (isSlice) {
			// A plain slice has no right operand.
			return null;
		}
		if (isSliceAssignment) {
			return getParameter(0).getElementByIndex(0);
		}
		return expression.getNextElement(this);
	}
	/**
	 * @return Next element that may be operator, not only Value. 
	 */
	public LanguageElement nextElement() {
		// Unlike next, ignores short-circuits and slices and always asks the expression.
		return expression.getNextElement(this);
	}
	/**
	 * Is this a shortcircuit-expression ie. True or None
	 */
	private boolean orShortCircuit() {
		if (operator.equals("or") && previous() instanceof Value && previous().toString().equals("True")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}
	public LanguageElement previous() {
		// "not" has no left operand.
		if (operator.equals("not")) { //$NON-NLS-1$
			return null;
		}
		if (isSlice) {
			return getParameter(0).getElementByIndex(0);
		}
		if (isSliceAssignment) {
			return getParameter(1).getElementByIndex(0);
		}
		return expression.getPreviousElement(this);
	}

	/**
	 * Replaces operator with result
	 */
	public void replaceWithResult(Value value) {
		// The index is read before anything is removed. For "1 + 2" at positions 0 to 2, the index
		// is 1: 2, 1 and "+" are removed, and the result goes in at 0.
		int index = expression.getElementIndex(this);	
		// On a short-circuit the right operand is kept, so "False and x" becomes the result
		// followed by x.
		if (!andShortCircuit() && !orShortCircuit() && !isSlice && !isSliceAssignment) {
			LanguageElement next = next();
			expression.removeElement(next);
		}
		if (operator.equals("not") || (isSlice || isSliceAssignment)) { //$NON-NLS-1$
			// "not" and slices have no left operand in the expression, so the index is raised and
			// index-1 lands on the operator's own position.
			index++;
		}
		else {
			LanguageElement prev = previous();
			expression.removeElement(prev);
		}
		expression.removeElement(this);
		// A slice assignment inserts no result; its operands and the operator are simply removed.
		if (!isSliceAssignment)
		{
			expression.addElement(value, index-1);
		}
	}	
	/**
	 * Replaces operator with result, without short-circuit evaluation
	 */
	public void replaceWithResultWithoutShortCircuit(Value value) {
		int index = expression.getElementIndex(this);	
		if (!(isSlice || isSliceAssignment)) {
			// Same steps as replaceWithResult, except that the right operand comes from
			// nextElement and is always removed.
			LanguageElement next = nextElement();
			expression.removeElement(next);
		}
		if (operator.equals("not") || (isSlice || isSliceAssignment)) { //$NON-NLS-1$
			index++;
		}
		else {
			LanguageElement prev = previous();
			expression.removeElement(prev);
		}
		expression.removeElement(this);
		if (!isSliceAssignment)
		{
			expression.addElement(value, index-1);
		}
	}
	public void setFixedParameters(boolean fixed) {
		fixedParameters = fixed;
	}
	@Override
	public String toString() {
		return operator;
	}
}
