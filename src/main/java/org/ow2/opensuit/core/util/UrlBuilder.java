package org.ow2.opensuit.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a URL from a base path and ordered parameters.
 */
public class UrlBuilder {

	// The base path
	private String path;

	// The parameters, in order
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public UrlBuilder(String iPath) {
		path = iPath;
	}

	// Set a parameter (replaces its value)
	public void setParameter(String iName, String iValue) {
		// Replacing a value keeps the parameter at its first position in the URL.
		parameters.put(iName, iValue);
	}

	// Remove a parameter
	public void removeParameter(String iName) {
		parameters.remove(iName);
	}

	// Return the URL, parameters encoded (null encoding: UTF-8), joined with '&amp;' for HTML attributes
	public String toUrl(String iEncoding, boolean iXmlEscape) throws UnsupportedEncodingException {
		String encoding = iEncoding == null ? "UTF-8" : iEncoding;
		// The path is copied as given; only names and values are encoded.
		StringBuilder url = new StringBuilder(path);
		// For example, '/p?a=1&amp;b=2' when escaping for HTML, '/p?a=1&b=2' otherwise.
		String separator = "?";
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			url.append(separator).append(URLEncoder.encode(parameter.getKey(), encoding));
			// A null value throws NullPointerException; use an empty value instead.
			url.append('=').append(URLEncoder.encode(parameter.getValue(), encoding));
			separator = iXmlEscape ? "&amp;" : "&";
		}
		return url.toString();
	}
}
