/*
 * Wraps an existing POI cell and forwards each method here to it, except getSheet, which answers
 * with the sheet passed to the constructor instead of the cell's own sheet. Reads and writes of
 * value, type, style, formula, comment and hyperlink act directly on the wrapped cell, so changes
 * made through the wrapper show up in the underlying workbook. Paired with DelegatedSheet, it lets
 * code that walks from a cell to its sheet reach a substitute sheet object while the cell data
 * itself stays live.
 */
package com.torneno.ps.exceltools.util;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;

public class DelegatedCell implements Cell {

	/**
	 * Returned as is by getSheet; it is never compared with the base cell's own sheet, and a null
	 * here simply makes getSheet return null.
	 */
	private Sheet sheet;
	/**
	 * Receives every call other than getSheet for the life of the wrapper, so a null base makes
	 * each forwarding method throw NullPointerException.
	 */
	private Cell base;
	
	public DelegatedCell(Sheet sheet, Cell base) {
		this.sheet = sheet;
		this.base = base;
	}

	public int getColumnIndex() {
		return base.getColumnIndex();
	}

	public int getRowIndex() {
		return base.getRowIndex();
	}

	public Sheet getSheet() {
		return sheet;
	}
	
	/**
	 * Returns the base cell's row unwrapped, so a sheet reached through that row comes from the
	 * row's own getSheet, not from this wrapper's sheet field.
	 */
	public Row getRow() {
		return base.getRow();
	}

	public void setCellType(CellType cellType) {
		base.setCellType(cellType);
	}

	public CellType getCellType() {
		return base.getCellType();
	}

	public CellType getCachedFormulaResultType() {
		return base.getCachedFormulaResultType();
	}

	public void setCellValue(double value) {
		base.setCellValue(value);
	}

	public void setCellValue(Date value) {
		base.setCellValue(value);
	}

	public void setCellValue(Calendar value) {
		base.setCellValue(value);
	}

	public void setCellValue(RichTextString value) {
		base.setCellValue(value);
	}

	public void setCellValue(String value) {
		base.setCellValue(value);
	}

	/**
	 * Formula parsing happens in the base cell, so any FormulaParseException reaches the caller
	 * unchanged from there.
	 */
	public void setCellFormula(String formula) throws FormulaParseException {
		base.setCellFormula(formula);
	}

	public String getCellFormula() {
		return base.getCellFormula();
	}

	public double getNumericCellValue() {
		return base.getNumericCellValue();
	}

	public Date getDateCellValue() {
		return base.getDateCellValue();
	}

	public RichTextString getRichStringCellValue() {
		return base.getRichStringCellValue();
	}

	public String getStringCellValue() {
		return base.getStringCellValue();
	}

	public void setCellValue(boolean value) {
		base.setCellValue(value);
	}

	public void setCellErrorValue(byte value) {
		base.setCellErrorValue(value);
	}

	public boolean getBooleanCellValue() {
		return base.getBooleanCellValue();
	}

	public byte getErrorCellValue() {
		return base.getErrorCellValue();
	}

	public void setCellStyle(CellStyle style) {
		base.setCellStyle(style);
	}

	public CellStyle getCellStyle() {
		return base.getCellStyle();
	}

	public void setAsActiveCell() {
		base.setAsActiveCell();
	}

	public CellAddress getAddress() {
		return base.getAddress();
	}

	public void setCellComment(Comment comment) {
		base.setCellComment(comment);
	}

	public Comment getCellComment() {
		return base.getCellComment();
	}

	public void removeCellComment() {
		base.removeCellComment();
	}

	public Hyperlink getHyperlink() {
		return base.getHyperlink();
	}

	public void setHyperlink(Hyperlink link) {
		base.setHyperlink(link);
	}

	public void removeHyperlink() {
		base.removeHyperlink();
	}

	public CellRangeAddress getArrayFormulaRange() {
		return base.getArrayFormulaRange();
	}

	public boolean isPartOfArrayFormulaGroup() {
		return base.isPartOfArrayFormulaGroup();
	}

	public void setBlank() {
		base.setBlank();
	}

	public void setCellValue(LocalDateTime value) {
		base.setCellValue(value);
	}

	/**
	 * The IllegalStateException comes from the base cell; the wrapper adds no state check of its
	 * own before forwarding.
	 */
	public void removeFormula() throws IllegalStateException {
		base.removeFormula();
	}

	public LocalDateTime getLocalDateTimeCellValue() {
		return base.getLocalDateTimeCellValue();
	}

}
