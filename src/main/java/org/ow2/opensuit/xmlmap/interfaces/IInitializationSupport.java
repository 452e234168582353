package org.ow2.opensuit.xmlmap.interfaces;

/**
 * What the mapper offers to objects being initialized.
 */
public interface IInitializationSupport {

	// Initialize the object now if not done yet, and return whether it is valid (no error on it)
	boolean initialize(Object iObject);

	// Report a validation message on an object (level 1: error, higher levels: warnings)
	void addValidationMessage(Object iObject, String iAttribute, int iLevel, String iMessage);
}
