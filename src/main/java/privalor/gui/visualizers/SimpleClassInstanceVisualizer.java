package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

import privalor.Action;
import privalor.Controller;
import privalor.Expression;
import privalor.Function;
import privalor.Operator;
import privalor.Utils;
import privalor.Value;

/**
 * This visualizer shows a reference to a class instance value.
 *
 */
public class SimpleClassInstanceVisualizer extends ValueVisualizer
{
  public SimpleClassInstanceVisualizer(Value value, DrawingArea area)
  {
    super(value, area);
    // Reference values are drawn with a light blue fill and a darker blue border, and the label
    // shows only the value id.
    backColor = new Color(200,240,255);
    borderColor = new Color(75, 130, 200);
    text = "ref:"+value.getId();
    setToolTipText(MessageFormat.format(Utils.getTranslatedString("main.ref_tooltip"), value.getId()));
  }
  
  /**
   * Handles a drop onto this reference. The element is inserted at this value's position in the
   * enclosing expression, or passed to the function call that is being evaluated.
   */
  public void componentDropped(InteractiveContainer container)
  {
    // If this value is in the middle of function call, add the dropped element to the function call
    if (getParent() != null && getParent() instanceof ExpressionVisualizer && getParent().getParent() != null && getParent().getParent() instanceof FunctionVisualizer && 
        ((FunctionVisualizer)getParent().getParent()).getFunction().isEvaluating()) {
      ((FunctionVisualizer)getParent().getParent()).componentDropped(container);
    } else {
      // Otherwise find the expression visualizer and add the new element to that.
      Component comp = this;
      // This loop assumes an ExpressionVisualizer ancestor exists. Without one, getParent()
      // returns null and the next instanceof test keeps failing, so the loop throws a
      // NullPointerException.
      while(!(comp instanceof ExpressionVisualizer)) {
        comp = comp.getParent();
      }
      Expression expression = ((ExpressionVisualizer)comp).getExpression();
      Value value;
      if (container instanceof SimpleFunctionVisualizer) {
        Controller controller = area.getController();
        Function function = ((SimpleFunctionVisualizer)container).getFunction();
        // Create copy of the function, add it to expression and add the expression to parent expression
        Function newFunction = function.makeCopy(expression);
        // If the function is variable length or it has optional parameters, ask the user for the number of parameters
        if (newFunction.isVariableLength() || newFunction.getOptionalParameterCount() > 0) {
          String countInput = area.getController().ask(Utils.getTranslatedString("info.param_count"), Utils.getTranslatedString("info.add_function"));
          int paramCount = 0;
          try {
            // Input that is not a number falls into the empty catch, which leaves the count at 0.
            // A valid entry is clamped to the range 0..15, so "-3" becomes 0 and "40" becomes 15.
            paramCount = Math.max(0, Integer.valueOf(countInput));
            paramCount = Math.min(paramCount, 15);
          } catch(Exception e) { }
          newFunction.setParamCount(paramCount);
        }
        controller.addElementToExpression(newFunction, expression, expression.getRecursivePosition(this.value), null); 
      } else if (container instanceof ValueVisualizer) {
        Controller controller = area.getController();
        value = ((ValueVisualizer)container).getValue(); 
        controller.addElementToExpression(value, expression, expression.getRecursivePosition(this.value), null);
      } else if (((OperatorVisualizer)container).getOperator().getOperator().contains("[")) {
        Controller controller = area.getController();
        Operator operator = ((OperatorVisualizer)container).getOperator();
        // Check if the next action is something that the users should do:
        Action nextAction = area.getController().getAutomation().getNextAction();
        // When the automation's next step is a "got" action, the assignment's parameters 1 and 2
        // are filled with the heap values named by that action's ids 1 and 2, and the parameters
        // are fixed.
        if (operator.getOperator().equals("[ ] =") && nextAction.getParameters() != null && nextAction.getParameters()[0].equals("got")) {
         operator.setFixedParameters(true);
         operator.getParameter(1).addElement(area.getController().getState().getHeap().getValueById(nextAction.getParameters()[1]));
         operator.getParameter(2).addElement(area.getController().getState().getHeap().getValueById(nextAction.getParameters()[2]));
        }
        controller.addElementToExpression(operator, expression, expression.getRecursivePosition(this.value), null);
      }
    }
  }
  
  public InteractiveContainer createMovingContainer()
  {
    // Creates a fresh visualizer for the same value and sizes it to its preferred size, so the
    // original stays where it is while the copy is dragged.
    InteractiveContainer moving = new SimpleClassInstanceVisualizer(getValue(), area);
    Dimension size = moving.getPreferredSize();
    moving.setBounds(0, 0, size.width, size.height);
    return moving;
  }
 
}
