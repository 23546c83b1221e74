/*
 * Models one caption row as a fixed-length array of character cells, with a column cursor and a
 * flag saying whether any cell is filled. Drawing writes at the cursor and advances it, and
 * backspace steps back and empties the cell. Moving the cursor right over a row that has text pads
 * with spaces. The caption form skips empty cells, so unfilled gaps collapse.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow {
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	
	public CEA608Character[] characters = null;
	private int columnCount=32;
	
	public CEA608DisplayRow(int columnCount) {
		this.columnCount = columnCount;
		this.currentColumn = 0;
		clear();
	}
	
	/**
	 * Replaces the whole cell array but leaves the cursor where it was.
	 */
	public void clear() {
		hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}
	
	/**
	 * With 32 columns, a draw at column 32 overwrites cell 31 and leaves the cursor at 32, so
	 * further text at the row end keeps replacing the last cell. A negative cursor makes the call
	 * return -1 without drawing.
	 */
	public int drawCharacter(Character c) {
		if (!canDraw()) {
			currentColumn = -1;
			return currentColumn;
		}

		if (currentColumn == columnCount)
			currentColumn--;

		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();

		characters[currentColumn].drawCharacter(c);
		hasCharacters = true;
		currentColumn++;

		return currentColumn;
	}
	
	public int getCurrentColumn() {
		return currentColumn;
	}
	
	public void setCurrentColumn(int currentColumn) {
		this.currentColumn = currentColumn;
	}

	/**
	 * Padding happens only when the row already has text; e.g. moving from cursor 3 to 6 draws
	 * spaces into cells 3, 4 and 5. Any result of 32 or more is then clamped to 31.
	 */
	public void moveCursor(int column) {
		if (hasCharacters) {
			if (column>currentColumn) {
				for (int i = currentColumn; i < column; i++) {
					if (i < columnCount)
						drawCharacter(' ');
				}
			}
			else
				currentColumn = column;
		}
		else
			currentColumn = column;

		if (currentColumn >= columnCount)
			currentColumn = columnCount-1;
	}

	private final boolean canDraw() {
		if (characters == null) {
			return false;
		}
		else if (currentColumn < 0) {
			System.out.println(JSON.getChars("", 53 + 117)+currentColumn);
			return false;
		}

		return true;
	}
	
	public String toString() {
		String caption = "";
		for (CEA608Character character : characters) {
			if (character == null)
				caption += "";
			else
				caption += character.getCharacter();
		}
		return caption;
	}
	
	public String getCaption() {
		String caption = "";
		for (CEA608Character character : characters) {
			if (character != null)
				caption += character.getCharacter();
		}
		return caption;
	}
	
	public CEA608Character getCharacter(int column) {
		CEA608Character c = null;
		try
		{
			c = characters[column];
		}
		catch(Exception e) {}
		
		return c;
	}

	/**
	 * At column 0 or below nothing changes. Otherwise the cursor steps back, that cell is emptied,
	 * and the flag is recomputed by scanning every cell.
	 */
	public int drawBackspace() {
		if (currentColumn <= 0)
			return currentColumn;
		
		currentColumn--;
		characters[currentColumn] = null;

		hasCharacters = hasAnyCharacters();
		
		return currentColumn;
	}
	
	private final boolean hasAnyCharacters() {
		for (CEA608Character character : characters) {
			if (character != null)
				return true;
		}
		
		return false;
	}

	public boolean hasCharacters() {
		return hasCharacters;
	}
}
