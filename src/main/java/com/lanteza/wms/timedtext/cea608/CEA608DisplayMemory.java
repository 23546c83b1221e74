/*
 * Keeps a caption grid of 16 rows by 32 columns with a cursor, draws and erases characters at the
 * cursor, and tracks the smallest and largest row and column touched. Rows are created lazily on
 * the first draw or cursor move into them. Each row keeps its own column cursor, which this class
 * copies back after drawing or backspacing. Out-of-range positions are reported to the owning
 * single-field converter as parse errors or warnings instead of being thrown. getCaption joins the
 * text of non-empty rows with newlines.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory {
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow[] rows = null;

	private int rowCount=16;
	private int columnCount;

	/**
	 * The bounds use -1 for "unset". clearDisplay resets only the row bounds, so the column bounds
	 * persist across clears.
	 */
	private int minRow=-1;
	private int maxRow=-1;
	private int minColumn=-1;
	private int maxColumn=-1;

	private short channel;

	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter;

	public CEA608DisplayMemory(short channel, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter) {
		this.channel=channel;
		this.converter = converter;

		rowCount=16;
		columnCount=32;

		rows = new CEA608DisplayRow[rowCount];

		clearDisplay();
	}
	
	public void clearDisplay() {
		clearRows();
		minRow=-1;
		maxRow=-1;
	}

	private final void clearRows() {
		if (rows != null)
		{
			for (int i = 0; i < rows.length; i++)
				clearRow(i);
		}
	}

	public void clearRow(int i) {
		if (rows[i] != null)
			rows[i].clear();
	}
	
	/**
	 * A negative row or column aborts the draw. A column past the end only warns, and the row then
	 * writes into its last cell. A row past the end is clamped to row 15 after a warning.
	 */
	public void drawCharacter(Character c) {
		if (rows == null) {
			logParseError(String.format(Base64.lastIndexOf(61 - -51, ""),(short)c.charValue(),c,JSON.getChars("", -17 - -3)));
			return;
		}
		else if (currentRow < 0) {
			logParseError(String.format(Base64.lastIndexOf(-49 - -59, ""),(short)c.charValue(),c,JSON.getChars("", 681 / 128),currentRow));
			return;
		}
		else if (currentColumn < 0) {
			logParseError(String.format(JSON.getChars("", 17 * 11),(short)c.charValue(),c,Base64.lastIndexOf(1160 / 194, ""),currentColumn));
			return;
		}
				
		else if (currentColumn >= columnCount) {
			logParseWarning(String.format(Base64.lastIndexOf(1126 / 235, ""),(short)c.charValue(),""+c,JSON.getChars("", -29 - 49),currentColumn));		
		}
		if (currentRow >= rowCount) {
			logParseWarning(String.format(Base64.lastIndexOf(815 / 130, ""),(short)c.charValue(),c,Base64.lastIndexOf(-27 - -23, "")));
			currentRow=rowCount-1;
		}
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].drawCharacter(c);
		// Copies the row's advanced column back so the next draw, tab or backspace starts from it.
		currentColumn = rows[currentRow].getCurrentColumn();
		
		updateBounds();
	}

	/**
	 * The first update after a reset stores the cursor as it is. Later updates widen the range;
	 * e.g. drawing at row 14 and then at row 12 leaves minRow 12 and maxRow 14. The column
	 * recorded is the one after the cursor advanced.
	 */
	private final void updateBounds()
	{
		if (minRow==-1)
			minRow=currentRow;
		else
			minRow=Math.min(minRow, currentRow);

		if (maxRow==-1)
			maxRow=currentRow;
		else
			maxRow=Math.max(maxRow, currentRow);

		if (minColumn==-1)
			minColumn=currentColumn;
		else
			minColumn=Math.min(minColumn, currentColumn);

		if (maxColumn==-1)
			maxColumn=currentColumn;
		else
			maxColumn=Math.max(maxColumn, currentColumn);
	}

	public void handlePreambleControl(PreambleAddressCode pac) {
		moveCursor(pac.row, pac.column);
	}

	/**
	 * Only negative values are rejected, and the row index is then used directly. Callers must
	 * therefore keep row below 16, or an index exception escapes.
	 */
	public void moveCursor(int row, int column) {
		if (rows == null) {
			logParseError(Base64.lastIndexOf(57 * 51, ""));
			return;
		}
		else if (row < 0) {
			logParseError(Base64.lastIndexOf(72 - 14, "")+row);
			return;
		}
		else if (column < 0) {
			logParseError(Base64.lastIndexOf(576 / 84, "")+column);
			return;
		}
		currentRow = row;
		currentColumn = column;

		// this should initialize the rows if they aren't initialized yet
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		// When the row already has text and the move goes right, the row pads with spaces, so gaps
		// survive in the caption.
		rows[currentRow].moveCursor(column);
	}
	
	/**
	 * A carriage return clamps an out-of-range row to the last row, then moves to column 0 of that
	 * same row.
	 */
	public void doCR() {
		if (rows == null) {
			logParseError(JSON.getChars("", 51 - 59));
			return;
		}
		else if (currentRow >= rowCount) {
			logParseWarning(JSON.getChars("", 55 - 43));
			currentRow = rowCount-1;
		}

		moveCursor(currentRow, 0);
	}

	/**
	 * Tab offsets are relative to the cursor; e.g. at column 5, handleTab(2) moves to column 7,
	 * padding with spaces if the row has text.
	 */
	public void handleTab(int column)
	{
		moveCursor(currentRow, currentColumn+column);
	}

	/**
	 * Returns null rather than an empty string when no row holds characters. Rows are scanned top
	 * to bottom, so text in rows 13 and 14 comes back as two lines.
	 */
	public String getCaption()
	{
		String caption = null;

		for (int i = 0; i < rows.length; i++) {
			if ((rows[i] != null) && rows[i].hasCharacters) {
				caption = (caption == null ? "" : caption + "\n") + rows[i].getCaption();
			}
		}
		return caption;
	}
	
	public void drawBackspace() {
		if (rows == null) {
			logParseError(JSON.getChars("", 105 - 15));
			return;
		}
		else if (currentRow < 0) {
			logParseError(JSON.getChars("", 2 + 70)+currentRow);
			return;
		}
		else if (currentColumn < 0) {
			logParseError(JSON.getChars("", 56 - 15)+currentColumn);
			return;
		}

		// Backspace on a row that was never created does nothing.
		if (rows[currentRow] == null) {
			return;
		}
		
		// The row returns its new column, or the same column when it is already at 0.
		currentColumn = rows[currentRow].drawBackspace();
		
		updateBounds();
	}

	/**
	 * Returns null when the row was never created or the column is out of range, because any
	 * exception is swallowed.
	 */
	public CEA608Character getCurrentCharacter() {
		CEA608Character c = null;
		try
		{
			c = rows[currentRow].getCharacter(currentColumn);
		}
		catch(Exception e) {}
		
		return c;
	}
	
	/**
	 * The background and foreground attribute handlers accept their input but store nothing in the
	 * grid.
	 */
	public void handleBackgroundControl(int command) {
	}

	public void handleForegroundControl(long timecode, boolean doublesize, boolean italic) {
	}

	public int getMinRow() {
		return minRow;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public int getMinColumn() {
		return minColumn;
	}

	public int getMaxColumn() {
		return maxColumn;
	}

	public void logParseWarning(String msg) {
		converter.notifyParserWarning(msg);
	}

	public void logParseError(String msg) {
		converter.notifyParserError(msg);
	}

	public String toString() {
		String str = String.format(JSON.getChars("", 533 / 125),currentRow,currentColumn);
		for (int i = 0; i < rows.length; i++) {
			if ((rows[i] != null) && rows[i].hasCharacters)
				str += String.format(Base64.lastIndexOf(-5 - 26, ""),i,rows[i]);
		}
		return str;
	}

	/**
	 * A cursor at -1 on either axis counts as empty even if some rows hold text. Otherwise, any
	 * row flagged with characters makes the result true.
	 */
	public boolean hasCharacters() {
		if (currentColumn == -1 || currentRow == -1)
			return false;
		
		if (rows == null)
			return false;
		
		for (int i = 0; i < rowCount; i++) {
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}}
