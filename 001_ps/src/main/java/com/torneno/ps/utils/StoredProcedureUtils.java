package com.torneno.ps.utils;

import org.apache.log4j.Logger;

/**
 * A class to handle common operations on stored procedures
 */
public final class StoredProcedureUtils {
	private static final Logger LOG = Logger.getLogger(StoredProcedureUtils.class);
	public static final int TYPE_ORACLE_CURSOR = -10;

	private StoredProcedureUtils() {
		// prevent instantiation
	}

	/**
	 * Splits a procedure name into its parts. Parts will be determined based on
	 * presence of a schema and/or catalog name. For example, if a dot separator
	 * is found procedure name can be divided into parts depending on database
	 * type. If no dot separator is found then we simply get the found part as a
	 * procedure name. Note that scenario when only the part is provided is
	 * cosidered the most common use. All the parts are split based on a dot
	 * separator.
	 * 
	 * @param procedureName
	 * @param databaseType
	 *            type of the database the procedure was added to
	 * @return returns a ProcedureParts object which has the broken up parts.
	 */
	public static ProcedureNameParts splitProcedureName(String procedureName, DatabaseType databaseType) {
		ProcedureNameParts.ProcedureNamePartsBuilder builder = new ProcedureNameParts.ProcedureNamePartsBuilder();

		if (null == procedureName || procedureName.length() == 0) {
			String errorMsg = "Procedure name must not be null or empty";
			LOG.debug(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}

		// The whole input is set first, so a name without dots, or with more than three parts, is
		// kept as the procedure name unchanged, with no schema or catalog.
		builder.setProcedureName(procedureName);

		// split the procedure name into possible components
		String[] nameParts = procedureName.split("\\.");
		// For a three-part name, SQL Server is read as catalog.schema.procedure and every other
		// type as schema.catalog.procedure. For example, "db.dbo.proc" on SQLSERVER gives catalog
		// "db" and schema "dbo".
		if (nameParts.length == 3) {
			builder.setSchemaName(
					hasSchemaAsSecondPart(databaseType) ? nameParts[1] : nameParts[0])
					.setCatalogName(
							hasSchemaAsSecondPart(databaseType) ? nameParts[0] : nameParts[1])
							.setProcedureName(nameParts[2]);
		} else if (nameParts.length == 2) {
			builder.setSchemaName(nameParts[0])
			.setProcedureName(nameParts[1]);
		} else if (nameParts.length > 3) {
			LOG.warn("Procedure name " + procedureName + " is invalid, found too many components to the name.");
		}

		return builder.build();
	}

	/**
	 * Constructs full procedure name depending on database type.
	 * 
	 * @param procedureNameParts
	 * @param databaseType
	 * @return full procedure name
	 */
	public static String getFullProcedureName(ProcedureNameParts procedureNameParts,
			DatabaseType databaseType) {
		String name = procedureNameParts.getProcedureName();
		// The order here matches splitProcedureName, so names of up to three parts are rebuilt as
		// given. A null part adds no dot.
		String firstPart = hasSchemaAsSecondPart(databaseType) ? procedureNameParts.getCatalogName() : procedureNameParts
				.getSchemaName();
		String secondPart = hasSchemaAsSecondPart(databaseType) ? procedureNameParts.getSchemaName() : procedureNameParts
				.getCatalogName();

		StringBuilder sb = new StringBuilder();
		if (firstPart != null) {
			sb.append(firstPart).append(".");
		}
		if (secondPart != null) {
			sb.append(secondPart).append(".");
		}

		sb.append(name);

		return sb.toString();
	}

	/*
	 * Returns true if second part of the procedure naming should be schema
	 */
	private static boolean hasSchemaAsSecondPart(DatabaseType databaseType) {
		// Only SQLSERVER puts the schema second.
		return databaseType == DatabaseType.SQLSERVER;
	}
}
