package privalor.languages;

import java.util.HashMap;

/**
 * Abstract class for different languages. These settings determine, how user
 * created programs are translated to different languages and how visualizations
 * are created.
 */
public abstract class ProgrammingLanguage {
    
    /**
     * All settings are static and shared. Constructing any subclass overwrites them for the whole
     * program, whatever getLanguage returns.
     */
    protected static String languageName;   // Name of the language to be shown in various places.
    
    public static String printCommand;      // The method/function call to use for printing stuff.
    /** Boolean, that indicates, whether print statement is a function (as in python 3)
        or not (as in python 2).
    */
    public static boolean printIsFunction;
    // List of built in classes in this language.
    public static String[] builtInClasses;
    public static String interpreterInit;   // String that is used in the beginning of the interpretation.
    // Indicates, whether to create a variable block for all builtin class references known to be used in the program.
    public static boolean initializeAllClasses;
    public static String constructorName;   // Name of the constructor method in this language.
    public static String trueValue;         // String literal presenting the 'true' value in this language.
    public static String falseValue;        // String literal presenting the 'false' value in this language.
    public static String noneValue;         // String literal for null or nil values in this language.
    public static String stringPrefix;      // Start character or characters surrounding strings in this language.
    public static String stringPostfix;     // End characters surrounding strings in this language.
    public static boolean useVariableBlocks;// Indicates, whether to translate assignment operations with variable blocks.
    public static boolean createFirstAllParamVariables; // Indicates, whether to create parameter variables at first, when calling a method.
    public static boolean selfAsParameter;  // Indicates, whether the self parameter is given as parameter in method calls and method definitions.
    public static String selfName;          // Name of the self in this language.
    public static boolean autoStringConversion; // Indicates, whether strings are to be automatically converted to java strings.
    public static boolean useVoid;          // Indicates, whether the "void" -type is to be used in this language.
    // List of all base types in this language.
    public static String[] baseTypes;
    // List of all classes that should in practice act as base type in visualizations.
    public static String[] classesAsBaseType;
    // List of all java classes that are wappers in this language.
    public static String[] wrapperClasses;
    public static boolean useStringWrapper; // Indicates, whether there is a string wrapper class in this language.
    public static boolean useListsAsArray;  // Indicates, whether to use THE array container for array and list containers.
    public static boolean useConstructorTerm;
    public static String visibleConstructorName;    // Name of the constructor method to be shown in the visualizations of this language.
    public static String startupParameter;  // The name of the parameter for the startup method in this language.
    public static boolean useNullPointerException;  // Indicates, if the null pointer -exception triangle container is to be used in this language.
    public static boolean stringAsBaseType; // Indicates, whether 'string' is to be treated as BaseTypeContainer.
    /* Indicates, whether to use the 'show this class as reference' -
        option for strings. */
    public static boolean showStringsAsRefsOption;
    /* Indicates, whether to use the 'show this class as reference' -
        option for all classes. */
    public static boolean showAllAsRefsOption;
    public static boolean useRealFields;        // Indicates, whether to use real field definitions in this language.
    public static boolean usePrintStream;       // Indicates, whether to print statements use a print stream.
    public static String forEachName;           // Name given for the for-each statement  when generating translations.
    public static boolean createVariablesAlwaysFirst;   // Indicates, if variable definitions are always to be given first.
    public static boolean floatDivision;    // Indicates, in the case of div operation between two integers, should float or integer division be done.
    
    /**
     * Creating this instance during class initialization fills the static settings with the
     * PythonLanguage values before first use.
     */
    private static ProgrammingLanguage language = new PythonLanguage();  // Current programming language
    
    
    /**
     * A null type returns false. baseTypes must be set, or the loop throws NullPointerException.
     */
    public static boolean baseTypesContains(String type) {
        for(String str : baseTypes)
            if(str.equals(type))
                return true;
        return false;
    }
    
    
    /**
     * Function for other classes to quickly get an object of the current
     * programming language being used.
     * @return ProgrammingLanguage, the currently used language.
     */
    public static ProgrammingLanguage getLanguage() {
        return language;
    }
    
    /**
     * Function for getting the name of the current programming language to use
     * when showing the language name in various places.
     * @return String, name of the programming language in use.
     */
    public static String getLanguageName() {
        // Returns whatever the most recently constructed subclass assigned.
        return ProgrammingLanguage.languageName;
    }
    
    /**
     * Function for getting the name of the current programming language to use
     * when translating programs to different target languages.
     * @return String, name of the programming language in use.
     */
    public static String getTranslationLanguageName() {
        // Both Python subclasses set languageName to "python", so only the instance type tells
        // Python 3 apart here.
        if(language instanceof Python3Language)
            return "python3";
        return languageName;
    }
    
    /**
     * Function for finding out, if the given String is a name of some built-in
     * class in the current programming language.
     * @param clazz String indicating a class to be checked.
     * @return Boolean, true, if the given type is a built-in class and false, if not.
     */
    public static boolean isBuiltInClass(String clazz) {
        // Unlike baseTypesContains, a null clazz throws NullPointerException, because equals is
        // called on it.
        for(String str : builtInClasses) {
            if(clazz.equals(str))
                return true;
        }
        return false;
    }
    
    /**
     * Function for finding out, if the given String is a name of some wrapper
     * class used in the current programming language.
     * @param clazz String indicating a class to be checked.
     * @return Boolean, true, if the given class is a wrapper class and false, if not.
     */
    public static boolean isWrapperClass(String clazz) {
        // With the empty wrapperClasses of the Python languages this is always false. A null clazz
        // throws only when the array is non-empty.
        for(String str : wrapperClasses)
            if(clazz.equals(str))
                return true;
        return false;
    }
    
    /**
     * Functions for adding values to the logic system dictionaries.
     * @param keys Array of strings that are to be used as keys.
     * @param values Array of strings to be used as values.
     * @param map Dictionary where the values are to be added.
     */
    public void addToHashMap(String[] keys, String[] values, HashMap<String, String> map) {
        // Keys and values are paired by index. values must be at least as long as keys, or
        // ArrayIndexOutOfBoundsException is thrown; extra values are ignored. A duplicate key
        // keeps the last value.
        for(int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
    }

    /**
     * Abstract method used by the operator button visualizers for getting the
     * HTML presentation of the given operator.
     * @param str String to convert to HTML format.
     * @return String, that is the HTML presentation of the given input string.
     */
    public abstract String getOperatorHTMLString(String str);

    /**
     * Abstract method used by the operator button visualizers for getting the
     * plain, non-HTML presentation of the given operator.
     * @param str String to get presentation of.
     * @return String, that is the non-HTML presentation of the given input string.
     */
    public abstract String getOperatorString(String str);

    /**
     * Method, that can be used to change what is shown for different types in
     * this programming language.
     * @param str String indicating the type name to be shown.
     * @return String, the name to be shown for the given type.
     */
    public abstract String getTypeString(String str);
    
}
