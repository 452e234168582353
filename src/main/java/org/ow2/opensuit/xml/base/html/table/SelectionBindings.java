package org.ow2.opensuit.xml.base.html.table;

import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * The bindings of a Table selection.
 */
@XmlElement
public class SelectionBindings {

	// The selected row IDs
	@XmlChild(name="SelectedIDs")
	Expression selectedIDs;

	// The current row ID
	@XmlChild(name="RowID")
	Expression rowID;

	// Return the row ID type
	public Class<?> getIDType() {
		// rowID stays null when the RowID element is absent; the mapper reports that as a missing
		// required element.
		return rowID.getType();
	}
}
