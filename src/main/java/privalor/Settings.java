/*
 * Holds the program's on/off options as public boolean fields. A new instance starts from the
 * field initializers, and the constructor then replaces some of them with stored user preferences.
 * Several methods change whole groups of flags at once: allFalse and allTrue act on the automation
 * flags and, if asked, on most general flags; jumpAutomation acts on six jump flags;
 * fullAutomation works on a clone so the receiver keeps its values. readFromXML applies Setting
 * nodes in document order, so a later node overrides an earlier one. saveToXML writes the
 * attribute form that readFromXML still reads, including several older names.
 */
package privalor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to hold all the different settings and information of their meanings
 */
public class Settings implements Cloneable {
	//Evaluator
	public boolean createFramesAutomatically = true;
	/**
	 * The evaluator flags from createFramesAutomatically to clearEvaluationAreaAutomatically all
	 * start true. allFalse, allTrue and fullAutomation switch them together, and readFromXML can
	 * also set each one by its own name.
	 */
	public boolean selectParameterNamesAutomatically = true;
	public boolean assignParametersAutomatically = true;
	public boolean addValuesFromHeapAutomatically = true;
	public boolean addValuesFromVariablesAutomatically = true;
	public boolean addOperatorsAutomatically = true;
	public boolean addFunctionsAutomatically = true;
	public boolean evaluateOperatorsAutomatically = true;
	public boolean evaluateFunctionsAutomatically = true;
	/**
	 * Besides the evaluator group, this is one of the six flags that jumpAutomation sets in one
	 * call. The others are goToFunctionDefAutomatically, jumpAutomatically,
	 * jumpInsideFunctionAutomatically, jumpDefsAutomatically and jumpBranchesAutomatically.
	 */
	public boolean goBackAfterReturnAutomatically = true;
	
	/**
	 * readFromXML accepts this name and also createVariablesAutomatically. saveToXML writes only
	 * createVariablesAutomatically, so its output still loads into this field.
	 */
	public boolean selectVariableNamesAutomatically = true;
	public boolean assignVariablesAutomatically = true;
	
	public boolean goToFunctionDefAutomatically = true;
	public boolean returnValueAutomatically = true;
	public boolean jumpAutomatically = true;
	public boolean jumpInsideFunctionAutomatically = true;
	
	public boolean clearEvaluationAreaAutomatically = true;
	
	//Class instances
	public boolean createClassInstancesAutomatically = true;
	public boolean addValuesFromFieldsAutomatically = true;
	public boolean addMethodsAutomatically = true;
	/**
	 * saveToXML stores this field as createFieldsAutomatically, and readFromXML maps both that
	 * name and the current name back here.
	 */
	public boolean selectFieldNamesAutomatically = true;
	public boolean assignFieldsAutomatically = true;
	
	//Class description
	public boolean defFunctionsAutomatically = true;
	public boolean defClassesAutomatically = true;
	public boolean jumpDefsAutomatically = true;
	/**
	 * In XML this flag is named jumpBranches, not by the field name. Both defaultVPS branches of
	 * readFromXML force it to false right after jumpAutomation has set it, so the preset ends with
	 * five jump flags on and this one off.
	 */
	public boolean jumpBranchesAutomatically = true;	
	
	//CollectionView
	public boolean initializeCollectionsAutomatically = true;
	/**
	 * Although it sits with the collection view flags, allFalse and allTrue change it only when
	 * justAutomation is false. fullAutomation always turns it on.
	 */
	public boolean addCorrectNumberOfParameters = true;
	
	//StackView
	public boolean showAllAsClassInstances = false;
	
	/**
	 * The constructor reloads this from stored preferences, so the initializer value here only
	 * holds until that read.
	 */
	public boolean useShortcuts = false; 							
	
	/**
	 * allFalse(false) clears both shortcut flags and allTrue(false) sets both; with justAutomation
	 * true neither method touches them.
	 */
	public boolean allowShortcuts = true;				
	
	//General settings
	public boolean showFeedbackColor = true;						//showing correct and incorrect feedback in different colors
	/**
	 * readFromXML also accepts the name createLiteralsAtStart, whose meaning is the opposite, and
	 * stores the negated value here. Example: createLiteralsAtStart="true" makes this field false.
	 */
	public boolean createValuesWhenNeeded = true;						//creating literals in evaluator
	public boolean hideUnnecessaryAreas = true;
	public boolean useStepping = true;
	/**
	 * useBigFonts, useJavaTheme, useAlternativeAnimation, showYellowErrorDialog,
	 * showRedErrorDialog and presentationModeInUse are set only from stored preferences in the
	 * constructor. No bulk method, XML reader or XML writer in this class touches them, so they
	 * survive allFalse(false) and allTrue(false).
	 */
	public boolean useBigFonts = false;
	public boolean allowForgottenJump = false;					//jumping without older jumps completed
	/**
	 * The defaultVPS preset in readFromXML also sets this flag. Through the value key it becomes
	 * true; through the enabled key it takes the parsed attribute.
	 */
	public boolean allowSimulation = false;						//simulation, not debugging
	public boolean showEmptyClasses = false;						//show empty classes or not
	public boolean useJavaTheme = false;							//whether to use Java themes
	/**
	 * Read and written under the XML name jumpInSteppingMode. It is not one of the flags
	 * jumpAutomation changes, so allJumps and defaultVPS leave it alone.
	 */
	public boolean jumpInSteppingModeAutomatically = true;		//whether to jump automatically when in stepping mode
	public boolean useAlternativeAnimation = false;
	public boolean requireClear = false;
	public boolean showPythonClasses = true;						//show class headers in Python
	public boolean tutorialMode = false;
	/**
	 * showExplanations, onlyMainRef, useGarbageCollector, showErrorsAsInstances and
	 * allowFastForward can be read from XML, but saveToXML writes no element for them. When that
	 * output is read back they keep their current values.
	 */
	public boolean showExplanations = true;						//show explanations
	public boolean useDefSteps = true;							//step through the code when defining?
	public boolean onlyMainRef = false;							//only show main references
	public boolean useGarbageCollector = true;
	public boolean showErrorsAsInstances = false;
	public boolean allowFastForward = true;
	public boolean showYellowErrorDialog = true;
	public boolean showRedErrorDialog = true;
	public boolean presentationModeInUse = false;

	/**
	 * Constructor, reads the stored user preferences
	 */
	public Settings() {
		// The field initializers have already run, so each call replaces one initializer value,
		// and each second argument repeats that field's declared default. Only these fourteen
		// fields are loaded here; every other field keeps its initializer.
		useShortcuts = Utils.getSettingBoolean("use_shortcuts",false);
		allowShortcuts = Utils.getSettingBoolean("allow_shortcuts",true);
		createValuesWhenNeeded = Utils.getSettingBoolean("create_values_when_needed",true);
		showFeedbackColor = Utils.getSettingBoolean("show_feedback_color",true);
		hideUnnecessaryAreas = Utils.getSettingBoolean("hide_unnecessary_areas",true);
		useBigFonts = Utils.getSettingBoolean("big_fonts",false);
		showEmptyClasses = Utils.getSettingBoolean("show_empty_classes",false);
		useJavaTheme = Utils.getSettingBoolean("use_java_theme",false);
		useAlternativeAnimation = Utils.getSettingBoolean("use_alternative_animation",false);
		showYellowErrorDialog = Utils.getSettingBoolean("show_yellow_feedback",true);
		showRedErrorDialog = Utils.getSettingBoolean("show_red_feedback",true);
		onlyMainRef = Utils.getSettingBoolean("only_main_ref",false);
		useGarbageCollector = Utils.getSettingBoolean("use_garbage_collector",true);
		presentationModeInUse = Utils.getSettingBoolean("presentation_mode", false);
	}
	
	/**
	 * Turn all the different setting values to false.
	 * @param justAutomation Whether to only change the automation settings. General (!justAutomation) settings kept the same otherwise
	 */
	public void allFalse(boolean justAutomation) {
		//Evaluator
		createFramesAutomatically = false;
		// The automation group is cleared whatever the argument is. readFromXML calls
		// allFalse(true) for allAutomation=false and to reset before applying the defaultVPS
		// preset.
		selectParameterNamesAutomatically = false;
		assignParametersAutomatically = false;
		addValuesFromHeapAutomatically = false;
		addValuesFromVariablesAutomatically = false;
		addOperatorsAutomatically = false;
		addFunctionsAutomatically = false;
		evaluateOperatorsAutomatically = false;
		evaluateFunctionsAutomatically = false;
		goBackAfterReturnAutomatically = false;
		
		selectVariableNamesAutomatically = false;
		assignVariablesAutomatically = false;
		
		goToFunctionDefAutomatically = false;
		returnValueAutomatically = false;
		jumpAutomatically = false;
		jumpInsideFunctionAutomatically = false;
		
		clearEvaluationAreaAutomatically = false;
		
		//Class instances
		createClassInstancesAutomatically = false;
		addValuesFromFieldsAutomatically = false;
		addMethodsAutomatically = false;
		selectFieldNamesAutomatically = false;
		assignFieldsAutomatically = false;
		
		//CollectionView
		initializeCollectionsAutomatically = false;
		
		//Class Description
		defFunctionsAutomatically = false;
		defClassesAutomatically = false;
		jumpDefsAutomatically = false;
		jumpBranchesAutomatically = false;
		
		// Only when justAutomation is false are the general flags cleared too. That includes
		// addCorrectNumberOfParameters, which fullAutomation treats as automation.
		if (!justAutomation) {
			//StackView
			showAllAsClassInstances = false;
			
			useShortcuts = false;
			allowShortcuts = false;
			showFeedbackColor = false;
			createValuesWhenNeeded = false;
			hideUnnecessaryAreas = false;
			useStepping = false;
			addCorrectNumberOfParameters = false;
			allowForgottenJump = false;
			allowSimulation = false;
			showEmptyClasses = false;
			jumpInSteppingModeAutomatically = false;
			requireClear = false;
			showPythonClasses = false;
			tutorialMode = false;
			showExplanations = false;
			useDefSteps = false;
			onlyMainRef = false;
			useGarbageCollector = false;
			showErrorsAsInstances = false;
			allowFastForward = false;
		}
	}
	
	/**
	 * Turns all the different settings to true.
	 * @param justAutomation  Whether to only change the automation settings. General (!justAutomation) settings kept the same otherwise
	 */
	public void allTrue(boolean justAutomation) {
		//Evaluator
		createFramesAutomatically = true;
		// Mirror of allFalse: the same automation fields are set true whatever the argument is.
		// readFromXML calls allTrue(true) when allAutomation is true.
		selectParameterNamesAutomatically = true;
		assignParametersAutomatically = true;
		addValuesFromHeapAutomatically = true;
		addValuesFromVariablesAutomatically = true;
		addOperatorsAutomatically = true;
		addFunctionsAutomatically = true;
		evaluateOperatorsAutomatically = true;
		evaluateFunctionsAutomatically = true;
		goBackAfterReturnAutomatically = true;
		
		selectVariableNamesAutomatically = true;
		assignVariablesAutomatically = true;
		
		goToFunctionDefAutomatically = true;
		returnValueAutomatically = true;
		jumpAutomatically = true;
		jumpInsideFunctionAutomatically = true;
		
		clearEvaluationAreaAutomatically = true;
		
		//Class instances
		createClassInstancesAutomatically = true;
		addValuesFromFieldsAutomatically = true;
		addMethodsAutomatically = true;
		selectFieldNamesAutomatically = true;
		assignFieldsAutomatically = true;
		
		//CollectionView
		initializeCollectionsAutomatically = true;
		
		//Class Description
		defFunctionsAutomatically = true;
		defClassesAutomatically = true;
		jumpDefsAutomatically = true;
		jumpBranchesAutomatically = true;
		
		// Only when justAutomation is false are the general flags set as well. So allTrue(false)
		// also turns on options whose defaults are false, such as allowSimulation, tutorialMode,
		// onlyMainRef and requireClear.
		if (!justAutomation) {
			//StackView
			showAllAsClassInstances = true;
			
			useShortcuts = true;
			allowShortcuts = true;
			showFeedbackColor = true;
			createValuesWhenNeeded = true;
			hideUnnecessaryAreas = true;
			useStepping = true;
			addCorrectNumberOfParameters = true;
			allowForgottenJump = true;
			allowSimulation = true;
			showEmptyClasses = true;
			jumpInSteppingModeAutomatically = true;
			requireClear = true;
			showPythonClasses = true;
			tutorialMode = true;
			showExplanations = true;
			useDefSteps = true;
			onlyMainRef = true;
			useGarbageCollector = true;
			showErrorsAsInstances = true;
			allowFastForward = true; 
		}
	}
	
	/**
	 * Object.clone copies every field, and all fields are primitive booleans, so the copy shares
	 * no state with the original and later changes to either stay separate. Settings implements
	 * Cloneable, so Object.clone does not throw here and the null return is not reached from this
	 * class.
	 */
	@Override
	public Object clone()  {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Turns all the different setting values for the automation on. General settings kept the same.
	 * @return A copy of these Settings with all the automation settings turned on.
	 */
	public Settings fullAutomation() {
		// Works on a clone, so this instance keeps its values. Only the automation flags and
		// addCorrectNumberOfParameters are forced on; every general option is copied unchanged.
		Settings settings = (Settings)this.clone();
		
		//Evaluator
		settings.createFramesAutomatically = true;
		settings.selectParameterNamesAutomatically = true;
		settings.assignParametersAutomatically = true;
		settings.addValuesFromHeapAutomatically = true;
		settings.addValuesFromVariablesAutomatically = true;
		settings.addOperatorsAutomatically = true;
		settings.addFunctionsAutomatically = true;
		settings.evaluateOperatorsAutomatically = true;
		settings.evaluateFunctionsAutomatically = true;
		settings.goBackAfterReturnAutomatically = true;
		
		settings.selectVariableNamesAutomatically = true;
		settings.assignVariablesAutomatically = true;
		
		settings.goToFunctionDefAutomatically = true;
		settings.returnValueAutomatically = true;
		settings.jumpAutomatically = true;
		settings.jumpInsideFunctionAutomatically = true;
		
		settings.clearEvaluationAreaAutomatically = true;
		
		//Class instances
		settings.createClassInstancesAutomatically = true;
		settings.addValuesFromFieldsAutomatically = true;
		settings.addMethodsAutomatically = true;
		settings.selectFieldNamesAutomatically = true;
		settings.assignFieldsAutomatically = true;
		
		//Class Description
		settings.defFunctionsAutomatically = true;
		settings.defClassesAutomatically = true;
		settings.jumpDefsAutomatically = true;
		
		//CollectionView
		settings.initializeCollectionsAutomatically = true;
		
		//Both
		settings.addCorrectNumberOfParameters = true;
		
		// Each assignment is independent, so setting this class description flag after the others
		// has no effect on the result.
		settings.jumpBranchesAutomatically = true;
		
		// Unlike allTrue(true), which changes this instance and leaves
		// addCorrectNumberOfParameters alone, this returns a separate copy with that flag also on.
		return settings;
	}
	
	
	/**
	 * Turns the jump options on or off
	 * @param inUse Whether the options should be turned on or off
	 */
	public void jumpAutomation(boolean inUse) {
		// Sets the six jump flags to one value; jumpInSteppingModeAutomatically is separate and is
		// not touched. readFromXML uses this method for allJumps and for both defaultVPS branches.
		jumpAutomatically = inUse;
		jumpInsideFunctionAutomatically = inUse;
		jumpDefsAutomatically = inUse;
		jumpBranchesAutomatically = inUse;
		goBackAfterReturnAutomatically = inUse;
		goToFunctionDefAutomatically = inUse;
	}

	/**
	 * Reads the different settings from the given XML nodes
	 * @param settingsNodes	The XML nodes whose settings are read
	 * @param key	The attribute name to read the values from. Can be "value" or "enabled"
	 */
	public void readFromXML(NodeList settingsNodes, String key) {
		// A null list leaves every field unchanged. An empty list runs the loop zero times, with
		// the same effect.
		if (settingsNodes == null)
			return;
		// Nodes are applied in list order, and each node overwrites what earlier nodes set.
		// Example: allAutomation=true followed by jumpAutomatically=false leaves jumpAutomatically
		// false, while the reverse order leaves it true.
		for (int i = 0; i < settingsNodes.getLength(); i++) {
			// Each node must carry a name attribute and an attribute named by key, since both are
			// read directly. Boolean.parseBoolean gives true only for the text true in any letter
			// case, so "yes" or "1" reads as false. Names that match no branch are skipped.
			Node s = settingsNodes.item(i);
			// The else-if chain picks at most one branch per node by comparing the name attribute.
			// The older names createParametersAutomatically, createVariablesAutomatically and
			// createFieldsAutomatically land on the renamed select fields.
			if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createFramesAutomatically"))
				createFramesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createParametersAutomatically"))
				selectParameterNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("selectParameterNamesAutomatically"))
				selectParameterNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("assignParametersAutomatically"))
				assignParametersAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addValuesFromHeapAutomatically"))
				addValuesFromHeapAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addValuesFromVariablesAutomatically"))
				addValuesFromVariablesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addOperatorsAutomatically"))
				addOperatorsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addFunctionsAutomatically"))
				addFunctionsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("evaluateOperatorsAutomatically"))
				evaluateOperatorsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("evaluateFunctionsAutomatically"))
				evaluateFunctionsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("goBackAfterReturnAutomatically"))
				goBackAfterReturnAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createVariablesAutomatically")) //old name
				selectVariableNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("selectVariableNamesAutomatically"))
				selectVariableNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("assignVariablesAutomatically"))
				assignVariablesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("goToFunctionDefAutomatically"))
				goToFunctionDefAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("returnValueAutomatically"))
				returnValueAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("jumpAutomatically"))
				jumpAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("jumpInsideFunctionAutomatically"))
				jumpInsideFunctionAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("clearEvaluationAreaAutomatically"))
				clearEvaluationAreaAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createClassInstancesAutomatically"))
				createClassInstancesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addValuesFromFieldsAutomatically"))
				addValuesFromFieldsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addMethodsAutomatically"))
				addMethodsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createFieldsAutomatically")) //old name
				selectFieldNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("selectFieldNamesAutomatically"))
				selectFieldNamesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("assignFieldsAutomatically"))
				assignFieldsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showAllAsClassInstances"))
				showAllAsClassInstances = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("initializeCollectionsAutomatically"))
				initializeCollectionsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("defFunctionsAutomatically"))
				defFunctionsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("defClassesAutomatically"))
				defClassesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("jumpDefsAutomatically"))
				jumpDefsAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allowShortcuts"))
				allowShortcuts = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showFeedbackColor"))
				showFeedbackColor = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createValuesWhenNeeded"))
				createValuesWhenNeeded = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("createLiteralsAtStart")) //old name
				createValuesWhenNeeded = !Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("hideUnnecessaryAreas"))
				hideUnnecessaryAreas = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("useShortcuts"))
				useShortcuts = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("useStepping"))
				useStepping = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("addCorrectNumberOfParameters"))
				addCorrectNumberOfParameters = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allowForgottenJump"))
				allowForgottenJump = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allowSimulation"))
				allowSimulation = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showEmptyClasses"))
				showEmptyClasses = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("jumpBranches"))
				jumpBranchesAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("jumpInSteppingMode"))
				jumpInSteppingModeAutomatically = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("requireClear"))
				requireClear = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showPythonClasses"))
				showPythonClasses = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("tutorialMode"))
				tutorialMode = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showExplanations"))
				showExplanations = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("useDefSteps"))
				useDefSteps = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("useGarbageCollector"))
				useGarbageCollector = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("showErrorsAsInstances"))
				showErrorsAsInstances = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());			
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allAutomation")) {
				//Assume all _Automation are the same value
				if (Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue()))
					this.allTrue(true);
				else
					this.allFalse(true);
			}
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allJumps"))
				this.jumpAutomation(Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue()));
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("defaultVPS")
					&& key.equals("value") && Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue())) {
				// This preset applies only when the key is value and the value is true. A
				// defaultVPS node read with key value and a false value matches no branch at all
				// and changes nothing.
				this.allFalse(true);
				// This must run after allFalse, which would otherwise clear the jump flags it
				// turns on.
				this.jumpAutomation(true);
				// The preset also allows simulation, which allFalse(true) does not touch because
				// it is a general flag.
				this.allowSimulation = true;
				// Cleared after jumpAutomation, because that call has just set it true.
				this.jumpBranchesAutomatically = false;
			}
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("defaultVPS")
					&& key.equals("enabled")) {
				// With key enabled the preset runs for any value, and the parsed value drives the
				// jump flags and simulation. Example: enabled="false" leaves all automation off,
				// all six jump flags off and allowSimulation false. enabled="true" gives the same
				// result as the value branch above.
				this.allFalse(true);
				this.jumpAutomation(Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue()));
				this.allowSimulation = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
				// Forced false after jumpAutomation whatever the parsed value, so branch jumping
				// stays off under either key.
				this.jumpBranchesAutomatically = false;
			}
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("onlyMainRef"))
				onlyMainRef = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
			else if (s.getAttributes().getNamedItem("name").getNodeValue().equals("allowFastForward"))
				allowFastForward = Boolean.parseBoolean(s.getAttributes().getNamedItem(key).getNodeValue());
		}
	}
	

	/**
	 * Save the settings to the XML. Each setting gets a "value" and an "enabled" attribute.
	 * Should not be used anymore.
	 * @param settings	The Element (node with the name "settings") to save the values in
	 * @param xml	The Document (the whole XML file)
	 */
	@Deprecated
	public void saveToXML(Element settings, Document xml) {
		// Each setting becomes one Setting element, appended to the given settings element in a
		// fixed order; xml serves only to create the elements.
		Element s = xml.createElement("Setting");
		s.setAttribute("name", "createFramesAutomatically");
		s.setAttribute("value", String.valueOf(createFramesAutomatically));
		// enabled is always written as "true". Reading this output with key enabled therefore
		// turns on every flag listed here, whatever its saved value was, while key value restores
		// the saved values.
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// Written under the older name; readFromXML maps createParametersAutomatically to
		// selectParameterNamesAutomatically.
		s.setAttribute("name", "createParametersAutomatically");
		s.setAttribute("value", String.valueOf(selectParameterNamesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "assignParametersAutomatically");
		s.setAttribute("value", String.valueOf(assignParametersAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addValuesFromHeapAutomatically");
		s.setAttribute("value", String.valueOf(addValuesFromHeapAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addValuesFromVariablesAutomatically");
		s.setAttribute("value", String.valueOf(addValuesFromVariablesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addOperatorsAutomatically");
		s.setAttribute("value", String.valueOf(addOperatorsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addFunctionsAutomatically");
		s.setAttribute("value", String.valueOf(addFunctionsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "evaluateOperatorsAutomatically");
		s.setAttribute("value", String.valueOf(evaluateOperatorsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "evaluateFunctionsAutomatically");
		s.setAttribute("value", String.valueOf(evaluateFunctionsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "goBackAfterReturnAutomatically");
		s.setAttribute("value", String.valueOf(goBackAfterReturnAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// Older name for selectVariableNamesAutomatically; readFromXML still maps it there.
		s.setAttribute("name", "createVariablesAutomatically");
		s.setAttribute("value", String.valueOf(selectVariableNamesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "assignVariablesAutomatically");
		s.setAttribute("value", String.valueOf(assignVariablesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "goToFunctionDefAutomatically");
		s.setAttribute("value", String.valueOf(goToFunctionDefAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "returnValueAutomatically");
		s.setAttribute("value", String.valueOf(returnValueAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "jumpAutomatically");
		s.setAttribute("value", String.valueOf(jumpAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "jumpInsideFunctionAutomatically");
		s.setAttribute("value", String.valueOf(jumpInsideFunctionAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "clearEvaluationAreaAutomatically");
		s.setAttribute("value", String.valueOf(clearEvaluationAreaAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "createClassInstancesAutomatically");
		s.setAttribute("value", String.valueOf(createClassInstancesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addValuesFromFieldsAutomatically");
		s.setAttribute("value", String.valueOf(addValuesFromFieldsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "addMethodsAutomatically");
		s.setAttribute("value", String.valueOf(addMethodsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// Older name for selectFieldNamesAutomatically; readFromXML still maps it there.
		s.setAttribute("name", "createFieldsAutomatically");
		s.setAttribute("value", String.valueOf(selectFieldNamesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "assignFieldsAutomatically");
		s.setAttribute("value", String.valueOf(assignFieldsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "defFunctionsAutomatically");
		s.setAttribute("value", String.valueOf(defFunctionsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "defClassesAutomatically");
		s.setAttribute("value", String.valueOf(defClassesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "jumpDefsAutomatically");
		s.setAttribute("value", String.valueOf(jumpDefsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "initializeCollectionsAutomatically");
		s.setAttribute("value", String.valueOf(initializeCollectionsAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// This flag is written among the automation entries, although allFalse and allTrue treat
		// it as a general flag.
		s.setAttribute("name", "addCorrectNumberOfParameters");
		s.setAttribute("value", String.valueOf(addCorrectNumberOfParameters));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "showAllAsClassInstances");
		s.setAttribute("value", String.valueOf(showAllAsClassInstances));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "useShortcuts");
		s.setAttribute("value", String.valueOf(useShortcuts));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "allowShortcuts");
		s.setAttribute("value", String.valueOf(allowShortcuts));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "showFeedbackColor");
		s.setAttribute("value", String.valueOf(showFeedbackColor));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// The current name is written here, not createLiteralsAtStart, so reading it back stores
		// the value without negation.
		s.setAttribute("name", "createValuesWhenNeeded");
		s.setAttribute("value", String.valueOf(createValuesWhenNeeded));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "hideUnnecessaryAreas");
		s.setAttribute("value", String.valueOf(hideUnnecessaryAreas));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "useStepping");
		s.setAttribute("value", String.valueOf(useStepping));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "allowForgottenJump");
		s.setAttribute("value", String.valueOf(allowForgottenJump));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "allowSimulation");
		s.setAttribute("value", String.valueOf(allowSimulation));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "showEmptyClasses");
		s.setAttribute("value", String.valueOf(showEmptyClasses));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		// Saved as jumpInSteppingMode, the name readFromXML expects for
		// jumpInSteppingModeAutomatically. jumpBranches below follows the same pattern for
		// jumpBranchesAutomatically.
		s.setAttribute("name", "jumpInSteppingMode");
		s.setAttribute("value", String.valueOf(jumpInSteppingModeAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "jumpBranches");
		s.setAttribute("value", String.valueOf(jumpBranchesAutomatically));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "requireClear");
		s.setAttribute("value", String.valueOf(requireClear));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "showPythonClasses");
		s.setAttribute("value", String.valueOf(showPythonClasses));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "tutorialMode");
		s.setAttribute("value", String.valueOf(tutorialMode));
		s.setAttribute("enabled", "true");
		settings.appendChild(s);
		s = xml.createElement("Setting");
		s.setAttribute("name", "useDefSteps");
		s.setAttribute("value", String.valueOf(useDefSteps));
		s.setAttribute("enabled", "true");
		// useDefSteps is the last element written. Fields with no element here, such as
		// showExplanations or allowFastForward, keep their current values when readFromXML reads
		// this output back.
		settings.appendChild(s);
	}
}
