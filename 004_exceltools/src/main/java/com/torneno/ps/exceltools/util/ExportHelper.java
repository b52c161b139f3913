package com.torneno.ps.exceltools.util;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Cell look-up for the exports: the existing cell, or a new one (and its row) when there is none.
 */
public class ExportHelper {

	private ExportHelper() {
	}

	/**
	 * The cell at an A1 reference, in any case ("b3" is B3).
	 */
	public static Cell getCell(Sheet sheet, String a1Ref) {
		CellReference ref = new CellReference(a1Ref.trim().toUpperCase());
		return getCell(sheet, ref.getRow(), ref.getCol());
	}

	/**
	 * The cell at a 0-based row and column.
	 */
	public static Cell getCell(Sheet sheet, int row, int col) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell cell = r.getCell(col);
		if (cell == null) {
			cell = r.createCell(col);
		}
		return cell;
	}
}
