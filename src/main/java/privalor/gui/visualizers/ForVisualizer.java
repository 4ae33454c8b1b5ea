package privalor.gui.visualizers;

import java.awt.Color;

import privalor.Variable;

/**
 * Visualizes the variable of a for loop, named like "for x in", whose value is the collection
 * the loop goes through.
 */
public class ForVisualizer extends VariableVisualizer {

	/**
	 * Constructor for a for loop variable visualizer.
	 * @param v The loop variable.
	 * @param area The drawing area containing this visualizer.
	 */
	public ForVisualizer(Variable v, DrawingArea area) {
		super(v, area);
		// Set after the super constructor, so loop variables keep this green scheme whatever the
		// base class assigns.
		backColor = new Color(180, 235, 180);
		borderColor = new Color(95, 175, 95);
		textColor = Color.black;
	}
}
