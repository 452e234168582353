package org.ow2.opensuit.xml.base.html;

/**
 * A named container of views.
 */
public interface IFrame {

	// Return the frame name
	String getName();
}
