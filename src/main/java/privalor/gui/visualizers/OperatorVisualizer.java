package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import privalor.Expression;
import privalor.Operator;
import privalor.State;
import privalor.Utils;
import privalor.gui.MainWindow;
import privalor.languages.ProgrammingLanguage;

/** 
 * The class for operator visualizations.
 */
public class OperatorVisualizer extends TextVisualizer {
	
	/** The background color of the operators. */
  public static final Color BACKCOLOR = new Color(255,225,200);
  
  /** 
   * The operator for this visualizer.
   */
  protected Operator operator;
  
  /** The arrow image shown for the indexing operators. */
  protected Image image;
  
  /**
   * Factory method for creating an operator visualizer. Returns 
   * a SliceOperatorVisualizer if the operator starts with "[",
   * a general operator visualizer otherwise.
   * @param operator The operator for this visualizer.
   * @param area The drawing area containing this visualizer.
   */
  public static OperatorVisualizer createNew(Operator operator, DrawingArea area) {
  	// Every operator beginning with "[", including "[ ]" and "[ ] =", gets a
  	// SliceOperatorVisualizer.
  	if (operator.getOperator().startsWith("[")) return new SliceOperatorVisualizer(operator, area);
  	else return new OperatorVisualizer(operator, area);
  }
  
  /**
   * Searches an operator from the operator panel corresponding to the given string.
   * @param operator The string to be used to find a correct operator from the operator panel.
   * @param area The drawing area containing the operator visualizers.
   */
  public static Visualizer searchOperator(String operator, DrawingArea area) {
  	for (Component comp : area.getOperatorPanel().getComponents()) {
  		// Every component of the operator panel must be an OperatorVisualizer. The first exact
  		// match is returned, or null when none matches.
  		OperatorVisualizer opv = (OperatorVisualizer)comp;
  		if (opv.getOperator().getOperator().equals(operator)) return opv;
  	}
  	return null;
  }
  
  /**
   * Searches an operator from the operator panel corresponding to the given string.
   * @param operator The string to be used to find a correct operator from the operator panel.
   * @param state The state containing the controller to get the drawingarea.
   */
  public static Visualizer searchOperator(String operator, State state) {
  	return searchOperator(operator, state.getController().getArea()); 
  }
  
 	/**
 	 * Constructor for an operator visualizer.
 	 * @param operator The operator for this visualizer.
 	 * @param area The containing drawing area.
 	 */
  public OperatorVisualizer(Operator operator, DrawingArea area) {
    super(area);
    this.operator = operator;
    textColor = Color.black;
    font = new Font("SansSerif", Font.BOLD, (int)(15 * Utils.getFontRatio()));
    backColor = BACKCOLOR;
    text = ProgrammingLanguage.getLanguage().getOperatorString(operator.getOperator());
    borderColor = new Color(225,175,130);
    this.operator.addActionEventListener(this);
    // "[ ]" pads right, so its arrow is drawn on the right; "[ ] =" pads left, so its arrow is
    // drawn on the left. paintComponent picks the side from paddingLeft. If the image fails to
    // load, the layout fields stay unchanged.
    if ("[ ]".equals(operator.getOperator())) {
      try {
        image = ImageIO.read(this.getClass().getResource("/privalor/images/nuoli_oikea.png"));
        paddingRight = 25;
        centerText = false;
        centerTextVertically = true;
        text = "[ ]";
      } catch (IOException e) {}
    }
    if ("[ ] =".equals(operator.getOperator())) {
      try {
        image = ImageIO.read(this.getClass().getResource("/privalor/images/nuoli_oikea.png"));
        paddingLeft = 20;
        centerText = false;
        centerTextVertically = true;
        text = "[ ]";
      } catch (IOException e) {}
    }
    // Only operators not yet bound to an expression, as on the operator panel, get a tooltip.
    if (this.operator.getExpression() == null) {
      String tooltip = Utils.getTranslatedString("main.operator")+" "+
      ProgrammingLanguage.getLanguage().getOperatorHTMLString(this.operator.getOperator());
      tooltip = "<HTML><B>"+tooltip+"</B><BR>"+Utils.getTranslatedString("main.operator_tooltip")+"</HTML>";
      setToolTipText(tooltip);
     }
  }

  /**
   * Returns the operator for this visualizer.
   * @return the operator of this visualizer.
   */
  public Operator getOperator() {
		return operator;
	}

  @Override
  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(font);
    Dimension dim = new Dimension(fm.stringWidth(text)+10, fm.getHeight()+5);
    // The 24x24 minimum applies before padding. Text 10 px wide gives 20, raised to 24, then 49
    // with paddingRight 25.
    if (dim.height < 24) dim.height = 24;
    if (dim.width < 24) dim.width = 24;
    dim.width += paddingLeft+paddingRight;

    return dim;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
  	// When simulation is not allowed, only left clicks are blocked.
  	if (!super.area.isSimulationAllowed() && e.getButton() == MouseEvent.BUTTON1) return;
  	Expression exp = getOperator().getExpression();
  	// Climbs to the root expression. Operators in any frame other than the topmost, index 0, are
  	// refused with an error dialog and logged.
  	while (getOperator().getExpression() != null && exp.getParentExpression() != null) {
  		exp = exp.getParentExpression();
  	}
  	if (exp != null && exp.getStackFrame() != null && exp.getStackFrame().getIndex() != 0) {
  		area.getController().logEvent("ERROR: not_topmost_frame_operator");
  		JOptionPane.showMessageDialog(MainWindow.mainFrame, 
  				Utils.getTranslatedString("feedback.not_topmost_frame"), 
  				Utils.getTranslatedString("info.error_title"), JOptionPane.ERROR_MESSAGE,null);
  		return;
  	}
  	super.mouseClicked(e);
  	// Evaluation happens only for a left click on an operator placed inside an expression.
  	if (this.getParent() instanceof ExpressionVisualizer && e.getButton() == MouseEvent.BUTTON1) 
    	area.getController().evaluateOperator(operator);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  	super.mouseEntered(e);
    if (image != null && area.isSimulationAllowed()) {
      try {
        // On hover the arrow switches to its alternative image, and mouseExited or resetImage
        // restores the normal one.
        image = ImageIO.read(this.getClass().getResource("/privalor/images/nuoli_oikea_pun.png"));
        this.repaint();
      } catch (IOException ex) {}
    }
  }

  @Override
  public void mouseExited(MouseEvent e) {
  	super.mouseExited(e);
    if (image != null && area.isSimulationAllowed()) {
      try {
        image = ImageIO.read(this.getClass().getResource("/privalor/images/nuoli_oikea.png"));
        this.repaint();
      } catch (IOException ex) {}
    }
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (image != null) {
      if (paddingLeft > 0)
        g.drawImage(image, 3, this.getHeight()/2-image.getHeight(null)/2, null);
      else
        g.drawImage(image, this.getWidth()-image.getWidth(null)-3, this.getHeight()/2-image.getHeight(null)/2, null);
    }
  }

  /**
   * Resets the image of the visualizer.
   */
  public void resetImage() {
  	if (image != null) {
  		try {
  			image = ImageIO.read(this.getClass().getResource("/privalor/images/nuoli_oikea.png"));
  			this.repaint();
  		} catch (IOException ex) {

  		}
  	}
  }

}
