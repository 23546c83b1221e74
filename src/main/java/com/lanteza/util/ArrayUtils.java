/*
 * Treats a null array like an empty one, so callers can test or measure an array without checking
 * for null first.
 */
package com.lanteza.util;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils
{
	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static <T> boolean isEmpty(T[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static <T> int getLength(T[] array)
	{
		return array == null ? 0 : array.length;
	}
}
