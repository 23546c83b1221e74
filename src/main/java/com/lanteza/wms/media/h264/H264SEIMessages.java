/*
 * Collects SEI messages out of an H.264 frame and writes them back. extractSEIMessages walks the
 * length-prefixed NAL units, past the 5-byte FLV video header in the packet form, and decodes each
 * SEI unit into messages. Those messages point into unescaped copies, so they stay valid after the
 * packet buffer is replaced. A caller may remove messages, which marks the set modified.
 * injectSEIMessages rebuilds the frame with one fresh SEI unit from toSEIUnit and clears the flag.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sei_message()s of the SEI NAL units (type 6) of one H.264 frame. Messages read from the frame carry the
 * index of their SEI unit; injectSEIMessages writes all messages back as one SEI NAL unit in place of the old ones.
 */
public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Set by removeMessage and setModified, and cleared once injectSEIMessages has rebuilt a
	 * frame.
	 */
	private boolean modified = false;

	public H264SEIMessages()
	{
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public H264SEIMessage getMessage(int index)
	{
		return messages.get(index);
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
		modified = true;
	}

	public boolean isEmpty()
	{
		return messages.isEmpty();
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// The first 5 bytes are the FLV video tag header. A packet with nothing after them has no
		// NAL units.
		if (data == null || size <= 5)
			return null;
		return extractSEIMessages(data, 5, size - 5, nalUnitLen);
	}

	public static H264SEIMessages extractSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		H264SEIMessages seiMessages = new H264SEIMessages();
		int pos = offset;
		int end = offset + len;
		int seiUnitID = 0;
		// A length that is zero or runs past the end makes the whole frame unreadable, and null is
		// returned instead of a partial set.
		while (pos + nalUnitLen < end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				return null;
			if ((buffer[pos] & 0x1f) == H264Utils.NALU_TYPE_SEI)
			{
				// seiUnitID counts SEI units only. With units SPS, SEI, slice, SEI the two SEI
				// units get IDs 0 and 1.
				extractSEIMessagesFromSEIUnit(seiMessages, seiUnitID, buffer, pos, nalLen);
				seiUnitID++;
			}
			pos += nalLen;
		}
		return seiMessages;
	}

	/**
	 * Reads the sei_message()s of one SEI NAL unit (NAL header byte included).
	 */
	public static void extractSEIMessagesFromSEIUnit(H264SEIMessages seiMessages, int seiUnitID, byte[] buffer, int offset, int len)
	{
		// Parsing runs on an unescaped copy that starts after the NAL header byte. The messages
		// keep offsets into this copy, not into buffer.
		byte[] rbsp = H264Utils.removeEmulationPrevention(buffer, offset + 1, len - 1);
		int pos = 0;
		// stop at rbsp_trailing_bits (0x80)
		while (pos < rbsp.length && !(rbsp[pos] == (byte)0x80 && pos == rbsp.length - 1))
		{
			// The type is coded as a run of 0xff bytes, each worth 255, plus a final byte. For
			// example, ff 2d gives 255+45 = 300. The payload size is coded the same way.
			int payloadType = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;

			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			// A payload that runs past the unit ends parsing without adding that message. Messages
			// already read are kept.
			if (pos + payloadSize > rbsp.length)
				break;

			H264SEIMessage message = new H264SEIMessage(payloadType, rbsp, pos, payloadSize);
			message.setSEIUnitID(seiUnitID);
			seiMessages.addMessage(message);
			pos += payloadSize;
		}
	}

	/**
	 * The SEI NAL unit (NAL header byte included, emulation prevention applied) that carries all messages.
	 */
	public byte[] toSEIUnit()
	{
		// Each message is written back with the same 0xff-run coding used when reading. A 300-byte
		// payload gets the size bytes ff 2d.
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int value = message.getPayloadType();
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			value = message.getPayloadLen();
			while (value >= 255)
			{
				rbsp.write(0xff);
				value -= 255;
			}
			rbsp.write(value);
			rbsp.write(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadLen());
		}
		// The trailing 0x80 byte is the rbsp stop bit with zero padding. Escaping is done after
		// it, over the whole RBSP.
		rbsp.write(0x80);
		byte[] escaped = H264Utils.addEmulationPrevention(rbsp.toByteArray());
		byte[] unit = new byte[escaped.length + 1];
		// A header byte of 6 marks an SEI unit with nal_ref_idc 0.
		unit[0] = H264Utils.NALU_TYPE_SEI;
		System.arraycopy(escaped, 0, unit, 1, escaped.length);
		return unit;
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		PacketFragmentList fragments = new PacketFragmentList();
		// The 5-byte FLV video header is copied unchanged ahead of the rebuilt NAL units.
		fragments.addPacketFragment(new PacketFragment(data, 0, 5));
		fragments.addPacketFragments(injectSEIMessages(data, 5, size - 5, nalUnitLen));
		packet.setDataBuffer(fragments.toByteArray(true));
	}

	/**
	 * The frame's NAL units with the old SEI units left out and one new SEI unit (when there are messages)
	 * placed before the first slice.
	 */
	public PacketFragmentList injectSEIMessages(byte[] buffer, int offset, int len, int nalUnitLen)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		// With no messages nothing new is written, but old SEI units are still dropped below, so
		// the frame ends up without SEI.
		boolean written = messages.isEmpty();
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(buffer, pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > end)
				break;
			int nalType = buffer[pos + nalUnitLen] & 0x1f;
			// The new SEI unit goes right before the first slice or IDR unit, after units such as
			// an access unit delimiter or parameter sets.
			if (!written && nalType >= 1 && nalType <= 5)
			{
				addNALUnit(fragments, toSEIUnit(), nalUnitLen);
				written = true;
			}
			// Every existing SEI unit is dropped. Their messages live in this object and come back
			// only through the new unit.
			if (nalType != H264Utils.NALU_TYPE_SEI)
				fragments.addPacketFragment(new PacketFragment(buffer, pos, nalUnitLen + nalLen));
			pos += nalUnitLen + nalLen;
		}
		// A frame without any slice still gets the SEI unit, appended at the end.
		if (!written)
			addNALUnit(fragments, toSEIUnit(), nalUnitLen);
		modified = false;
		return fragments;
	}

	private static void addNALUnit(PacketFragmentList fragments, byte[] unit, int nalUnitLen)
	{
		// The length prefix uses the frame's own prefix size so the new unit matches the
		// surrounding units.
		byte[] lenBytes = new byte[nalUnitLen];
		BufferUtils.intToByteArray(unit.length, lenBytes, 0, nalUnitLen);
		fragments.addPacketFragment(new PacketFragment(lenBytes));
		fragments.addPacketFragment(new PacketFragment(unit));
	}
}
