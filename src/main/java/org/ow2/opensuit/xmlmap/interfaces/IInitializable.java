package org.ow2.opensuit.xmlmap.interfaces;

/**
 * An object that is initialized once its object tree is built.
 */
public interface IInitializable {

	// Initialize the object (and report validation messages)
	void initialize(IInitializationSupport iInitSupport, IInstantiationContext iInstContext);
}
