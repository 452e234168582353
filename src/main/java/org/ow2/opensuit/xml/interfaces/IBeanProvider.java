package org.ow2.opensuit.xml.interfaces;

import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides named beans to the expressions below it.
 */
public interface IBeanProvider {

	// Thrown when a bean name can't be resolved
	static class UnresolvedBeanError extends Exception {
		/**
		 * This is a checked exception thrown by the type lookups for unknown names.
		 * BaseBeanProvider passes the parent's one up unchanged.
		 */
		private static final long serialVersionUID = 1L;
	}

	// Return the bean type corresponding to the specified name
	Class<?> getBeanType(String iName) throws UnresolvedBeanError;

	// Return the bean generic type corresponding to the specified name
	Type getBeanGenericType(String iName) throws UnresolvedBeanError;

	// Return the bean value corresponding to the specified name
	Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception;

	// Return the bean names supported by the bean provider (a new mutable list)
	List<String> getBeanNames();

	// Return the description of the bean corresponding to the specified name
	String getBeanDescription(String iName);
}
