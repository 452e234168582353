package org.ow2.opensuit.xml.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * A named application bean: one instance per HTTP session, made on first use.
 */
@XmlElement
public class Bean implements IInitializable {

	// The bean name
	@XmlAttribute(name="Name")
	private String name;

	// The bean class name
	@XmlAttribute(name="Class")
	private String className;

	// The bean class, loaded at init
	private Class<?> beanClass;

	// Init: load the bean class
	public void initialize(IInitializationSupport iInitSupport, IInstantiationContext iInstContext) {
		try {
			// A missing class is reported as a validation message, not thrown, and leaves
			// beanClass null.
			beanClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			iInitSupport.addValidationMessage(this, "Class", 1, "Class '" + className + "' not found.");
		}
	}

	// Return the bean name
	public String getName() {
		return name;
	}

	// Return the bean class (null if not loaded)
	public Class<?> getBeanClass() {
		return beanClass;
	}

	// Return the instance of the request's session (made on first use)
	public Object getInstance(HttpServletRequest iRequest) throws Exception {
		HttpSession session = iRequest.getSession();
		// The key holds the bean name, so two beans of the same class get separate instances.
		String key = Bean.class.getName() + "." + name;
		// The check and creation run under the session's lock, so requests sharing this session
		// object make only one instance.
		synchronized (session) {
			Object instance = session.getAttribute(key);
			if (instance == null) {
				// The bean class needs a public no-argument constructor.
				instance = beanClass.getConstructor().newInstance();
				session.setAttribute(key, instance);
			}
			return instance;
		}
	}
}
