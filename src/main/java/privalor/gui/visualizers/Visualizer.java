package privalor.gui.visualizers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import privalor.Utils;

/**
 * Base class for all different types of visualizers.
 */
public abstract class Visualizer extends InteractiveContainer implements ActionListener {

    /**
     * A single-element dash array gives equal dash and gap lengths: 5 px drawn, 5 px skipped.
     */
    static final float dashPattern[]={5.0f};
    private static final BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f);

    public Color borderColor;   // Color used for the border.

    public Color backColor;     // Color used for the background of the visualizer.

    public boolean dashedBorder;    // Indicates, whether the borders of the visualizer are to be drawn dashed or solid.

    protected Color hoverColor = Color.red;         // Drawing color left set after painting a hovered visualizer.

    protected Color hoverBorderColor = Color.black; // Border color used while the mouse hovers over the visualizer.

    protected Color hoverBackground;                // Background color used while hovering, when the visualizer is not highlighted.

    protected Color highlightColor = new Color(255, 185, 112);    // Color used when the visualizer is to be highlighted.

    protected Color highlightBorderColor = Color.black;           // Border color to be used when highlighting the visualizer.

    protected Color highlightHoverBackgroundColor;  // Background color used while hovering over a highlighted visualizer.

    protected boolean highlight;    // Indicated, whether this visualizer is highlighted.

    private Color darkFlashColor;   // Darkened version of the background color, for flashing effects.

    private Color flashColor;       // Variable used for calculating the colors for the flash effects.

    private boolean flash;          // Indicates, whether this visualizer should be currently flashing.

    protected boolean isFading;


    /**
     * Border and background start as the area's background so a new visualizer blends in until
     * colors are set. Non-opaque lets Swing paint what lies behind the rounded corners.
     */
    public Visualizer(DrawingArea area) {
        super(area);
        borderColor = area.getBackground();
        backColor = area.getBackground();
        setOpaque(false);
    }

    /**
     * The method implementing the ActionListener interface.
    */
    @Override
    public void actionPerformed(ActionEvent e) {}

    /** 
     * Function that calculates a new color between the two given with the
     * given weight.
     * 
     * @param color1    One of the endpoint colors.
     * @param color2    The other endpoint color.
     * @param weight    Maximum weight for the colors.
     * @param value     Value between 0 and weight for deciding, how much
     *                  the returned color is closer to either endpoint.
     * @return          The fused color of the given input colors.
     */
    public Color fade(Color color1, Color color2, int weight, int value) {
        int r1 = color1.getRed();
        int g1 = color1.getGreen();
        int b1 = color1.getBlue();
        int r2 = color2.getRed();
        int g2 = color2.getGreen();
        int b2 = color2.getBlue();
        // Linear interpolation per channel, truncated toward zero. For example, red 200 to 100
        // with weight 80 and value 40 gives 200 + (-100/80)*40 = 150. Value must stay within
        // 0..weight, or a channel can leave 0..255 and the Color constructor throws. Alpha is
        // dropped, so the result is opaque.
        float r = r1+(((float)(r2-r1))/weight)*value;
        float g = g1+(((float)(g2-g1))/weight)*value;
        float b = b1+(((float)(b2-b1))/weight)*value;
        return new Color((int)r, (int)g, (int)b);
    }

    /**
     * Function, that returns the flash color of this visualizer. If this
     * visualizer doesn't have flash color set, creates it.
     * @return Color object containing the flash color.
     */
    public Color getFlashColor() {
        // Computed once from backColor and cached. A later change to backColor does not alter the
        // flash color.
        if(darkFlashColor == null) {
            float[] hsb = Color.RGBtoHSB(backColor.getRed(), backColor.getGreen(),
                    backColor.getBlue(), null);
            // Only saturation is replaced; hue and brightness of the background are kept.
            hsb[1] = 0.55f;
            hsb[1] = Math.min(hsb[1], 1.0f);
            darkFlashColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        }
        return darkFlashColor;
    }

    /**
     * Functions for painting this container into the given Graphics object,
     * including the children.
     * @param g Graphics object to draw into.
     */
    @Override
    public void paint(Graphics g) {
        // Children are painted first, so the dragged container drawn next appears on top of them.
        super.paint(g);
        paintMovingComponent(g);
    }

    /**
     * Function, that actually draws this container.
     * First it runs the default behavior from its superclass and then draws
     * the background and the border according to the current state.
     * @param g Graphics object to draw into.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2D = (Graphics2D) g;
        if(Utils.isAntialiasAllowed())
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if(getParent() != null) {
            g.setColor(new java.awt.Color(0, 0, 0, 1)); // paint basecolor for transparent
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // Background priority: hover, then highlight, then flash (only when not hovered), then
        // backColor. If the matching hover color is null, hovering falls through to the later
        // cases.
        if(hover && hoverBackground != null && !highlight) {
            g.setColor(hoverBackground);
        } else if(hover && highlightHoverBackgroundColor != null && highlight) {
            g.setColor(highlightHoverBackgroundColor);
        } else if(highlight || (flash && !hover)) {
            if(highlight)
                g.setColor(highlightColor);
            else if(flash)
                g.setColor(flashColor);
        } else
            g.setColor(backColor);

        // Width and height minus one keep the right and bottom edges inside the component bounds.
        g.fillRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
        if(dashedBorder)
            g2D.setStroke(dashed);
        if(hover) {
            g.setColor(hoverBorderColor);
            g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
            g.setColor(hoverColor);
        } else if(flash) {
            g2D.setColor(new Color(130, 0, 255));
            g2D.setStroke(new BasicStroke(2.0f));
            g2D.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 10, 10);
            g2D.setStroke(new BasicStroke(1.0f));
        } else if(highlight) {
            g.setColor(highlightBorderColor);
            g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
        } else {
            g2D.setColor(borderColor);
            g2D.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
        }
        if(dashedBorder)
            g2D.setStroke(new BasicStroke());
        // Antialiasing is switched off unconditionally, so later drawing with the same Graphics is
        // not antialiased.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * The function, that actually draws the moving part of this container,
     * when the container is being moved with the mouse.
     * @param g Graphics object to draw into.
     */
    public void paintMovingComponent(Graphics g) {
        // While this visualizer flashes and another container is being dragged, the dragged one is
        // redrawn over the overlapping area. Otherwise this flashing background would hide it.
        if(flash && area.getMovingContainer() != null
                && area.getMovingContainer().getMovingContainer() != null
                && this != area.getMovingContainer().getMovingContainer()) {
            Rectangle cb = area.getMovingContainer().getMovingContainer().getBounds();
            Rectangle rb = SwingUtilities.convertRectangle(getParent(), getBounds(), area);
            if(rb.intersects(cb)) {
                // Shifts the origin to the dragged container's position relative to this one. For
                // example, cb at (50,40) and rb at (30,30) translate by (20,10); line 186 undoes
                // it. The cast requires the dragged container to be a Visualizer.
                g.translate(cb.x-rb.x, cb.y-rb.y);
                ((Visualizer)area.getMovingContainer().getMovingContainer()).paintComponent(g);
                g.translate(-(cb.x-rb.x), -(cb.y-rb.y));
            }
        }
    }

    /**
     * Sets whether this visualizer is flashing. Flashing is always turned off
     * while this visualizer itself is being dragged.
     * @param ison Boolean indicating, whether the flashing effect is to be used.
     */
    public void setFlash(boolean ison) {
        // While this visualizer is itself dragged, flashing stays off whatever is requested.
        if(area.isDragInProgress() && area.getMovingContainer() == this) {
            flash = false;
            return;
        }
        flash = ison;
        // Only switching off repaints here; while on, setFlashingColor repaints on each step.
        if(!flash)
            repaint();
    }

    /**
     * When flashing is used, sets the current color for this flashing step.
     * @param step Current step of flashing; its absolute value is used.
     */
    public void setFlashingColor(int step) {
        // Steps are ignored while this visualizer is being dragged, and also while it is hovered,
        // when flashColor keeps its previous value.
        if(area.isDragInProgress() && area.getMovingContainer() == this) {
            return;
        }
        if(!hover) {
            // Weight 80 with |step| lets one counter run from -80 to 80 and fade toward the flash
            // color and back. For example, step -40 is halfway. |step| above 80 passes beyond the
            // flash color.
            flashColor = fade(backColor, getFlashColor(), 80, Math.abs(step));
            repaint();
        }
    }

    /**
     * Function, that sets whether this visualizer is highlighted.
     * @param ison Boolean that indicates, whether the visualizer is to be
     * highlighted.
     */
    public void setHighlight(boolean ison) {
        highlight = ison;
        repaint();
    }

    public void setIsFading(boolean value) {
        isFading = value;
    }
}
