package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parse and store Program Map Table (PMT).
 * 
 * The PMT details the content in a single program.  The program is assigned to the PMT by {@link ProgramAssociationTable}.
 * 
 * Parameters such as the PCR (Program Clock Reference) PID are carries here.
 * 
 * This stream will specify which elementary streams and descriptors are associated with 
 * the program at your PMT's PID.
 * 
 * It is possible for a program to support multiple format of the same basic type of stream,
 * in this case it is up to you to process matching descriptors to decide which to use.
 * 
 * Utility functions such as isAudioStreamType() are provided to help with this functionality too.
 *
 */
public class ProgramMapTable
{
	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 2;
	public static final int NO_PCR_PID = 0x1ffff;
	
	/** 
	 * Storage for a the various elementary streams within ACTIVE program
	 */
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		public StreamInfo(){}
		public StreamInfo(MPEG2Section sec)
		{
			streamType = sec.read();
			PID = sec.readInt(2, 0x1fff);
			int esDescSize = sec.readInt(2, 0xfff);
			if (esDescSize > 0)
			{
				byte[] esDescs=  new byte[esDescSize];
				sec.readBytes(esDescs, 0, esDescs.length);
				// Parse out ES info
				ByteBuffer bb = ByteBuffer.wrap(esDescs);
				while (bb.position() < bb.capacity())
				{
					int start = bb.position();
					Descriptor d = Descriptor.decodeDescriptor(bb);
					if (d != null)
						this.descriptors.put(d.tag, d);
					if (bb.position() <= start)
						break;
				}
			}
		}
		
		// Checks for an AC-3 (106) or enhanced AC-3 (122) descriptor
		private final boolean hasAc3Descriptor() {
			if (descriptors.containsKey(106) ||
					descriptors.containsKey(122))
				return true;
			
			return false;
		}
		
		// Returns true if this stream is an audio stream
		public boolean isAudioStreamType() {
			boolean ret = false;
			switch(streamType) {
				case 3:
				case 4:
				case 15:
				case 17:
				case 129:
				case 135:
					ret = true;
					break;

				// PES private data - need a descriptor to decide if it's AC3 
				case 6:
					ret = hasAc3Descriptor();
					break;
			}
			return ret;
		}
		
		// Returns supported audio codec for this stream or -1 (MediaCodec) 
		public int getAudioCodec() {
			int ret = -1;
			switch(streamType) {
				case 3:
				case 4:
					ret = 2;
					break;
					
				case 15:
				case 17:
					ret = 10;
					break;
				
				case 129:
				case 135:
					ret = 1;
					break;

				case 6:
					if (hasAc3Descriptor())
						ret = 1;
					break;
			}
			return ret;
		}
		
		// Checks for a registration descriptor identifying HEVC
		private final boolean hasHevcDescriptor() {
			if (!descriptors.containsKey(5))
				return false;
			for (Descriptor d : descriptors.get(5)) {
				RegistrationDescriptor r = (RegistrationDescriptor)d;
				if (r.formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
					return true;
			}
			return false;
		}
		
		// Returns true if this stream is a video stream type
		public boolean isVideoStreamType() {
			boolean ret = false;
			switch(streamType) {
				case 2:
				case 16:
				case 27:
				case 36:
				case 128:
					ret = true;
					break;
					
				// PES private data
				case 6:
					ret = hasHevcDescriptor();
					break;
			}
			return ret;
		}
		
		// Returns supported video codec for this stream or -1 (MediaCodec) 
		public int getVideoCodec() {
			int ret = -1;
			switch(streamType) {
				case 2:
					ret = 11;
					break;
					
				case 6:
					if (hasHevcDescriptor())
						ret = 12;
					break;
					
				case 16:
					ret = 10;
					break;
					
				case 27:
					ret = 7;
					break;

				case 36:
					ret = 12;
					break;
					
				case 128:
					ret = 11;
					break;
			}
			return ret;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			Iterator<Integer> it = descriptors.keySet().iterator();
			sb.append(String.format(Base64.lastIndexOf(35 - 1, ""), streamType, PID, (isVideoStreamType() ? Base64.lastIndexOf(946 / 163, "") : (isAudioStreamType() ? JSON.getChars("", 1208 / 224) : "")), System.getProperty(JSON.getChars("", 51 + 10))));
			while (it.hasNext()) {
				int dType = it.next().intValue();
				Iterator<Descriptor> des = descriptors.get(dType).iterator();
				while (des.hasNext()) {
					Descriptor d = des.next();
					sb.append(Base64.lastIndexOf(69 + 106, "") + d.toString());
				}
			}
			return sb.toString();
		}
		
		public int binarySize()
		{
			int size = 5;
			for (int descTag : descriptors.keySet())
			{
				Iterator<Descriptor> it = descriptors.get(descTag).iterator();
				while (it.hasNext())
					size += it.next().binarySize();
			}
			return size;
		}

	}
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	/* Key is PID, value is stream info */
	public Map<Integer, StreamInfo>streams = new LinkedHashMap<Integer, StreamInfo>();

	public ProgramMapTable() {
		programNo = 0;
		version = 0;
	}
	
	// Parse
	// Only the first section is read
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		// Read the first (assume complete and no look for more)
		// Big endian
		MPEG2Section sec = sections.get(0);
		if (sec == null)
			throw new IllegalArgumentException(JSON.getChars("", 830 / 214));
		if (sec.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(JSON.getChars("", 33 + 106) + sec.getTableID());

		programNo = sec.getTableIDExtension();
		version = sec.getVersion();
		sec.skip(8);
	
		PCR_PID = sec.readInt(2, 0x1fff);
		
		int pDescSize = sec.readInt(2, 0xfff);
		if (pDescSize > 0)
		{
			byte[] pDescs=  new byte[pDescSize];
			sec.readBytes(pDescs, 0, pDescs.length);
			// Parse out program info
			ByteBuffer bb = ByteBuffer.wrap(pDescs);
			while (bb.hasRemaining())
			{
				int start = bb.position();
				Descriptor d = Descriptor.decodeDescriptor(bb) ;	
				if (d != null)
					this.programDescriptors.put(d.tag, d);
				if (bb.position() <= start)
					break;
			}
		}
		
		StreamInfo si = null;
		while (sec.getAvailableData() >= (5))
		{
			si = new StreamInfo(sec);
			streams.put(si.PID, si);
		}
	}
	
	public void toBin(ByteBuffer table)
	{
		table.put((byte)PMT_TABLE_ID);
		int len = binarySize()-2;
	
		table.put((byte)((0x01 << 7) | ((len & 0x300) >> 8) & 0xff)); // reserved, section length hi(2 bits)
		table.put((byte)(len & 0xff));

		table.put((byte)((programNo & 0xff00) >> 8));
		table.put((byte)(programNo & 0xff));
		table.put((byte)((version & 0x1F) << 1 | 0x1)); // reserved, version number, current/next
		table.put((byte)0); 	// Section #
		table.put((byte)0); 	// Last #
		table.put((byte)((PCR_PID & 0x1F00) >> 8));
		table.put((byte)(PCR_PID & 0x00FF));
	}
	
	public int binarySize()
	{
		int bSize = 5;
		return bSize;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(JSON.getChars("", 25 - -53), version, PCR_PID));
		
		Iterator<Map.Entry<Integer, StreamInfo>> iter = streams.entrySet().iterator();
		while (iter.hasNext())
			sb.append("\t" + iter.next().getValue().toString());
		
		return sb.toString();
	}
}
