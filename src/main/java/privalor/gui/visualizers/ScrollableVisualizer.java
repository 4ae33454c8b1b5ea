package privalor.gui.visualizers;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * This visualizer arranges its components in rows, wrapping to a new row when the current row is full.
 * 
 */
public class ScrollableVisualizer extends Visualizer
{
  /**
   * Size returned by getMinimumSize; it is captured from the preferred size at construction and is
   * used in getPreferredSize as the floor when the component has grown.
   */
  public Dimension minimumSize;
  protected int upperMargin = 0, leftMargin = 3;

  /**
   * When false, the preferred width is not clamped to the viewport and the scrolled width falls
   * back to minimumSize.width instead of the viewport width.
   */
  protected boolean allowWidthReduction = true;

 /**
  * Sets up new scrollable visualizer.
  * @param area Drawing area that contains this visualizer
  */
  public ScrollableVisualizer(DrawingArea area)
  {
    super(area);
    setLayout(new FlowLayout(FlowLayout.LEFT));
    this.setBorder(new EmptyBorder(0,0,0,5));
    // Taken once here, before any children are added, so it reflects the empty visualizer.
    minimumSize = getLayoutPreferredSize();
    
    this.addComponentListener(new ComponentListener() {
      public void componentHidden(ComponentEvent e) {
      }

      public void componentMoved(ComponentEvent e) {
      }

      public void componentResized(ComponentEvent e) {
        // The row wrapping depends on the current width, so every resize re-runs the layout.
        doLayout();
      }

      public void componentShown(ComponentEvent e) {
      }
    });
  }

 /**
  * Reorganizes the layout of the component.
  */
  public void doLayout()
  {
    // The FlowLayout pass runs first; the manual placement below then overrides the positions it
    // assigned.
    super.doLayout();
    // Do not lay out components if this visualizer is a child of a stack visualizer or expression visualizer
    // (they use their own layouting methods for their child components)
    Component comp = this;
    while(comp != null) {
      if (comp instanceof StackVisualizer) {
        return;
      } else if (comp instanceof ExpressionVisualizer) {
        return;
      }
      comp = comp.getParent();
    }
    
    // Lay out components in rows, wrapping when a row would exceed the scroll pane width
    int curY = upperMargin;
    int curX = leftMargin;
    int maxY = 0;
    for(Component component : getComponents()) {
      // Wrap when the component plus its 5px gap would pass the visible width, that is the scroll
      // pane width minus the vertical scroll bar. A component wider than that still sits alone at
      // leftMargin on its own row.
      if (curX + component.getWidth() + 5 > getScrollPane().getWidth() - getScrollPane().getVerticalScrollBar().getWidth()) {
        curX = leftMargin;
        // The new row starts below the lowest bottom edge of the previous row.
        curY = maxY;
        maxY = 0;
      }
      component.setLocation(new Point(curX,curY));
      curX += component.getWidth() + 5;
      // Reads back getY() from the setLocation call above, so this is the bottom edge plus the 5px
      // gap.
      maxY = Math.max(maxY, component.getY()+component.getHeight()+5);
    }
  }
  
 /**
  * Returns the maximum Y coordinate value of any of the components.
  */
  public int getMaxY()
  {
    int maxY = 0;
    for(Component comp : getComponents()) {
      if (comp.getHeight()+comp.getY() > maxY) {
        maxY = comp.getHeight()+comp.getY();
      }
    }
    return maxY;
  }
  
  public Dimension getMinimumSize()
  {
    return minimumSize;
  }
  
  public Dimension getPreferredSize()
  {
    Dimension dim = getLayoutPreferredSize();
    // The minimum only acts as a floor when the component is already taller or wider than its
    // computed size.
    if (dim.height < getHeight()) {
      dim.height = Math.max(dim.height, minimumSize.height);
    }
    if (dim.width < getWidth()) {
      dim.width = Math.max(dim.width, minimumSize.width);
    }
    // The scroll sizing applies only when there are children and the content is wider than the
    // scroll pane's maximum width; otherwise a copy of dim is returned so callers cannot change
    // the internal value.
    if (getComponentCount() > 0 && isScrollable() && dim.width > getScrollPane().getMaximumSize().width) {
      JScrollPane scroll = getScrollPane();
      // Fix height
      dim.height = Math.min(dim.height, scroll.getViewport().getSize().height);
      if (allowWidthReduction) {
        dim.width = Math.min(dim.width, scroll.getViewport().getSize().width);
      }
      // Lays out the children before their bounds are measured for maxX and maxY.
      validate();
      int maxY = getMaxY();
      int maxX = 0;
      for(Component comp : getComponents()) {
        if (comp.getWidth()+comp.getX() > maxX) {
          maxX = comp.getWidth()+comp.getX();
        }
      }
      // Keeps a 50px margin, so a 400px viewport gives a floor of 350.
      int scrollWidth = scroll.getViewport().getSize().width-50;
      // If width reduction is not allowed, use the minimum width of this visualizer.
      if (!allowWidthReduction) {
        scrollWidth = minimumSize.width;
      }
      // The result is never smaller than the viewport height, and never narrower than the
      // rightmost child plus 5px.
      return new Dimension(Math.max(maxX+5, scrollWidth), Math.max(maxY, scroll.getViewport().getSize().height));
    } else {
      return new Dimension(dim.width, dim.height);
    }
  }
  
 /**
  * Sets the minimum size for this component.
  * @param dim New minimum size
  */
  public void setMinimumSize(Dimension dim)
  {
    minimumSize = dim;
  }
  
 /**
  * Sets whether the width of this visualizer may be reduced to fit the viewport of the scroll pane.
  * @param allowed New value
  */
  public void setWidthReductionAllowed(boolean allowed)
  {
    this.allowWidthReduction = allowed;
  }
}
