package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import privalor.Utils;

/**
 * The arrow in the line numbers of a code view that points at the current line. In simulation
 * the arrow can be dragged to another line of the code, which makes execution jump to that line.
 */
public class ArrowVisualizer extends Visualizer {

	/* The colour of the arrow. */
	private static final Color ARROW_COLOR = new Color(40, 140, 40);

	/* The line numbers where this arrow is. */
	private LineNumberVisualizer lnv;

	/* The code view of the line numbers. */
	private SimpleCodeVisualizer cv;

	/* The line the arrow points at, 1-based. */
	private int lineNumber = 1;

	/* The line the arrow pointed at when dragging started, -1 when it is not dragged. */
	private int dragStartLine = -1;

	/**
	 * Constructor for the arrow.
	 * @param area The drawing area.
	 * @param lnv The line numbers where the arrow is.
	 * @param cv The code view of the line numbers.
	 */
	public ArrowVisualizer(DrawingArea area, LineNumberVisualizer lnv, SimpleCodeVisualizer cv) {
		super(area);
		this.lnv = lnv;
		this.cv = cv;
	}

	/**
	 * Sets the line the arrow points at.
	 * @param line The 1-based line number.
	 */
	public void setLineNumber(int line) {
		lineNumber = line;
	}

	/* Can the arrow be dragged now? */
	private boolean isDragPossible() {
		// Dragging needs a CodeVisualizer view, which the casts in mouseReleased rely on,
		// simulation allowed, parsed code, no animation running and a program that has not ended.
		return cv instanceof CodeVisualizer && area.isSimulationAllowed() && area.getController().isParsed &&
				!area.animationInProgress && !area.getController().programEnded;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (isDragPossible() && e.getButton() == MouseEvent.BUTTON1) {
			// The starting line is kept so the arrow can go back to it.
			dragStartLine = lineNumber;
		}
	}

	/**
	 * Moves the arrow with the mouse; the line numbers scroll the code when the arrow leaves it.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		// Only a drag with the left button held moves the arrow.
		boolean button1 = (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK;
		// The conditions are checked again on every move, since the state can change during a
		// drag.
		if (dragStartLine < 0 || !button1 || !isDragPossible()) return;
		// The point is converted to line number coordinates, which moveArrow works in.
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), lnv);
		lnv.moveArrow(p.y);
	}

	/**
	 * Ends dragging: when the arrow was moved to another line, execution jumps there.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		if (dragStartLine < 0) return;
		int startLine = dragStartLine;
		// Cleared first, so the drag has ended whatever happens below.
		dragStartLine = -1;
		((CodeVisualizer) cv).scrollUp = false;
		((CodeVisualizer) cv).scrollDown = false;
		// Released on the start line, or no longer able to jump: the arrow goes back to where it
		// started.
		if (lineNumber != startLine && isDragPossible()) {
			area.getController().setLineNumber(lineNumber);
		} else {
			lnv.moveArrowToLine(startLine);
		}
	}

	/**
	 * Draws the arrow on the background colour of the line numbers.
	 */
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		g.setColor(lnv.getCurrentColor());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (Utils.isAntialiasAllowed())
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		// For w 12 and h 18: the shaft covers x 1 to 7 and y 6 to 12, and the head runs from (6,1)
		// through (11,9) to (6,17).
		int mid = h / 2;
		g.setColor(ARROW_COLOR);
		// The shaft and the head pointing right
		g.fillRect(1, mid - h / 6, w / 2, Math.max(2, h / 3));
		g.fillPolygon(new int[] {w / 2, w - 1, w / 2}, new int[] {1, mid, h - 1}, 3);
		// Antialiasing is switched off again so it does not carry over into later painting with
		// this Graphics.
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
}
