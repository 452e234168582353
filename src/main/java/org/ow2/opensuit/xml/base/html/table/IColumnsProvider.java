package org.ow2.opensuit.xml.base.html.table;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xml.interfaces.ILinkHrefRenderer;

/**
 * Declares and renders Table columns.
 */
public interface IColumnsProvider {

	// Declare the provided columns in the context
	void declareColumns(HttpServletRequest iRequest, TableRenderingContext iContext) throws Exception;

	// Render a column header (links through the renderer when not null)
	void renderHeader(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, TableRenderingContext.ColumnDef iColumn, int iColumnIndex, ILinkHrefRenderer iHrefRenderer) throws Exception;

	// Render a cell of the current row
	void renderCell(HttpServletRequest iRequest, HttpServletResponse iResponse, TableRenderingContext iContext, TableRenderingContext.ColumnDef iColumn, int iColumnIndex, Object iRow) throws Exception;

	// Return the header text (for export)
	String getHeaderText(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn) throws Exception;

	// Return the cell value of the current row (for export)
	Object getCellValue(HttpServletRequest iRequest, TableRenderingContext.ColumnDef iColumn, Object iRow) throws Exception;
}
