package org.ow2.opensuit.core.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers on types and vectors (collections and arrays).
 */
public class ReflectionHelper {

	// Return the element type of a Collection type or array type (null if neither)
	public static Type getVectorElementType(Type iType) {
		if (iType instanceof Class && ((Class<?>) iType).isArray()) {
			// For example, String[] gives String.
			return ((Class<?>) iType).getComponentType();
		}
		if (iType instanceof ParameterizedType && Collection.class.isAssignableFrom(getRawClass(iType))) {
			// For example, List<Contact> gives Contact; only the first type argument is read.
			return ((ParameterizedType) iType).getActualTypeArguments()[0];
		}
		if (iType instanceof Class && Collection.class.isAssignableFrom((Class<?>) iType)) {
			// A raw Collection class gives Object, since no element type is known.
			return Object.class;
		}
		return null;
	}

	// Return the element class of a Collection type or array type (null if neither)
	public static Class<?> getVectorElementClass(Type iType) {
		Type elementType = getVectorElementType(iType);
		return elementType == null ? null : getRawClass(elementType);
	}

	// Convert a String to the given class (through its valueOf(String) method)
	public static Object parse2Type(String iValue, Class<?> iType) throws Exception {
		if (iType == String.class || iType == Object.class) {
			return iValue;
		}
		// wrap turns a primitive into its wrapper, e.g. int into Integer, so valueOf(String) can
		// be found; other classes are unchanged.
		Class<?> type = MethodType.methodType(iType).wrap().returnType();
		// A class without valueOf(String) throws NoSuchMethodException; an unparsable value
		// surfaces as InvocationTargetException.
		return type.getMethod("valueOf", String.class).invoke(null, iValue);
	}

	// Convert a collection to the target type: an array of its component type, else a List
	public static Object collection2Obj(Collection<?> iCollection, Class<?> iTargetType) {
		if (!iTargetType.isArray()) {
			// Any non-array target gets a new ArrayList copy, whatever the target class.
			return new ArrayList<Object>(iCollection);
		}
		Object array = Array.newInstance(iTargetType.getComponentType(), iCollection.size());
		int i = 0;
		for (Object item : iCollection) {
			// Array.set unwraps into primitive components, e.g. Integer into int[]; a null item in
			// a primitive array throws.
			Array.set(array, i ++, item);
		}
		return array;
	}

	// Convert a vector (Collection or array) to a Collection
	public static Collection<?> obj2Collection(Object iVector) {
		// null and collections are returned as they are, not copied.
		if (iVector == null || iVector instanceof Collection) {
			return (Collection<?>) iVector;
		}
		List<Object> list = new ArrayList<Object>();
		// Anything else is read as an array; a non-array throws IllegalArgumentException.
		for (int i = 0; i < Array.getLength(iVector); i ++) {
			list.add(Array.get(iVector, i));
		}
		return list;
	}

	// Return the raw class of a type
	private static Class<?> getRawClass(Type iType) {
		if (iType instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) iType).getRawType();
		}
		// Type variables and wildcards fall back to Object.
		return iType instanceof Class ? (Class<?>) iType : Object.class;
	}
}
