package org.ow2.opensuit.xml.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xml.base.page.Page;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * The root of the descriptor: the application beans and pages, and the request handlers.
 */
@XmlElement
public class Application implements IBeanProvider {

	// The application beans
	@XmlChildren(name="Beans", minOccurs=0)
	private Bean[] beans;

	// The application pages
	@XmlChildren(name="Pages")
	private Page[] pages;

	// The request handlers, by path
	private Map<String, Object> handlers = new HashMap<String, Object>();

	// Return the page at that path (null if none)
	public Page getPage(String iPath) {
		// Exact match on the path info; the first match wins when paths repeat.
		for (Page page : pages) {
			if (page.getPath().equals(iPath)) {
				return page;
			}
		}
		return null;
	}

	// Register an object whose methods requests may invoke
	public void registerRequestHandler(String iPath, Object iHandler) {
		// A path registered twice keeps only the last handler.
		handlers.put(iPath, iHandler);
	}

	// Return the name of the request parameter that names a handler method
	public String getHandlerParamName() {
		return "_handler";
	}

	// Return the handler parameter value that invokes a method of a handler
	public String getHandlerParamValue(Object iHandler, String iMethod) {
		// Lookup is by identity; with path 'contacts' and method 'select', the value is
		// 'contacts:select'. An unregistered handler gives null.
		for (Map.Entry<String, Object> handler : handlers.entrySet()) {
			if (handler.getValue() == iHandler) {
				return handler.getKey() + ":" + iMethod;
			}
		}
		return null;
	}

	// Invoke the handler method that the request names (403 when not enabled, 404 when unknown)
	public void invokeHandler(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {
		String value = iRequest.getParameter(getHandlerParamName());
		// The split is at the last ':', so a path may hold ':' but a method name may not.
		int sep = value.lastIndexOf(':');
		// With no ':' or an unknown path, handler stays null, which ends in 404.
		Object handler = sep < 0 ? null : handlers.get(value.substring(0, sep));
		Method method = null;
		try {
			if (handler != null) {
				// Only public methods taking (HttpServletRequest, HttpServletResponse) can be
				// invoked; other names give 404.
				method = handler.getClass().getMethod(value.substring(sep + 1), HttpServletRequest.class, HttpServletResponse.class);
			}
		} catch (NoSuchMethodException e) {
			// unknown method
		}
		if (method == null) {
			iResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else if (!(Boolean) handler.getClass().getMethod("isEnabled", HttpServletRequest.class).invoke(handler, iRequest)) {
			iResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			try {
				method.invoke(handler, iRequest, iResponse);
			} catch (InvocationTargetException e) {
				// Unwraps so the method's own exception reaches the servlet; an Error cause stays
				// wrapped.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}

	// Return the bean type corresponding to the specified name
	public Class<?> getBeanType(String iName) throws UnresolvedBeanError {
		return getBean(iName).getBeanClass();
	}

	// Return the bean generic type corresponding to the specified name
	public Type getBeanGenericType(String iName) throws UnresolvedBeanError {
		// Beans are plain classes here, so the generic type is the class itself.
		return getBean(iName).getBeanClass();
	}

	// Return the bean value corresponding to the specified name
	public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception {
		return getBean(iName).getInstance(iRequest);
	}

	// Return the bean names supported by the bean provider
	public List<String> getBeanNames() {
		List<String> names = new ArrayList<String>();
		// Beans are optional (minOccurs 0), so the array may be null.
		for (int i = 0; beans != null && i < beans.length; i ++) {
			names.add(beans[i].getName());
		}
		return names;
	}

	// Return the description of the bean corresponding to the specified name
	public String getBeanDescription(String iName) {
		return getBeanNames().contains(iName) ? "The session bean '" + iName + "'." : null;
	}

	// Return the bean of that name, whose class is loaded
	private Bean getBean(String iName) throws UnresolvedBeanError {
		for (int i = 0; beans != null && i < beans.length; i ++) {
			// A bean whose class failed to load is skipped, so expressions naming it are reported
			// unresolved.
			if (beans[i].getName().equals(iName) && beans[i].getBeanClass() != null) {
				return beans[i];
			}
		}
		throw new UnresolvedBeanError();
	}
}
