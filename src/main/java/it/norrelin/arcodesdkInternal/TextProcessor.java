package it.norrelin.arcodesdkInternal;

/**
 * Adapts a view's message key before lookup and the localized text before it is shown.
 */
public abstract class TextProcessor {
	public abstract String processText(String input);
	public abstract String processKey(String input);
}
