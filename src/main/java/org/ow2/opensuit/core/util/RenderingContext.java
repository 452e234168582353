package org.ow2.opensuit.core.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Values that components keep between preRender and render, one context per request.
 */
public class RenderingContext {

	// The values, by owner (by identity) then by key
	private Map<Object, Map<String, Object>> values = new IdentityHashMap<Object, Map<String, Object>>();

	// Return the rendering context of the request (made on first use)
	public static RenderingContext get(HttpServletRequest iRequest) {
		// Keyed by the class name, so all components of one request share a context that lasts as
		// long as the request.
		RenderingContext context = (RenderingContext) iRequest.getAttribute(RenderingContext.class.getName());
		if (context == null) {
			context = new RenderingContext();
			iRequest.setAttribute(RenderingContext.class.getName(), context);
		}
		return context;
	}

	// Keep a value for an owner
	public void put(Object iOwner, String iKey, Object iValue) {
		// Owners compare by identity, so two equal components keep separate values.
		if (!values.containsKey(iOwner)) {
			values.put(iOwner, new HashMap<String, Object>());
		}
		values.get(iOwner).put(iKey, iValue);
	}

	// Return a value kept for an owner (null if none)
	public Object get(Object iOwner, String iKey) {
		Map<String, Object> ownerValues = values.get(iOwner);
		// null means either no value or a stored null.
		return ownerValues == null ? null : ownerValues.get(iKey);
	}
}
