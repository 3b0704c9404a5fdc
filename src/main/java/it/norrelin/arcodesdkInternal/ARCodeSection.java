/*
 * Marks a plugin delegate that can be asked to show itself.
 */
package it.norrelin.arcodesdkInternal;

public interface ARCodeSection extends SeacARPluginDelegate {

	public void userWantsToShow();

}
