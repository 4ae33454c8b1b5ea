package privalor.gui.visualizers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import privalor.Stack;
import privalor.StackFrame;
import privalor.Utils;

/**
 * Visualizes the call stack: one StackFrameVisualizer per frame, the newest frame on top. The
 * frames are laid out by this visualizer itself, each as wide as the view.
 */
@SuppressWarnings("serial")
public class StackVisualizer extends ScrollableVisualizer {

	/** Gap between the frames and around them. */
	private static final int GAP = 5;

	/** The stack shown. */
	private Stack stack;

	/** The panel that holds the frames. */
	private final FramePanel panel;

	/** The scroll pane of the panel. */
	private final JScrollPane scroll;

	/**
	 * Creates the stack view. The stack is given with setStack.
	 * @param area The drawing area.
	 */
	public StackVisualizer(DrawingArea area) {
		// The scroll pane fills the whole visualizer, so the view width that FramePanel stretches
		// the frames to follows the size of this visualizer.
		super(area);
		setLayout(new BorderLayout());
		setBorder(Utils.getBorder("main.stack_area", area));
		setDynamicResizeAllowed(true);
		panel = new FramePanel(area);
		scroll = new JScrollPane(panel);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setViewportBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(SystemColor.control);
		// One scroll step moves the view by 12 pixels.
		scroll.getVerticalScrollBar().setUnitIncrement(12);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Shows the given stack: registers as its listener and builds the frames again.
	 * @param stack The stack.
	 */
	public void setStack(Stack stack) {
		// The old stack is detached first; otherwise its "add" and "delete" events would keep
		// changing the frames shown for the new stack.
		if (this.stack != null) {
			this.stack.removeActionEventListener(this);
		}
		this.stack = stack;
		stack.addActionEventListener(this);
		// Each old frame visualizer is disposed before removeAll drops it from the panel.
		for (Component c : panel.getComponents()) {
			if (c instanceof StackFrameVisualizer) {
				((StackFrameVisualizer) c).dispose();
			}
		}
		panel.removeAll();
		for (StackFrame frame : stack.getStackFrames()) {
			// Inserting at index 0 reverses the list, so the last frame of getStackFrames ends up
			// first, at the top.
			panel.add(new StackFrameVisualizer(frame, area), 0);
		}
		rearrange();
		area.resetArrows();
	}

	/**
	 * Follows the stack: "add" shows a new frame on top, "delete" removes the frame.
	 * @param e The event of the stack.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Events whose source is not a StackFrame change nothing, and the arrows are not reset for
		// them.
		if (!(e.getSource() instanceof StackFrame)) {
			return;
		}
		StackFrame frame = (StackFrame) e.getSource();
		if ("add".equals(e.getActionCommand())) {
			panel.add(new StackFrameVisualizer(frame, area), 0);
			rearrange();
			scrollToTop();
		} else if ("delete".equals(e.getActionCommand())) {
			for (Component c : panel.getComponents()) {
				// Frames are matched by identity, and every visualizer of that frame is removed.
				// getComponents returns a copy, so removing inside the loop is allowed.
				if (c instanceof StackFrameVisualizer && ((StackFrameVisualizer) c).getStackFrame() == frame) {
					((StackFrameVisualizer) c).dispose();
					panel.remove(c);
				}
			}
			rearrange();
		}
		area.resetArrows();
	}

	/**
	 * Forgets the computed sizes of the frames, so that they are measured again.
	 */
	public void resetHeight() {
		for (Component c : panel.getComponents()) {
			c.invalidate();
		}
		panel.invalidate();
		scroll.revalidate();
	}

	/**
	 * Lays the frames out again.
	 */
	public void rearrange() {
		panel.layoutFrames();
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Scrolls the view to the newest frame.
	 */
	public void scrollToTop() {
		scroll.getViewport().setViewPosition(new Point(0, 0));
	}

	/**
	 * Returns the panel that holds the frames.
	 * @return The panel.
	 */
	public Visualizer getPanel() {
		return panel;
	}

	/**
	 * Hides or shows the evaluation area of the current frame; the other frames show theirs.
	 * @param hidden True to hide.
	 */
	void setExpressionHidden(boolean hidden) {
		// With no stack, current is null and no frame hides its evaluation area.
		StackFrame current = stack == null ? null : stack.getStackFrame();
		for (Component c : panel.getComponents()) {
			if (c instanceof StackFrameVisualizer) {
				StackFrameVisualizer sfv = (StackFrameVisualizer) c;
				sfv.setExpressionHidden(hidden && sfv.getStackFrame() == current);
			}
		}
	}

	/**
	 * Hides the slots for new variables in all frames.
	 */
	void hideNewAreas() {
		for (Component c : panel.getComponents()) {
			if (c instanceof StackFrameVisualizer) {
				((StackFrameVisualizer) c).removeNewArea(true);
			}
		}
	}

	/**
	 * The panel of the frames. It places the frames one below the other, each as wide as the
	 * view, and gives the stack's menu on clicks between them.
	 */
	private class FramePanel extends Visualizer {

		/**
		 * Creates the panel.
		 * @param area The drawing area.
		 */
		FramePanel(DrawingArea area) {
			super(area);
			// Without a layout manager, the frames are placed only by layoutFrames, which doLayout
			// calls.
			setLayout(null);
			setDynamicResizeAllowed(true);
		}

		@Override
		public void doLayout() {
			layoutFrames();
		}

		/**
		 * Places the frames.
		 */
		void layoutFrames() {
			int y = GAP;
			for (Component c : getComponents()) {
				Dimension size = c.getPreferredSize();
				// A frame is stretched to the view minus the gaps but never narrowed. With a 300
				// px view and a 200 px frame the width is max(200, 290) = 290; a 400 px frame
				// keeps 400 and the view scrolls sideways.
				int width = Math.max(size.width, getWidth() - 2 * GAP);
				c.setBounds(GAP, y, width, size.height);
				y += size.height + GAP;
			}
		}

		@Override
		public Dimension getPreferredSize() {
			int width = 0;
			// Frames 40 and 60 px high give 5 + 45 + 65 = 115 px; with no frames the height is
			// just the top gap.
			int height = GAP;
			for (Component c : getComponents()) {
				Dimension size = c.getPreferredSize();
				width = Math.max(width, size.width);
				height += size.height + GAP;
			}
			return new Dimension(width + 2 * GAP, height);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			area.getWindow().contextMenuRequested(StackVisualizer.this, this, e.getX(), e.getY(),
					DrawingArea.isPopupRequest(e));
		}
	}
}
