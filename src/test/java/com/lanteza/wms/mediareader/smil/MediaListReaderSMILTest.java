package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaListReaderSMILTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// SMIL: the list reader of the .smil extension opens the list file through the file reader and names the media list after it.
	// The XPath expressions and attribute names that read the renditions are hidden strings here, so the list's renditions aren't checked.
	@Test
	public void smilFileIsOpenedAsMediaList() throws Exception
	{
		File smil = folder.newFile("list.smil");
		Files.write(smil.toPath(), ("<smil><body><switch>"
			+ "<video src=\"mp4:clip_500.mp4\" system-bitrate=\"500000\" width=\"640\" height=\"360\"/>"
			+ "<video src=\"mp4:clip_1000.mp4\" system-bitrate=\"1000000\" width=\"1280\" height=\"720\"/>"
			+ "</switch></body></smil>").getBytes(StandardCharsets.UTF_8));
		// Any call with a primitive return type gets null and throws NullPointerException. The
		// stub holds only while the list reader calls no such method on the application instance.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IApplicationInstance.class},
			(p, m, a) -> m.getReturnType() == WMSProperties.class ? new WMSProperties() : m.getName().equals("getContextStr") ? "vod/_definst_" : null);
		// The stream names the SMIL file for reading and answers booleans with false. Any other
		// primitive return would throw as above.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaStream.class},
			(p, m, a) -> m.getName().equals("getStreamFileForRead") ? smil : m.getReturnType() == boolean.class ? (Object)false : null);

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		readers.getMediaReaderDefs().put("smil", item);
		// The factory builds the class of the "smil" definition from the list.
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, readers, "smil");
		// the reader class it opens files with is a hidden string
		((MediaListReaderSMIL)reader).randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		reader.init(appInstance, stream, "smil", folder.getRoot().getPath(), "list", null);
		reader.open(folder.getRoot().getPath(), "list");
		try
		{
			assertTrue(reader.isOpen());
			// The path is the absolute path of the file the stream returned for reading.
			assertEquals(smil.getAbsolutePath(), ((MediaListReaderSMIL)reader).getPath());
			// The list takes the stream name, not the file name with its extension.
			assertEquals("list", reader.getMediaList().getName());
		}
		finally
		{
			reader.close();
		}
		// After close the reader reports itself closed.
		assertTrue(!reader.isOpen());
	}
}
