/*
 * Presents the controller's settings as checkboxes in a modal dialog with four tabs, and writes
 * the user's choices back when OK is pressed. The constructor builds the combo boxes first, then
 * the tab panels and checkbox groups, then copies the controller's Settings into the boxes through
 * readValues. The optional allowed Settings decides which boxes are enabled. actionPerformed
 * routes each button: Cancel only hides the dialog, and the preset buttons re-run readValues with
 * another Settings object. OK runs setValues, which stores keys through Utils.setSetting, may ask
 * for a restart, and then assigns every Settings field from the boxes.
 */
package privalor.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import privalor.Controller;
import privalor.MainApplet;
import privalor.Settings;
import privalor.Utils;
import privalor.exercises.Exercises;
import privalor.exercises.SubmittableExercise;

/**
 * Serves as the single ActionListener for its six buttons and for the Escape binding;
 * actionPerformed tells them apart by comparing the event source with each button field.
 */
public class SettingsWindow extends JDialog implements ActionListener {
	/**
	 * Object returned by controller.getSettings(); readValues copies its fields into the boxes at
	 * construction, and setValues first compares against its old values and then assigns its
	 * fields directly.
	 */
	private Settings settings;
	/**
	 * May be null, and then readValues changes no enabled state and every box keeps its default
	 * enabled state; otherwise each boolean flag decides whether one checkbox can be toggled.
	 */
	private Settings allowed;
	/**
	 * Supplies the default Settings for the Defaults button, isParsed for the restart checks, and
	 * updateHeap when the instance display changes.
	 */
	private Controller controller;
	
	/**
	 * Built during field initialisation, before the constructor body runs, so translations must
	 * already be loadable when a SettingsWindow is created. The presentation-mode and step labels
	 * reuse main-menu strings with every '&' removed.
	 */
	private JCheckBox 
		createFrameAutomatically            = new JCheckBox(Utils.getTranslatedString("settings.create_frame")),
		selectParametersAutomatically       = new JCheckBox(Utils.getTranslatedString("settings.select_parameters")),
		assignParametersAutomatically       = new JCheckBox(Utils.getTranslatedString("settings.assign_parameters")),
		jumpToDefAutomatically              = new JCheckBox(Utils.getTranslatedString("settings.jump_to_def")),
		jumpInsideAutomatically             = new JCheckBox(Utils.getTranslatedString("settings.jump_inside")),
		returnValueAutomatically            = new JCheckBox(Utils.getTranslatedString("settings.return_value")),
		jumpBackAutomatically               = new JCheckBox(Utils.getTranslatedString("settings.jump_back")),
		jumpAutomatically                   = new JCheckBox(Utils.getTranslatedString("settings.jump")),
		addValuesFromHeapAutomatically      = new JCheckBox(Utils.getTranslatedString("settings.add_values_heap")),
		addValuesFromVariablesAutomatically = new JCheckBox(Utils.getTranslatedString("settings.add_values_var")),
		addValuesFromFieldsAutomatically    = new JCheckBox(Utils.getTranslatedString("settings.add_values_field")),
		addOperatorsAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.add_operators")),
		addFunctionsAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.add_functions")),
		addMethodsAutomatically             = new JCheckBox(Utils.getTranslatedString("settings.add_methods")),
		evaluateOperatorsAutomatically      = new JCheckBox(Utils.getTranslatedString("settings.evaluate_operators")),
		evaluateFunctionsAutomatically      = new JCheckBox(Utils.getTranslatedString("settings.evaluate_functions")),
		createClassInstancesAutomatically   = new JCheckBox(Utils.getTranslatedString("settings.create_instances")),
		selectVariablesAutomatically        = new JCheckBox(Utils.getTranslatedString("settings.select_variables")),
		selectFieldsAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.select_fields")),
		assignVariablesAutomatically        = new JCheckBox(Utils.getTranslatedString("settings.assign_variables")),
		assignFieldsAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.assign_fields")),
		clearEvaluationAreaAutomatically    = new JCheckBox(Utils.getTranslatedString("settings.clear")),
		showAllAsInstances                  = new JCheckBox(Utils.getTranslatedString("settings.show_all_as_instances")),
		initializeCollectionsAutomatically  = new JCheckBox(Utils.getTranslatedString("settings.initialize")),
		jumpDefsAutomatically               = new JCheckBox(Utils.getTranslatedString("settings.jump_def")),
		defFunctionsAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.def_functions")),
		defClassesAutomatically             = new JCheckBox(Utils.getTranslatedString("settings.def_classes")),
		
		useShortcuts                        = new JCheckBox(Utils.getTranslatedString("settings.use_shortcuts")),
		allowShortcuts                      = new JCheckBox(Utils.getTranslatedString("settings.allow_shortcuts")),
		showFeedbackColor                   = new JCheckBox(Utils.getTranslatedString("settings.feedback_color")),
		createValuesAtStart                 = new JCheckBox(Utils.getTranslatedString("settings.create_when_needed")),
		hideUnnecessaryAreas                = new JCheckBox(Utils.getTranslatedString("settings.hide_areas")),
		useBigFonts                         = new JCheckBox(Utils.getTranslatedString("settings.use_big_fonts")),
		addCorrectNumberOfParameters        = new JCheckBox(Utils.getTranslatedString("settings.correct_parameter_count")),
		allowForgottenJump                  = new JCheckBox(Utils.getTranslatedString("settings.allow_forgotten_jump")),
		hideEmptyClasses                    = new JCheckBox(Utils.getTranslatedString("settings.show_empty_classes")),
		useJavaTheme                        = new JCheckBox(Utils.getTranslatedString("settings.use_java_theme")),
		jumpBranchesAutomatically           = new JCheckBox(Utils.getTranslatedString("settings.jump_branches")),
		jumpInSteppingModeAutomatically     = new JCheckBox(Utils.getTranslatedString("settings.jump_in_stepping_mode")),
		useAlternativeAnimation             = new JCheckBox(Utils.getTranslatedString("settings.alternative_animation")),
		
		requireClear                        = new JCheckBox(Utils.getTranslatedString("settings.require_clear")),
		allowSimulation                     = new JCheckBox(Utils.getTranslatedString("settings.allow_simulation")),
		showYellowErrorDialog               = new JCheckBox(Utils.getTranslatedString("settings.show_yellow_dialog")),
		showRedErrorDialog                  = new JCheckBox(Utils.getTranslatedString("settings.show_red_dialog")),
		showExplanations                    = new JCheckBox(Utils.getTranslatedString("settings.show_explanations")),
		tutorialMode                        = new JCheckBox(Utils.getTranslatedString("settings.tutorial_mode")),
		useDefSteps                         = new JCheckBox(Utils.getTranslatedString("settings.use_def_steps")),
		showDevelopmentMenu                 = new JCheckBox(Utils.getTranslatedString("settings.show_developer")),
		
		showWelcome                         = new JCheckBox(Utils.getTranslatedString("settings.show_welcome")),
		showFaster                          = new JCheckBox(Utils.getTranslatedString("settings.show_fast_link")),
		onlyMainRef                         = new JCheckBox(Utils.getTranslatedString("settings.only_main_ref")),
		useGarbageCollector                 = new JCheckBox(Utils.getTranslatedString("settings.use_garbage_collector")),
		presentationMode                    = new JCheckBox(Utils.getTranslatedString("main.presentation_mode").replace("&", "")),
		useStepping                         = new JCheckBox(Utils.getTranslatedString("main.step").replace("&", "")),
		
		showJumpHowto                       = new JCheckBox(Utils.getTranslatedString("settings.show_jump_howto"));
	
	/**
	 * The constructor disables defaultVPSButton when the automation tab holds any disabled box or
	 * when simulation is not allowed, and setDisabledTips then clears its tooltip.
	 */
	private JButton 
		okButton                            = new JButton(Utils.getTranslatedString("general.OK")),
		cancelButton                        = new JButton(Utils.getTranslatedString("general.cancel")),
		allButton                           = new JButton(Utils.getTranslatedString("general.select_all")),
		removeButton                        = new JButton(Utils.getTranslatedString("general.remove_selections")),
		defaultButton                       = new JButton(Utils.getTranslatedString("general.defaults")),
		defaultVPSButton                    = new JButton(Utils.getTranslatedString("settings.default_VPS"));
	
	/**
	 * Holds translated labels, Finnish first and English second; setValues detects a language
	 * change by comparing the selected label text, so the two labels must differ.
	 */
	private JComboBox languages;
	/**
	 * Editable, so getSelectedItem may return text typed by the user that is not one of the list
	 * items; the first item is the stored current address and the rest come from the saved
	 * history.
	 */
	private JComboBox exerciseURL;
	
	/**
	 * All four tab panels stay null until createTabs runs; every create*Panel and create*Tab
	 * method adds to one of them.
	 */
	private JPanel automationTab;
	private JPanel generalTab;
	private JPanel exerciseTab;
	private JPanel messagesTab;
	
	
	
	
	/**
	 * The dialog is modal and not resizable. The tab panels are sized by pack from their preferred
	 * sizes.
	 */
	public SettingsWindow(Controller controller) {
		// Binds the keys on the root pane before any components exist; the bindings only need the
		// pane and the cancelButton field, which field initialisation has already set.
		setKeyboardShortcuts();
		this.settings = controller.getSettings();
		
		// controller is used to check allowed automation options and to set the settings
		this.controller = controller; 
		this.allowed = controller.getAllowedSettings();
		
		setModal(true);
		setResizable(false);
		setTitle(Utils.getTranslatedString("settings.title"));
		
		// Must come before addComponents, which places languages and exerciseURL on the general
		// tab, and before readValues, which selects an item in languages; both fields are null
		// until here.
		prepareComponents();
		addComponents();
		
		// Sets the enabled states from allowed as well as the selections, so the enabled checks
		// below must run after it.
		readValues(settings);
		
		// isAllEnabled walks every nested panel of the automation tab, so a single disabled box in
		// any group, such as one the allowed settings turn off, disables the VPS preset.
		if (!isAllEnabled(automationTab) || !allowSimulation.isEnabled())
			defaultVPSButton.setEnabled(false);
		
		// Walks the whole dialog after every enabled state is final. Disabled boxes get the
		// explanatory tip, and the VPS button loses the tip createButtonPanel gave it if it was
		// disabled just above.
		setDisabledTips(this);
		
		// Centering uses the size that pack computes, so pack has to come first.
		pack();
		Utils.setCenterToScreen(this);
		
		// Sets the focus to OK button
		this.addWindowListener(new WindowAdapter() {
			// Runs when the dialog is first shown, not at construction, because focus can only
			// move to a component that is displayable.
			public void windowOpened(WindowEvent e) {
				okButton.requestFocus();
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Leaves the Settings object and all stored keys untouched, since only setValues writes
		// them. It also resets the restart flag, which a declined restart in setValues leaves set.
		if (event.getSource() == cancelButton) {
			Utils.restartRequired = false;
			setVisible(false);
		}
		else if (event.getSource() == okButton) {
			// setValues hides the dialog itself at its end. When a needed restart is declined it
			// returns early and the dialog stays open.
			setValues();
		} 
		else if (event.getSource() == allButton) {
			// Only enabled boxes change, so boxes the allowed settings turned off keep their
			// state.
			setAll(automationTab, true);
		}
		else if (event.getSource() == removeButton) {
			setAll(automationTab, false);
		}
		else if (event.getSource() == defaultButton) {
			// readValues takes the welcome, fast-link and jump-howto boxes from stored Utils
			// settings, not from the Settings argument, so they are forced on here. The two
			// error-dialog boxes are forced on as well, whatever the default Settings holds.
			readValues(controller.getDefaultSettings());
			showRedErrorDialog.setSelected(true);
			showYellowErrorDialog.setSelected(true);
			showFaster.setSelected(true);
			showWelcome.setSelected(true);
			showJumpHowto.setSelected(true);
		}
		else if (event.getSource() == defaultVPSButton) {
			// Local object shadowing the field; it only fills the boxes through readValues, so
			// nothing is stored or applied until OK. The steps run in order: allFalse(true), then
			// jumpAutomation(true), then branch jumping turned off and simulation allowed, each
			// overriding what came before for those two fields.
			Settings settings = new Settings();
			settings.allFalse(true);
			settings.jumpAutomation(true);
			settings.jumpBranchesAutomatically = false;
			settings.allowSimulation = true;
			readValues(settings);
		}
	}
	
	
	/**
	 * The dialog's GridBagLayout puts the tabbed pane in row 0 across five columns and the bottom
	 * buttons in row 1, columns 1 to 4.
	 */
	private void addComponents() {
		setLayout(new GridBagLayout());
		
		// Must run first: the other create methods add to the tab panels, which are null until here.
		createTabs();			
		createAutomationTab();
		createGeneralTab();
		createExerciseTab();
		createMessagesTab();
		createButtons();
	}
	

	/**
	 * Each panel carries explicit grid cells, so the call order does not change the layout of
	 * automationTab.
	 */
	private void createAutomationTab() {
		createEvaluationAreaPanel();
		createFunctionsPanel();
		createOtherSettingsPanel();
		createInstancesPanel();
		createVariablesPanel();
		createButtonPanel();
	}
	
	
	/**
	 * Lays out Select all and Remove at the left, a filler panel with weightx 1 in column 2, and
	 * the VPS button in column 3. The filler takes all spare width, which pushes the VPS button to
	 * the right edge.
	 */
	private void createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0);
		buttonPanel.add(allButton, gbc);
		allButton.addActionListener(this);
		
		gbc = new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0);
		buttonPanel.add(removeButton, gbc);
		removeButton.addActionListener(this);
		
		gbc = new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0);
		buttonPanel.add(new JPanel(), gbc);
		
		gbc = new GridBagConstraints(3, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(5, 5, 0, 0), 0, 0);
		buttonPanel.add(defaultVPSButton, gbc);
		defaultVPSButton.addActionListener(this);
		Utils.setToolTip(defaultVPSButton, "settings.default_vps_tip");
		
		// Row 3 spanning three columns, so the buttons sit under the other-settings strip in row
		// 2, across the width of the three group columns.
		gbc = new GridBagConstraints(0, 3, 3, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 5, 5), 0, 0);
		automationTab.add(buttonPanel, gbc);
		
	}


	/**
	 * Column 0 of the dialog grid holds nothing; the stretching filler in column 2 separates
	 * Defaults on the left from OK and Cancel on the right.
	 */
	private void createButtons() {
		GridBagConstraints gbc = new GridBagConstraints(1, 1, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 0), 0, 0);
		this.add(defaultButton, gbc);
		defaultButton.addActionListener(this);
		
		// weightx 1 is the only horizontal weight in row 1, so this filler absorbs the extra
		// width.
		gbc = new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
			new Insets(5, 5, 0, 0), 0, 0);
		this.add(new JPanel(), gbc);
		
		gbc = new GridBagConstraints(3, 1, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
			new Insets(5, 5, 5, 5), 0, 0);
		this.add(okButton, gbc);
		okButton.addActionListener(this);
		
		gbc = new GridBagConstraints(4, 1, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
			new Insets(5, 5, 5, 5), 0, 0);
		this.add(cancelButton, gbc);
		cancelButton.addActionListener(this);
	}


	/**
	 * GridLayout(8,0) fixes eight rows and derives the column count from the component count;
	 * eight boxes give (8+7)/8 = 1 column.
	 */
	private void createEvaluationAreaPanel() {
		JPanel eaPanel = new JPanel();
		eaPanel.setLayout(new GridLayout(8,0));
	
		eaPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("settings.evaluation_area")));
		eaPanel.add(addValuesFromHeapAutomatically);
		Utils.setToolTip(addValuesFromHeapAutomatically, "settings.add_values_heap_tip");
		
		eaPanel.add(addValuesFromVariablesAutomatically);
		Utils.setToolTip(addValuesFromVariablesAutomatically, "settings.add_values_var_tip");
		
		eaPanel.add(addValuesFromFieldsAutomatically);
		Utils.setToolTip(addValuesFromFieldsAutomatically, "settings.add_values_field_tip");
		
		eaPanel.add(addFunctionsAutomatically);
		Utils.setToolTip(addFunctionsAutomatically, "settings.add_functions_tip");
		
		eaPanel.add(addMethodsAutomatically);
		Utils.setToolTip(addMethodsAutomatically, "settings.add_methods_tip");
		
		eaPanel.add(addOperatorsAutomatically);
		Utils.setToolTip(addOperatorsAutomatically, "settings.add_operators_tip");
		
		eaPanel.add(evaluateFunctionsAutomatically);
		Utils.setToolTip(evaluateFunctionsAutomatically, "settings.evaluate_functions_tip");
		
		eaPanel.add(evaluateOperatorsAutomatically);
		Utils.setToolTip(evaluateOperatorsAutomatically, "settings.evaluate_operators_tip");
		
		// Cell (0,0) with height 2, so this group spans both rows that the instances and variables
		// groups use in column 2.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 2, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				  new Insets(5, 5, 0, 0), 0, 0);
		automationTab.add(eaPanel, gbc);
	}
	
	
	/**
	 * GridLayout(15,1,0,4) keeps fifteen rows even though only four boxes are added, so the other
	 * eleven rows stay empty. The preferred height is fifteen rows plus fourteen 4-pixel gaps, and
	 * each box takes one fifteenth of it.
	 */
	private void createExerciseTab() {
		JPanel ePanel = new JPanel();
		ePanel.setLayout(new GridLayout(15,1,0,4));
		ePanel.add(allowSimulation);
		Utils.setToolTip(allowSimulation, "settings.allow_simulation_tip");
		ePanel.add(createValuesAtStart);
		Utils.setToolTip(createValuesAtStart, "settings.create_literals_at_start_tip");
		ePanel.add(jumpInSteppingModeAutomatically);
		Utils.setToolTip(jumpInSteppingModeAutomatically, "settings.jump_in_stepping_mode_tip");
		ePanel.add(useStepping);
		
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				  new Insets(15, 5, 0, 0), 0, 0);
		exerciseTab.add(ePanel, gbc);
	}
	
	
	/**
	 * Uses the same eight-row grid as the evaluation-area group, so its eight boxes also form one
	 * column.
	 */
	private void createFunctionsPanel() {
		JPanel fmPanel = new JPanel();
		fmPanel.setLayout(new BoxLayout(fmPanel, BoxLayout.Y_AXIS));
		fmPanel.setLayout(new GridLayout(8,0));
		fmPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("settings.functions_methods")));
		
		fmPanel.add(defFunctionsAutomatically);
		Utils.setToolTip(defFunctionsAutomatically, "settings.def_functions_tip");
		fmPanel.add(jumpToDefAutomatically);
		Utils.setToolTip(jumpToDefAutomatically, "settings.jump_to_def_tip");
		fmPanel.add(createFrameAutomatically);
		Utils.setToolTip(createFrameAutomatically, "settings.create_frame_tip");
		fmPanel.add(selectParametersAutomatically);
		Utils.setToolTip(selectParametersAutomatically, "settings.select_parameters_tip");
		fmPanel.add(assignParametersAutomatically);
		Utils.setToolTip(assignParametersAutomatically, "settings.assign_parameters_tip");
		fmPanel.add(jumpInsideAutomatically);
		Utils.setToolTip(jumpInsideAutomatically, "settings.jump_inside_tip");
		fmPanel.add(returnValueAutomatically);
		Utils.setToolTip(returnValueAutomatically, "settings.return_value_tip");
		fmPanel.add(jumpBackAutomatically);
		Utils.setToolTip(jumpBackAutomatically, "settings.jump_back_tip");
		// Column 1, height 2, beside the evaluation-area group.
		GridBagConstraints gbc = new GridBagConstraints(1, 0, 1, 2, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				  new Insets(5, 5, 0, 0), 0, 0);
		automationTab.add(fmPanel, gbc);
	}
	
	
	/**
	 * The 12-row grid holds eight checkboxes plus up to two optional rows, so at least two rows
	 * are always empty.
	 */
	private void createGeneralTab() {
		JPanel oPanel = new JPanel();
		oPanel.setLayout(new GridLayout(12,1));
		
		// The language row is shown only when no submittable exercise is active. The languages
		// combo still exists otherwise and keeps the label readValues preselected, so setValues
		// finds no language change.
		if (SubmittableExercise.exerciseType == SubmittableExercise.ExerciseTypes.NONE) {
			JPanel languagePanel = new JPanel();
			languagePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			JLabel language = new JLabel(Utils.getTranslatedString("settings.language"));
			languagePanel.add(language);
			languagePanel.add(languages);
			oPanel.add(languagePanel);
		}
		
		// The URL row is hidden in applet mode. setValues still reads exerciseURL then, and its
		// history is saved from the items prepareComponents loaded.
		if (!MainApplet.isInAppletMode()) {
			JPanel urlPanel = new JPanel();
			urlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
			
			JLabel address = new JLabel(Utils.getTranslatedString("settings.exercise_url"));
			urlPanel.add(address);
			urlPanel.add(exerciseURL);
			oPanel.add(urlPanel);
		}
		
		oPanel.add(showAllAsInstances);
		Utils.setToolTip(showAllAsInstances, "settings.show_all_as_instances_tip");
		oPanel.add(useShortcuts);
		Utils.setToolTip(useShortcuts, "settings.use_shortcuts_tip");
		oPanel.add(useBigFonts);
		Utils.setToolTip(useBigFonts, "settings.use_big_fonts_tip");
		oPanel.add(useGarbageCollector);
		Utils.setToolTip(useGarbageCollector, "settings.use_garbage_collector_tip");
		oPanel.add(showDevelopmentMenu);
		Utils.setToolTip(showDevelopmentMenu, "settings.show_developer_tip");
		oPanel.add(tutorialMode);
		Utils.setToolTip(tutorialMode, "settings.tutorial_mode_tip");
		oPanel.add(onlyMainRef);
		Utils.setToolTip(onlyMainRef, "settings.only_main_ref_tip");
		oPanel.add(presentationMode);
		Utils.setToolTip(presentationMode, "main.presentation_mode_tooltip");
		
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				  new Insets(5, 5, 0, 0), 0, 0);
		generalTab.add(oPanel, gbc);
	}
	
	
	/**
	 * Four boxes in GridLayout(4,0) give one column. The group sits at (2,0) with a right inset of
	 * 5, the outer edge of the three-column automation grid.
	 */
	private void createInstancesPanel() {
		JPanel cPanel = new JPanel();
		cPanel.setLayout(new GridLayout(4,0));
		cPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("settings.instances")));
		
		cPanel.add(defClassesAutomatically);
		Utils.setToolTip(defClassesAutomatically, "settings.def_classes_tip");
		
		cPanel.add(createClassInstancesAutomatically);
		Utils.setToolTip(createClassInstancesAutomatically, "settings.create_instances_tip");

		cPanel.add(selectFieldsAutomatically);
		Utils.setToolTip(selectFieldsAutomatically, "settings.select_fields_tip");
		
		cPanel.add(assignFieldsAutomatically);
		Utils.setToolTip(assignFieldsAutomatically, "settings.assign_fields_tip");
		
		GridBagConstraints gbc = new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				  new Insets(5, 5, 0, 5), 0, 0);
		automationTab.add(cPanel, gbc);
	}
	
	
	/**
	 * Uses the same fifteen-row grid as the exercise tab, with five boxes here.
	 */
	private void createMessagesTab() {
		JPanel mPanel = new JPanel();
		mPanel.setLayout(new GridLayout(15,1,0,4));
		
		mPanel.add(showWelcome);
		Utils.setToolTip(showWelcome, "settings.show_welcome_tip");
		
		mPanel.add(showFaster);
		Utils.setToolTip(showFaster, "settings.show_fast_link_tip");
		
		mPanel.add(showYellowErrorDialog);
		Utils.setToolTip(showYellowErrorDialog, "settings.show_yellow_dialog_tip");
		
		mPanel.add(showRedErrorDialog);
		Utils.setToolTip(showRedErrorDialog, "settings.show_red_dialog_tip");

		mPanel.add(showJumpHowto);
		Utils.setToolTip(showJumpHowto, "settings.show_jump_howto_tip");

		// This panel is the only component of messagesTab. Empty GridBagLayout columns and rows
		// take no space, so cell (2,1) places it the same as (0,0) would.
		GridBagConstraints gbc = new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				  new Insets(15, 5, 0, 0), 0, 0);
		messagesTab.add(mPanel, gbc);
	}
	
	
	/**
	 * With GridLayout(3,2) and four boxes, the column count is (4+2)/3 = 2. Boxes fill row by row,
	 * jump and branches on the first row and defs and initialize on the second, and the third row
	 * stays empty.
	 */
	private void createOtherSettingsPanel() {
		JPanel otherPanel = new JPanel();
		otherPanel.setLayout(new GridLayout(3,2));
		otherPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("settings.other_settings")));
		
		otherPanel.add(jumpAutomatically);
		Utils.setToolTip(jumpAutomatically, "settings.jump_tip");
		
		otherPanel.add(jumpBranchesAutomatically);
		Utils.setToolTip(jumpBranchesAutomatically, "settings.jump_branches_tip");
		
		otherPanel.add(jumpDefsAutomatically);
		Utils.setToolTip(jumpDefsAutomatically, "settings.jump_def_tip");
		
		otherPanel.add(initializeCollectionsAutomatically);
		Utils.setToolTip(initializeCollectionsAutomatically, "settings.initialize_tip");

		// weighty 0 keeps this strip at its preferred height, while the groups above it with
		// weighty 1 take any extra vertical space.
		GridBagConstraints gbc = new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				  new Insets(5, 5, 0, 5), 0, 0);
		automationTab.add(otherPanel, gbc);
	}
	
	
	/**
	 * Builds only the tab containers, each with its own GridBagLayout; the caller fills them
	 * afterwards.
	 */
	private void createTabs() {
		JTabbedPane tabs = new JTabbedPane();
		// Row 0 spanning five columns, the full width of the button row beneath it.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 5, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0);
		add(tabs, gbc);
		
		// Tabs appear in creation order, so the general tab comes first and the automation tab third.
		generalTab = new JPanel();
		generalTab.setLayout(new GridBagLayout());
		tabs.addTab(Utils.getTranslatedString("settings.general"), generalTab);
		
		exerciseTab = new JPanel();
		exerciseTab.setLayout(new GridBagLayout());
		tabs.addTab(Utils.getTranslatedString("settings.exercise"), exerciseTab);
		
		automationTab = new JPanel();
		automationTab.setLayout(new GridBagLayout());
		tabs.addTab(Utils.getTranslatedString("settings.automation"), automationTab);
		
		messagesTab = new JPanel();
		messagesTab.setLayout(new GridBagLayout());
		tabs.addTab(Utils.getTranslatedString("settings.messages"), messagesTab);
	}
	
	
	private void createVariablesPanel() {
		JPanel vPanel = new JPanel();
		vPanel.setLayout(new GridLayout(2,0));
		vPanel.setBorder(BorderFactory.createTitledBorder(Utils.getTranslatedString("settings.variables")));
		
		vPanel.add(selectVariablesAutomatically);
		Utils.setToolTip(selectVariablesAutomatically, "settings.select_variables_tip");
		
		vPanel.add(assignVariablesAutomatically);
		Utils.setToolTip(assignVariablesAutomatically, "settings.assign_variables_tip");
		
		GridBagConstraints gbc = new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				  new Insets(5, 5, 0, 5), 0, 0);
		automationTab.add(vPanel, gbc);
	}
	
	
	// Checks if all CheckBox in the container are enabled by the instructor settings
	private boolean isAllEnabled(Container container) {
		// Recurses into every nested Container, so boxes inside titled group panels are checked
		// too. An empty container, or one without checkboxes, yields true.
		for (Component comp: container.getComponents()) {
			// A disabled box returns false at once. An enabled box, being a JComponent and so a
			// Container, falls to the recursive branch, which finds no children and passes it.
			if (comp instanceof JCheckBox && !(comp.isEnabled()))
				return false;
			else if (comp instanceof Container && !isAllEnabled((Container) comp))
				return false;
		}
		return true;
	}
	
	
	/**
	 * Reads the current address and the history string from stored settings; both default to an
	 * empty string when unset.
	 */
	private void prepareComponents() {
		String url = Utils.getSettingString("exercise_url", "");
		exerciseURL = new JComboBox();
		exerciseURL.setEditable(true);
		// Fixes the preferred width at 350 pixels and keeps the height the combo computed, so long
		// addresses do not widen the dialog.
		exerciseURL.setPreferredSize(new Dimension(350, exerciseURL.getPreferredSize().height));
		exerciseURL.setSelectedItem(Utils.getSettingString("exercise_url", ""));
		// The current address becomes item 0, so the list starts with it.
		exerciseURL.addItem(url);
		Utils.setToolTip(exerciseURL, "settings.exercise_url_tip");
		// History entries are joined with '¶' by setValues; split restores them. Entries equal to
		// the current address, ignoring case, are skipped so it appears only once. Example:
		// current "a" and history "A¶B" give the items "a" and "B".
		for (String str : Utils.getSettingString("exercise_urls", "").split("¶")) {
			if (!str.equalsIgnoreCase(url))
				exerciseURL.addItem(new String(str));
		}
		
		// The order fi, en matches the order readValues chooses from and the first two codes
		// setValues checks.
		String[] languageArray = new String[] {Utils.getTranslatedString("settings.fi"), Utils.getTranslatedString("settings.en")};
		languages = new JComboBox(languageArray);
	}
	
	
	/**
	 * Also used by the Defaults and VPS buttons, so a call re-applies the allowed enabled states
	 * and then overwrites the selections of every box it lists.
	 */
	private void readValues(Settings settings) {
		if (allowed != null) {
			createFrameAutomatically           .setEnabled(allowed.createFramesAutomatically);
			selectParametersAutomatically      .setEnabled(allowed.selectParameterNamesAutomatically);
			assignParametersAutomatically      .setEnabled(allowed.assignParametersAutomatically);
			addValuesFromHeapAutomatically     .setEnabled(allowed.addValuesFromHeapAutomatically);
			addValuesFromVariablesAutomatically.setEnabled(allowed.addValuesFromVariablesAutomatically);
			addOperatorsAutomatically          .setEnabled(allowed.addOperatorsAutomatically);
			addFunctionsAutomatically          .setEnabled(allowed.addFunctionsAutomatically);
			evaluateOperatorsAutomatically     .setEnabled(allowed.evaluateOperatorsAutomatically);
			evaluateFunctionsAutomatically     .setEnabled(allowed.evaluateFunctionsAutomatically);
			jumpBackAutomatically              .setEnabled(allowed.goBackAfterReturnAutomatically);
			selectVariablesAutomatically       .setEnabled(allowed.selectVariableNamesAutomatically);
			assignVariablesAutomatically       .setEnabled(allowed.assignVariablesAutomatically);
			jumpToDefAutomatically             .setEnabled(allowed.goToFunctionDefAutomatically);
			returnValueAutomatically           .setEnabled(allowed.returnValueAutomatically);
			jumpAutomatically                  .setEnabled(allowed.jumpAutomatically);
			jumpInsideAutomatically            .setEnabled(allowed.jumpInsideFunctionAutomatically);
			clearEvaluationAreaAutomatically   .setEnabled(allowed.clearEvaluationAreaAutomatically);
			createClassInstancesAutomatically  .setEnabled(allowed.createClassInstancesAutomatically);
			addValuesFromFieldsAutomatically   .setEnabled(allowed.addValuesFromFieldsAutomatically);
			addMethodsAutomatically            .setEnabled(allowed.addMethodsAutomatically);
			selectFieldsAutomatically          .setEnabled(allowed.selectFieldNamesAutomatically);
			assignFieldsAutomatically          .setEnabled(allowed.assignFieldsAutomatically);
			showAllAsInstances                 .setEnabled(allowed.showAllAsClassInstances);
			initializeCollectionsAutomatically .setEnabled(allowed.initializeCollectionsAutomatically);
			jumpDefsAutomatically              .setEnabled(allowed.jumpDefsAutomatically);
			defFunctionsAutomatically          .setEnabled(allowed.defFunctionsAutomatically);
			defClassesAutomatically            .setEnabled(allowed.defClassesAutomatically);
			useShortcuts                       .setEnabled(allowed.useShortcuts);
			showFeedbackColor                  .setEnabled(allowed.showFeedbackColor);
			createValuesAtStart                .setEnabled(allowed.createValuesWhenNeeded);
			hideUnnecessaryAreas               .setEnabled(allowed.hideUnnecessaryAreas);
			allowShortcuts                     .setEnabled(allowed.allowShortcuts);
			addCorrectNumberOfParameters       .setEnabled(allowed.addCorrectNumberOfParameters);
			allowForgottenJump                 .setEnabled(allowed.allowForgottenJump);
			hideEmptyClasses                   .setEnabled(allowed.showEmptyClasses);
			jumpBranchesAutomatically          .setEnabled(allowed.jumpBranchesAutomatically);
			jumpInSteppingModeAutomatically    .setEnabled(allowed.jumpInSteppingModeAutomatically);
			requireClear                       .setEnabled(allowed.requireClear);
			allowSimulation                    .setEnabled(allowed.allowSimulation);
			showExplanations                   .setEnabled(allowed.showExplanations);
			useDefSteps                        .setEnabled(allowed.useDefSteps);
			// Tutorial mode needs permission from allowed and no active submittable exercise;
			// either condition alone keeps the box disabled.
			tutorialMode                       .setEnabled(allowed.tutorialMode && SubmittableExercise.exerciseType == SubmittableExercise.ExerciseTypes.NONE);
			onlyMainRef                        .setEnabled(allowed.onlyMainRef);
			useGarbageCollector                .setEnabled(allowed.useGarbageCollector);
			useStepping                        .setEnabled(allowed.useStepping);
		}
		
		createFrameAutomatically.setSelected(settings.createFramesAutomatically);
		selectParametersAutomatically.setSelected(settings.selectParameterNamesAutomatically);
		assignParametersAutomatically.setSelected(settings.assignParametersAutomatically);
		addValuesFromHeapAutomatically.setSelected(settings.addValuesFromHeapAutomatically);
		addValuesFromVariablesAutomatically.setSelected(settings.addValuesFromVariablesAutomatically);
		addOperatorsAutomatically.setSelected(settings.addOperatorsAutomatically);
		addFunctionsAutomatically.setSelected(settings.addFunctionsAutomatically);
		evaluateOperatorsAutomatically.setSelected(settings.evaluateOperatorsAutomatically);
		evaluateFunctionsAutomatically.setSelected(settings.evaluateFunctionsAutomatically);
		jumpBackAutomatically.setSelected(settings.goBackAfterReturnAutomatically);
		selectVariablesAutomatically.setSelected(settings.selectVariableNamesAutomatically);
		assignVariablesAutomatically.setSelected(settings.assignVariablesAutomatically);
		jumpToDefAutomatically.setSelected(settings.goToFunctionDefAutomatically);
		returnValueAutomatically.setSelected(settings.returnValueAutomatically);
		jumpAutomatically.setSelected(settings.jumpAutomatically);
		jumpInsideAutomatically.setSelected(settings.jumpInsideFunctionAutomatically);
		clearEvaluationAreaAutomatically.setSelected(settings.clearEvaluationAreaAutomatically);
		createClassInstancesAutomatically.setSelected(settings.createClassInstancesAutomatically);
		addValuesFromFieldsAutomatically.setSelected(settings.addValuesFromFieldsAutomatically);
		addMethodsAutomatically.setSelected(settings.addMethodsAutomatically);
		selectFieldsAutomatically.setSelected(settings.selectFieldNamesAutomatically);
		assignFieldsAutomatically.setSelected(settings.assignFieldsAutomatically);
		showAllAsInstances.setSelected(settings.showAllAsClassInstances);
		initializeCollectionsAutomatically.setSelected(settings.initializeCollectionsAutomatically);
		jumpDefsAutomatically.setSelected(settings.jumpDefsAutomatically);
		defFunctionsAutomatically.setSelected(settings.defFunctionsAutomatically);
		defClassesAutomatically.setSelected(settings.defClassesAutomatically);
		useShortcuts.setSelected(settings.useShortcuts);
		showFeedbackColor.setSelected(settings.showFeedbackColor);
		// The box is the inverse of its field: createValuesWhenNeeded true leaves "create at
		// start" unchecked. setValues writes the negation back, and the same holds for
		// hideEmptyClasses and showEmptyClasses.
		createValuesAtStart.setSelected(!settings.createValuesWhenNeeded);
		hideUnnecessaryAreas.setSelected(settings.hideUnnecessaryAreas);
		allowShortcuts.setSelected(settings.allowShortcuts);
		useBigFonts.setSelected(settings.useBigFonts);
		addCorrectNumberOfParameters.setSelected(settings.addCorrectNumberOfParameters);
		allowForgottenJump.setSelected(settings.allowForgottenJump);
		hideEmptyClasses.setSelected(!settings.showEmptyClasses);
		useJavaTheme.setSelected(settings.useJavaTheme);
		useAlternativeAnimation.setSelected(settings.useAlternativeAnimation);
		jumpInSteppingModeAutomatically.setSelected(settings.jumpInSteppingModeAutomatically);
		
		jumpBranchesAutomatically.setSelected(settings.jumpBranchesAutomatically);
		requireClear.setSelected(settings.requireClear);
		allowSimulation.setSelected(settings.allowSimulation);
		showYellowErrorDialog.setSelected(settings.showYellowErrorDialog);
		showRedErrorDialog.setSelected(settings.showRedErrorDialog);
		showExplanations.setSelected(settings.showExplanations);
		tutorialMode.setSelected(settings.tutorialMode);
		useDefSteps.setSelected(settings.useDefSteps);
		onlyMainRef.setSelected(settings.onlyMainRef);
		useGarbageCollector.setSelected(settings.useGarbageCollector);
		presentationMode.setSelected(settings.presentationModeInUse);
		useStepping.setSelected(settings.useStepping);
		// These four boxes come from stored Utils settings, not from the Settings argument. The
		// three stored keys are negative flags, so each is inverted: no_welcome false gives a
		// checked welcome box.
		showDevelopmentMenu.setSelected(Utils.getSettingBoolean("show_developer", false));
		showFaster.setSelected(!Utils.getSettingBoolean("no_faster_link", false));
		showWelcome.setSelected(!Utils.getSettingBoolean("no_welcome", false));
		showJumpHowto.setSelected(!Utils.getSettingBoolean("no_jump_howto", false));
		
		// Preselects from the JVM default locale rather than from Settings: "fi" selects the
		// Finnish label, and any other language, Swedish included, selects the English one.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("fi"))
			languages.setSelectedItem(Utils.getTranslatedString("settings.fi"));
		else
			languages.setSelectedItem(Utils.getTranslatedString("settings.en"));
	}
	
	
	// Sets all CheckBoxes in the container selected (if value == true) or unselected (if value == false)
	private void setAll(Container container, boolean value) {
		// Recurses through nested panels so boxes inside titled groups are reached; disabled boxes
		// keep their current state.
		for (Component comp: container.getComponents()) {
			if (comp instanceof JCheckBox && comp.isEnabled())
				((JCheckBox)comp).setSelected(value);
			if (comp instanceof Container)
				setAll((Container) comp, value);
		}
	}
	
	
	// Gives disabled checkboxes an explanatory tooltip and removes tooltips from disabled buttons
	private void setDisabledTips(Container container) {
		// Recurses through the whole tree under container; it is called with the dialog itself so
		// every tab is covered.
		for (Component comp: container.getComponents()) {
			if (comp instanceof JCheckBox && !(comp.isEnabled()))
				Utils.setToolTip((JComponent)comp, "settings.disabled_in_example_tip");
			// Setting the tooltip text to null removes it, so a disabled button shows no tooltip
			// at all.
			if (comp instanceof JButton && !(comp.isEnabled()))
				((JComponent)comp).setToolTipText(null);
			if (comp instanceof Container)
				setDisabledTips((Container)comp);
		}
	}
	
	
	/**
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the bindings fire while focus is on any component
	 * inside the dialog.
	 */
	private void setKeyboardShortcuts() {
		JRootPane rootPane = this.getRootPane();
		InputMap iMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
		
		ActionMap aMap = rootPane.getActionMap();
		
		aMap.put("escape", 			// Exit from the setting menu by pressing ESC
			new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Builds an event whose source is cancelButton, so Escape takes exactly the
					// Cancel path in actionPerformed.
					SettingsWindow.this.actionPerformed(new ActionEvent(cancelButton, 0, ""));
				}
		});
	}
	
	
	/**
	 * Runs in a fixed order: history and stored keys first, then change checks that set the
	 * restart flag, then the restart prompt, and only then the Settings fields. The checks compare
	 * each box with the still-unchanged Settings fields, so they must come before the assignments
	 * near the end.
	 */
	private void setValues() {
		Utils.restartRequired = false;
		// Candidate codes, checked in order; a code is chosen when its translated settings label
		// equals the selected label text.
		ArrayList<String> langCodes = new ArrayList<String>();
		langCodes.add("fi");
		langCodes.add("en");
		langCodes.add("sv");
		
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> lowerCaseUrls = new ArrayList<String>();
		// The selected text comes first because it may be newly typed. The loop keeps the first
		// spelling of each address, ignoring case. Example: selected "X" with items "x" and "Y"
		// gives "X" and "Y".
		urls.add(exerciseURL.getSelectedItem().toString());
		lowerCaseUrls.add(exerciseURL.getSelectedItem().toString().toLowerCase());
		for (int i=0; i<exerciseURL.getItemCount(); i++) {
			if (!lowerCaseUrls.contains(exerciseURL.getItemAt(i).toString().toLowerCase())) {
				lowerCaseUrls.add(exerciseURL.getItemAt(i).toString().toLowerCase());
				urls.add(exerciseURL.getItemAt(i).toString());
			}
		}
		// Keeps at most five entries. Example: a typed "X" with list entries U1 to U5 gives X, U1,
		// U2, U3, U4, U5, which is cut to X, U1, U2, U3, U4.
		while (urls.size() > 5)
			urls.remove(urls.size()-1);
		
		// Blank entries are dropped without adding a separator, so the string never starts or ends
		// with '¶'. Example: "X", " ", "Y" is saved as "X¶Y".
		String urlsToSave = "";
		boolean first = true;
		for (String str : urls) {
			if (str.trim().length() == 0)
				continue;
			if (!first)
				urlsToSave += "¶";
			else
				first = false;
			urlsToSave += str;
		}
		Utils.setSetting("exercise_urls", urlsToSave);
		// Compared against the stored URL; a new one is stored before the reset, which reads the
		// address from the settings.
		if (!exerciseURL.getSelectedItem().toString().equals(Utils.getSettingString("exercise_url", ""))) {
			Utils.setSetting("exercise_url", exerciseURL.getSelectedItem().toString());
			Exercises.resetExercises();
		}
		
		// These five keys are written on every OK, changed or not.
		Utils.setSetting("use_alternative_animation", useAlternativeAnimation.isSelected());
		Utils.setSetting("no_welcome", !showWelcome.isSelected());
		Utils.setSetting("no_faster_link", !showFaster.isSelected());
		Utils.setSetting("only_main_ref", onlyMainRef.isSelected());
		Utils.setSetting("use_garbage_collector", useGarbageCollector.isSelected());
		
		// Stores the theme only when it differs from the current Settings value, and always
		// requires a restart for it.
		if (settings.useJavaTheme != useJavaTheme.isSelected()) {
			Utils.setSetting("use_java_theme", useJavaTheme.isSelected());
			Utils.restartRequired = true;
		}
		// Requires a restart only when the controller has already parsed, since isParsed gates the
		// flag; the key is stored either way.
		if (settings.useShortcuts != useShortcuts.isSelected()) {
			Utils.setSetting("use_shortcuts", useShortcuts.isSelected());
			if (controller.isParsed)
				Utils.restartRequired = true;
		}
		// Equality here means a change, because the box is the inverse of the field. Example:
		// showEmptyClasses true with the hide box checked gives true == true, so
		// show_empty_classes is stored as false.
		if (settings.showEmptyClasses == hideEmptyClasses.isSelected()) {
			Utils.setSetting("show_empty_classes", !hideEmptyClasses.isSelected());
			if (controller.isParsed)
				Utils.restartRequired = true;
		}
		if (settings.allowShortcuts != allowShortcuts.isSelected())
			Utils.setSetting("allow_shortcuts", allowShortcuts.isSelected());
		// Inverse pair again: createValuesWhenNeeded false with "create at start" unchecked means
		// the user changed it, and the stored key becomes true.
		if (settings.createValuesWhenNeeded == createValuesAtStart.isSelected()) {
			Utils.setSetting("create_values_when_needed", !createValuesAtStart.isSelected());
			if (controller.isParsed)
				Utils.restartRequired = true;
		}
		if (settings.hideUnnecessaryAreas != hideUnnecessaryAreas.isSelected()) {
			Utils.setSetting("hide_unnecessary_areas", hideUnnecessaryAreas.isSelected());
			Utils.restartRequired = true;
		}
		// Only raises the restart flag; no stored key is written for this option here.
		if (settings.useDefSteps != useDefSteps.isSelected() && controller.isParsed)
			Utils.restartRequired = true;
		
		if (settings.useBigFonts != useBigFonts.isSelected()) {
			Utils.setSetting("big_fonts", useBigFonts.isSelected());
			Utils.restartRequired = true;
		}
		
		if (settings.showFeedbackColor != showFeedbackColor.isSelected())
			Utils.setSetting("show_feedback_color", showFeedbackColor.isSelected());
		
		String lang = Locale.getDefault().getLanguage(); // For saving previous language locale if restart is needed
		
		// A change is found by comparing the selected label with the label that readValues
		// preselected: Finnish for a Finnish locale, English for any other.
		String shownLang = lang.equals("fi") ? "fi" : "en";
		// Each code is tested on its own, so the last matching code wins. The translation is
		// updated before the restart question, which is therefore shown in the new language.
		if (!languages.getSelectedItem().toString().equals(Utils.getTranslatedString("settings." + shownLang))) {			
			for (String str : langCodes) 
				if (languages.getSelectedItem().toString().equals(Utils.getTranslatedString("settings." + str))){
					Locale.setDefault(new Locale(str));
					Utils.setSetting("lang", str);
					Utils.updateTranslation();
				}
			
			// Any language change resets the exercises and asks for a restart, even before the
			// user confirms.
			Exercises.resetExercises();
			Utils.restartRequired = true;
		}
		
		
		// The prompt offers two labels. Index 0 is yes; no, or closing the prompt, which returns a
		// negative value, counts as declining.
		if (Utils.restartRequired) {
			Object[] options = {Utils.getTranslatedString("general.yes"), Utils.getTranslatedString("general.no")};
			int choice = JOptionPane.showOptionDialog(this, Utils.getTranslatedString("info.restart_required"), 
				Utils.getTranslatedString("info.confirmation"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			 
			if (choice != 0) { // Restart declined: restore the previous language
				// Only the language is restored. Keys written above stay stored, the restart flag
				// stays true, and the return leaves the Settings fields unassigned and the dialog
				// open.
				Locale.setDefault(new Locale(lang));
				Utils.setSetting("lang", lang);
				Utils.updateTranslation();
				return;
			}
		}
		// Compares before the assignments below overwrite showAllAsClassInstances, and calls
		// updateHeap only when the user changed that box.
		if (settings.showAllAsClassInstances != showAllAsInstances.isSelected())
			controller.updateHeap();
		Utils.setSetting("show_developer", showDevelopmentMenu.isSelected());
		
		// Every field is assigned from its box, including boxes the allowed settings disabled;
		// those still hold the state readValues gave them.
		settings.createFramesAutomatically = createFrameAutomatically.isSelected();  
		settings.selectParameterNamesAutomatically = selectParametersAutomatically.isSelected(); 
		settings.assignParametersAutomatically = assignParametersAutomatically.isSelected(); 
		settings.addValuesFromHeapAutomatically = addValuesFromHeapAutomatically.isSelected(); 
		settings.addValuesFromVariablesAutomatically = addValuesFromVariablesAutomatically.isSelected(); 
		settings.addOperatorsAutomatically = addOperatorsAutomatically.isSelected(); 
		settings.addFunctionsAutomatically = addFunctionsAutomatically.isSelected(); 
		settings.evaluateOperatorsAutomatically = evaluateOperatorsAutomatically.isSelected(); 
		settings.evaluateFunctionsAutomatically = evaluateFunctionsAutomatically.isSelected(); 
		settings.goBackAfterReturnAutomatically = jumpBackAutomatically.isSelected(); 
		settings.selectVariableNamesAutomatically = selectVariablesAutomatically.isSelected(); 
		settings.assignVariablesAutomatically = assignVariablesAutomatically.isSelected(); 
		settings.goToFunctionDefAutomatically = jumpToDefAutomatically.isSelected(); 
		settings.returnValueAutomatically = returnValueAutomatically.isSelected(); 		
		settings.jumpAutomatically = jumpAutomatically.isSelected(); 
		settings.jumpInsideFunctionAutomatically = jumpInsideAutomatically.isSelected(); 
		settings.clearEvaluationAreaAutomatically = clearEvaluationAreaAutomatically.isSelected(); 		
		settings.createClassInstancesAutomatically = createClassInstancesAutomatically.isSelected();
		settings.addValuesFromFieldsAutomatically = addValuesFromFieldsAutomatically.isSelected();
		settings.addMethodsAutomatically = addMethodsAutomatically.isSelected();
		settings.selectFieldNamesAutomatically = selectFieldsAutomatically.isSelected();
		settings.assignFieldsAutomatically = assignFieldsAutomatically.isSelected();
		settings.showAllAsClassInstances = showAllAsInstances.isSelected();
		settings.initializeCollectionsAutomatically = initializeCollectionsAutomatically.isSelected();
		settings.jumpDefsAutomatically = jumpDefsAutomatically.isSelected();
		settings.defFunctionsAutomatically = defFunctionsAutomatically.isSelected();
		settings.defClassesAutomatically = defClassesAutomatically.isSelected();
		settings.useShortcuts = useShortcuts.isSelected();
		settings.showFeedbackColor = showFeedbackColor.isSelected();
		settings.createValuesWhenNeeded = !createValuesAtStart.isSelected();
		settings.hideUnnecessaryAreas = hideUnnecessaryAreas.isSelected();
		settings.allowShortcuts = allowShortcuts.isSelected();
		settings.useBigFonts = useBigFonts.isSelected();
		settings.addCorrectNumberOfParameters = addCorrectNumberOfParameters.isSelected();
		settings.allowForgottenJump = allowForgottenJump.isSelected();
		settings.showEmptyClasses = !hideEmptyClasses.isSelected();
		settings.useJavaTheme = useJavaTheme.isSelected();
		settings.jumpBranchesAutomatically = jumpBranchesAutomatically.isSelected();
		settings.jumpInSteppingModeAutomatically = jumpInSteppingModeAutomatically.isSelected();
		settings.useAlternativeAnimation = useAlternativeAnimation.isSelected();
		settings.requireClear = requireClear.isSelected();
		settings.allowSimulation = allowSimulation.isSelected();
		settings.showYellowErrorDialog = showYellowErrorDialog.isSelected();
		settings.showRedErrorDialog = showRedErrorDialog.isSelected();
		settings.showExplanations = showExplanations.isSelected();
		settings.tutorialMode = tutorialMode.isSelected();
		settings.useDefSteps = useDefSteps.isSelected();
		settings.onlyMainRef = onlyMainRef.isSelected();
		settings.useGarbageCollector = useGarbageCollector.isSelected();
		settings.presentationModeInUse = presentationMode.isSelected();
		settings.useStepping = useStepping.isSelected();
		// Stores the error-dialog, presentation and howto choices. The howto key is a negative
		// flag, written as the inverse of its box.
		Utils.setSetting("show_yellow_feedback", showYellowErrorDialog.isSelected());
		Utils.setSetting("show_red_feedback", showRedErrorDialog.isSelected());
		Utils.setSetting("presentation_mode", presentationMode.isSelected());
		Utils.setSetting("no_jump_howto", !showJumpHowto.isSelected());
		// Outside applet mode the selected address is stored again, even when unchanged; a changed
		// address was already stored and the exercises reset earlier in this method.
		if (!MainApplet.isInAppletMode())
			Utils.setSetting("exercise_url", exerciseURL.getSelectedItem().toString());
		// For this modal dialog, hiding it releases the setVisible(true) call in showDialog.
		setVisible(false);
	}
	
	
	/**
	 * The dialog is modal, so setVisible(true) blocks until OK, Cancel or Escape hides it, and
	 * requestFocus runs only after that.
	 */
	public void showDialog() {
		setVisible(true);
		requestFocus();
	}
}
