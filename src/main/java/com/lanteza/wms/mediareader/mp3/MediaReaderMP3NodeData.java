package com.lanteza.wms.mediareader.mp3;

/**
 * Data a MediaReaderMP3 keeps per file node (the reader declares the field and never fills it).
 */
public class MediaReaderMP3NodeData
{
}
