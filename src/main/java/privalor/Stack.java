package privalor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Call stack made of stack frames
 *
 */
public class Stack extends BaseElement {

	private ArrayList<StackFrame> frames;
	/**
	 * Total calls per name; counts are never lowered by removeStackFrame or clear, unlike
	 * getCurrentCallCount.
	 */
	private HashMap<String, Integer> calls;

	public Stack() {
		frames = new ArrayList<StackFrame>();
		calls = new HashMap<String, Integer>();
	}

	public void addStackFrame(StackFrame stackFrame) {
		frames.add(stackFrame);
		if (calls.containsKey(stackFrame.getClassAndFunctionName())) {
			calls.put(stackFrame.getClassAndFunctionName(), calls.get(stackFrame.getClassAndFunctionName())+1);
		}
		else {
			calls.put(stackFrame.getClassAndFunctionName(), 1);
		}
		sendMessageToListeners(new ActionEvent(stackFrame, 0, "add")); //$NON-NLS-1$
	}

	/**
	 * Call counts are kept and no listener message is sent.
	 */
	public void clear() {
		frames.clear();
	}

	public int getCallCount(String name) {
		if (calls.containsKey(name)) {
			return calls.get(name);
		}
		else {
			return 0;
		}
	}

	public int getCurrentCallCount(String name) {
		int sum = 0;
		for (StackFrame s:frames) {
			if (s.getClassAndFunctionName().equals(name)) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Get leaf element by tree position with current stack frame, relative 0
	 */
	public LanguageElement getElementByPosition(String position) {
		return getElementByPosition(position, 0);
	}

	/**
	 * Get leaf element by tree position, relative 0
	 */
	public LanguageElement getElementByPosition(String position, int frameIndex) {
		Expression expression = getExpressionByPosition(position, frameIndex);
		String[] parts = position.split("/");	 //$NON-NLS-1$
		// Only a position made solely of slashes splits into no parts.
		if (parts.length == 0) {
			return null;
		}
		if (expression != null) {
			return expression.getElementByIndex(Integer.valueOf(parts[parts.length - 1]));
		}
		return null;
	}
	/**
	 * Get Expression by tree position, relative 0
	 */
	public Expression getExpressionByPosition(String position) {
		return getExpressionByPosition(position, 0);
	}
	/**
	 * Get Expression by tree position, relative to stack frame. 
	 * 0 means current frame (last added) and -1 the previous one,  
	 */
	public Expression getExpressionByPosition(String position, int frameIndex) {
		// A position is pairs of element index and parameter index, then a final leaf index.
		// "2/1/0" means element 2 of the frame expression, its parameter 1, and leaf 0 there. A
		// pair naming neither a Function nor an Operator leaves the expression unchanged.
		// Non-numeric parts throw NumberFormatException.
		String[] parts = position.split("/"); //$NON-NLS-1$
		if (parts.length == 0) {
			return null;
		}
		Expression expression = getStackFrame(frameIndex).getExpression();
		int location = 0;
		if (parts.length > 1) { 
			while (location < parts.length - 1) {
				if (expression.getElementByIndex(Integer.valueOf(parts[location])) instanceof Function) {
					expression = ((Function)expression.getElementByIndex(Integer.valueOf(parts[location]))).getParameterValue(Integer.valueOf(parts[location + 1]));
				}
				else if (expression.getElementByIndex(Integer.valueOf(parts[location])) instanceof Operator) {
					expression = ((Operator)expression.getElementByIndex(Integer.valueOf(parts[location]))).getParameter(Integer.valueOf(parts[location + 1]));
				}
				location += 2;
			}
		}
		return expression;
	}
	/**
	 * @return Current amount of local variables in the Stack 
	 */
	public int getLocalVariableCount() {
		int sum = 0;
		for (StackFrame s:frames) {
			sum += s.getLocals().size();
		}
		return sum;
	}

	/**
	 * @return Current stack frame or null if there are no frames
	 */
	public StackFrame getStackFrame() {
		if (frames.size() == 0) {
			return null;
		}
		return frames.get(frames.size()-1);
	}

	/**
	 * Get Stack Frame by index in history: 0 = current, -1 = previous etc.
	 */
	public StackFrame getStackFrame(int index) {
		// Unlike getStackFrame(), an empty stack or an out-of-range index throws instead of
		// returning null.
		return frames.get(frames.size() - 1 + index);
	}

	/**
	 * @return Get current frame count
	 */
	public int getStackFrameCount() {
		return frames.size();
	}

	/**
	 * Get relative position of Stackframe object, current is 0, previous is -1 etc.
	 */
	public int getStackFramePosition(StackFrame frame) {
		// A frame not in the stack yields minus the frame count. With 3 frames, the bottom frame
		// gives -2 and a missing frame gives -3.
		return frames.indexOf(frame) - frames.size() + 1;
	}

	/**
	 * Returns copy of frames in current stack (bottom-up, ie. current frame is the last element)
	 */
	public ArrayList<StackFrame> getStackFrames() {
		return new ArrayList<StackFrame>(frames);
	}

	/**
	 * @return Current count of variables with the given name in the Stack
	 */
	public int getVariableCount(String name) {
		int sum = 0;
		for (StackFrame s:frames) {
			for (Variable v:s.getLocals()) {
				if (v.getName().equals(name)) {
					sum++;
				}
			}
		}
		return sum;
	}

	public void removeStackFrame() {
		// Listeners are told before removal, while the frame is still on the stack. An empty stack
		// throws.
		sendMessageToListeners(new ActionEvent(frames.get(frames.size()-1), 0, "delete")); //$NON-NLS-1$
		frames.remove(frames.size()-1);
	}
}
