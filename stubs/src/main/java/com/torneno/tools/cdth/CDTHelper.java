// Stand-in for the host's data type helper library (the real one cannot be had here); written from the callers.
package com.torneno.tools.cdth;

import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a value of a named data type field by field. Get one from CDTHelperUtils. The typed
 * value holds the field values as an Object[] in the type's field order; a field filled by
 * addValue holds an Object[] of its items; a CDTHelper given as a value becomes its typed value.
 */
public class CDTHelper {
	private final Long typeId;
	private final NamedTypedValue[] fields;
	private final Object[] values;

	public CDTHelper(Long typeId, NamedTypedValue[] fields) {
		this.typeId = typeId;
		this.fields = fields;
		this.values = new Object[fields.length];
	}

	public void setValue(String field, Object value) {
		values[index(field)] = value;
	}

	/** Appends value to the list held by the field. */
	@SuppressWarnings("unchecked")
	public void addValue(String field, Object value) {
		int i = index(field);
		if (!(values[i] instanceof List)) {
			values[i] = new ArrayList<Object>();
		}
		((List<Object>) values[i]).add(value);
	}

	public TypedValue toTypedValue() {
		Object[] out = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = convert(values[i]);
		}
		return new TypedValue(typeId, out);
	}

	private static Object convert(Object value) {
		if (value instanceof CDTHelper) {
			return ((CDTHelper) value).toTypedValue();
		}
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			Object[] items = new Object[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = convert(list.get(i));
			}
			return items;
		}
		return value;
	}

	private int index(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(field)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Data type " + typeId + " has no field " + field);
	}
}
