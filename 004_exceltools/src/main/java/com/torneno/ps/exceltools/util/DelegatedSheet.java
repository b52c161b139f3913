/*
 * Stands in for a POI sheet while exposing only two things: iteration over the wrapped sheet's
 * rows and the workbook given at construction. Every other Sheet method here throws
 * UnsupportedOperationException without touching the wrapped sheet, so nothing can be looked up,
 * created, moved or formatted through this object. It fits as the sheet a DelegatedCell reports,
 * letting code go from a cell to its workbook or loop over rows. Callers must stick to iterator(),
 * or an enhanced for loop, and getWorkbook(); any other call fails at run time rather than
 * returning a default.
 */
package com.torneno.ps.exceltools.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.AutoFilter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellRange;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;

public class DelegatedSheet implements Sheet {
	
	/**
	 * Returned by getWorkbook unchanged; it is not checked against the wrapped sheet's own
	 * workbook, so the two may differ.
	 */
	private Workbook workbook;
	/**
	 * Read only by iterator(); no other method in this class uses it.
	 */
	private Sheet base;
	
	public DelegatedSheet(Workbook workbook, Sheet base) {
		this.workbook = workbook;
		this.base = base; 
	}

	/**
	 * The one working row access: it hands out the wrapped sheet's iterator directly, so a
	 * for-each over this object visits the wrapped sheet's rows, and those rows and their cells
	 * are the unwrapped originals.
	 */
	public Iterator<Row> iterator() {
		return base.iterator();
	}

	/**
	 * Row creation and removal fail before reaching the wrapped sheet, so its set of rows cannot
	 * change through this object.
	 */
	public Row createRow(int rownum) {
		throw new UnsupportedOperationException();
	}

	public void removeRow(Row row) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws instead of returning null for a missing row, so a null check cannot probe whether a
	 * row exists; finding a row by index means scanning iterator() and comparing Row.getRowNum().
	 */
	public Row getRow(int rownum) {
		throw new UnsupportedOperationException();
	}

	public int getPhysicalNumberOfRows() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Row bounds are unavailable, so a loop of the form from getFirstRowNum() to getLastRowNum()
	 * throws on its first call; iterating is the only way to cover the rows.
	 */
	public int getFirstRowNum() {
		throw new UnsupportedOperationException();
	}

	public int getLastRowNum() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Column visibility, width and default sizing are rejected for reads as well as writes, so
	 * even getColumnWidth cannot be used to measure a column.
	 */
	public void setColumnHidden(int columnIndex, boolean hidden) {
		throw new UnsupportedOperationException();
	}

	public boolean isColumnHidden(int columnIndex) {
		throw new UnsupportedOperationException();
	}

	public void setRightToLeft(boolean value) {
		throw new UnsupportedOperationException();
	}

	public boolean isRightToLeft() {
		throw new UnsupportedOperationException();
	}

	public void setColumnWidth(int columnIndex, int width) {
		throw new UnsupportedOperationException();
	}

	public int getColumnWidth(int columnIndex) {
		throw new UnsupportedOperationException();
	}

	public float getColumnWidthInPixels(int columnIndex) {
		throw new UnsupportedOperationException();
	}

	public void setDefaultColumnWidth(int width) {
		throw new UnsupportedOperationException();
	}

	public int getDefaultColumnWidth() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Default row height reads throw too, so layout code that sizes its output from these defaults
	 * fails here rather than falling back.
	 */
	public short getDefaultRowHeight() {
		throw new UnsupportedOperationException();
	}

	public float getDefaultRowHeightInPoints() {
		throw new UnsupportedOperationException();
	}

	public void setDefaultRowHeight(short height) {
		throw new UnsupportedOperationException();
	}

	public void setDefaultRowHeightInPoints(float height) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Column styles cannot be read, so any formatting must come from the cells themselves, whose
	 * getCellStyle still reaches the real cell.
	 */
	public CellStyle getColumnStyle(int column) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Merged regions can be neither added nor listed; code that checks whether a cell lies inside
	 * a merged range gets an exception instead of an empty result.
	 */
	public int addMergedRegion(CellRangeAddress region) {
		throw new UnsupportedOperationException();
	}

	public int addMergedRegionUnsafe(CellRangeAddress region) {
		throw new UnsupportedOperationException();
	}

	public void validateMergedRegions() {
		throw new UnsupportedOperationException();
	}

	public void setVerticallyCenter(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void setHorizontallyCenter(boolean value) {
		throw new UnsupportedOperationException();
	}

	public boolean getHorizontallyCenter() {
		throw new UnsupportedOperationException();
	}

	public boolean getVerticallyCenter() {
		throw new UnsupportedOperationException();
	}

	public void removeMergedRegion(int index) {
		throw new UnsupportedOperationException();
	}

	public void removeMergedRegions(Collection<Integer> indices) {
		throw new UnsupportedOperationException();
	}

	public int getNumMergedRegions() {
		throw new UnsupportedOperationException();
	}

	public CellRangeAddress getMergedRegion(int index) {
		throw new UnsupportedOperationException();
	}

	public List<CellRangeAddress> getMergedRegions() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike iterator(), this throws, so only iterator() or an enhanced for loop can be used to
	 * walk rows on this object.
	 */
	public Iterator<Row> rowIterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The recalculation flag cannot be set or read, so requesting formula recalculation has to be
	 * done on the real sheet.
	 */
	public void setForceFormulaRecalculation(boolean value) {
		throw new UnsupportedOperationException();
	}

	public boolean getForceFormulaRecalculation() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Page layout switches such as automatic breaks, outline guts, zero display and fit-to-page
	 * throw on both set and get.
	 */
	public void setAutobreaks(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void setDisplayGuts(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void setDisplayZeros(boolean value) {
		throw new UnsupportedOperationException();
	}

	public boolean isDisplayZeros() {
		throw new UnsupportedOperationException();
	}

	public void setFitToPage(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void setRowSumsBelow(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void setRowSumsRight(boolean value) {
		throw new UnsupportedOperationException();
	}

	public boolean getAutobreaks() {
		throw new UnsupportedOperationException();
	}

	public boolean getDisplayGuts() {
		throw new UnsupportedOperationException();
	}

	public boolean getFitToPage() {
		throw new UnsupportedOperationException();
	}

	public boolean getRowSumsBelow() {
		throw new UnsupportedOperationException();
	}

	public boolean getRowSumsRight() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Print settings, headers, footers and margins are blocked as well, so print setup cannot be
	 * copied from or applied to this object.
	 */
	public boolean isPrintGridlines() {
		throw new UnsupportedOperationException();
	}

	public void setPrintGridlines(boolean show) {
		throw new UnsupportedOperationException();
	}

	public boolean isPrintRowAndColumnHeadings() {
		throw new UnsupportedOperationException();
	}

	public void setPrintRowAndColumnHeadings(boolean show) {
		throw new UnsupportedOperationException();
	}

	public PrintSetup getPrintSetup() {
		throw new UnsupportedOperationException();
	}

	public Header getHeader() {
		throw new UnsupportedOperationException();
	}

	public Footer getFooter() {
		throw new UnsupportedOperationException();
	}

	public void setSelected(boolean value) {
		throw new UnsupportedOperationException();
	}

	public double getMargin(short margin) {
		throw new UnsupportedOperationException();
	}

	public void setMargin(short margin, double size) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Protection state cannot be read or changed; protectSheet throws before doing anything with
	 * the password.
	 */
	public boolean getProtect() {
		throw new UnsupportedOperationException();
	}

	public void protectSheet(String password) {
		throw new UnsupportedOperationException();
	}

	public boolean getScenarioProtect() {
		throw new UnsupportedOperationException();
	}

	public void setZoom(int scale) {
		throw new UnsupportedOperationException();
	}

	public short getTopRow() {
		throw new UnsupportedOperationException();
	}

	public short getLeftCol() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Scrolling, shifting rows or columns and creating freeze or split panes all throw, so the
	 * wrapped sheet's layout and cell positions stay as they were.
	 */
	public void showInPane(int toprow, int leftcol) {
		throw new UnsupportedOperationException();
	}

	public void shiftRows(int startRow, int endRow, int n) {
		throw new UnsupportedOperationException();
	}

	public void shiftRows(int startRow, int endRow, int n, boolean copyRowHeight, boolean resetOriginalRowHeight) {
		throw new UnsupportedOperationException();
	}

	public void shiftColumns(int startColumn, int endColumn, int n) {
		throw new UnsupportedOperationException();
	}

	public void createFreezePane(int colSplit, int rowSplit, int leftmostColumn, int topRow) {
		throw new UnsupportedOperationException();
	}

	public void createFreezePane(int colSplit, int rowSplit) {
		throw new UnsupportedOperationException();
	}

	public void createSplitPane(int xSplitPos, int ySplitPos, int leftmostColumn, int topRow, int activePane) {
		throw new UnsupportedOperationException();
	}

	public PaneInformation getPaneInformation() {
		throw new UnsupportedOperationException();
	}

	public void setDisplayGridlines(boolean show) {
		throw new UnsupportedOperationException();
	}

	public boolean isDisplayGridlines() {
		throw new UnsupportedOperationException();
	}

	public void setDisplayFormulas(boolean show) {
		throw new UnsupportedOperationException();
	}

	public boolean isDisplayFormulas() {
		throw new UnsupportedOperationException();
	}

	public void setDisplayRowColHeadings(boolean show) {
		throw new UnsupportedOperationException();
	}

	public boolean isDisplayRowColHeadings() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Row and column page breaks throw for both queries and changes; getRowBreaks and
	 * getColumnBreaks do not return an empty array.
	 */
	public void setRowBreak(int row) {
		throw new UnsupportedOperationException();
	}

	public boolean isRowBroken(int row) {
		throw new UnsupportedOperationException();
	}

	public void removeRowBreak(int row) {
		throw new UnsupportedOperationException();
	}

	public int[] getRowBreaks() {
		throw new UnsupportedOperationException();
	}

	public int[] getColumnBreaks() {
		throw new UnsupportedOperationException();
	}

	public void setColumnBreak(int column) {
		throw new UnsupportedOperationException();
	}

	public boolean isColumnBroken(int column) {
		throw new UnsupportedOperationException();
	}

	public void removeColumnBreak(int column) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Outline grouping and collapsing are rejected, leaving any existing groups in the wrapped
	 * sheet as they are.
	 */
	public void setColumnGroupCollapsed(int columnNumber, boolean collapsed) {
		throw new UnsupportedOperationException();
	}

	public void groupColumn(int fromColumn, int toColumn) {
		throw new UnsupportedOperationException();
	}

	public void ungroupColumn(int fromColumn, int toColumn) {
		throw new UnsupportedOperationException();
	}

	public void groupRow(int fromRow, int toRow) {
		throw new UnsupportedOperationException();
	}

	public void ungroupRow(int fromRow, int toRow) {
		throw new UnsupportedOperationException();
	}

	public void setRowGroupCollapsed(int row, boolean collapse) {
		throw new UnsupportedOperationException();
	}

	public void setDefaultColumnStyle(int column, CellStyle style) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Auto-sizing throws with or without merged-cell handling, so column widths must be set on the
	 * real sheet.
	 */
	public void autoSizeColumn(int column) {
		throw new UnsupportedOperationException();
	}

	public void autoSizeColumn(int column, boolean useMergedCells) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sheet-level comment and drawing access throws; a single cell's comment is still reachable
	 * through DelegatedCell.getCellComment, which forwards to the wrapped cell.
	 */
	public Comment getCellComment(CellAddress ref) {
		throw new UnsupportedOperationException();
	}

	public Map<CellAddress, ? extends Comment> getCellComments() {
		throw new UnsupportedOperationException();
	}

	public Drawing<?> getDrawingPatriarch() {
		throw new UnsupportedOperationException();
	}

	public Drawing<?> createDrawingPatriarch() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Second working method: returns the constructor's workbook without consulting the wrapped
	 * sheet, so code holding only this sheet can still reach workbook-level services such as
	 * creating cell styles.
	 */
	public Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * The sheet name is not available, so messages or lookups that need it fail before they run.
	 */
	public String getSheetName() {
		throw new UnsupportedOperationException();
	}

	public boolean isSelected() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Array formulas, data validations, auto filters and conditional formatting are unsupported,
	 * so none of these can be read or added here.
	 */
	public CellRange<? extends Cell> setArrayFormula(String formula, CellRangeAddress range) {
		throw new UnsupportedOperationException();
	}

	public CellRange<? extends Cell> removeArrayFormula(Cell cell) {
		throw new UnsupportedOperationException();
	}

	public DataValidationHelper getDataValidationHelper() {
		throw new UnsupportedOperationException();
	}

	public List<? extends DataValidation> getDataValidations() {
		throw new UnsupportedOperationException();
	}

	public void addValidationData(DataValidation dataValidation) {
		throw new UnsupportedOperationException();
	}

	public AutoFilter setAutoFilter(CellRangeAddress range) {
		throw new UnsupportedOperationException();
	}

	public SheetConditionalFormatting getSheetConditionalFormatting() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Repeating print rows and columns throw on read as well as on write.
	 */
	public CellRangeAddress getRepeatingRows() {
		throw new UnsupportedOperationException();
	}

	public CellRangeAddress getRepeatingColumns() {
		throw new UnsupportedOperationException();
	}

	public void setRepeatingRows(CellRangeAddress rowRangeRef) {
		throw new UnsupportedOperationException();
	}

	public void setRepeatingColumns(CellRangeAddress columnRangeRef) {
		throw new UnsupportedOperationException();
	}

	public int getColumnOutlineLevel(int columnIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Hyperlink lookups by position or address throw; a cell's own link remains reachable through
	 * DelegatedCell.getHyperlink.
	 */
	public Hyperlink getHyperlink(int row, int column) {
		throw new UnsupportedOperationException();
	}

	public Hyperlink getHyperlink(CellAddress addr) {
		throw new UnsupportedOperationException();
	}

	public List<? extends Hyperlink> getHyperlinkList() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The active cell can be neither read nor moved here, while DelegatedCell.setAsActiveCell
	 * still forwards to the wrapped cell.
	 */
	public CellAddress getActiveCell() {
		throw new UnsupportedOperationException();
	}

	public void setActiveCell(CellAddress address) {
		throw new UnsupportedOperationException();
	}

}
