/*
 * Represents an inclusive span of int indexes, where a negative start marks an empty range, and
 * can intersect two spans.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IndexRange
{
	private static final Class<IndexRange> loggerClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}

	/**
	 * Both ends are inclusive, and an empty range contains nothing.
	 */
	public boolean isInRange(int foo)
	{
		if (isEmpty())
			return false;

		if((foo < startIndex) || (foo > endIndex))
			return false;
		
		return true;
	}
	
	public IndexRange(int foo, int bar)
	{
		startIndex = foo;
		// An end below the start is raised to the start, so (5, 2) becomes the one-element range
		// 5..5.
		if (bar < foo)
			bar = foo;
		endIndex = bar;
	}
	
	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1.isEmpty() || range2.isEmpty())
			return new IndexRange();

		int r1start = range1.getStartIndex();
		int r1end = range1.getEndIndex();
		
		int r2start = range2.getStartIndex();
		int r2end = range2.getEndIndex();
		
		// The overlap runs from the larger start to the smaller end: 2..8 and 5..12 give 5..8, and
		// disjoint ranges give an empty range.
		int min = Math.max(r1start, r2start);
		int max = Math.min(r1end, r2end);
		if (min > max)
			return new IndexRange();

		return new IndexRange(min, max);
	}

	public boolean isEmpty()
	{
		if (startIndex < 0 || startIndex > endIndex)
			return true;
		return false;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(70 + 90, ""),JSON.getChars("", 28 + 94),startIndex,endIndex);
	}
}
