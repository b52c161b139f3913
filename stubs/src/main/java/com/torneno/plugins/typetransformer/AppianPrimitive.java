// Stand-in for the host: a single value (number, text, date, boolean ...).
package com.torneno.plugins.typetransformer;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Booleans are held as 1 or 0 (Long), as the host's type system keeps them.
 */
public class AppianPrimitive implements AppianElement {

	private final Long typeId;
	private final Object value;

	public AppianPrimitive(Long typeId, Object value) {
		this.typeId = typeId;
		this.value = value;
	}

	@Override
	public Long getTypeId() {
		return typeId;
	}

	public Object getValue() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public Number getNumber() {
		return (Number) value;
	}

	public Long getLong() {
		return value == null ? null : ((Number) value).longValue();
	}

	public Date getDate() {
		return (Date) value;
	}

	public Time getTime() {
		return value instanceof Time || value == null ? (Time) value : new Time(((Date) value).getTime());
	}

	public Timestamp getDateTime() {
		return value instanceof Timestamp || value == null ? (Timestamp) value
				: new Timestamp(((Date) value).getTime());
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
