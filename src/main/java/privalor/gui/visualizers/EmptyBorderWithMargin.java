package privalor.gui.visualizers;

import javax.swing.border.EmptyBorder;

/**
 * The border of the code text: an empty border that leaves a margin between the text and the
 * edges of the text pane.
 */
public class EmptyBorderWithMargin extends EmptyBorder {

	/**
	 * Constructor for the border with the margin of the code text.
	 */
	public EmptyBorderWithMargin() {
		// Two pixels above and below the text, five pixels left and right.
		super(2, 5, 2, 5);
	}
}
