package org.ow2.opensuit.xml.base.binding;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xml.interfaces.IBeanProvider.UnresolvedBeanError;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * A binding to application data: '${bean.prop.prop}', or a constant (an Integer when it parses as one, else a String).
 */
public class Expression implements IInitializable {

	// The bean provider that resolves the bean
	@XmlAncestor
	private IBeanProvider provider;

	// The expression text
	private String text;

	// The bean name (null for a constant)
	private String beanName;

	// The property names, after the bean name
	private String[] properties;

	// The constant value
	private Object constant;

	// The getters along the properties, resolved at init
	private Method[] getters;

	// The value type
	private Class<?> type;

	// The value generic type
	private Type genericType;

	public Expression(String iText) {
		text = iText;
		// '${contacts.all}' gives bean 'contacts' and properties ['all']; '${contacts}' gives no
		// properties.
		if (iText.startsWith("${") && iText.endsWith("}")) {
			String[] path = iText.substring(2, iText.length() - 1).split("\\.");
			beanName = path[0];
			properties = Arrays.copyOfRange(path, 1, path.length);
		} else {
			try {
				// '42' becomes Integer 42; '4.2' and ' 42' stay Strings.
				constant = Integer.valueOf(iText);
			} catch (NumberFormatException e) {
				constant = iText;
			}
			// A constant's type is known at once, so initialize returns early for it.
			type = constant.getClass();
			genericType = type;
		}
	}

	// Init: resolve the bean type, then the getters
	public void initialize(IInitializationSupport iInitSupport, IInstantiationContext iInstContext) {
		if (beanName == null) {
			return;
		}
		// Ensures the provider is initialized before its bean types are read.
		iInitSupport.initialize(provider);
		try {
			type = provider.getBeanType(beanName);
			genericType = provider.getBeanGenericType(beanName);
		} catch (UnresolvedBeanError e) {
			iInitSupport.addValidationMessage(this, text, 1, "Unresolved bean '" + beanName + "'.");
			return;
		}
		getters = new Method[properties.length];
		for (int i = 0; i < properties.length; i ++) {
			// Each getter is searched on the previous step's return type.
			getters[i] = getGetter(type, properties[i]);
			if (getters[i] == null) {
				iInitSupport.addValidationMessage(this, text, 1, "Unresolved property '" + properties[i] + "' on " + type.getName() + ".");
				// An unresolved step clears the type, so callers see null rather than a partial
				// type.
				type = null;
				genericType = null;
				return;
			}
			type = getters[i].getReturnType();
			genericType = getters[i].getGenericReturnType();
		}
	}

	// Return the value type
	public Class<?> getType() {
		return type;
	}

	// Return the value generic type
	public Type getGenericType() {
		return genericType;
	}

	// Return the value (null along the path gives null)
	public Object invoke(HttpServletRequest iRequest) throws Exception {
		// A constant has no properties to follow, hence depth 0.
		return invoke(iRequest, beanName == null ? 0 : properties.length);
	}

	// Set the value, through the setter of the last property
	public void set(HttpServletRequest iRequest, Object iValue) throws Exception {
		Method getter = getters[getters.length - 1];
		// 'getName' gives 'Name' and 'isVisible' gives 'Visible'; the setter must take the
		// getter's return type.
		String property = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
		Method setter = getter.getDeclaringClass().getMethod("set" + property, getter.getReturnType());
		// The owner of the last property is reached by following all but the last getter.
		setter.invoke(invoke(iRequest, getters.length - 1), iValue);
	}

	// Return the value of the bean, followed along the first properties
	private Object invoke(HttpServletRequest iRequest, int iDepth) throws Exception {
		if (beanName == null) {
			return constant;
		}
		Object value = provider.getBeanValue(iRequest, beanName);
		// The walk stops at a null, so 'a.b.c' with a null 'b' returns null.
		for (int i = 0; i < iDepth && value != null; i ++) {
			// Getters declaring a request parameter are passed the request, as with
			// Contacts.getPage.
			value = getters[i].getParameterTypes().length == 0 ? getters[i].invoke(value) : getters[i].invoke(value, iRequest);
		}
		return value;
	}

	// Return the getter of a property: getX(), isX() or getX(HttpServletRequest) (null if none)
	private static Method getGetter(Class<?> iClass, String iProperty) {
		// 'all' gives 'All'; an empty property name throws StringIndexOutOfBoundsException.
		String name = Character.toUpperCase(iProperty.charAt(0)) + iProperty.substring(1);
		// Public methods, inherited ones included; the first match found wins, and getMethods has
		// no fixed order.
		for (Method method : iClass.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if ((method.getName().equals("get" + name) || method.getName().equals("is" + name))
					&& (params.length == 0 || params.length == 1 && params[0] == HttpServletRequest.class)) {
				return method;
			}
		}
		return null;
	}
}
