package privalor.gui.visualizers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.parser.ParserDelegator;

import privalor.Action;
import privalor.Feedback;
import privalor.Function;
import privalor.Help;
import privalor.LanguageElement;
import privalor.StackFrame;
import privalor.Utils;
import privalor.Variable;
import privalor.languages.ProgrammingLanguage;

@SuppressWarnings("serial")
public class StatusVisualizer extends JPanel {
		
	private DrawingArea area;
		
	/**
	 * Component on which texts will be shown.
	 */
	private JEditorPane status;
	
	/**
	 * ScrollPane containing status JEditorPane.
	 */
	private JScrollPane statusScroll;

	
	/**
	 * String of text that describes something other than the current 
	 * or previous step (null = not shown).
	 */
	private String informationText;
	
	/**
	 * String of text that describes previous step (null = not shown).
	 */
	private String stepText;
	
	/**
	 * String of text that tells the result of the step, shown after the step text (null = not shown).
	 */
	private String stepResultText;
	
	
	/**
	 * String of text that describes the action performed by a GUI operation (null = not shown).
	 */
	private String actionText;
	
	
	/**
	 * String of text showing an error message (null = not shown).
	 */
	private String errorText;
	
	
	/**
	 * Links for possible feedback
	 */
	private String[] feedbackLinks;

	/**
	 * Links for help that is first shown under the description of error.
	 */
	private String[] helpLinks;
	
	
	/**
	 * Explanation of code line that is shown when the user clicks the explain link.
	 */
	private String lineDescription;
	
	/**
	 * Caption for lineDescription. If null, the translated "status.explain_line" text is used.
	 */
	private String lineDescriptionCaption;
	
	/**
	 * True if we allow HTML tags in the shown texts.
	 */
	private boolean allowHTMLTags;
	
	
	/**
	 * Constructor.
	 * @param area Drawing area in which this component is used.
	 */
	public StatusVisualizer(DrawingArea area) {
		
		this.area = area;
		status = new JEditorPane(); //Using JEditorPane because it can show <B>, <A> and other HTML tags in text
		status.setContentType("text/html");
		
		status.setEditable(false);
				
		status.setBackground(Color.WHITE); 

		// Creating a ParserDelegator makes Swing load its HTML DTD now, before the first setText;
		// the instance is not kept.
		new ParserDelegator();
		
		status.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only clicks are handled, not hover events.
				if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {																		
					
					// The targets come from the links built in showTexts. "explain_line" shows
					// lineDescription and "tutorial.point" flashes the view; anything else is a
					// help topic key.
					if (event.getDescription().equals("explain_line")) {						
						
						area.getController().logEvent("EXPLAIN");					
						Help.showHelp(event.getDescription(),lineDescription);
												
					} else if (event.getDescription().equals("tutorial.point")) {
						area.getController().logEvent("POINT");					
						area.startFlash();
					} else {			
						area.getController().logEvent("HELP: " +  event.getDescription());
						Help.showHelp(event.getDescription());
					}
					
					
				}
			}
		});
		
		statusScroll = new JScrollPane(status);		
		// Without a horizontal scroll bar, the HTML wraps to the visible width.
		statusScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				
		
		statusScroll.setMinimumSize(new Dimension(50,100));
		statusScroll.setPreferredSize(new Dimension(50,100));
					
		setLayout(new GridBagLayout());
		
		// Weights of 1 and BOTH let the pane take all space, with a 5-pixel margin except at the
		// top.
		GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,5,5,5),0,0);
		add(statusScroll,gbc);
			
		
		
	}
	
	/**
	 * The array is rebuilt with the link appended. Nothing is redrawn until the next showTexts
	 * call.
	 */
	public void addHelpLink(String link) {
		List<String> links = new ArrayList<String>();
		if (helpLinks != null)
			links.addAll(Arrays.asList(helpLinks));
		links.add(link);
		helpLinks = links.toArray(new String[0]);
	}
	
	/**
	 * Replaces < and > characters with entities unless HTML tags are allowed
	 * or the text contains an image tag.
	 * @param text Text to encode
	 * @return Encoded text
	 */
	private String encodeText(String text) {
		
		if (text == null) return "";
		// Text with an image tag is passed through unescaped, like text with HTML allowed.
		if (allowHTMLTags || text.toUpperCase().contains("<IMG")) return text;
		
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");

		return text;
		
	}
			
	
	/**
	 * Returns the language element that has position equal to position parameter.
	 * @param position Position to search for
	 * @return Language element that has position equal to position parameter
	 */
	private LanguageElement getElement(String position) {
		return area.getController().getState().getStack().getElementByPosition(position);
	}
	
	
	public String getLineDescription() {
		return lineDescription;
	}
	
	public void setActionText(String text) {
		
		// A non-empty text is ignored while automation or animation runs, or while stepping is
		// disabled with an automated operation pending. An empty string always gets through. The
		// text must not be null.
		if (text.length() > 0 && 
				(area.automationSequenceInProgress || 			
						area.animationInProgress || (!area.isStepEnabled() && area.getController().getAutomation().isOperationToDo())))
		return;
		
						
		actionText = text;
		allowHTMLTags = false;
		showTexts();		
	}
	
			
	/**
	 * Unlike the one-argument form, this always sets the text, even during automation or
	 * animation.
	 */
	public void setActionText(String text, boolean allowHTML) {
		
		actionText = text;		
		allowHTMLTags = allowHTML;
		showTexts();		
	}
	
	
	/**
	 * Clears both step texts but keeps the action text and links.
	 */
	public void setErrorText(String text) {
					
		stepText = null;
		stepResultText = null;
		errorText = text;
		showTexts();		
		
	}


	/**
	 * Not redrawn until the next showTexts call.
	 */
	public void setFeedbackLinks(String[] links) {
		feedbackLinks = links;
	}

	/**
	 * Sets help links in StatusVisualizer.
	 * @param links Help links to show.
	 */
	public void setHelpLinks(String[] links) {
		helpLinks = links;
		showTexts();		
	}
	
	/**
	 * Information text replaces everything else, and showTexts shows nothing beside it.
	 */
	public void setInformationText(String  text) {
					
		informationText = text;
		stepText = null;
		stepResultText = null;
		errorText = null;
		actionText = null;
		helpLinks = null;
		feedbackLinks = null;
		showTexts();		
	}
	
	public void setLineDescription(String  description) {
					
		lineDescription = description;
	}
	
	public void setLineDescriptionCaption(String caption) {
		lineDescriptionCaption = caption;
	}

	
	public void setStepText(String text) {
		setStepText(text,false);
	}
		
	private String hiddenStepText;
	
	/**
	 * Sets the text on the Step-label
	 * @param text Text to set.
	 */
	public void setStepText(String text, boolean allowHide) {

		// Keeps the real description even when it is replaced by "status.executing" below;
		// setStepResultText puts it back.
		hiddenStepText = text;
		if (allowHide && area.animationSkip && (!area.isStepEnabled() || area.getController().runToLine > 0 || area.getController().runToNextJump)) {
			text = Utils.getTranslatedString("status.executing");
		}


		informationText = null;
		stepResultText = null;
		// For any non-null text this holds, so the action text is always cleared then.
		if (text != null && text.length() >= 0)
			actionText = null;
		errorText = null;
		feedbackLinks = null;
		helpLinks = null;
		stepText = text;
		showTexts();

	}

	public void setStepResultText(String text) {

		//In jump phase we don't show anything
		if (area.isInInteractiveMode() &&
				area.getController().getAutomation().getPreviousAction().nameEquals("jump") &&
				area.getController().getAutomation().getPreviousAction().getPosition().equals("" + (area.getCodeVisualizer().getLineCount() + 1)))
			return;


			// Restores the step text that may have been hidden behind "status.executing".
			stepText = hiddenStepText;
			
		// The second text is only appended after a first one, so it is dropped when there is no
		// non-blank step text.
		if (stepText == null || stepText.trim().length() == 0) {
			stepResultText = null;
		} else {
			stepResultText = text;
		}
			
		
		informationText = null;
		showTexts();
		
	}
	
	public void setStepTextByAction(Action action) {
	
		if (action.nameEquals("add_value") || action.nameEquals("add_ref")) {
			
			ValueVisualizer vv = null;
			if (action.nameEquals("add_value")) {
				vv = area.getHeapVisualizer().getVisualizer(action.getValue());
			} else {
				vv = area.getHeapVisualizer().getVisualizerById(action.getValue());
			}			
						
			// An instance is described by its id, any other value by toHtmlString. The visualizer
			// must exist.
			if (vv instanceof ClassInstanceVisualizer) {
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_ref"), vv.getValue().getId()),true);								
			} else {
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_value"),vv.getValue().toHtmlString()),true);							
			}
			
			
		} else if (action.nameEquals("add_function")) { 

			setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_function"),action.getValue()), true);
			
			
		} else if (action.nameEquals("add_method")) {
			
			// Parameter 0 is the argument count as a decimal string and parameter 1 the class
			// name.
			int paramCount = Integer.valueOf(action.getParameters()[0]);
			Function func = area.getController().getState().getHeap().getMethodByName(action.getParameters()[1],action.getValue(),paramCount);
			if (func != null) {
				String className = action.getParameters()[1];
				String methodName = action.getValue();
				
				if (ProgrammingLanguage.useConstructorTerm && Utils.isConstructor(className, methodName)) {
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_ctor"), className),true);
				} else {
					boolean isStatic = func.isStatic();
				
					// println on PrintStream is described as an instance method even when marked
					// static.
					if (ProgrammingLanguage.usePrintStream && func.getName().equals("println") && func.getClassName().equals("PrintStream")) {
						isStatic = false;
					} 
					
					setStepText(MessageFormat.format(Utils.getTranslatedString(isStatic ? "status.add_static_method" : "status.add_method"), action.getValue()),true);
					
				}
			} else {
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_method"), action.getValue()),true);
			}
			
			
		} else if (action.nameEquals("add_operator")) {
			
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_operator"),ProgrammingLanguage.getLanguage().getOperatorHTMLString(action.getValue())),true);
			
		} else if (action.nameEquals("add_var") && action.getValue().contains(".")) {			
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_static_var"), action.getValue()),true);
		} else if (action.nameEquals("add_var") && !action.getValue().contains(".")) {
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.add_var"),action.getValue()),true);		
		
		} else if (action.nameEquals("assign")) {			
			
			
			StackFrame sf = area.getController().getState().getStack().getStackFrame();
			Variable var = sf.getVariableByName(action.getValue());
			
			boolean staticVar = action.getValue().contains(".");			
			
			// For-loop variables get a generic text, and a dotted name is a static variable.
			if ((var != null && var.isForVariable()) || staticVar) {
				//If we are executing a body of for-loop
				if (staticVar) {
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.assign_static_var"), action.getValue()),true);
				}
				else
					area.getStatusVisualizer().setStepText(Utils.getTranslatedString("status.assign_for"),true);	
			} else {
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.assign_var"),action.getValue()),true);
			}
			
		} else if (action.nameEquals("assign_field")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.assign_field"),action.getValue()),true);
		
			
		} else if (action.nameEquals("assign_param")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.assign_param"),action.getValue()),true);
		
		} else if (action.nameEquals("clear")) {
			setStepText(Utils.getTranslatedString("status.clear"),true);			
		
		} else if (action.nameEquals("create_frame")) {
			setStepText(Utils.getTranslatedString("status.create_frame"),true);
			
		} else if (action.nameEquals("create_field")) {
			
			// The value is the plain field name or in "Class.field" form, e.g. "Point.x" gives "x".
			String name = 
					action.getValue().split("\\.").length < 2 ? 
							action.getValue() :
							action.getValue().split("\\.")[1];
			
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.create_field"),name),true);
			
		} else if (action.nameEquals("create_for")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.create_for"),action.getValue()),true);
			
		} else if (action.nameEquals("create_instance")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.create_instance"),action.getValue()),true);
			
		} else if (action.nameEquals("def_class")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.def_class"),action.getValue()),true);
			
			
		} else if (action.nameEquals("def_method")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.def_method"),action.getValue()),true);
			
		} else if (action.nameEquals("def_function")) {
			
					
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.def_function"),action.getValue()),true);
			
		} else if (action.nameEquals("create_var") || action.nameEquals("create_param")) {
			
			setStepText(MessageFormat.format(Utils.getTranslatedString(action.getValue().contains(".") ? "status.create_static_var" : "status.create_var"),action.getValue()),true);
			
			
		} else if (action.nameEquals("function") || action.nameEquals("method")) {
									
			Function function = (Function)getElement(action.getPosition());
			// Side effect: marks the function as being evaluated.
			function.setIsEvaluating(true);
			if (action.nameEquals("function")) {
				if (function.isBuiltIn()) {
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.eval_builtin_function"), function.getName()),true);
				} else {
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.eval_function"), function.getName()),true);
				}
			
			} else if (action.nameEquals("method")) {		

				if (ProgrammingLanguage.useConstructorTerm && Utils.isConstructor(function.getClassName(), function.getName())) {
					setStepText(Utils.getTranslatedString("status.eval_ctor"),true);	
				} else if (function.isBuiltIn()) { 
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.eval_builtin_method"), function.getName()),true);		
				} else {					
					setStepText(MessageFormat.format(Utils.getTranslatedString("status.eval_method"), function.getName()),true);
				}
				
				
			}
			
		} else if (action.nameEquals("initialize")) {	
			
			setStepText(Utils.getTranslatedString("status.initialize"),true);
			
		} else if (action.nameEquals("jump")) {
			
			if (area.isInInteractiveMode() && action.getPosition().equals("" + (area.getCodeVisualizer().getLineCount() + 1)))			
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump_to_end"), action.getPosition()),true);
			else
				setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump"), action.getPosition()),true);
			
		} else if (action.nameEquals("jump_def") || action.nameEquals("jump_inside") || action.nameEquals("return_jump")) {
			
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump"),action.getPosition()),true);
			
		} else if (action.nameEquals("jump_empty")) {
		
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump_exit_for"),action.getPosition()),true);
			
		} else if (action.nameEquals("jump_false")) {		
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump_false"),action.getPosition()),true);
				
		} else if (action.nameEquals("jump_function") || action.nameEquals("jump_method")) {			
						
			// The message shows the definition line of the function, not the action position.
			Function function = (Function)area.getController().getState().getStack().getElementByPosition(action.getPosition());
			int jumpToLine =  function.getLine();		
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump"), jumpToLine),true);
		
			
		} else if (action.nameEquals("jump_true")) {         
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.jump_true"),action.getPosition()),true);
			
		} else if (action.nameEquals("operator")) {
			setStepText(MessageFormat.format(Utils.getTranslatedString("status.eval_oper"),ProgrammingLanguage.getLanguage().getOperatorHTMLString(action.getValue())),true);
			
		} else if (action.nameEquals("raise_error")) {
			setStepText(Utils.getTranslatedString("status.raise_error"),true);
			
		} else if (action.nameEquals("return")) {			
			// An action value of "return" selects the error text.
			if ("return".equals(action.getValue())) {
				setStepText(Utils.getTranslatedString("status.return_error"),true);
		
			} else 
				setStepText(Utils.getTranslatedString("status.return"),true);
		
					
		} else if (action.nameEquals("show_error")) {
			setStepText(Utils.getTranslatedString("status.show_error"),true);
			
			
		}
			
	}	
	
	
	/**
	 * Shows action text, error text, and step text to the label.
	 * If there is error text and/or action text, it is shown just below the step text.
	 * If both action text and error text are shown, error text go first.
	 */
	private void showTexts() {		
		
		//If we can flash, add hypertext for flashing the live view
		if (area.canFlash() && area.getController().getState().getFeedback().getIconColor() < 3) {
			
			if (helpLinks == null)
				helpLinks = new String[0];
						
			ArrayList<String> links = new ArrayList<String>(Arrays.asList(helpLinks));
			
												
			// helpLinks keeps the added link between calls, so this check stops a repeat on every
			// refresh.
			if (!links.contains("tutorial.point:" + Utils.getTranslatedString("tutorial.point").trim()))
			{
				links.add("tutorial.point:" + Utils.getTranslatedString("tutorial.point").trim());							
				helpLinks =  links.toArray(helpLinks);				
			}
			
		}
		
		
		String text = "<html><head></head><body><font face=\"Sans-Serif\" style=\"font-size: 11pt;\">";
				
		if (informationText != null) {
			
			text += encodeText(informationText);
			
		} else {

			
						
			
			if (stepText != null) {
				text += encodeText(stepText);				
				if (stepResultText != null)
					text += encodeText(stepResultText);
			}
			
			//Pick text color from the feedback icon color
			String color = "#000000;";
			if (area.getController().getSettings().showFeedbackColor) {
				int colorNumber = area.getController().getState().getFeedback().getIconColor();
				if (colorNumber == 1) {
					color = "#005100;";
				} else if (colorNumber == 2) {
					color = "#B76E00;";
				} else if (colorNumber == 3) {
					color = "#740000;";
				}
			}
					
			//If we have error text, show it after step text
			if (actionText != null || errorText != null)			
				text += "<SPAN style=\"color: " + color + "\">";						
			
			
			if (errorText != null) {				
				text += encodeText(errorText);							
			} 
			
			if (actionText != null || errorText != null)			
				text += "</SPAN>";
			
			if (feedbackLinks != null) {
				
				if (stepText != null || errorText != null)		
					text += "<BR>";
				for (String link : feedbackLinks) {
					// Each link is "target:caption"; text after a second colon is dropped, and a
					// link without a colon fails here.
					String[] parts = link.split(":");			
					text += "<A href=\"" + parts[0] + "\" style=\"color: blue; \">" + encodeText(parts[1]) + "</A>&nbsp;&nbsp;";
				}
			
			}
	
			String pointLink = null;
			
			//Next show help links 
			if (helpLinks != null || lineDescription != null || Feedback.getErrorUndoErrorCounter() >= 2) {				
					
				String[] links2;
				
				if (helpLinks == null)
					links2 = new String[0];
				else
					links2 = helpLinks;
						
					
				ArrayList<String> links = new ArrayList<String>(Arrays.asList(links2));	
								
							
				// The explain link goes first and is hidden while an animation runs.
				if (lineDescription != null && !area.animationInProgress) {
					if (lineDescriptionCaption == null)
						links.add(0, "explain_line:" + Utils.getTranslatedString("status.explain_line"));						
					else
						links.add(0, "explain_line:" + lineDescriptionCaption);
				}
				
				// Inserted after the explain link but also at index 0, so it comes before it.
				if (area.getController().isParsed && Feedback.getErrorUndoErrorCounter() >= 2 &&
						!area.isPlayEnabled()) {					
					links.add(0, "help.trial_and_error:" + Utils.getTranslatedString("help.trial_and_error_link")); 
				}
					
			
				// Feedback links have already added the line break when present.
				if (feedbackLinks == null && (stepText != null || errorText != null))		
					text += "<BR>";

				
				for (String link : links) {
					String[] parts = link.split(":");
					// Spaces become &nbsp; so a caption does not wrap; encodeText only replaces <
					// and >, so the entity stays intact.
					parts[1] = parts[1].replace(" ","&nbsp;");
					if (parts[0].equals("tutorial.point")) {
						// The point link is held back and appended last, in parentheses after the
						// action text.
						pointLink = "<A href=\"" + parts[0] + "\" style=\"color: blue; \">" + encodeText(parts[1]) + "</A>";
					} else {
						text += "<A href=\"" + parts[0] + "\" style=\"color: blue; \">" + encodeText(parts[1]) + "</A>&#32;&#32;";
					}
				}
			
			}
			
			if (actionText != null || errorText != null)			
				text += "<SPAN style=\"color: " + color + "\">";
					
			if (stepText != null || errorText != null || helpLinks != null || feedbackLinks != null)
				text += "<BR><BR>";
						
			if (actionText != null)
				text += "<B>" + encodeText(actionText) + "</B>";
							
			if (actionText != null || errorText != null)			
				text += "</SPAN>";
			
			if (pointLink != null) {
				text += "&#32;&#32;(" +pointLink + ")";
			}
			
		}
						
		
		text += "</body></html>";
		
			
			
		text = Help.replaceTagsWithImages(text);
		
		// Off the event thread, the text is handed to the EDT and this thread blocks until it is
		// set. On the EDT, it is set at once. Text equal to currentText is never set again. Any
		// exception, including an interrupt while waiting, is only printed.
		try {
			
			final String textToShow = text;
			Runnable r = new Runnable() {
				public void run() {					
					// textChanged is true when an EDT call set newer text after this job was
					// queued. Skipping then keeps the older text from another thread from
					// overwriting it.
					if (!textChanged) {
						status.setText(textToShow);
						currentText = textToShow;
					}
				}
			};
			
			
			//If we are not in EDT, run this using invokeAndWait and stop running code until this ends.
			if (!textToShow.equals(currentText) && !SwingUtilities.isEventDispatchThread()) {
									
				// Cleared before queuing so the job runs unless an EDT call sets the flag in
				// between.
				textChanged = false;
				SwingUtilities.invokeAndWait(r);
			//If we are in EDT, add text and return immediately
			} else if (!textToShow.equals(currentText) && SwingUtilities.isEventDispatchThread()) {
				textChanged = true;
				status.setText(textToShow);
				currentText = textToShow;								
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Volatile because both the calling thread and the EDT read and write these.
	 */
	private volatile String currentText = "";
	private volatile boolean textChanged;
	
}
