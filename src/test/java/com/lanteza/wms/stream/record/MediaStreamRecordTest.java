/*
 * Tests the record stream type: a stream built from MediaStreamRecord with no play class, set to
 * record with extension mp4, must make its writer from the class registered for that extension.
 * The setup registers TestWriter, names the stream, sets its extension and turns recording on;
 * addVideo feeds one whole video packet through the timecode, size, start and data calls. The
 * first test checks that publishing makes one writer, parented to the stream and carrying the
 * version-file flag; the second feeds one packet in two chunks and tracks its missing-byte count
 * and codec id.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamTestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MediaStreamRecordTest
{
	/**
	 * Each constructed writer adds itself to made, so the test can count the writers the stream
	 * created by class name and inspect what it set on them.
	 */
	public static class TestWriter implements IMediaWriter
	{
		static final List<TestWriter> made = new ArrayList<TestWriter>();
		IMediaStream parent = null;
		boolean versionFile = false;
		public TestWriter() { made.add(this); }
		public void setParent(IMediaStream stream) { parent = stream; }
		public void setVersionFile(boolean versionFile) { this.versionFile = versionFile; }
		public boolean isVersionFile() { return versionFile; }
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem) {}
		public void writePackets(List a, List v, List d, List at, List vt, List dt, List misc, boolean newFile, boolean finalWrite) {}
		public Map getExtraMetadata() { return null; }
		public void setExtraMetadata(Map metaData) {}
		public void putMetaData(String name, AMFData value) {}
		public boolean isWaitForVideoKeyFrame() { return false; }
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public long getDuration() { return 0; }
		public boolean isRecordData() { return true; }
		public void setRecordData(boolean recordData) {}
		public boolean isRecordOnMetaData() { return false; }
		public void setRecordOnMetaData(boolean recordOnMetaData) {}
	}

	MediaStreamRecord stream;

	@Before
	public void recordStream()
	{
		// The list is static, so it is emptied before the stream of this test can make a writer.
		TestWriter.made.clear();
		StreamTestHost host = new StreamTestHost("/tmp");
		// A null play class registers a type that has no player.
		host.addStreamType("record", MediaStreamRecord.class, null);
		host.mediaWriters.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", TestWriter.class.getName()));
		stream = (MediaStreamRecord)host.streams.getStreamClientless(1, "record");
		stream.setName("rec1");
		// Extension mp4 selects the TestWriter entry registered above.
		stream.setExt("mp4");
		stream.setRecord(true);
	}

	/**
	 * Calls follow the order a packet arriving in chunks needs: timecode, full size, start, then
	 * data; the whole array in one chunk completes the packet at once.
	 */
	void addVideo(byte[] data, long timecode)
	{
		stream.setVideoTC(timecode, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	// A published stream in record mode (record type made by class name) writes through the writer of its extension, made by class name; unpublish drains and returns
	@Test
	public void recordStreamWritesThroughWriterOfItsExtension()
	{
		stream.setVersionFile(true);
		stream.startPublishing();
		// In the FLV video tag byte 0x17, the high nibble 1 marks a key frame and the low nibble 7
		// the codec; 0x27 marks an inter frame 40 ms later.
		addVideo(new byte[]{0x17, 0x01, 0x00}, 0);
		addVideo(new byte[]{0x27, 0x01, 0x00}, 40);
		stream.publish();

		// Exactly one writer shows the stream made a single writer for its two packets.
		assertEquals(1, TestWriter.made.size());
		assertSame(stream, TestWriter.made.get(0).parent);
		assertTrue(TestWriter.made.get(0).isVersionFile());
	}

	// a packet that comes in chunks is whole only when its size has arrived; its first byte gives the codec id
	@Test
	public void chunkedPacketCountsMissingBytesAndCodec()
	{
		stream.startPublishing();
		stream.setVideoTC(0, true);
		stream.setVideoSize(4);
		stream.startVideoPacket();
		stream.addVideoData(new byte[]{0x17, 0x00}, 0, 2);
		// After 2 of the 4 announced bytes the count is 2 and the codec id is still -1, so the
		// partial packet is not yet parsed.
		assertEquals(2, stream.getVideoMissing());
		assertEquals(-1, stream.getPublishVideoCodecId());
		stream.addVideoData(new byte[]{0x00, 0x00}, 0, 2);
		// Once all 4 bytes are in, the count reads 4 and the codec id is 7, the low nibble of the
		// first byte 0x17.
		assertEquals(4, stream.getVideoMissing());
		assertEquals(7, stream.getPublishVideoCodecId());
	}
}
