package org.ow2.opensuit.xml.interfaces;

import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * A bean provider that hands the names it doesn't know to its parent provider.
 */
public abstract class BaseBeanProvider implements IBeanProvider, IInitializable {

	// The parent bean provider
	@XmlAncestor
	private IBeanProvider parent;

	// Init: the parent first
	public void initialize(IInitializationSupport iInitSupport, IInstantiationContext iInstContext) {
		// The parent is initialized before this provider, so lookups delegated to it during this
		// object's initialization reach an initialized parent.
		iInitSupport.initialize(parent);
	}

	// Return the parent's bean type
	protected Class<?> getParentBeanType(String iName) throws UnresolvedBeanError {
		// The parent is the nearest enclosing IBeanProvider, set by @XmlAncestor. Subclasses call
		// these methods for names they don't own, so lookups walk up the tree.
		return parent.getBeanType(iName);
	}

	// Return the parent's bean generic type
	protected Type getParentBeanGenericType(String iName) throws UnresolvedBeanError {
		return parent.getBeanGenericType(iName);
	}

	// Return the parent's bean value
	protected Object getParentBeanValue(HttpServletRequest iRequest, String iName) throws Exception {
		return parent.getBeanValue(iRequest, iName);
	}

	// Return the parent's bean names
	protected List<String> getParentBeanNames() {
		return parent.getBeanNames();
	}

	// Return the parent's bean description
	protected String getParentBeanDescription(String iName) {
		return parent.getBeanDescription(iName);
	}
}
