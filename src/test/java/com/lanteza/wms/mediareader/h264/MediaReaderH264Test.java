package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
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

// MP4 box types and their text are hidden strings here, so QTUtils parses no file: these tests go on where
// MediaReaderH264.open goes on after the parse, with a container whose tracks hold the sample tables.
public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Answers by method name and ignores arguments. Proxy turns a null return for a primitive type
	 * into a NullPointerException, so booleans, ints and longs get defaults. WMSProperties getters
	 * get a fresh empty set.
	 */
	static Object proxy(Class<?> type, Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(MediaReaderH264Test.class.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			Object ret = answers.get(m.getName());
			Class<?> r = m.getReturnType();
			if (ret == null && r == WMSProperties.class)
				return new WMSProperties();
			if (ret == null && r == boolean.class)
				return false;
			if (ret == null && r == int.class)
				return 0;
			if (ret == null && r == long.class)
				return 0L;
			return ret;
		});
	}

	/**
	 * Values are written big-endian, 4 bytes each. entrySize is bytes per row: 8 for stts rows
	 * (count, delta), 12 for stsc rows (first chunk, samples per chunk, description).
	 */
	static FastIntDirect ints(int entrySize, int... values)
	{
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			bytes.putInt(v);
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(bytes.array());
		return table;
	}

	/**
	 * Chunk offsets and sync sample numbers are stored as 32-bit values, one per 4-byte entry.
	 */
	static FastLongDirect longs(int... values)
	{
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			bytes.putInt(v);
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(bytes.array());
		return table;
	}

	// a track of one chunk at the offset given, holding all its samples of 100 bytes, each lasting delta
	static QTAtomtrak track(String minfType, long timescale, int samples, int delta, int offset, FastLongDirect syncSamples)
	{
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.addDataType("avc1");
		stbl.setTimeToSample(ints(8, samples, delta));
		// One stsc row gives chunk 1 and on all the samples with description 1, so every sample
		// sits in the single chunk at offset.
		stbl.setSampleToChunk(ints(12, 1, samples, 1));
		// A fixed sample size stands in for a per-sample size table.
		stbl.setSampleSize(100);
		stbl.setChunkOffsets(longs(offset));
		stbl.setSyncSamples(syncSamples);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setMinfType(minfType);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setDuration((long)samples * delta);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Puts the tracks into a moov that becomes the reader's container. Returns a cursor over the
	 * first video, audio and data track.
	 */
	static H264Cursor opened(MediaReaderH264 reader, QTAtomtrak... tracks)
	{
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		for (QTAtomtrak track : tracks)
			moov.addTrak(track);
		reader.container = new QTMediaContainer("file", 0, 0, 0);
		reader.container.setMoovAtom(moov);
		return new H264Cursor(moov.getVideoTrack(0), moov.getAudioTrack(0), moov.getDataTrack(0));
	}

	// MP4: the reader of the .mp4 extension plays from a seek point: the key frame before 5 s (4 s), its samples read from the file as FLV video packets
	@Test
	public void playFromSeekSendsSamplesFromKeyFrame() throws Exception
	{
		// 10 s of 25 fps video at 90 kHz, a key frame every 2 s; sample i is 100 bytes of value i
		byte[] samples = new byte[250 * 100];
		// Sample i is filled with byte value i, so a packet's payload shows which sample it came
		// from.
		for (int i = 0; i < 250; i++)
			Arrays.fill(samples, i * 100, i * 100 + 100, (byte)i);
		File mp4 = folder.newFile("clip.mp4");
		Files.write(mp4.toPath(), samples);

		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getIOScheduler", scheduler);
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, Map.of("getVHost", proxy(IVHost.class, vhostAnswers)));
		Map<String, Object> streamAnswers = new HashMap<String, Object>();
		streamAnswers.put("getStreams", new MediaStreamMap(appInstance));
		streamAnswers.put("getStreamFileForRead", mp4);
		streamAnswers.put("isReceiveVideo", true);
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, streamAnswers);
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MediaReaderH264.class.getName()));
		MediaReaderH264 reader = (MediaReaderH264)MediaReaderFactory.getInstance(appInstance, readers, "mp4");
		reader.randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		reader.init(appInstance, stream, "mp4", folder.getRoot().getPath(), "clip");
		reader.open(folder.getRoot().getPath(), "clip");
		try
		{
			// Sync sample numbers are 1-based and 50 apart. At 3600 / 90000 s = 40 ms a sample,
			// that is a key frame every 2 s.
			reader.cursor = opened(reader, track(QTAtommoov.MINFTYPES_VIDEO[0], 90000, 250, 3600, 0, longs(1, 51, 101, 151, 201)));

			// 5000 ms is sample index 125. The key frame before it is sample 101 (index 100), and
			// 100 × 40 = 4000 ms.
			PlaylistSeekResult seek = reader.seek(5000, 1);
			assertEquals(4000, seek.getResultVideoTimecode());
			reader.setStreamPosition(seek.getVideoStreamPos());
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			PlaylistWriteControl writeControl = new PlaylistWriteControl();
			// Samples at 4000, 4040 and 4080 ms fit under 4100. The next, at 4120, does not, which
			// leaves 3 packets.
			writeControl.setMaxTC(4100);
			reader.writePackets(packets, new PlaylistCursor(), writeControl, new PlaylistReaderWriteResults(), new long[8], null);

			assertEquals(3, packets.size());
			for (int i = 0; i < 3; i++)
			{
				AMFPacket packet = packets.get(i);
				assertEquals(9, packet.getType());
				// Each packet is one sample later, 40 ms apart.
				assertEquals(4000 + 40 * i, packet.getAbsTimecode());
				// 5 bytes of FLV video header plus the 100-byte sample.
				assertEquals(105, packet.getSize());
				// FLV video header: key or inter frame of H.264, a NAL unit, no composition offset; then the sample
				assertArrayEquals(new byte[]{(byte)(i == 0 ? 0x17 : 0x27), 1, 0, 0, 0, (byte)(100 + i), (byte)(100 + i)}, Arrays.copyOf(packet.getData(), 7));
			}
		}
		finally
		{
			reader.close();
			scheduler.terminate();
		}
	}

	// with audio, play starts at the key frame and the first audio frame at or after it; the plain position stays at the time asked for
	@Test
	public void seekAlignsAudioToTheKeyFrame()
	{
		MediaReaderH264 reader = new MediaReaderH264();
		// No tracks are passed here: this only gives the reader a container, and the cursor is set
		// on the next line.
		opened(reader);
		// the video above and 10 s of AAC frames, 1024 samples each at 44.1 kHz
		reader.cursor = new H264Cursor(track(null, 90000, 250, 3600, 0, longs(1, 51, 101, 151, 201)), track(null, 44100, 431, 1024, 25000, null), null);

		// An AAC frame lasts 1024 / 44100 s ≈ 23.2 ms. 4000 ms is sample 176400, which is frame
		// 172.27, so frame 173 is the first at or after the key frame. The audio chunk at 25000
		// lies right after 250 video samples of 100 bytes.
		PlaylistSeekResult result = reader.seek(5000, 1);

		H264StreamPosition start = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(100, start.getVideoSample());
		assertEquals(173, start.getAudioSample());
		assertEquals(4000, result.getResultVideoTimecode());
		H264StreamPosition exact = (H264StreamPosition)result.getStreamPos();
		// The exact position is 5000 / 40 = sample 125, not the key frame.
		assertEquals(125, exact.getVideoSample());
		assertEquals(5000, result.getResultTimecode());
	}
}
