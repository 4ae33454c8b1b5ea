/*
 * Paints an etched border with rounded corners. When it has a DrawingArea whose settings allow
 * simulation and showPlusSymbol is true, it also draws a small plus box in the top-right corner.
 * paintBorder saves the bounds it last painted, so fillFrame fills that same rounded area and
 * depends on paintBorder having run first.
 */
package privalor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EtchedBorder;

import privalor.gui.visualizers.DrawingArea;

public class RoundedEtchedBorder extends EtchedBorder {
	private int x;
	private int y;
	private int h;
	private int w;
	private DrawingArea area;
	private boolean showPlusSymbol = true;

	public RoundedEtchedBorder() {
		
	}
	public RoundedEtchedBorder(DrawingArea area) {
		this.area = area;
	}
	
	public RoundedEtchedBorder(DrawingArea area, boolean showPlusSymbol) {
		this.area = area;
		this.showPlusSymbol = showPlusSymbol;
	}
	
	public void fillFrame(Color color, Graphics g) {
	g.translate(x, y);
	g.setColor(color);
	g.fillRoundRect(0, 0, w-2, h-2, 5, 5);
	g.translate(-x, -y);
}
	
@Override
public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	int w = width;
	int h = height;
	this.x = x;
	this.y = y;
	this.w = w;
	this.h = h;

	g.translate(x, y);
	g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
	g.drawRoundRect(0, 0, w-2, h-2, 5, 5);
	g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
	// These four lines are the second tone of the etch, offset one pixel inside the outer outline.
	g.drawLine(1, h-5, 1, 3);
	g.drawLine(8, 1, w-5, 1);
	g.drawLine(3, h-1, w-5, h-1);
	g.drawLine(w-1, h-4, w-1, 2);
	
	// plus symbol in the top right corner
	if (area != null && area.isSimulationAllowedBySettings() && showPlusSymbol)
	{
	    g.setColor(getHighlightColor(c));
	    // Measured from the right edge: a bevelled 10-pixel box with a black plus centred at
	    // width-12, 10.
	    g.drawLine(width-8, 5, width-17, 5);
	    g.drawLine(width-17, 5, width-17, 14);
	    
		g.setColor(getShadowColor(c));
		g.drawLine(width-7, 15, width-16, 15);
	    g.drawLine(width-7, 6, width-7, 15);

		g.setColor(Color.BLACK);
		g.drawLine(width-14, 10, width-10, 10);
		g.drawLine(width-12, 8, width-12, 12);
	}

	g.translate(-x, -y);
}
}
