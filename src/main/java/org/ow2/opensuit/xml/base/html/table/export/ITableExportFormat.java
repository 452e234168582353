package org.ow2.opensuit.xml.base.html.table.export;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xml.base.html.table.TableRenderingContext;

/**
 * A format that Table data is exported in.
 */
public interface ITableExportFormat {

	// Write the (sorted and filtered) rows on the response
	void exportData(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, Collection<?> iData) throws Exception;
}
