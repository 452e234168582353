package org.ow2.opensuit.core.expression;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.base.binding.Expression;

/**
 * Expression helpers.
 */
public class ExpressionUtils {

	// Return the value of an expression as a String (null stays null)
	public static String getMessage(Expression iExpression, HttpServletRequest iRequest) throws Exception {
		Object value = iExpression.invoke(iRequest);
		// String.valueOf gives the toString text, e.g. Integer 34 gives "34".
		return value == null ? null : String.valueOf(value);
	}
}
