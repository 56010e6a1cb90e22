package components.common.templates;

/**
 * Value types of template fields. Date values are read with the field's format or as Excel serial
 * days, and written with the format (default yyyy-MM-dd HH:mm:ss).
 */
public enum FieldTypes {
	String,
	Integer,
	Long,
	Double,
	Boolean,
	Date
}
