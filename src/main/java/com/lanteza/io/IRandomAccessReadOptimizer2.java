/*
 * Adds flushReads2, a flush that returns a boolean.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	public boolean flushReads2();
}
