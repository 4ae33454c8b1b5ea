package privalor.gui.visualizers;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import privalor.Expression;

/**
 * Base class for all the containers that are interactive.
 */
public abstract class InteractiveContainer extends JPanel implements MouseListener,
MouseMotionListener, Cloneable {
	
	protected boolean hover = false;
	protected boolean move = false;
	protected DrawingArea area;
	protected Point prevDragLocation;
	protected Point prevLocation;
	protected InteractiveContainer movingContainer;
	
	private boolean allowDrag = false; // Can this component be dragged
	private boolean allowDrop; // Can this component have a dropped component
	private boolean allowDynamicResize = false; // Should resize get reevaluated when contents change
	private boolean allowHover = false; // Should this component work with tooltips and other hovering effects
	
	private boolean isScrollable; // Is this component scrollable
	private JScrollPane scrollPane;
	
	private boolean isPresentationDragOn;
	
	protected String tooltipString = null;
	
	public InteractiveContainer(DrawingArea area) {
		this.area = area;
		
		isScrollable = false;
		
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.setDoubleBuffered(true);
		
		// Each container listens to its own mouse events; subclasses refine behaviour through the
		// allow flags.
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	// The overriding clone.
	@Override
	public Object clone(){
	    // We do not recursively clone this objects children (physically) here!
	    // Must be done in a subclass level.
	    Object obj=null;
	    
	    try {
	    	obj = super.clone();
	    } catch (CloneNotSupportedException e) {
	    	//Ignore, should work
	    }
	    return obj;
	}
	
	/**
	 * A component is dropped on this component
	 */
	public void componentDropped(InteractiveContainer component) {
		// Empty by default, overridden by subclasses.
	}
	
	// If the class wants to define the moving object itself
	public InteractiveContainer createMovingContainer() {
		return (InteractiveContainer)clone();
	}
	
	/**
	 * Maximum equals preferred, so layouts that honour maximum sizes never stretch this panel.
	 */
	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	public InteractiveContainer getMovingContainer() {
		return movingContainer;
	}
	
	/**
	 * Get position of this component relative to the drawing area.
	 */
	public Point getPosition() {
		// This adds the offsets of this and each ancestor below area. This must be inside area;
		// otherwise the walk reaches a null parent and throws.
		int x = 0, y = 0;
		Container container = this;
		do {
			x += container.getLocation().x;
			y += container.getLocation().y;
			container = container.getParent();
		} while(container != area);
		
		return new Point(x,y);
	}
	
	/**
	 * For getting positions in drawing lines from arrow panel to arrow stack.
	 * Position offset 5, 5 from top left corner.
	 */
	public Point getInsetPosition() {
		Point p = getPosition();
		p.x += 5;
		p.y += 5;
		return p;
	}
	
	/**
	 * For getting positions in drawing lines from arrow panel to arrow stack.
	 * Position offset w/2, h/2 from top left corner.
	 */
	public Point getCenterPosition() {
		// Integer halves. Example: a 31x20 component adds (15, 10).
		Point p = getPosition();
		p.x += getWidth()/2;
		p.y += getHeight()/2;
		return p;
	}
	
	/**
	 * Gets preferred size of the container supporting growing.
	 */
	public Dimension getLayoutPreferredSize() {
		return super.getPreferredSize();
	}
	
	public JScrollPane getScrollPane() {
		return scrollPane;
	}
	
	public boolean isDragAllowed() {
		return allowDrag;
	}
	
	public boolean isDropAllowed() {
		return allowDrop;
	}
	
	/**
	 * Returns true if dynamic resize is allowed.
	 */
	public boolean isDynamicResizeAllowed() {
		return allowDynamicResize;
	}
	
	public boolean isScrollable() {
		return isScrollable;
	}
	
	/**
	 * Makes this element scrollable by wrapping it in a scroll pane in its parent.
	 */
	public void makeScrollable(Dimension maxSize, Object constraints) {
		// Requires a parent. The scroll pane is added at the end of the parent with the given
		// constraints; the old position is not kept.
		Container container = getParent();
		container.remove(this);
		
		JScrollPane scroll = new JScrollPane(this);
		scroll.setPreferredSize(getPreferredSize());
		scroll.setSize(getPreferredSize());
		if (maxSize == null)
			scroll.setMaximumSize(getPreferredSize());
		else
			scroll.setMaximumSize(maxSize);
		
		// This reads the setting before it is forced on below. Clearing the fixed sizes lets the
		// content grow inside the viewport.
		if (isDynamicResizeAllowed()){
			this.setPreferredSize(null);
			this.setMaximumSize(null);
		}
		
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setViewportBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(SystemColor.control);
		scroll.getViewport().repaint();
		
		container.add(scroll, constraints);
		scrollPane = scroll;
		// From here on, resizeThis always handles the scroll pane.
		setDynamicResizeAllowed(true);
		
		isScrollable = true;
		container.validate();
		scroll.revalidate();
		this.validate();
	}
	
	public void mouseClicked(MouseEvent e) {
		// If mouse was right clicked this is a context menu request
		if (this instanceof StackFrameVisualizer && e.getY() < 5){ // <-- If arrow frame, return stackvisualizer
			// Clicks in the top 5 pixels of a stack frame open the stack visualizer's menu
			// instead.
			area.getWindow().contextMenuRequested(area.getStackVisualizer(), this, e.getX(), e.getY());
			return;
		}
		// Any button other than the left one, or a platform popup trigger, marks this as a popup
		// request.
		area.getWindow().contextMenuRequested(this, this, e.getX(), e.getY(), e.isPopupTrigger() | (e.getButton() > 1));
	}
	
	public void mouseDragged(MouseEvent e) {
		// Masking leaves either 0 or BUTTON1_DOWN_MASK (1024, bit 10), so this is true exactly
		// when the left button is held, whatever other buttons or modifiers are down.
		boolean button1 = ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)==MouseEvent.BUTTON1_DOWN_MASK);
		
		// If in presentation mode and the left button is not down, draw presentation points
		if (!button1 && area.getController().getSettings().presentationModeInUse) {
			// Remembered so that mouseReleased closes the current stroke as a new presentation
			// path.
			isPresentationDragOn = true;
			area.addPresentationPoint(SwingUtilities.convertPoint(this, e.getPoint(), area));
			area.repaint();
		}
		
		// Dragging needs simulation to be allowed and the left button to be down
		if (!area.isSimulationAllowed() || !button1) return;
		
		if (allowDrag) { // If this element can be dragged
			// Screen coordinates are used so that deltas between drag events do not depend on
			// which component's coordinate space reported the event.
			Point onScreen = new Point(e.getX() + e.getComponent().getLocationOnScreen().x, e.getY() + e.getComponent().getLocationOnScreen().y);
			
			// The copy is created only on the first drag event; later events reuse it until
			// mouseReleased removes it and sets it back to null.
			if (movingContainer == null) {
				movingContainer = createMovingContainer();
				
				if (movingContainer instanceof Visualizer) {
					((Visualizer)movingContainer).setFlash(false);
					movingContainer.repaint();
				}
				if (movingContainer instanceof OperatorVisualizer) {
					((OperatorVisualizer) movingContainer).resetImage();
				}
				
				// The layer is set before adding so the copy paints above every other component in
				// the area while it is dragged.
				area.setLayer(movingContainer, JLayeredPane.POPUP_LAYER.intValue());
				area.add(movingContainer);
				
				// If this container was already in a scroll pane then...
				if (isScrollable)
					area.setDragSource(getScrollPane().getParent());
				else
					area.setDragSource(this.getParent());
				
				area.resetArrows();
				
				Point position = getPosition();
				int x = position.x;
				int y = position.y;
				movingContainer.prevDragLocation = onScreen;
				// The copy starts 8 pixels right of the pointer. Example: component at (100, 40)
				// and pointer at (10, 5) give (118, 45).
				movingContainer.setLocation(new Point(x + 8 + e.getX(), y + e.getY()));
				movingContainer.prevLocation = new Point(x + 8 + e.getX(), y + e.getY());
			}
			movingContainer.move = true;
			move = true;
			if (area.getHoveringContainer() == this) area.setHoveringContainer(null);
			area.setMovingContainer(this);
			hover = false;
			movingContainer.hover = false;
			
			// Moving object
			int dx = onScreen.x - movingContainer.prevDragLocation.x;
			int dy = onScreen.y - movingContainer.prevDragLocation.y;
			Point loc = new Point(movingContainer.prevLocation.x + dx, movingContainer.prevLocation.y + dy);
			movingContainer.setLocation(loc);
			
			movingContainer.prevDragLocation = onScreen;
			movingContainer.prevLocation = loc;
		}
	}
	
	public void mouseEntered(MouseEvent e) {
		// Without simulation (except for text) or a parsed program there are no hover effects
		boolean cursorSet = false;
		// The tooltip text is kept in tooltipString and removed, so nothing shows. The next enter
		// with hover effects enabled puts it back.
		if ((!area.isSimulationAllowed() && !(this instanceof TextVisualizer)) || !area.getController().isParsed) {
			
			if (this.getToolTipText() != null) {
				tooltipString = new String(this.getToolTipText());
			}
			this.setToolTipText(null);
			
			return;
		}
		
		if (this.getToolTipText() == null && tooltipString != null) {
			this.setToolTipText(tooltipString);
		}
		
		// An evaluating function ignores hovering while one of its parameter values is being dragged
		if (this instanceof FunctionVisualizer &&
				((FunctionVisualizer)this).getFunction().isEvaluating() &&
				area.isDragInProgress()) {
			
			FunctionVisualizer fv = (FunctionVisualizer)this;
			if (area.getDragSource() != null)
				for (Expression ex : fv.function.getParameterValues()) {
					if (ex.getFirstVisualizer() != null) {
						if (ex.getFirstVisualizer() == area.getDragSource()) {
							return;
						}
					}
				}
		}
		
		// During a drag, a value inside a variable passes its events to the variable, so the
		// variable becomes the drop target instead of the value.
		if (getParent() != null) // Very very hackish
		if (this instanceof ValueVisualizer &&
				getParent() instanceof VariableVisualizer && area.isDragInProgress())
		{	
			
			((VariableVisualizer)getParent()).mouseEntered(e);
			return;
		}
		
		
		// If we can be dragged and no one is currently hovering or being dragged
		if (!move && allowDrag && !area.isDragInProgress()
				&& area.isSimulationAllowed()) {
			if (this instanceof TextVisualizer) {
				this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				cursorSet = true;
			}
			hover = true;
			area.setHoveringContainer(this);
			repaint();
		}
		
		// If we can have components drop on us
		if (allowDrop && area.isSimulationAllowed() && area.isDragInProgress())
			if (this != area.getMovingContainer().getParent())
				if (this != area.getMovingContainer()) {
					hover = true;
					area.setHoveringContainer(this);
					repaint();
				}
		
		// Hover effects decided by the implementing class
		if (allowHover && !area.isDragInProgress() && area.isSimulationAllowed()) {
			hover = true;
			if (this instanceof TextVisualizer) {
				this.setCursor(new Cursor(Cursor.HAND_CURSOR));
				cursorSet = true;
			}
			area.setHoveringContainer(this);
			repaint();
		}
		
		// Reset the cursor if no special cursor was set
		if (!cursorSet && getCursor().getType() != Cursor.DEFAULT_CURSOR) {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	public void mouseExited(MouseEvent e) {
		
		if (!area.getController().isParsed) return;
		
		if (getParent() != null) // Very very hackish
			if (this instanceof ValueVisualizer &&
					getParent() instanceof VariableVisualizer && area.isDragInProgress())
			{	
				
				((VariableVisualizer)getParent()).mouseExited(e);
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return;
			}
		
		
		hover = false;
		area.setHoveringContainer(null);
		repaint();
		
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	public void mouseMoved(MouseEvent e) {
		
		if (!area.getController().isParsed) return;
		
		// No hover feedback while an animation runs or after the program has ended.
		if (area.animationInProgress || area.getController().programEnded) return;
		
		if (this instanceof ValueVisualizer &&
				area.isDragInProgress() && this.getParent() != null) {
			
			// During a drag, a value in an expression of an evaluating function hands the event to
			// that function.
			if (this.getParent() instanceof ExpressionVisualizer)
				if (getParent().getParent() != null)
					if (getParent().getParent() instanceof FunctionVisualizer)
						if (((FunctionVisualizer)getParent().getParent()).getFunction().isEvaluating()) {
							((FunctionVisualizer)getParent().getParent()).mouseEntered(e);
							return;
						}
		}
		
		
		if (getParent() != null) // Very very hackish
		if (this instanceof ValueVisualizer &&
				getParent() instanceof VariableVisualizer && area.isDragInProgress())
		{	
			
			((VariableVisualizer)getParent()).mouseMoved(e);
			return;
		}
		
		// If noone else is hovering and this can drag...
		if (!move && !area.isDragInProgress() && allowDrag && area.isSimulationAllowed()) {
			
			if (this instanceof TextVisualizer)
				if (getCursor().getType() != Cursor.MOVE_CURSOR) this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
			
			if (!hover){
				// Only a function that is not evaluating gets the hover flag
				if (this instanceof FunctionVisualizer && !((FunctionVisualizer)this).getFunction().isEvaluating())
					hover = true;
				area.setHoveringContainer(this);
				repaint();
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {	
	}
	
	public void mouseReleased(MouseEvent e){
		if (isPresentationDragOn) {
			isPresentationDragOn = false;
			area.addNewPresentationPath();
		}
		if (allowDrag && movingContainer != null) {
			movingContainer.move = false;
			move = false;
			hover = false;
			area.remove(movingContainer);
			movingContainer = null; // Destroy
			// Requires this to still have a parent when the drag ends.
			getParent().validate();
			
			area.repaint();
			
			// area.getMovingContainer() is still this until endDrag below, so this check must run
			// before it. Dropping back onto the original parent is ignored.
			if (area.getHoveringContainer() != null &&
					area.isHovering() &&
					area.getHoveringContainer().allowDrop &&
					this != area.getMovingContainer().getParent()
			) {
				
				// Something was dropped on a container that accepts drops
				area.getHoveringContainer().componentDropped(this);
				// Checked again because componentDropped may have cleared the hovering container.
				if (area.getHoveringContainer() != null)
					area.getHoveringContainer().hover = false;
			}
			area.endDrag();
		}
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		// Redraw the area while presentation points exist
		if (area.isPresentationPointsAvailable())
			area.repaint();
	}
	
	public void resizeAll(){
		// Skipped entirely while the area is updating.
		if (area.isUpdating()) return;
		resizeThis();
		
		Container container = getParent();
		// This walks up to the root. Interactive ancestors resize themselves; other containers are
		// only validated.
		while (container != null){
			if (container instanceof InteractiveContainer){
				((InteractiveContainer)container).resizeThis();
				} else {
				container.validate();
			}
			
			container = container.getParent();
		}
	}
	
	public void resizeThis(){
		if (!isDynamicResizeAllowed()) return;
		
		this.revalidate();
		
		final Dimension preferredSize = getPreferredSize();
		
		// If we are dealing with scroll pane elements there might be problems
		if (isScrollable()) {
		
			// The scroll pane's preferred size follows the content but is capped by its maximum
			// size.
			if (scrollPane.getHeight() < scrollPane.getMaximumSize().height) {
				
				int width = Math.min(preferredSize.width, scrollPane.getMaximumSize().width);
				int height = Math.min(preferredSize.height, scrollPane.getMaximumSize().height);
				scrollPane.setPreferredSize(new Dimension(width, height));
			}
			if (scrollPane.getWidth() < scrollPane.getMaximumSize().width) {
				int width = Math.min(preferredSize.width, scrollPane.getMaximumSize().width);
				int height = Math.min(preferredSize.height, scrollPane.getMaximumSize().height);
				scrollPane.setPreferredSize(new Dimension(width, height));
			}
			this.revalidate();
			scrollPane.validate();
			scrollPane.getParent().validate();// scrollpane changes
			
			if (preferredSize.height < getScrollPane().getSize().height) {
				
				int width = getScrollPane().getSize().width;
				// Every scrollable container must be a ScrollableVisualizer, or this cast throws.
				// Shrinking stops at its minimumSize height.
				int height = Math.max(preferredSize.height, ((ScrollableVisualizer)this).minimumSize.height);
				getScrollPane().setPreferredSize(new Dimension(width, height));
			}
			this.revalidate();
			scrollPane.validate();
			scrollPane.getParent().validate();// scrollpane changes
			
			if (this.getHeight() > scrollPane.getViewport().getSize().height) {
				
				int width = scrollPane.getSize().width;
				// When the content is taller than the viewport, room for the horizontal scroll bar
				// is added, still capped by the maximum. Example: preferred 120, bar 15 and
				// maximum 200 give 135.
				int height = Math.min(preferredSize.height + scrollPane.getHorizontalScrollBar().getHeight(), scrollPane.getMaximumSize().height);
				scrollPane.setPreferredSize(new Dimension(width, height));
			}
			scrollPane.revalidate();
			scrollPane.getParent().validate();// scrollpane changes
		}
	}
	
	public void setDragAllowed(boolean allowed) {
		this.allowDrag = allowed;
	}
	
	public void setDropAllowed(boolean allowed) {
		this.allowDrop = allowed;
	}
	
	/**
	 * Sets if this element should dynamically resize when its contents change
	 */
	public void setDynamicResizeAllowed(boolean allowed) {
		allowDynamicResize = allowed;
	}
	
	public void setHoverAllowed(boolean allowed) {
		allowHover = allowed;
	}
	
}
