package privalor;

import java.text.MessageFormat;

import privalor.gui.visualizers.ClassInstanceVisualizer;
import privalor.gui.visualizers.ClassVisualizer;
import privalor.gui.visualizers.FunctionVisualizer;
import privalor.gui.visualizers.OperatorVisualizer;
import privalor.gui.visualizers.StackFrameVisualizer;
import privalor.gui.visualizers.StackVisualizer;
import privalor.gui.visualizers.Visualizer;
import privalor.languages.ProgrammingLanguage;

/**
 * Builds the tutorial hint for the next step and marks the related visualizers as flashing.
 */
public class Tutorial {
	
	/** The tutorial string */
	private static String tutorialString = "";
	/** Is the tutorial is already set? */
	private static boolean isSet = false;

	
	/**
	 * Builds the hint for the next step and marks the visualizers involved as flashing. When top
	 * is non-null, its flashes are set first and the message describes shortFuture. While isSet is
	 * true, the cached string is returned without touching the flashes; reset() clears the flag.
	 */
	public static String getActionString(Action top, Action shortFuture, State state) {
		if (isSet) return tutorialString;
		
		// remove all the previous flash marks
		state.getController().getArea().resetFlashingVisualizers();
		// is there operation to be done right now (or operation in progress?)
		state.getAutomation().isOperationToDo();

		// Cleared before the branches so that an action name with no matching branch leaves it
		// empty and falls to the default status line at the end.
		tutorialString = "";
		
		// Every lookup below can throw (null element, bad cast, bad number, missing split part).
		// The catch turns any of these into the default status line, but flashes already added
		// before the failure stay set.
		try {
			// there is operation to currently do
			if (top != null) {
				// first set the flashes for the current action
				getActionString(null, top, state);
				// clear its message
				tutorialString = "";
			}
			// The first matching branch wins. A null shortFuture throws here and also ends in the
			// default status line. The recursive call passes top as shortFuture and null as top,
			// so it recurses only one level.
			if (shortFuture.nameEquals("add_value")) {
				// The target expression is flashed only while another action is in progress;
				// otherwise just the heap value flashes.
				if (top != null) setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);			
				setFlash(state.getController().getArea().getHeapVisualizer().getVisualizer(shortFuture.getValue()), state);
				// MessageFormat treats single quotes in the translated pattern as quoting, so
				// literal apostrophes there must be doubled.
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_value"), 
						shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("add_operator")) {
				setFlash(OperatorVisualizer.searchOperator(shortFuture.getValue(), state), state);
				setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_operator"), 
						ProgrammingLanguage.getLanguage().getOperatorHTMLString(shortFuture.getValue()));
			}
			else if (shortFuture.nameEquals("add_function") && !shortFuture.getValue().equals("print")) {
				// The first parameter must parse as an integer; otherwise NumberFormatException
				// reaches the catch and the default status line is shown.
				setFlash(FunctionVisualizer.searchFunction(shortFuture.getValue(), Integer.valueOf(shortFuture.getParameters()[0]), state), state);
				setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_function"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("add_function") && shortFuture.getValue().equals("print")) {
				// Same flashes as the branch above, but print gets its own message key.
				setFlash(FunctionVisualizer.searchFunction(shortFuture.getValue(), Integer.valueOf(shortFuture.getParameters()[0]), state), state);
				setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_print"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("operator")) {
				// The position string goes through setFlash(String), which looks the element up on
				// the stack itself.
				setFlash(shortFuture.getPosition(), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.eval_operator"), 
						ProgrammingLanguage.getLanguage().getOperatorHTMLString(shortFuture.getValue()));
			}
			// function other than print
			else if (shortFuture.nameEquals("function") && !shortFuture.getValue().equals("print")) {
				setFlash(state.getStack().getElementByPosition(shortFuture.getPosition()), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.eval_function"), shortFuture.getValue());
			}
			// if there was a function: print
			else if (shortFuture.nameEquals("function") && shortFuture.getValue().equals("print")) {
				// Same flash as the branch above, but print gets its own message key.
				setFlash(state.getStack().getElementByPosition(shortFuture.getPosition()), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.eval_print"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("assign") && !shortFuture.getValue().contains(".")) {
				// the variable name exists already?
				StackFrame sf = state.getStack().getStackFrame();
				// An existing variable flashes itself; an unknown name flashes the frame's
				// placeholder for a new variable instead.
				Variable var = sf.getVariableByName(shortFuture.getValue());
				if (var != null) {
					setFlash(var, state);
				}
				else {
					// Assumes the frame's first visualizer is a StackFrameVisualizer; a
					// ClassCastException ends in the default status line.
					setFlash(((StackFrameVisualizer)sf.getFirstVisualizer()).getNewVariableVisualizer(), state);
				}
				// set the value to assign first flashing if there is Action right now
				if (top != null) setFlash(state.getStack().getElementByPosition("0"), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.assign"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("assign") && shortFuture.getValue().contains(".")) {
				// the class static variable name exists already?
				Variable var = state.getHeap().getClassByName(shortFuture.getValue().split("\\.")[0]).
						getStaticVariable(shortFuture.getValue().split("\\.")[1]);
				// The value is "Class.name" and split takes a regex, hence the escaped dot: "A.b"
				// gives class "A" and variable "b". A value with no second part throws and falls
				// to the catch.
				if (var != null) {
					setFlash(var, state);
				}
				else {
					setFlash(((ClassVisualizer)state.getHeap().getClassByName(shortFuture.getValue().split("\\.")[0]).
							getFirstVisualizer()).getNewVariableVisualizer(), state);
				}
				// set the value to assign first flashing if there is Action right now
				if (top != null) setFlash(state.getStack().getElementByPosition("0"), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.static_assign"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_var") && !shortFuture.getValue().contains(".")) {
				// set the stack frame variable area flashing
				setFlash(((StackFrameVisualizer)state.getStack().getStackFrame().getFirstVisualizer()).getVariableArea(), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_var"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_var") && shortFuture.getValue().contains(".")) {
				// set the class visualizer flashing
				setFlash(state.getHeap().getClassByName(shortFuture.getValue().split("\\.")[0]).getFirstVisualizer(), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_static_var"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_param")) {
				// set the stack frame variable area flashing
				setFlash(((StackFrameVisualizer)state.getStack().getStackFrame().getFirstVisualizer()).getVariableArea(), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_param"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("assign_param")) {
				// get the calling function
				Function function = (Function)state.getController().getState().getStack().
						getElementByPosition(state.getController().getAutomation().getCallers().peek(), -1);
				// The position holds the parameter index as a decimal string, e.g. "2" becomes 2.
				int param = Integer.valueOf(shortFuture.getPosition()).intValue();
				// set the parameter value flashing
				setFlash((Visualizer)(function.getParameterValue(param).getFirstVisualizer().getComponent(0)), state);
				// set the new variable of the stack frame flashing
				setFlash(((StackFrameVisualizer)state.getStack().getStackFrame().getFirstVisualizer()).getNewVariableVisualizer(), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.assign_param"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_frame")) {
				// set the stack visualizer panel flashing
				setFlash(((StackVisualizer)state.getStack().getFirstVisualizer()).getPanel(), state);
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_frame"), shortFuture.getValue());
			}
			// there is a jump waiting (not to a function or method)
			else if (shortFuture.getName().startsWith("jump") && !shortFuture.nameEquals("jump_function") && !shortFuture.nameEquals("jump_method")) {
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.jump"), shortFuture.getPosition());
			}
			// return jump
			else if (shortFuture.nameEquals("return_jump")) {
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.return_jump"), shortFuture.getPosition());
			}
			// there is a jump to a function or method waiting
			else if (shortFuture.getName().startsWith("jump") && (shortFuture.nameEquals("jump_function") || shortFuture.nameEquals("jump_method"))) {
				// get the line number from the function to jump to
				int jumpToLine = ((Function)state.getController().getState().getStack().
						getElementByPosition(shortFuture.getPosition())).getLine();
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.jump"), jumpToLine);
			}
			// add the value of the variable
			else if (shortFuture.nameEquals("add_var") && !shortFuture.getValue().contains(".")) {
				// set the add variable to flashing
				setFlash(state.getStack().getStackFrame().getVariableByName(shortFuture.getValue()), state);
				// if there is Action at the top flash it's value as well (if exists)
				if (top != null) setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_var"), shortFuture.getValue());
			}
			// add the value of the static variable
			else if (shortFuture.nameEquals("add_var") && shortFuture.getValue().contains(".")) {
				// set the add variable to flashing
				setFlash(state.getHeap().getClassByName(shortFuture.getValue().split("\\.")[0]).
						getStaticVariable(shortFuture.getValue().split("\\.")[1]), state);
				// if there is Action at the top flash it's value as well (if exists)
				if (top != null) setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_static_var"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("return")) {	
				// set the top item flashing
				setFlash("0", state);
				// set the function to which we will return to flashing
				Function function = (Function)state.getController().getState().getStack().
						getElementByPosition(state.getController().getAutomation().getCallers().peek(), -1);
				// The function is found at the position on top of the automation's caller stack,
				// with offset -1. peek leaves that entry in place.
				setFlash(function.getFirstVisualizer(), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.return"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("def_function")) {
				// set the function panel flashing
				setFlash(state.getController().getArea().getFunctionPanel(), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.def_function"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("def_method")) {
				// set the class visualizer for flashing
				setFlash(ClassVisualizer.searchClass(shortFuture.getValue().split("\\.")[0], state), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.def_method"), shortFuture.getValue().split("\\.")[1], 
						shortFuture.getValue().split("\\.")[0]);
			}
			else if (shortFuture.nameEquals("def_class")) {
				// set the class panel flashing
				setFlash(state.getController().getArea().getClassPanel(), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.def_class"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("method")) {
				// set the item that has to be evaluated
				setFlash(state.getStack().getElementByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.eval_method"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("initialize")) {
				// set the item that has to be evaluated
				setFlash(state.getStack().getElementByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.eval_initializer"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_instance")) {
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_instance"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("create_field")) {
				// set the object instance flashing
				setFlash(state.getController().getArea().getHeapVisualizer().getVisualizerById(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.create_field"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("assign_field")) {
				// get the class instance visualizer
				ClassInstanceVisualizer civ = (ClassInstanceVisualizer)state.getController().
						getArea().getHeapVisualizer().getVisualizerById(shortFuture.getPosition());
				// An existing field flashes directly; otherwise the instance's placeholder for a
				// new variable flashes.
				Visualizer visualizer = civ.getVariableVisualizer(shortFuture.getValue());			
				if (visualizer == null) {
					// get a new variable visualizer (flashing)
					visualizer = civ.getNewVariableVisualizer();
				}
				setFlash(visualizer, state);
				// if there is Action at the top, set the value to assign flashing as well
				if (top != null) setFlash(state.getStack().getElementByPosition("0"), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.assign_field"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("add_ref") || shortFuture.nameEquals("add_initializer")) {
				// set the object that has to be referenced flashing
				setFlash(state.getController().getArea().getHeapVisualizer().getVisualizerById(shortFuture.getValue()), state);
				// if there is Action defined currently, set its value visualizer flashing
				if (top != null) setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_ref"), shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("add_method")) {
				// set the method visualizer flashing
				setFlash(ClassVisualizer.searchMethod(shortFuture.getParameters()[1], shortFuture.getValue(), 
						Integer.valueOf(shortFuture.getParameters()[0]), state), state);
				// set the item to be evaluated flashing
				setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_method"), shortFuture.getParameters()[1], shortFuture.getValue());
			}
			else if (shortFuture.nameEquals("add_field")) {
				// set the field of the object instance flashing
				ClassInstanceVisualizer civ = (ClassInstanceVisualizer)state.getController().
						getArea().getHeapVisualizer().getVisualizerById(shortFuture.getParameters()[0]);
				// May be null when the field is unknown; setFlash ignores null, so only the
				// message is affected.
				setFlash(civ.getVariableVisualizer(shortFuture.getValue()), state);
				// if there is Action defined currently, set its value visualizer flashing
				if (top != null) setFlash(state.getStack().getExpressionByPosition(shortFuture.getPosition()), state);
				// set the tutorial string
				tutorialString = MessageFormat.format(Utils.getTranslatedString("tutorial.add_field"), shortFuture.getValue());
			}
		}
		// something went wrong, set the default status line
		catch (Exception e) {
			// The message built so far is discarded, and the caller always gets a usable status
			// line.
			return Utils.getTranslatedString("status.make_step");
		}
		
		isSet = true;
		// no message? the default instead.
		if ("".equals(tutorialString)) return Utils.getTranslatedString("status.make_step");
		
		return tutorialString;
	}

	/** Reset this Tutorial for next stuff. */
	public static void reset() {
		// Only the flag is cleared; the cached string stays until the next build overwrites it.
		isSet = false;
	}

	/** Set the visualizer related to the element in the element list as flashing */
	private static void setFlash(BaseElement element, State state) {
		// Elements without a visualizer are skipped silently, so a flash request never fails for a
		// missing visualizer.
		if (element != null && element.getFirstVisualizer() != null) state.getController().getArea().addFlashingVisualizer(element.getFirstVisualizer());
	}
	
	/** Set the visualizer related to the element in given position in the element list as flashing */
	private static void setFlash(String position, State state) {
		// Looks up the element at the stack position, e.g. "0" for the top item, then flashes its
		// first visualizer.
		LanguageElement element = state.getStack().getElementByPosition(position);
		setFlash(element, state);
	}
	
	/** Set the visualizer as flashing */
	private static void setFlash(Visualizer visualizer, State state) {
		// A null visualizer is ignored, so callers can pass lookup results without checking them.
		if (visualizer != null) state.getController().getArea().addFlashingVisualizer(visualizer);
	}
}
