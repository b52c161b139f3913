// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.process.GenericTypedVariable;
import com.torneno.suiteapi.type.TypedValue;

/** Keeps the rows whose value in one column compares to a constant as the comparison says. */
public class SimpleColumnFilter implements Filter {

	public enum ComparisonType {
		EQUAL(0), NOT_EQUAL(1), LESS_THAN(2), LESS_THAN_OR_EQUAL(3), GREATER_THAN(4), GREATER_THAN_OR_EQUAL(5);

		private final int intValue;

		ComparisonType(int intValue) {
			this.intValue = intValue;
		}

		public int getIntValue() {
			return intValue;
		}

		public static ComparisonType fromIntValue(int intValue) {
			for (ComparisonType t : values()) {
				if (t.intValue == intValue) {
					return t;
				}
			}
			throw new IllegalArgumentException("No comparison type " + intValue);
		}
	}

	private Integer columnLocalId;
	private int comparison;
	private TypedValue constant;
	private boolean apply;

	public SimpleColumnFilter() {
	}

	public SimpleColumnFilter(Integer columnLocalId, ComparisonType comparison, TypedValue constant, boolean apply) {
		this.columnLocalId = columnLocalId;
		this.comparison = comparison.getIntValue();
		this.constant = constant;
		this.apply = apply;
	}

	public Integer getColumnLocalId() {
		return columnLocalId;
	}

	public void setColumnLocalId(Integer columnLocalId) {
		this.columnLocalId = columnLocalId;
	}

	/** The comparison as ComparisonType.getIntValue(). */
	public int getComparison() {
		return comparison;
	}

	public void setComparison(int comparison) {
		this.comparison = comparison;
	}

	public TypedValue getConstant() {
		return constant;
	}

	public void setConstant(GenericTypedVariable constant) {
		this.constant = new TypedValue(constant.getType(), constant.getValue());
	}

	public boolean getApply() {
		return apply;
	}

	public void setApply(boolean apply) {
		this.apply = apply;
	}
}
