package net.sysaza.utilities.data;

/**
 * Data type of a mapped field. NONE means the type follows from the field's Java type.
 */
public enum NwDataFieldType {
	NONE, TEXT, TEXTEDITOR, TRUEFALSE, DATETIME, DATE, TIME, SCHEMA_LOOKUP, SUBTABLE, OBJECT, NUMBER, MULTISELECT_TEXT
}
