package org.ow2.opensuit.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * A UrlBuilder that starts from the current request.
 */
public class OpenSuitUrlBuilder extends UrlBuilder {

	public OpenSuitUrlBuilder(String iPath) {
		super(iPath);
	}

	/**
	 * Copy the request URI and, when asked, the parameters of its query string.
	 * One-shot parameters (whose name starts with '_') are never carried on.
	 */
	public static OpenSuitUrlBuilder copyFromRequest(HttpServletRequest iRequest, boolean iWithParameters) throws UnsupportedEncodingException {
		OpenSuitUrlBuilder url = new OpenSuitUrlBuilder(iRequest.getRequestURI());
		String query = iRequest.getQueryString();
		if (iWithParameters && query != null) {
			// Decoded with the request encoding, so values round-trip when toUrl re-encodes them.
			String encoding = iRequest.getCharacterEncoding() == null ? "UTF-8" : iRequest.getCharacterEncoding();
			for (String parameter : query.split("&")) {
				int eq = parameter.indexOf('=');
				// A part without '=' gets an empty value, e.g. 'a&b=1' gives a='' and b='1'.
				String name = URLDecoder.decode(eq < 0 ? parameter : parameter.substring(0, eq), encoding);
				// Empty names (from '&&' or a leading '&') and one-shot names such as '_handler'
				// are dropped.
				if (name.length() > 0 && !name.startsWith("_")) {
					// A repeated name keeps only its last value, since setParameter replaces.
					url.setParameter(name, eq < 0 ? "" : URLDecoder.decode(parameter.substring(eq + 1), encoding));
				}
			}
		}
		return url;
	}
}
