package privalor;

/**
 * An element that can appear in an expression: a value, a function call or an operator.
 */
public abstract class LanguageElement extends BaseElement {

}
