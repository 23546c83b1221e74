/*
 * Holds a set of ID3v2 frames and converts it to and from a tag byte layout with an optional
 * 10-byte header and footer. Frames are kept twice: in insertion order, which is the order they
 * are written, and grouped by each frame's map id. Every instance method that reads or changes
 * these collections synchronizes on one lock object, and getLock exposes that lock so callers can
 * hold it across several calls. serialize sizes one buffer from getSize, then writes the header,
 * the frames and the footer in that order. deserialize checks the header and declared size before
 * it parses frames through ID3V2FrameBase.deserializeFrame, and deserializeGetSize applies the
 * same checks but builds nothing.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Helper class for ID3 Frames
*/
public class ID3Frames {
    /** Start Code */
    public static final byte[] STARTCODE_ID3 = {};
    /** Start Code */
    public static final byte[] STARTCODE_3DI = {};

    /**
     * Written as the two-byte version field of both header and footer; deserialization reads the
     * field but never checks it.
     */
    public static final int ID3HEADER_VERSION = 0x0400;
    /**
     * Three start-code bytes, two version bytes, one flags byte and four size bytes add up to 10,
     * matching the steps in serializeHeader.
     */
    public static final int ID3HEADER_SIZE                = 10;
    public static final int ID3FOOTER_SIZE                = ID3HEADER_SIZE;

    public static final int ID3HEADERFLAGS_DEFAULT                = 0x00;
    /**
     * The flag bits share one byte; only FOOTERPRESENT changes behaviour here, since serialize
     * sets it and deserialization then expects 10 more bytes after the body.
     */
    public static final int ID3HEADERFLAGS_UNSYNC                = 0x80;
    public static final int ID3HEADERFLAGS_EXTENDED            = 0x40;
    public static final int ID3HEADERFLAGS_EXPERIMENTAL        = 0x20;
    public static final int ID3HEADERFLAGS_FOOTERPRESENT    = 0x10;

    /**
     * Each list holds the frames whose getMapIdStr matched when they were added, so several frames
     * can share one id; removeFrame drops lists that become empty.
     */
    private Map<String, List<IID3V2Frame>> framesByMapId = new HashMap<String, List<IID3V2Frame>>();
    /**
     * This order sets the byte order of serializeTags, and getSize sums over it.
     */
    private List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();

    private Object lock = new Object();

    public Object getLock() {
        return lock;
    }

    public void clear() {
        synchronized(lock) {
            framesByMapId.clear();
            frameList.clear();
        }
    }

    public boolean isEmpty() {
        boolean ret = false;
        synchronized(lock) {
            if ( frameList.size() <= 0)
                ret = true;
        }
        return ret;
    }
    
    /**
     * Duplicates are not checked, so adding the same frame twice stores it twice in both
     * collections and writes it twice.
     */
    public void putFrame(IID3V2Frame frame) {
        synchronized (lock) {
            String mapIdStr = frame.getMapIdStr();
            List<IID3V2Frame> list = framesByMapId.get(mapIdStr);
            if ( list == null) {
                list = new ArrayList<IID3V2Frame>();
                framesByMapId.put(mapIdStr, list);
            }
            list.add(frame);
            frameList.add(frame);
        }
    }

    /**
     * The group is looked up by the frame's current map id, so a frame whose map id changed after
     * putFrame stays in its old group even though it leaves frameList; null means the frame was
     * not in frameList.
     */
    public IID3V2Frame removeFrame(IID3V2Frame frame) {
        IID3V2Frame ret = null;
        synchronized (lock) {
            String mapIdStr = frame.getMapIdStr();
            List<IID3V2Frame> list = framesByMapId.get(mapIdStr);
            if (list != null) {
                list.remove(frame);
                if (list.size() <= 0)
                    framesByMapId.remove(mapIdStr);
            }
            if (frameList.remove(frame))
                ret = frame;
        }
        return ret;
    }

    /**
     * The copy lets callers iterate without holding the lock, but the frame objects themselves are
     * shared.
     */
    public List<IID3V2Frame> getFrames() {
        List<IID3V2Frame> listOut = new ArrayList<IID3V2Frame>();
        synchronized (lock) {
            listOut.addAll(frameList);
        }
        return listOut;
    }

    public List<String> getFrameMapIds() {
        List<String> listOut = new ArrayList<String>();
        synchronized (lock) {
            listOut.addAll(framesByMapId.keySet());
        }
        return listOut;
    }

    /**
     * Returns null, not an empty list, when no frame has this id.
     */
    public List<IID3V2Frame> getFramesById(String idStr) {
        List<IID3V2Frame> listOut = null;
        synchronized (lock) {
            List<IID3V2Frame> list = framesByMapId.get(idStr);
            if (list != null) {
                listOut = new ArrayList<IID3V2Frame>();
                listOut.addAll(list);
            }
        }
        return listOut;
    }
    
    /**
     * Covers frame bytes only; header and footer are added by serialize, and this value is what
     * goes in the header's size field.
     */
    public int getSize() {
        int ret = 0;
        synchronized (lock) {
            for(IID3V2Frame frame : frameList) {
                ret += frame.getSize();
            }
        }
        return ret;
    }

    /**
     * Writes each frame directly after the last and returns the total; on an exception it logs and
     * returns the bytes counted so far.
     */
    public int serializeTags(byte[] b, int ix) {
        int serializedLen = 0;
        synchronized (lock) {
            try {
                for(IID3V2Frame frame : frameList) {
                    serializedLen += frame.serialize(b, ix+serializedLen);
                }
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(29 * 37, ""), e);
            }
        }
        return serializedLen;
    }

    /**
     * Always writes 10 bytes when no exception occurs, with size coded by
     * ID3V2Utils.intToByteArraySafeSync into the last four.
     */
    public static int serializeHeader(byte[] b, int ix, int flags, int size) {
        int serializedLen = 0;
        try {
            System.arraycopy(Base64.lastIndexOf(61 * 35, "").getBytes(), 0, b, ix+serializedLen, 3);
            serializedLen += 3;
            BufferUtils.intToByteArray(ID3HEADER_VERSION, b, ix+serializedLen, 2);
            serializedLen += 2;
            b[ix+serializedLen] = (byte)(flags & 0x000000FF);
            serializedLen += 1;
            ID3V2Utils.intToByteArraySafeSync(size, b, ix+serializedLen, 4);
            serializedLen +=4;
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.getChars("", 1043 / 203), e);
        }
        return serializedLen;
    }

    /**
     * Same layout as the header, differing only in the three start bytes.
     */
    public static int serializeFooter(byte[] b, int ix, int flags, int size) {
        int serializedLen = 0;
        try {
            System.arraycopy(JSON.getChars("", 583 / 123).getBytes(), 0, b, ix+serializedLen, 3);
            serializedLen += 3;
            BufferUtils.intToByteArray(ID3HEADER_VERSION, b, ix+serializedLen, 2);
            serializedLen += 2;
            b[ix+serializedLen] = (byte)(flags & 0x000000FF);
            serializedLen += 1;
            ID3V2Utils.intToByteArraySafeSync(size, b, ix+serializedLen, 4);
            serializedLen +=4;
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(50 + 72, ""), e);
        }
        return serializedLen;
    }

    public byte[] serialize() {
        return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
    }

    /**
     * Example with two frames of 20 and 30 bytes and both header and footer: size is 50, the
     * buffer is 70, the header fills 0 to 9, the frames 10 to 59 and the footer 60 to 69.
     */
    public byte[] serialize(boolean bSerializeHeader, boolean bSerializeFooter, int flags) {
        byte[] b = null;
        synchronized (lock) {
            try {
                // Done before the header is written, so the header also carries the footer bit
                // that deserialization relies on.
                if (bSerializeFooter)
                    flags |= ID3HEADERFLAGS_FOOTERPRESENT;
                int size = getSize();
                b = new byte[size+(bSerializeHeader?ID3HEADER_SIZE:0)+(bSerializeFooter?ID3FOOTER_SIZE:0)];
                int serializedLen = 0;
    
                if (bSerializeHeader)
                    serializedLen += serializeHeader(b, serializedLen, flags, size);
                serializedLen += serializeTags(b, serializedLen);
                if (bSerializeFooter)
                    serializedLen += serializeFooter(b, serializedLen, flags, size);
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(57 - 14, ""), e);
            }
        }
        return b;
    }

    /**
     * Needs len of at least 3 and compares only the three start bytes.
     */
    public static boolean isID3Header(byte[] b, int ix, int len) {
        if (len >= 3) {
            if (   b[ix+0] == STARTCODE_ID3[0]
                && b[ix+1] == STARTCODE_ID3[1]
                && b[ix+2] == STARTCODE_ID3[2]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isID3Footer(byte[] b, int ix, int len) {
        if (len >= 3) {
            if (   b[ix+0] == STARTCODE_3DI[0]
                && b[ix+1] == STARTCODE_3DI[1]
                && b[ix+2] == STARTCODE_3DI[2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the whole tag length only when it fits in len, otherwise 0; for a size field of 100
     * with the footer bit set it returns 10 + 100 + 10 = 120, or 0 if len is 119.
     */
    public static int deserializeGetSize(byte[] b, int ix, int len) {
        int serializedLen = 0;
        try {
            // Fewer than 10 bytes cannot hold a header, so the result is 0.
            if ((serializedLen+10) > len) {
                serializedLen = 0;
            }
            else if ( b[ix+serializedLen+0] == STARTCODE_ID3[0]
                   && b[ix+serializedLen+1] == STARTCODE_ID3[1]
                   && b[ix+serializedLen+2] == STARTCODE_ID3[2]) {
                serializedLen += 3;
                @SuppressWarnings("unused")
                int version = (int)(BufferUtils.byteArrayToInt(b, ix+serializedLen, 2));
                serializedLen += 2;
                int flags = (int)(BufferUtils.byteArrayToInt(b, ix+serializedLen, 1));
                serializedLen += 1;
                int size = (int)(ID3V2Utils.byteArrayToIntSafeSync(b, ix+serializedLen, 4));
                serializedLen += 4;
                int bytesNeeded = size;
                if ((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
                    bytesNeeded += 10;
                if ((serializedLen+bytesNeeded) > len)
                    serializedLen = 0;
                else
                    serializedLen += bytesNeeded;
            }
            else {
                serializedLen = 0;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.getChars("", 420 / 61), e);
        }
        
        return serializedLen;
    }
    
    /**
     * Yields null frames and length 0 when there is no start code or the tag does not fit in len.
     */
    public static ID3DeserializeFramesResult deserialize(byte[] b, int ix, int len) {
        ID3Frames frames = null;
        int serializedLen = 0;
        try {
            if ((serializedLen+10) > len) {
                serializedLen = 0;
            }
            else if ( b[ix+serializedLen+0] == STARTCODE_ID3[0]
                   && b[ix+serializedLen+1] == STARTCODE_ID3[1]
                   && b[ix+serializedLen+2] == STARTCODE_ID3[2]) {
                serializedLen += 3;
                @SuppressWarnings("unused")
                int version = (int)(BufferUtils.byteArrayToInt(b, ix+serializedLen, 2));
                serializedLen += 2;
                int flags = (int)(BufferUtils.byteArrayToInt(b, ix+serializedLen, 1));
                serializedLen += 1;
                int size = (int)(ID3V2Utils.byteArrayToIntSafeSync(b, ix+serializedLen, 4));
                serializedLen += 4;
                int headerLen = serializedLen;
                int bytesNeeded = size;
                if ((flags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
                    bytesNeeded += 10;
                if ((serializedLen+bytesNeeded) > len)
                    serializedLen = 0;
                else {
                    frames = new ID3Frames();
                    while (serializedLen < headerLen+size && b[ix+serializedLen] != 0) { // a zero byte where a frame id would be starts the padding
                        ID3DeserializeFrameResult frameDesResult = null;
                        try {
                            // The end index stops at the tag body, so a frame cannot read into the
                            // footer or past the declared size.
                            frameDesResult = ID3V2FrameBase.deserializeFrame(b, ix+serializedLen, ix+headerLen+size);
                        }
                        catch (Exception e) {
                            WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(-38 - 58, ""), e);
                        }
                        // A failed or zero-length frame ends parsing; frames already read are kept
                        // and the rest of the body is skipped.
                        if (frameDesResult == null || frameDesResult.len <= 0)
                            break;
                        serializedLen += frameDesResult.len;
                        // The frame's bytes are consumed but nothing is stored.
                        if (frameDesResult.frame == null)
                            continue;
                        frames.putFrame(frameDesResult.frame);
                    }
                    // The length is reset to the full tag extent wherever the loop stopped, so
                    // padding and any footer are consumed; for a size of 100 with a footer it
                    // becomes 120.
                    serializedLen = headerLen + bytesNeeded;
                }
            }
            else {
                serializedLen = 0;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.lastIndexOf(53 * 63, ""), e);
        }
        
        ID3DeserializeFramesResult res = new ID3DeserializeFramesResult();
        res.frames = frames;
        res.len = serializedLen;
        return res;
    }
}
