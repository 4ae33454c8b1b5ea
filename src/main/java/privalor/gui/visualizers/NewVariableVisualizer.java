/*
 * Acts as a dashed-border drop area that accepts value visualizers and passes each drop on to its
 * containing InteractiveContainer. Before passing a drop on, it may record a shortcut action on
 * the controller state, chosen by where the value was dragged from. Its preferred size follows its
 * first child, or that of a sample value when it is empty. Whether it accepts drops is recomputed
 * each time the mouse enters it.
 */
package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;

import privalor.Action;
import privalor.Utils;
import privalor.Value;

/**
 * The class for creating new variables and instances. 
 */
public class NewVariableVisualizer extends TextVisualizer {

  /** The containing visualizer. */  
  private Visualizer parent;

  /**
   * The constructor for the visualizer.
   * @param area The drawing area containing this visualizer.
   * @param parent The parent visualizer of this visualizer.
   */
  public NewVariableVisualizer(DrawingArea area, Visualizer parent) {
    super(area);
    this.dashedBorder = true;
    this.borderColor = Color.black;
    this.hoverBorderColor = Color.blue;
    this.hoverColor = Color.black;
    this.textColor = backColor.darker().darker();
    this.font = new Font("Arial", Font.BOLD, (int)(11 * Utils.getFontRatio()));
    FontMetrics fm = getFontMetrics(font);
    this.parent = parent;
    // The vertical gap of font height plus 8 pushes the child down by more than one line of text
    // height.
    this.setLayout(new FlowLayout(FlowLayout.CENTER, 5, fm.getHeight()+8));
    this.setDynamicResizeAllowed(true);
    this.setDropAllowed(true);
  }
  
  @Override
  public void componentDropped(InteractiveContainer container) {
    // The shortcut is recorded first, while the area's drag source is read; then the drop is
    // handed to the parent, so this area keeps nothing itself.
    this.handleShortcut(container);
    ((InteractiveContainer)this.getParent()).componentDropped(container);
  }
  
  @Override
  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(font);
    // Base height is font height plus 10; with a child of height 20 and font height 14 the result
    // is 14+10+20+5 = 49.
    Dimension dim = new Dimension(10, fm.getHeight()+10);
    
    if (this.getComponentCount() > 0) {
      dim.height += this.getComponent(0).getHeight()+5;
      dim.width = this.getComponent(0).getWidth()+10;
    } 
    else {
      // An empty area measures a sample "0" value so it already reserves room for one value.
      ValueVisualizer vv = new ValueVisualizer(new Value("0",-1), area);
      dim.height += vv.getPreferredSize().height+5;
    }
    
    // The width is never below 35, even with no child.
    dim.width = Math.max(dim.width, 35);
    return dim;
  }
 
  
  public void handleShortcut(InteractiveContainer container) {
    Value value = ((ValueVisualizer)container).getValue();
    // Nothing is recorded unless the shortcut counter is exactly 2; then the action depends on the
    // drag source, and it stays null if no branch matches.
    if (this.area.getController().getState().getShortcutCounter() == 2) {
      // Create the shortcut action for the dropped value
      Action action = null;
      Visualizer source = (Visualizer) this.area.getDragSource();
      if (source instanceof HeapVisualizer) {
        action = new Action("add_value", false, "0", value.toString(), new String[] {String.valueOf(value.getId())});
      } 
      else if (source instanceof VariableVisualizer && 
          source.getParent() instanceof ClassInstanceVisualizer) {
        // A field of a class instance records both the instance id and the value id.
        ClassInstanceVisualizer civ = (ClassInstanceVisualizer)source.getParent();
        action = new Action("add_field", false, "0", ((VariableVisualizer)source).getVariable().getName(), 
            new String[] { String.valueOf(civ.getValue().getId()), String.valueOf(value.getId())});
      } 
      else if (source instanceof VariableVisualizer && source.getParent() instanceof ClassVisualizer) {
        ClassVisualizer cv = (ClassVisualizer)source.getParent();
        // A variable of a class is named as class name, dot, variable name.
        action = new Action("add_var", false, "0", cv.getVisualizedClass().getName()+"."+((VariableVisualizer)source).getVariable().getName(),
            new String[] { String.valueOf(value.getId())});
      }
      else if (source instanceof VariableVisualizer) {
        action = new Action("add_var", false, "0", ((VariableVisualizer)source).getVariable().getName(), 
            new String[] { String.valueOf(value.getId())});
      }
      this.area.getController().getState().setUserShortcutAction(action);
    }
  }
  
  /**
   * Only the three parent types listed are asked to show their new area; any other parent is left
   * unchanged.
   */
  public void makeVisible() {
    if (parent instanceof StackFrameVisualizer) {
      ((StackFrameVisualizer)parent).showNewArea();
    } else if (parent instanceof ClassInstanceVisualizer) {
      ((ClassInstanceVisualizer)parent).showNewArea();
    } else if (parent instanceof ClassVisualizer) {
      ((ClassVisualizer)parent).showNewArea();
    }
  }
  
  @Override
  public void mouseEntered(MouseEvent e) {
    // Drops are allowed only while a value visualizer is being moved and simulation is allowed.
    this.setDropAllowed(area.getMovingContainer() instanceof ValueVisualizer && area.isSimulationAllowed());
    super.mouseEntered(e);
  }
}
