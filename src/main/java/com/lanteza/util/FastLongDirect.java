package com.lanteza.util;

/**
 * A sample table of one long number per entry, held in memory, sorted ones searchable (findFloor).
 */
public class FastLongDirect extends FastLongBase
{
}
