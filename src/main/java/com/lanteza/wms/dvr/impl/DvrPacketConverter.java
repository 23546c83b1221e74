/*
 * Turns a DVR packet holder, either one AMF packet or a group of them, into a stored DvrChunk
 * whose bytes are a fragmented-MP4 header followed by the raw media payload. Each create method
 * converts the holder's packets to smooth streaming media packets and copies timing and codec info
 * into the chunk. It then computes a bitrate from the payload size, copies any encryption entries,
 * builds a moof/mdat header through DvrChunkCreator and appends the packet fragments after it.
 * Metadata chunks instead wrap one AMF packet in a moof written by DvrOnMetadataChunkWriter.
 * Millisecond times become 100-nanosecond timecodes by multiplying by 10000.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so every result depends only on the arguments of the call.
 */
public class DvrPacketConverter implements IDvrPacketConverter {

	/**
	 * Audio path; it matches the video and data paths except that the holder's codec info is cast
	 * to MediaCodecInfoAudio, so an audio chunk needs audio codec info in the holder.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli,
			DvrPacketHolder packetHolder) {

		DvrChunk dvrChunk = new DvrChunk();

		// buildFragmentHeader repeats this conversion on the same holder for its own list, so
		// header and payload see the packets in the same order.
		List<DvrMediaPacket> mediaPackets = collectMediaPackets(packetHolder);

		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		dvrChunk.setDvrStart(startDvrTime);
		dvrChunk.setDuration(storageDurationMilli);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());

		int bitrate = computeBitrate(storageDurationMilli, mediaPackets);
		dvrChunk.setBitrate(bitrate);

		// A new holder is filled instead of reusing the source, so the chunk gets its own list; a
		// null or empty source leaves it empty.
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptsSrc = packetHolder.getEncryptions();
		if (encryptsSrc != null && !CollectionUtils.isEmpty(encryptsSrc.getEncrypts())) {
			for (IDvrEncryptionInfo encrypt : encryptsSrc.getEncrypts()) {
				encrypts.addEncryption(encrypt);
			}
		}

		dvrChunk.setEncrypts(encrypts);

		// The header is built after the bitrate because that bitrate is passed into the DVR chunk
		// header atom.
		DvrChunkHeader chunkHeader = buildFragmentHeader(startDvrTime, sequenceNumber, storageDurationMilli, bitrate,
				packetHolder);

		dvrChunk.setBytes(toChunkBytes(mediaPackets, chunkHeader));

		return dvrChunk;
	}

	/**
	 * Puts the header fragment first, then every fragment of every packet in list order, and
	 * flattens them into one array.
	 */
	private final byte[] toChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader) {
		PacketFragmentList packetFragments = new PacketFragmentList();

		packetFragments.addPacketFragment(chunkHeader.getHeaderData());

		for (DvrMediaPacket mediaPacket : mediaPackets) {
			List<IPacketFragment> fragments = mediaPacket.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment fragment : fragments) {
				packetFragments.addPacketFragment(fragment);
			}
		}

		return packetFragments.toByteArray();
	}

	/**
	 * Same steps as the audio path, but the codec info is cast to MediaCodecInfoVideo.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli,
			DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = collectMediaPackets(packetHolder);

		DvrChunk dvrChunk = new DvrChunk();

		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		dvrChunk.setDvrStart(startDvrTime);
		dvrChunk.setDuration(storageDurationMilli);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());

		int bitrate = computeBitrate(storageDurationMilli, mediaPackets);
		dvrChunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptsSrc = packetHolder.getEncryptions();
		if (encryptsSrc != null && !CollectionUtils.isEmpty(encryptsSrc.getEncrypts())) {
			for (IDvrEncryptionInfo encrypt : encryptsSrc.getEncrypts()) {
				encrypts.addEncryption(encrypt);
			}
		}

		dvrChunk.setEncrypts(encrypts);

		DvrChunkHeader chunkHeader = buildFragmentHeader(startDvrTime, sequenceNumber, storageDurationMilli, bitrate,
				packetHolder);

		dvrChunk.setBytes(toChunkBytes(mediaPackets, chunkHeader));

		return dvrChunk;

	}

	/**
	 * Writes into one buffer sized by DvrChunkCreator.getFragmentSize: a moof holding the DVR
	 * chunk header and codec info UUID atoms, mfhd, and a traf with tfhd, trun, sdtp and a UUID
	 * atom, then the mdat start and stop. The payload bytes are added later by toChunkBytes. Any
	 * exception is logged and null is returned.
	 */
	private final DvrChunkHeader buildFragmentHeader(long fragmentStartDvrTime, int fragmentSequenceNumber,
			int storageDurationMilli, int computedBitrate, DvrPacketHolder packetHolder)

	{
		DvrChunkHeader smoothFragmentHeader = null;

		try {
			List<DvrMediaPacket> mediaPackets = collectMediaPackets(packetHolder);

			List<IMP4MediaPacket> mp4Packets = new ArrayList<IMP4MediaPacket>(mediaPackets.size());

			for (DvrMediaPacket mediaPacket : mediaPackets) {
				mp4Packets.add(mediaPacket.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mp4Media = new MP4FragmentWriterMedia();
			mp4Media.packets = mp4Packets;

			//
			// The DVR times are in milliseconds so we need to convert to
			// the smooth streaming timecodes that are in 100's of nano seconds
			//

			long storageDurationNano = storageDurationMilli * 10000;
			// Example: a 2000 ms duration gives 20,000,000 units of 100 ns, and a DVR start of
			// 5000 ms gives 50,000,000.
			long startTimecodeNano = fragmentStartDvrTime * 10000;

			// get(0) requires at least one packet; a group with no child holders throws here,
			// lands in the catch and yields a null header.
			mp4Media.lastTimecode = mp4Packets.get(0).getTimecode() + storageDurationNano;
			mp4Media.timescaleAdjust = 1;
			mp4Media.sequenceNumber = fragmentSequenceNumber;

			mp4Media.startTimecode = startTimecodeNano;
			// With the 2000 ms example, duration is 20,000,000.
			mp4Media.duration = (int) storageDurationNano;

			IMediaCodecInfo mediaCodecInfo = packetHolder.getCodecInfo();

			// Both sizes are worked out before writing because the buffer is allocated once at its
			// final length, and each write returns the next free position.
			int fragmentSize = DvrChunkCreator.getFragmentSize(mp4Media, packetHolder, false);
			int mdatSize = DvrChunkCreator.getMediaSize(mp4Media);

			byte[] bytes = new byte[fragmentSize];

			int pos = 0;

			// The call order below sets the box nesting (moof containing traf, then mdat), so
			// reordering calls would misplace the bytes.
			pos = DvrChunkCreator.writeStartMOOF(bytes, pos, mp4Context);

			int codec = packetHolder.getCodec();

			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(bytes, pos, mp4Context, packetHolder,

					fragmentStartDvrTime, storageDurationMilli, computedBitrate);

			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(bytes, pos, mp4Context, mediaCodecInfo,
					packetHolder.getType(), codec);

			pos = DvrChunkCreator.writeAtomMFHD(bytes, pos, mp4Context, mp4Media);

			pos = DvrChunkCreator.writeStartTRAF(bytes, pos, mp4Context);

			pos = DvrChunkCreator.writeAtomTFHD(bytes, pos, mp4Context, mp4Media);

			pos = DvrChunkCreator.writeAtomTRUN(bytes, pos, mp4Context, mp4Media);

			pos = DvrChunkCreator.writeAtomSDTP(bytes, pos, mp4Context, mp4Media);

			pos = DvrChunkCreator.writeAtomUUID(bytes, pos, mp4Context, mp4Media);

			pos = DvrChunkCreator.writeStopTRAF(bytes, pos, mp4Context);

			pos = DvrChunkCreator.writeStopMOOF(bytes, pos, mp4Context);

			pos = DvrChunkCreator.writeStartMDAT(bytes, pos, mp4Context);

			pos = DvrChunkCreator.writeStopMDAT(bytes, pos, mp4Context, mdatSize);

			smoothFragmentHeader = new DvrChunkHeader();

			smoothFragmentHeader.setHeaderData(new PacketFragment(bytes, 0, fragmentSize));

		}

		catch (Exception e) {
			// Failures are logged under DvrPacketHandler's logger, not this class's.
			Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 131), e);
		}

		return smoothFragmentHeader;

	}

	/**
	 * Builds a moof with only the metadata UUID atom and no mdat, sized by
	 * DvrOnMetadataChunkWriter.getFragmentSize; returns null after logging on any exception.
	 */
	private final DvrChunkHeader buildMetadataHeader(long fragmentStartDvrTime, long packetTimecode, AMFPacket metaPacket)

	{
		DvrChunkHeader smoothFragmentHeader = null;

		try {

			MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();

			int fragmentSize = DvrOnMetadataChunkWriter.getFragmentSize(metaPacket);

			byte[] bytes = new byte[fragmentSize];

			int pos = 0;

			pos = DvrOnMetadataChunkWriter.writeStartMOOF(bytes, pos, mp4Context);

			pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(bytes, pos, mp4Context, metaPacket);

			pos = DvrOnMetadataChunkWriter.writeStopMOOF(bytes, pos, mp4Context);

			smoothFragmentHeader = new DvrChunkHeader();

			smoothFragmentHeader.setHeaderData(new PacketFragment(bytes, 0, fragmentSize));

		}

		catch (Exception e) {
			Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
			WMSLoggerFactory.getLogger(logClass).error(JSON.getChars("", 4), e);
		}

		return smoothFragmentHeader;

	}

	/**
	 * A group yields one entry per child holder in order, and null or empty children yield an
	 * empty list; a single holder yields a one-element list. Entries can be null when
	 * toMediaPacket rejects a holder.
	 */
	private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder packetHolder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();
		if (packetHolder.isGroup()) {
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null && !holders.isEmpty()) {
				for (DvrPacketHolder holder : holders) {
					mediaPackets.add(toMediaPacket(holder));
				}
			}
		} else {
			mediaPackets.add(toMediaPacket(packetHolder));
		}
		return mediaPackets;
	}

	/**
	 * Returns null for a group holder or a packet type convertPacket does not handle; otherwise
	 * wraps the converted packet and stamps the holder's 90 kHz timecode.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder) {
		DvrMediaPacket dvrMediaPacket = null;

		if (!holder.isGroup()) {
			AMFPacket packet = holder.getPacket();
			SmoothStreamingMediaPacket smoothPacket = convertPacket(packet);

			long timecode90 = holder.getPacketTimecode90();

			if (smoothPacket != null) {
				dvrMediaPacket = new DvrMediaPacket(smoothPacket);
				dvrMediaPacket.setTimecode90(timecode90);
			}
		}

		return dvrMediaPacket;
	}

	/**
	 * Uses the FLV tag types 9 (video), 8 (audio) and 18 (script data), and reads codec and frame
	 * type from the first body byte.
	 */
	private final SmoothStreamingMediaPacket convertPacket(AMFPacket amfPacket) {
		SmoothStreamingMediaPacket smoothPacket = null;

		int type = amfPacket.getType();

		int size = amfPacket.getSize();

		// Example: an absolute timecode of 1500 ms becomes 15,000,000.
		long timecode = amfPacket.getAbsTimecode() * 10000L;

		byte[] amfBuffer = amfPacket.getData();

		int b1 = (amfBuffer[0]) & 0xFF;

		if (type == 9) {
			int frameType = FLVUtils.getFrameType(b1);
			int videoCodec = FLVUtils.getVideoCodec(b1);

			int timecodeOffset = 0;

			// Codec ids 7 and 12 are AVC and HEVC; only these carry a composition offset, and the
			// size check makes sure its bytes exist. It is stored as CTTS in 100 ns units, for
			// example 40 ms becomes 400,000.
			if (videoCodec == 7 || videoCodec == 12) {

				if (size >= 5) {
					// for AVC/HEVC the next 3 bytes are the timecode offset
					int offsetMilli = FLVUtils.getVideoTimecodeOffset(amfBuffer);

					// convert to the smooth streaming timecodes that are in
					// 100's of nano seconds
					timecodeOffset = offsetMilli * 10000;

				}
			}

			Object fragments = null;

			PacketFragmentList fragmentList = new PacketFragmentList();

			// The first five body bytes are header for every video codec here, so a 1005-byte
			// packet gives a 1000-byte fragment starting at offset 5.
			fragmentList.addPacketFragment(new PacketFragment(amfBuffer, 5, size - 5));

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(9);
			smoothPacket.getFragmentList().addPacketFragments(fragmentList);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(timecodeOffset);
			smoothPacket.setFrameType(frameType);
		} else if (type == 8) {

			int audioCodec = FLVUtils.getAudioCodec(b1);

			// Codec 10 is AAC, which adds a packet-type byte after the flags byte. For example, a
			// 300-byte AAC packet gives 298 payload bytes from offset 2.
			int headerSize = 1;
			if (audioCodec == 10)
				headerSize = 2;

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(8);
			smoothPacket.setTimecode(timecode);

			PacketFragment fragment = new PacketFragment(amfBuffer, headerSize, size - headerSize);

			smoothPacket.getFragmentList().addPacketFragment(fragment);
		}

		else if (type == 18) {
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(18);
			smoothPacket.setTimecode(timecode);

			// Script data keeps the whole body, from offset 0.
			PacketFragment fragment = new PacketFragment(amfBuffer, 0, size);

			smoothPacket.getFragmentList().addPacketFragment(fragment);
		}

		// Any other packet type returns null.
		return smoothPacket;
	}

	/**
	 * Data path; same steps as audio and video, but no codec info is set on the chunk.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli,
			DvrPacketHolder packetHolder) {

		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		List<DvrMediaPacket> mediaPackets = collectMediaPackets(packetHolder);

		DvrChunk dvrChunk = new DvrChunk();

		dvrChunk.setDvrStart(startDvrTime);
		dvrChunk.setDuration(storageDurationMilli);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode90);

		int computedBitrate = computeBitrate(storageDurationMilli, mediaPackets);
		dvrChunk.setBitrate(computedBitrate);

		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder encryptsSrc = packetHolder.getEncryptions();

		if (encryptsSrc != null && !CollectionUtils.isEmpty(encryptsSrc.getEncrypts())) {
			for (IDvrEncryptionInfo encrypt : encryptsSrc.getEncrypts()) {
				encrypts.addEncryption(encrypt);
			}
		}

		dvrChunk.setEncrypts(encrypts);

		DvrChunkHeader chunkHeader = buildFragmentHeader(startDvrTime, sequenceNumber, storageDurationMilli,
				computedBitrate, packetHolder);

		dvrChunk.setBytes(toChunkBytes(mediaPackets, chunkHeader));

		return dvrChunk;
	}

	/**
	 * Produces a zero-duration chunk with no bitrate, UTC start or encryption; the 90 kHz start is
	 * the millisecond timecode times 90, for example 1000 ms gives 90,000.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long chunkStartTime, long packetTimecode, AMFPacket metaPacket) {
		DvrChunk dvrChunk = new DvrChunk();

		dvrChunk.setPacketStart(packetTimecode);
		dvrChunk.setPacketStart90(packetTimecode * 90);
		dvrChunk.setDvrStart(chunkStartTime);
		dvrChunk.setDuration(0);

		DvrChunkHeader chunkHeader = buildMetadataHeader(chunkStartTime, packetTimecode, metaPacket);

		// The header fragment spans the whole buffer from 0 to fragmentSize, so the raw buffer is
		// the complete chunk.
		dvrChunk.setBytes(chunkHeader.getHeaderData().getBuffer());

		return dvrChunk;
	}

	//
	// compute the bitrate for this fragment
	//
	private final int computeBitrate(long storageDurationMilli, List<DvrMediaPacket> mediaPackets) {
		// Gives bits per second as bytes × 8 × 1000 / milliseconds, in long arithmetic before the
		// int cast. For example, 250,000 bytes over 2000 ms gives 1,000,000; a zero or negative
		// duration gives 0.
		int computedBitrate = 0;
		long dataSize = 0;
		for (DvrMediaPacket packet : mediaPackets) {
			dataSize += packet.getSmoothMediaPacket().getSize();
		}
		if (storageDurationMilli > 0) {
			computedBitrate = (int) ((dataSize * 8 * 1000) / storageDurationMilli);
		}

		return computedBitrate;
	}

}
