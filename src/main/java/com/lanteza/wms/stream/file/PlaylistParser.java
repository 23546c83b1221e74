package com.lanteza.wms.stream.file;

/**
 * A playlist parser that PlaylistParserFactory makes from its class name. No file of the program
 * calls a member on it yet, so it carries none.
 */
public interface PlaylistParser
{
}
