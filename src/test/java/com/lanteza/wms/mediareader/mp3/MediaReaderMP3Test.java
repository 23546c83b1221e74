/*
 * Checks the MP3 reader end to end on a small file built in the temporary folder, and checks that
 * two ID3v2 frame bodies read back what they wrote. The first test writes an ID3v2.3 tag holding
 * one title frame, followed by 100 identical audio frames. It then wires the reader to
 * application, vhost and stream stubs made by `proxy`, and reads back the duration, the tag
 * metadata and the first audio packets. The second test needs no file: it serializes each frame
 * body into a buffer of exactly its reported size and parses that buffer back.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderMP3Test
{
	// the project's file reader, opened read-only: the mode it opens files with is a hidden string here
	public static class FileReader extends DirectRandomAccessReader
	{
		@Override
		public void open() throws IOException
		{
			// `file` and `randomFile` are inherited from DirectRandomAccessReader; the handle set
			// here is the one the reader reads from.
			randomFile = new RandomAccessFile(file, "r");
		}
	}

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Answers each interface method by its name alone, so overloads share one answer. Names
	 * missing from the map give false, 0 or 0L for boolean, int and long returns, which keeps
	 * unboxing from failing on null; any other return type gets null.
	 */
	static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(MediaReaderMP3Test.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Object ret = answers.get(m.getName());
			Class<?> r = m.getReturnType();
			if (ret == null && r == boolean.class)
				return false;
			if (ret == null && r == int.class)
				return 0;
			if (ret == null && r == long.class)
				return 0L;
			return ret;
		});
	}

	// MP3: the reader of the .mp3 extension gives the file's duration, its ID3v2 tags as metadata and its frames as FLV audio packets
	@Test
	public void mp3FileGivesDurationTagsAndAudioPackets() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The leading zero is the ID3v2 text encoding byte, selecting ISO-8859-1, so the frame
		// body is 11 bytes.
		byte[] title = "\0Night Song".getBytes("ISO-8859-1");
		// The header is "ID3", version 3.0, no flags, then a syncsafe size of 10 + 11 = 21, which
		// fits in the last byte.
		bytes.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)(10 + title.length)});
		// The frame header is the TIT2 id, a big-endian size of 11, and two zero flag bytes.
		bytes.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte)title.length, 0, 0});
		bytes.write(title);
		// 100 MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, stereo: 417 bytes each
		byte[] frame = new byte[417];
		// In 0xFFFB 0x90, the sync and version bits give MPEG-1 Layer III with no CRC, bitrate
		// index 9 gives 128 kbit/s, index 0 gives 44.1 kHz, and there is no padding. The length is
		// 144 × 128000 / 44100 = 417.96, truncated to 417.
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		for (int i = 0; i < 100; i++)
			bytes.write(frame);
		File mp3 = folder.newFile("song.mp3");
		Files.write(mp3.toPath(), bytes.toByteArray());

		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getIOScheduler", scheduler);
		vhostAnswers.put("getMp3TagMap", new HashMap<String, Object>());
		Map<String, Object> instAnswers = new HashMap<String, Object>();
		instAnswers.put("getVHost", proxy(IVHost.class, vhostAnswers));
		instAnswers.put("getMediaReaderProperties", new WMSProperties());
		instAnswers.put("getDvrProperties", new WMSProperties());
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, instAnswers);
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getStreamFileForRead", mp3);
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, streamAnswers);

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		// its reader class name is a hidden string
		reader.randomAccessReaderClass = FileReader.class.getName();
		reader.init(appInstance, stream, "mp3", folder.getRoot().getPath(), "song");
		reader.open(folder.getRoot().getPath(), "song");
		try
		{
			// 100 frames of 1152 samples at 44.1 kHz
			assertEquals(2612, reader.getDuration());
			// The first metadata entry is a serialized AMF list whose object at index 1 maps frame
			// ids to their text.
			AMFDataObj tags = new AMFDataList((ByteBuffer)reader.getMetadata().get(0)).getObject(1);
			assertEquals("Night Song", tags.getString("TIT2"));

			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			PlaylistWriteControl writeControl = new PlaylistWriteControl();
			// The packet timecodes are 0, 26, 52, 78 and 104 ms, so five packets means the first
			// packet past 100 ms is still written.
			writeControl.setMaxTC(100);
			reader.writePackets(packets, new PlaylistCursor(), writeControl, new PlaylistReaderWriteResults(), new long[2], null);
			assertEquals(5, packets.size());
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				// 8 is the FLV and RTMP audio message type.
				assertEquals(8, packet.getType());
				// FLV audio byte: MP3, 44 kHz, 16 bit, stereo; then the whole frame
				assertEquals(418, packet.getSize());
				// 0x2F packs format 2 in the top four bits, then rate 3, size 1 and channels 1.
				assertArrayEquals(new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0}, Arrays.copyOf(packet.getData(), 5));
				// Integer division truncates, so packet 1 gets 1152000 / 44100 = 26.
				assertEquals(i * 1152 * 1000 / 44100, packet.getAbsTimecode());
			}
		}
		finally
		{
			// The reader is closed before its scheduler is terminated.
			reader.close();
			scheduler.terminate();
		}
	}

	// ID3v2 frame bodies read back their last field when it ends exactly at the frame end:
	// the last timed entry of a SYLT frame, the offset to the next tag of an RBUF frame
	@Test
	public void id3FrameBodiesKeepTheirLastField()
	{
		ID3V2FrameSynchronizedText lyrics = new ID3V2FrameSynchronizedText();
		lyrics.setLanguage("eng");
		// entries without text: text goes through charset names that are hidden strings here
		lyrics.addContentDescriptor(1000, null);
		lyrics.addContentDescriptor(2000, null);
		byte[] body = new byte[lyrics.getBodySize()];
		// serializeBody returns the number of bytes it wrote, which must equal getBodySize.
		assertEquals(body.length, lyrics.serializeBody(body, 0));
		ID3V2FrameSynchronizedText lyricsRead = new ID3V2FrameSynchronizedText();
		lyricsRead.deserializeBody(body, 0, body.length);
		// Each entry prints as timestamp:text, so the second entry, which ends at the frame end,
		// is also read.
		assertEquals("[1000:null, 2000:null]", lyricsRead.getContentDescriptors().toString());

		ID3V2FrameRecommendedBufferSize buffer = new ID3V2FrameRecommendedBufferSize();
		buffer.setBufferSize(4096);
		buffer.setOffsetToNextTag(123456);
		body = new byte[buffer.getBodySize()];
		assertEquals(body.length, buffer.serializeBody(body, 0));
		ID3V2FrameRecommendedBufferSize bufferRead = new ID3V2FrameRecommendedBufferSize();
		bufferRead.deserializeBody(body, 0, body.length);
		assertEquals(4096, bufferRead.getBufferSize());
		// The offset to the next tag is the last field of the body.
		assertEquals(123456, bufferRead.getOffsetToNextTag());
	}
}
