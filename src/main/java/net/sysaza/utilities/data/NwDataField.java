package net.sysaza.utilities.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field to the document key {@link #key()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NwDataField {

	/** How a null field is written. */
	enum PersistMode {
		/** A null field is left out of the document. */
		DEFAULT,
		/** A null field is written as a null value. */
		ALWAYS_PERSIST_NULL
	}

	/** What happens when a document value does not have the field's Java type. */
	enum MismatchMode {
		/** The value is rejected. */
		FAIL,
		/** Numbers and numeric strings are converted, and a single value becomes a one-element list. */
		ATTEMPT_CONVERSION
	}

	String key();

	NwDataFieldType type() default NwDataFieldType.NONE;

	/** The key must be present and not null. */
	boolean required() default false;

	/** A null value is accepted on read. */
	boolean nullable() default false;

	PersistMode persist() default PersistMode.DEFAULT;

	MismatchMode mismatch() default MismatchMode.FAIL;
}
