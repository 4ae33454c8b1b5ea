/*
 * Python 3 settings for the shared language configuration. The constructor writes the static
 * fields declared on ProgrammingLanguage, so creating an instance replaces whatever another
 * language stored there. Operator and type names pass through unchanged, apart from the HTML form
 * of the two indexing operators.
 */
package privalor.languages;

import privalor.Help;

/**
 * Language settings for the logic system when doing python 3 format.
 */
public class Python3Language extends ProgrammingLanguage {

    /**
     * Differs from PythonLanguage only in printIsFunction and floatDivision being true.
     * languageName stays "python", and getTranslationLanguageName tells the two apart by checking
     * the instance type instead.
     */
    public Python3Language() {
        languageName = "python";
        interpreterInit = "";
        printCommand = "print";
        printIsFunction = true;
        builtInClasses = new String[] {"str", "list", "dict", "tuple", "set"};
        initializeAllClasses = false;
        constructorName = "__init__";
        trueValue = "True";
        falseValue = "False";
        noneValue = "None";
        stringPrefix = "'";
        stringPostfix = "'";
        useVariableBlocks = false;
        createFirstAllParamVariables = false;
        selfAsParameter = true;
        selfName = "self";
        autoStringConversion = false;
        useVoid = false;
        baseTypes = new String[] {"bool", "float", "int", "long", "str", "NoneType"};
        classesAsBaseType = new String[0];
        wrapperClasses = new String[0];
        useStringWrapper = false;
        useListsAsArray = false;
        useConstructorTerm = false;
        visibleConstructorName = "__init__";
        startupParameter = "args";
        useNullPointerException = false;
        stringAsBaseType = true;
        stringAsBaseType = false;
        useRealFields = false;
        usePrintStream = false;
        forEachName = "for {0} in";
        createVariablesAlwaysFirst = false;
        showAllAsRefsOption = true;
        floatDivision = true;
    }
    
    @Override
    public String getOperatorHTMLString(String operator) {
        // Both indexing forms use the same arrow image. Read access "[ ]" shows the image after
        // the brackets, while assignment "[ ] =" puts it before "[ ]" and drops the "=" text.
        if("[ ]".equals(operator))
            return "[ ] <img height=\"7\" width=\"23\" src=\"" +
                    Help.class.getResource("/privalor/images/nuoli_oikea.png") + "\">";
        if("[ ] =".equals(operator))
            return "<img height=\"7\" width=\"23\" src=\"" +
                    Help.class.getResource("/privalor/images/nuoli_oikea.png") + "\">" + "[ ]";
        // Only "<" is escaped, so an operator like "<=" renders as "&lt;=" rather than starting an
        // HTML tag.
        return getOperatorString(operator).replace("<", "&lt;");
    }

    @Override
    public String getOperatorString(String operator) {
        return operator;
    }

    @Override
    public String getTypeString(String type) {
        return type;
    }

}
