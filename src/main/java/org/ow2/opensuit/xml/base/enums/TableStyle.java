package org.ow2.opensuit.xml.base.enums;

/**
 * The table rendering styles.
 */
public enum TableStyle {
	// A cell a column
	Table,
	// One cell a row, a paragraph a column
	Paragraphs
}
