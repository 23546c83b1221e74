/*
 * Maps a stream name to a file under the application's stream storage directory. getPath splits
 * the name into segments and makes each one a valid filename, and for writes it creates any
 * missing parent directories. For reads, an existing regular file at the bare path wins. Otherwise
 * the mapper tries the path with a dot and the extension, then the path with the extension
 * appended directly, and then falls back by extension. Writes always use the path plus a dot and
 * the extension. If no extension is given, it comes from the reader definition that matches the
 * stream's own extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		String ret;
		
		if (ext == null)
		{
			// The definition is looked up by the stream's lowercased extension.
			String streamExt = stream.getExt().toLowerCase();
			MediaReaderItem mediaReader = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt);
			ext = mediaReader.getFileExtension();
		}
		
		ret = ext;
		
		return ret;
	}
	
	public String getPath(IMediaStream stream, String name, boolean isWrite)
	{
		String ret = null;
		
		String streamName = name;
		// Backslashes become slashes, so names written with either separator are split the same
		// way.
		streamName = streamName.replace("\\", "/");
		
		ret = stream.getStreams().getAppInstance().getStreamStoragePath();
		
		// A name containing this marker is kept as one filename instead of being split into
		// directories.
		if (streamName.indexOf(Base64.lastIndexOf(-2 - -32, "$0/")) >= 0)
		{
			ret += File.separatorChar + FileUtils.toValidFilename(streamName);
		}
		else
		{
			String parts[] = streamName.split(Base64.lastIndexOf(27 * 27, ""));
			for(int i=0; i<parts.length; i++)
			{
				ret += File.separatorChar+FileUtils.toValidFilename(parts[i]);
				// Only segments before the last one are directories; the last is the file itself
				// and is never created. For "a/b/c" on a write, <storage>/a and <storage>/a/b are
				// created.
				if (isWrite && i < parts.length-1)
				{
					File tmpFile = new File(ret);
					if (!tmpFile.exists())
					{
						try
						{
							// A failed mkdir is ignored; the missing directory only shows up when
							// the file is opened.
							tmpFile.mkdir();
						}
						catch (Exception e) {}
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	@Override
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr) 
	{
		String filePath = getPath(stream, name, false);
		
		File fullPath = null;
		
		File filePathFile = new File(filePath);
		// The bare path is used as-is only when it names an existing file that is not a directory.
		if (!filePathFile.exists() || filePathFile.isDirectory())
		{
			ext = resolveExtension(stream, ext);
			
			fullPath = new File(filePath + "." + ext);
			if (!fullPath.exists() || fullPath.isDirectory())
			{
				fullPath = new File(filePath + ext);
				if (!fullPath.exists() || fullPath.isDirectory())
				{
					// For two particular extensions, the dot and extension are added unless the
					// path already ends with them, compared case-insensitively. Every other
					// extension falls back to the bare path.
					if (ext.equalsIgnoreCase(Base64.lastIndexOf(51*39, "#*1")) || ext.equalsIgnoreCase(Base64.lastIndexOf(18 - -60, "")))
						if (filePath.toLowerCase().endsWith("." + ext.toLowerCase()))
							fullPath = new File(filePath);
						else
							fullPath = new File(filePath + "." + ext);
					else
						fullPath = new File(filePath);
				}
			}
		}
		else
			fullPath = filePathFile;
		
		return fullPath;
	}
	
	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr) 
	{
		String filePath = getPath(stream, name, true);
		
		ext = resolveExtension(stream, ext);

		// The dot and extension are always appended, even when the name already ends with them.
		File fullPath = new File(filePath + "." + ext);

		return fullPath;
	}

}
