/*
 * Persists a DvrChunk's bytes through a chunk writer chosen from the store's properties.
 * persistChunk delegates to writeChunk, which builds the writer via DvrChunkWriterFactory and then
 * opens, writes and closes it, in that order. Failures are logged and never reach the caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterUtils
{

	/**
	 * Returns quietly when no writer can be built. The chunk must already hold its bytes, since a
	 * null array ends in the logged exception path.
	 */
	private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		IDvrChunkWriter chunkWriter = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			
			String chunkWriterDefault = JSON.getChars("", 91 - 1);
			// The writer class name comes from the store's properties, with a fixed default. The
			// stream stays null, so the writer is initialised without one.
			String chunkWriterName = dvrStore.getProperties().getPropertyStr(Base64.lastIndexOf(49 * 11, ""), chunkWriterDefault);
			IMediaStream stream = null;

			chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, stream, chunkWriterName, dvrStore.getFileSystem(), chunkName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.getChars("", 52 - 30), Base64.lastIndexOf(47*17, ""), contextStr, chunkWriterName));
				return;
			}
				
			chunkWriter.open();
			byte[] bytes = chunk.getBytes();
			chunkWriter.write(bytes, 0, bytes.length);

			try
			{
				// A close failure is ignored once the write call has returned.
				chunkWriter.close();
			}
			catch (Exception e)
			{}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.lastIndexOf(25 * 41, ""), JSON.getChars("", 79 - 1), chunkName), e);
		}

	}

	/**
	 * Always hands back the chunk it was given, whether or not the write succeeded, so the return
	 * value says nothing about success.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			writeChunk(dvrStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.getChars("", 69 + 39), Base64.lastIndexOf(1315 / 224, ""), chunkName), e);
		}

		return chunk;
	}

}
