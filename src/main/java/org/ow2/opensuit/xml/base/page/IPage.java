package org.ow2.opensuit.xml.base.page;

/**
 * A page of the application.
 */
public interface IPage {

	// Return the page path
	String getPath();
}
