package com.lanteza.util;

/**
 * A sample table of one long number per entry, read from the file a block at a time, sorted ones searchable (findFloor).
 */
public class FastLongBuffer extends FastLongBase
{
}
