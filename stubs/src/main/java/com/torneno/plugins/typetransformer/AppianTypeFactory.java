// Stand-in for the host: builds values of the host's type system and turns them into TypedValues and back.
package com.torneno.plugins.typetransformer;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type ids: 1 integer, 2 double, 3 text, 7 date, 8 time, 9 date and time, 26 boolean, 94 dictionary;
 * lists take the id they are created with. As TypedValues, a dictionary's value is a
 * Map&lt;String, TypedValue&gt;, a list's a List&lt;TypedValue&gt;, a primitive's its Java value (a boolean as 1 or 0).
 */
public class AppianTypeFactory {

	public static final long TYPE_INTEGER = 1L;
	public static final long TYPE_DOUBLE = 2L;
	public static final long TYPE_STRING = 3L;
	public static final long TYPE_DATE = 7L;
	public static final long TYPE_TIME = 8L;
	public static final long TYPE_TIMESTAMP = 9L;
	public static final long TYPE_BOOLEAN = 26L;
	public static final long TYPE_DICTIONARY = 94L;
	public static final long TYPE_LIST_OF_VARIANT = 97L;

	private AppianTypeFactory() {
	}

	/**
	 * The type ids are fixed here, so the factory needs nothing from the type service.
	 */
	public static AppianTypeFactory newInstance(TypeService ts) {
		return new AppianTypeFactory();
	}

	/**
	 * A dictionary for type 94; an empty value of the type otherwise.
	 */
	public AppianElement createElement(Long typeId) {
		return typeId == TYPE_DICTIONARY ? new AppianObject(typeId) : new AppianPrimitive(typeId, null);
	}

	public AppianList createList(Long typeId) {
		return new AppianList(typeId);
	}

	public AppianPrimitive createString(String value) {
		return new AppianPrimitive(TYPE_STRING, value);
	}

	public AppianPrimitive createBoolean(Boolean value) {
		return new AppianPrimitive(TYPE_BOOLEAN, value == null ? null : (value ? 1L : 0L));
	}

	public AppianPrimitive createLong(Long value) {
		return new AppianPrimitive(TYPE_INTEGER, value);
	}

	public AppianPrimitive createDouble(Double value) {
		return new AppianPrimitive(TYPE_DOUBLE, value);
	}

	public AppianPrimitive createDate(Date value) {
		return new AppianPrimitive(TYPE_DATE, value);
	}

	public AppianPrimitive createTime(Time value) {
		return new AppianPrimitive(TYPE_TIME, value);
	}

	public AppianPrimitive createDateTime(Timestamp value) {
		return new AppianPrimitive(TYPE_TIMESTAMP, value);
	}

	public TypedValue toTypedValue(AppianElement element) {
		if (element instanceof AppianObject) {
			AppianObject object = (AppianObject) element;
			Map<String, TypedValue> fields = new LinkedHashMap<String, TypedValue>();
			for (String key : object.keySet()) {
				fields.put(key, toTypedValue(object.get(key)));
			}
			return new TypedValue(object.getTypeId(), fields);
		}
		if (element instanceof AppianList) {
			AppianList list = (AppianList) element;
			List<TypedValue> items = new ArrayList<TypedValue>();
			for (AppianElement item : list) {
				items.add(toTypedValue(item));
			}
			return new TypedValue(list.getTypeId(), items);
		}
		if (element == null) {
			return null;
		}
		return new TypedValue(element.getTypeId(), ((AppianPrimitive) element).getValue());
	}

	/**
	 * The inverse of toTypedValue; plain Java values inside maps, arrays and lists (as a caller
	 * may give them) are typed by their class.
	 */
	public AppianElement toAppianElement(TypedValue tv) {
		return tv == null ? null : toElement(tv.getInstanceType(), tv.getValue());
	}

	private AppianElement toElement(Long typeId, Object value) {
		if (value instanceof TypedValue) {
			return toAppianElement((TypedValue) value);
		}
		if (value instanceof Map) {
			AppianObject object = new AppianObject(typeId == null ? TYPE_DICTIONARY : typeId);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(e.getKey()), toElement(null, e.getValue()));
			}
			return object;
		}
		if (value instanceof Object[] || value instanceof Collection) {
			Object[] items = value instanceof Object[] ? (Object[]) value : ((Collection<?>) value).toArray();
			AppianList list = new AppianList(typeId == null ? TYPE_LIST_OF_VARIANT : typeId);
			for (Object item : items) {
				list.add(toElement(null, item));
			}
			return list;
		}
		if (typeId != null) {
			return new AppianPrimitive(typeId, value);
		}
		if (value instanceof Boolean) {
			return createBoolean((Boolean) value);
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short) {
			return createLong(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return createDouble(((Number) value).doubleValue());
		}
		if (value instanceof Timestamp) {
			return createDateTime((Timestamp) value);
		}
		if (value instanceof Time) {
			return createTime((Time) value);
		}
		if (value instanceof Date) {
			return createDate((Date) value);
		}
		return createString(value == null ? null : value.toString());
	}
}
