package privalor.gui.visualizers;

import java.awt.Color;

import privalor.Function;
import privalor.Utils;

/**
 * This visualizer is used to visualize a function.
 *
 */
public class SimpleFunctionVisualizer extends TextVisualizer
{
  protected Function function;
 
 /**
  * Constructs a new visualizer for the given function.
  * @param function The function that should be visualized
  * @param area The drawing area
  */
  public SimpleFunctionVisualizer(Function function, DrawingArea area)
  {
    super(area);
    this.function = function;
    backColor = new Color(255,210,245);
    text = function.toString();
    // Set border color and text color according to custom and built-in function
    borderColor = new Color(200, 125, 180);
    // Built-in functions get a purple text color; user-defined ones keep the default color.
    if (function.isBuiltIn()) {
      textColor = new Color(80, 10, 185);
    }
    String type = (this.function.isMethod() ? "method" : "function");
    String tooltip = Utils.getTranslatedString("main."+type) + " " + function.getName();
    if (!function.isBuiltIn()) {
      tooltip = "<HTML><B>"+tooltip+"</B><BR>"+Utils.getTranslatedString("main.regular_"+type+"_tooltip");
    } else {
      tooltip = "<HTML><B>"+tooltip+"</B><BR>"+Utils.getTranslatedString("main.builtin_"+type+"_tooltip");
    }
    setToolTipText(tooltip);
    // Show the first eight lines of code in tooltip if the function is based on user-defined code
    if (!function.isBuiltIn() && function.getCode() != null) {
      String[] lines = function.getCode().split("\\n");
      tooltip += "<BR><BR><CODE>";
      int added = 0;
      for(int i = 0; i < lines.length && i < 8; i++) {
        if (added > 0) tooltip += "<BR>";
        if (lines[i].trim().length() > 0) {
          tooltip += lines[i].replace("\r", "").replace(">","&gt;").replace("<","&lt;").replace(" ", "&nbsp;");
          added++;
        }
      }
      if (lines.length > 8) tooltip += "<BR>...";
      tooltip += "</CODE></HTML>";
      setToolTipText(tooltip);
    }
    setDragAllowed(true);
  }
  
 /**
  * Returns the function that corresponds to this visualizer.
  */
  public Function getFunction()
  {
    return function;
  }
}
