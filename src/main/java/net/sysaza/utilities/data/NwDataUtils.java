package net.sysaza.utilities.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * Maps documents to objects and back through the objects' {@link NwDataField} fields, including
 * those declared in superclasses.
 * <p>
 * Reading: unknown keys are ignored and a missing key leaves the field's default. A missing
 * required key fails with MISSING_FIELD; a null in a required or non-nullable field fails with
 * ILLEGALLY_NULL_FIELD (a null in a nullable field sets it to null, primitives keep their
 * default); a value not of the field's Java type fails with UNSUPPORTED_DATA_TYPE, unless the
 * field has MismatchMode.ATTEMPT_CONVERSION and the value is a number or numeric string for a
 * numeric field, or a single value for a list. SUBTABLE fields are lists of
 * {@link NwDataEnabled} rows, mapped recursively, and a field of type Object takes any value.
 * All fields are checked; the exception carries the keys of every failing field and the kind of
 * the first failure. Methods marked {@link NwDataPostDeserialization} then run.
 * <p>
 * Writing: methods marked {@link NwDataPreSerialization} run first; values are written as they
 * are, rows of subtables as documents, and null fields are left out unless
 * PersistMode.ALWAYS_PERSIST_NULL.
 */
public final class NwDataUtils {

	/** A value cannot be given the Java type of its field. */
	private static final class UnsupportedValueException extends Exception {
		private static final long serialVersionUID = 1L;

		UnsupportedValueException() {
			super(null, null, false, false);
		}
	}

	private NwDataUtils() {
	}

	/**
	 * Creates an object of type through its no-arg constructor (which may be private), sets its
	 * mapped fields from document, and runs its post-deserialization hooks.
	 */
	public static <T> T documentToObject(Class<T> type, Document document) throws NwException {
		T object = newInstance(type);
		NwSysDataUtilsException.ErrorCode firstError = null;
		List<String> failedKeys = new ArrayList<>();

		for (Field field : mappedFields(type)) {
			NwDataField meta = field.getAnnotation(NwDataField.class);
			String key = meta.key();
			NwSysDataUtilsException.ErrorCode error = null;
			List<String> errorKeys = List.of(key);

			if (!document.containsKey(key)) {
				if (meta.required()) {
					error = NwSysDataUtilsException.ErrorCode.DESERIALIZATION__MISSING_FIELD;
				}
			} else {
				Object value = document.get(key);
				if (value == null) {
					if (meta.required() || !meta.nullable()) {
						error = NwSysDataUtilsException.ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD;
					} else if (!field.getType().isPrimitive()) {
						setField(field, object, null);
					}
				} else {
					boolean convert = meta.mismatch() == NwDataField.MismatchMode.ATTEMPT_CONVERSION;
					try {
						setField(field, object, readValue(value, field.getType(), field.getGenericType(), convert));
					} catch (UnsupportedValueException e) {
						error = NwSysDataUtilsException.ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE;
					} catch (NwSysDataUtilsException e) {
						// a subtable row failed: report the row's keys
						error = e.getErrorCode();
						errorKeys = e.getFieldsCausingFailure();
					}
				}
			}

			if (error != null) {
				if (firstError == null) {
					firstError = error;
				}
				failedKeys.addAll(errorKeys);
			}
		}

		if (firstError != null) {
			throw new NwSysDataUtilsException(firstError, failedKeys);
		}
		runHooks(type, object, NwDataPostDeserialization.class);
		return object;
	}

	/**
	 * Runs the object's pre-serialization hooks, then writes its mapped fields into a new
	 * document.
	 */
	public static Document objectToDocument(Object object) throws NwException {
		runHooks(object.getClass(), object, NwDataPreSerialization.class);
		Document document = new Document();
		for (Field field : mappedFields(object.getClass())) {
			NwDataField meta = field.getAnnotation(NwDataField.class);
			Object value = getField(field, object);
			if (value != null) {
				document.put(meta.key(), writeValue(value));
			} else if (meta.persist() == NwDataField.PersistMode.ALWAYS_PERSIST_NULL) {
				document.put(meta.key(), null);
			}
		}
		return document;
	}

	/**
	 * Document key to data type of each mapped field of type; NONE is resolved from the Java type.
	 */
	public static Map<String, NwDataFieldType> getFieldsTypeMap(Class<?> type) {
		return getFieldsTypeMap(type, false);
	}

	/**
	 * As {@link #getFieldsTypeMap(Class)}; with includeSubtableFields the keys of subtable rows
	 * are added too (a key already present keeps its type).
	 */
	public static Map<String, NwDataFieldType> getFieldsTypeMap(Class<?> type, boolean includeSubtableFields) {
		Map<String, NwDataFieldType> typeMap = new LinkedHashMap<>();
		addFieldTypes(type, includeSubtableFields, typeMap);
		return typeMap;
	}

	/**
	 * The document key of the mapped field fieldName of type (or of a superclass).
	 */
	public static String getKeyOfField(Class<?> type, String fieldName) {
		for (Field field : mappedFields(type)) {
			if (field.getName().equals(fieldName)) {
				return field.getAnnotation(NwDataField.class).key();
			}
		}
		throw new IllegalArgumentException("No mapped field " + fieldName + " in " + type.getName() + ".");
	}

	private static void addFieldTypes(Class<?> type, boolean includeSubtableFields, Map<String, NwDataFieldType> typeMap) {
		for (Field field : mappedFields(type)) {
			NwDataFieldType fieldType = resolveType(field);
			typeMap.putIfAbsent(field.getAnnotation(NwDataField.class).key(), fieldType);
			if (includeSubtableFields && fieldType == NwDataFieldType.SUBTABLE) {
				Class<?> rowType = elementClass(field.getGenericType());
				if (rowType.isAnnotationPresent(NwDataEnabled.class)) {
					addFieldTypes(rowType, true, typeMap);
				}
			}
		}
	}

	/**
	 * The declared type, or for NONE the type implied by the Java type.
	 */
	private static NwDataFieldType resolveType(Field field) {
		NwDataFieldType declared = field.getAnnotation(NwDataField.class).type();
		if (declared != NwDataFieldType.NONE) {
			return declared;
		}
		Class<?> javaType = wrap(field.getType());
		if (CharSequence.class.isAssignableFrom(javaType)) {
			return NwDataFieldType.TEXT;
		} else if (javaType == Boolean.class) {
			return NwDataFieldType.TRUEFALSE;
		} else if (Number.class.isAssignableFrom(javaType)) {
			return NwDataFieldType.NUMBER;
		} else if (isList(javaType)) {
			Class<?> elementType = elementClass(field.getGenericType());
			if (elementType.isAnnotationPresent(NwDataEnabled.class)) {
				return NwDataFieldType.SUBTABLE;
			}
			return Map.class.isAssignableFrom(elementType) ? NwDataFieldType.OBJECT : NwDataFieldType.MULTISELECT_TEXT;
		}
		return NwDataFieldType.OBJECT;
	}

	/**
	 * Converts a non-null document value to the Java type of a field (or list element).
	 */
	private static Object readValue(Object value, Class<?> type, Type genericType, boolean convert) throws NwException, UnsupportedValueException {
		Class<?> target = wrap(type);
		if (target == Object.class) {
			return value;
		}
		if (isList(target)) {
			List<?> values;
			if (value instanceof List) {
				values = (List<?>) value;
			} else if (convert && !(value instanceof Map)) {
				values = List.of(value);
			} else {
				throw new UnsupportedValueException();
			}
			Class<?> elementType = elementClass(genericType);
			List<Object> result = new ArrayList<>(values.size());
			for (Object element : values) {
				result.add(element == null ? null : readElement(element, elementType, convert));
			}
			return result;
		}
		if (target.isInstance(value)) {
			return value;
		}
		if (convert && (target == Integer.class || target == Long.class || target == Double.class)
				&& (value instanceof Number || value instanceof String)) {
			return toNumber(value, target);
		}
		throw new UnsupportedValueException();
	}

	private static Object readElement(Object element, Class<?> elementType, boolean convert) throws NwException, UnsupportedValueException {
		if (elementType.isAnnotationPresent(NwDataEnabled.class)) {
			if (!(element instanceof Document)) {
				throw new UnsupportedValueException();
			}
			return documentToObject(elementType, (Document) element);
		}
		return readValue(element, elementType, elementType, convert);
	}

	/**
	 * Converts a number or numeric string exactly to Integer, Long or Double.
	 */
	private static Object toNumber(Object value, Class<?> target) throws UnsupportedValueException {
		try {
			BigDecimal number = new BigDecimal(value.toString().trim());
			if (target == Integer.class) {
				return number.intValueExact();
			} else if (target == Long.class) {
				return number.longValueExact();
			}
			return number.doubleValue();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new UnsupportedValueException();
		}
	}

	/**
	 * A Java value as written to a document: lists element by element, data-enabled objects as
	 * documents, anything else as it is.
	 */
	private static Object writeValue(Object value) throws NwException {
		if (value instanceof List) {
			List<Object> result = new ArrayList<>();
			for (Object element : (List<?>) value) {
				result.add(element == null ? null : writeValue(element));
			}
			return result;
		}
		if (value.getClass().isAnnotationPresent(NwDataEnabled.class)) {
			return objectToDocument(value);
		}
		return value;
	}

	/**
	 * The @NwDataField fields of type and its superclasses, superclass fields first.
	 */
	private static List<Field> mappedFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current : hierarchy(type)) {
			for (Field field : current.getDeclaredFields()) {
				if (field.isAnnotationPresent(NwDataField.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * type and its superclasses, the topmost first.
	 */
	private static List<Class<?>> hierarchy(Class<?> type) {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
			classes.add(current);
		}
		Collections.reverse(classes);
		return classes;
	}

	/**
	 * Runs the no-arg methods marked with hook, superclass methods first. An exception the method
	 * throws is rethrown as is (a checked one other than NwException wrapped).
	 */
	private static void runHooks(Class<?> type, Object object, Class<? extends Annotation> hook) throws NwException {
		for (Class<?> current : hierarchy(type)) {
			for (Method method : current.getDeclaredMethods()) {
				if (method.isAnnotationPresent(hook)) {
					method.setAccessible(true);
					try {
						method.invoke(object);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof NwException) {
							throw (NwException) cause;
						} else if (cause instanceof RuntimeException) {
							throw (RuntimeException) cause;
						} else if (cause instanceof Error) {
							throw (Error) cause;
						}
						throw new IllegalStateException(cause);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + type.getName() + " through a no-arg constructor.", e);
		}
	}

	private static void setField(Field field, Object object, Object value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object getField(Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isList(Class<?> type) {
		return Collection.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class);
	}

	/**
	 * The element class of a List type, Object when it is not given.
	 */
	private static Class<?> elementClass(Type genericType) {
		if (genericType instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			if (argument instanceof Class) {
				return (Class<?>) argument;
			} else if (argument instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) argument).getRawType();
			}
		}
		return Object.class;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
