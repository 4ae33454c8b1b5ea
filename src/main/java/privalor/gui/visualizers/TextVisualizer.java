package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import privalor.Utils;

/**
 * Base class for the visualizers that are drawn as a rounded box carrying one line of text:
 * values, variables, classes, operators and functions. The whole box, text included, is drawn in
 * paintComponent, so a visualizer can be painted alone, as the animations do with the moving
 * copies.
 */
public class TextVisualizer extends Visualizer {

	/** The colour of the text. */
	public Color textColor = Color.black;

	/** The font of the text. */
	protected Font font;

	/** The text drawn in the box. */
	protected String text = "";

	/** Extra space left of the text. */
	protected int paddingLeft = 0;

	/** Extra space right of the text. */
	protected int paddingRight = 0;

	/** Is the text centred horizontally? Otherwise it starts at the left padding. */
	protected boolean centerText = true;

	/** Is the text centred vertically? Otherwise it is on the first line, near the top. */
	protected boolean centerTextVertically = false;

	/* While true, nothing of this visualizer is drawn. */
	private boolean drawDisabled = false;

	/**
	 * Constructor for a text visualizer with an empty text.
	 * @param area The drawing area containing this visualizer.
	 */
	public TextVisualizer(DrawingArea area) {
		super(area);
		// The 12 pt base size is scaled and truncated: a ratio of 1.5 gives 18, and 1.3 gives 15.
		font = new Font("SansSerif", Font.PLAIN, (int)(12 * Utils.getFontRatio()));
	}

	/**
	 * Returns the size of the box: the text with a margin and the paddings.
	 */
	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(font);
		// With no padding, a 40 px wide text whose line height is 15 gives a 50 × 20 box.
		return new Dimension(fm.stringWidth(text) + 10 + paddingLeft + paddingRight, fm.getHeight() + 5);
	}

	/**
	 * Draws the background and the border of the box and then the text.
	 * @param g Graphics object to draw into.
	 */
	@Override
	public void paintComponent(Graphics g) {
		// The superclass is skipped as well, so the background and border disappear along with the
		// text.
		if (drawDisabled) return;
		super.paintComponent(g);
		paintText(g);
	}

	/**
	 * Draws the text of the box with the font, colour and centring of this visualizer.
	 * @param g Graphics object to draw into.
	 */
	protected void paintText(Graphics g) {
		if (text == null || text.length() == 0) return;
		Graphics2D g2D = (Graphics2D) g;
		if (Utils.isAntialiasAllowed())
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(textColor);
		FontMetrics fm = g.getFontMetrics(font);
		int x;
		if (centerText) {
			// The text is centred between the paddings. A 60 px box, zero padding and a 30 px text
			// give x = 15; a text wider than the room gets a smaller or negative x and is clipped.
			x = paddingLeft + (getWidth() - paddingLeft - paddingRight - fm.stringWidth(text)) / 2;
		} else {
			x = paddingLeft + 5;
		}
		int y;
		if (centerTextVertically) {
			// drawString takes the baseline, so the ascent is added to the top of the centred
			// line.
			y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
		} else {
			y = 3 + fm.getAscent();
		}
		g.drawString(text, x, y);
		// The hint is set back so later drawing on the same Graphics does not keep the
		// antialiasing turned on here.
		g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
	}

	/**
	 * Turns the drawing of this visualizer off or on. While it is off, the visualizer paints
	 * nothing, so a snapshot of the area leaves it out.
	 * @param disabled True to stop drawing this visualizer.
	 */
	public void setDrawDisabled(boolean disabled) {
		drawDisabled = disabled;
	}
}
