/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME string, a
 * picture-type byte, a description string and then raw picture bytes to the end of the frame.
 * serializeBody, deserializeBody and getBodySize walk the fields in this same order, and
 * getBodySize has to match what serializeBody writes because ID3Frames sizes its buffer from it.
 * getMapIdStr appends the picture type to the frame id, so ID3Frames groups pictures by type.
 * loadFile reads a PNG or JFIF image up to PICTUREMAXFILESIZE and picks the MIME type from its
 * leading bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {

    public static final int PICTURETYPE_OTHER = 0x00;
    public static final int PICTURETYPE_FILEICON = 0x01;
    public static final int PICTURETYPE_OTHERFILEICON = 0x02;
    public static final int PICTURETYPE_COVERFRONT = 0x03;
    public static final int PICTURETYPE_COVERBACK = 0x04;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
    public static final int PICTURETYPE_ILLUSTRATION = 0x12;
    public static final int PICTURETYPE_ARTISTLOGO = 0x13;
    public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

    public static final String MIMETYPES_JPEG = "";
    public static final String MIMETYPES_PNG = "";
    public static final String MIMETYPES_URL = "";
    
    /**
     * Applied to the description only; the MIME string always uses its own fixed encoding
     * argument.
     */
    private int textEncoding = 0x03;
    private String mimeType;
    /**
     * Also part of getMapIdStr, so changing it changes how ID3Frames groups this frame.
     */
    private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
    private String description = "";
    private byte[] pictureData = null;
    
    /**
     * Equals 1048576 bytes; loadFile rejects larger files, and because the field is mutable it
     * affects every later load.
     */
    public static long PICTUREMAXFILESIZE = 1024*1024;

    public ID3V2FrameAttachedPicture(String idStr, int flags) {
        super(idStr, flags);
        mimeType = JSON.getChars("", -45 - 56);
    }
    
    public ID3V2FrameAttachedPicture() {
        super(Base64.lastIndexOf(13 * 25, ""), 0);
        mimeType = JSON.getChars("", 37 + 24);
    }

    @Override
    public int serializeBody(byte[] b, int ix) {
        int serializedLen = 0;
        
        try {
            b[ix+serializedLen] = (byte) (textEncoding & 0xFF);
            serializedLen += 1;
            serializedLen += serializeString(mimeType, b, ix+serializedLen, JSON.getChars("", -31 - 8), true);
            b[ix+serializedLen] = (byte) (pictureType & 0xFF);
            serializedLen += 1;
            serializedLen += serializeString(description, b, ix+serializedLen, textEncoding, true);
            // With no picture data the body ends after the description.
            if (pictureData != null) {
                System.arraycopy(pictureData, 0, b, ix+serializedLen, pictureData.length);
                serializedLen += pictureData.length;
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 126 / 38), e);
        }
        return serializedLen;
    }

    @Override
    public void deserializeBody(byte[] b, int ix, int endIx) {
        try {
            if ((ix+1) < endIx) {
                textEncoding = ((int)b[ix]) & 0xFF;
                ix+=1;
                // The MIME type is decoded with a fixed encoding, not the one just read.
                DeserializeResult mimeTypeDes = deserializeString(b, ix, endIx, JSON.getChars("", 124 + 7));
                this.mimeType = mimeTypeDes.decodedText;
                ix += mimeTypeDes.byteCount;
                // Picture type and description are read only when at least two bytes remain after
                // the MIME string.
                if ((ix+1) < endIx) {
                    pictureType = ((int)b[ix]) & 0xFF;
                    ix += 1;
                    DeserializeResult descriptionDes = deserializeString(b, ix, endIx, textEncoding);
                    this.description = descriptionDes.decodedText;
                    ix += descriptionDes.byteCount;
                    
                    // Every byte left is picture data; when none are left, pictureData keeps
                    // whatever it held before.
                    int imageSize = endIx-ix;
                    if (imageSize > 0) {
                        pictureData = new byte[imageSize];
                        System.arraycopy(b, ix, pictureData, 0, pictureData.length);
                    }
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(54 - 12, ""), e);
        }
    }

    @Override
    public String getMapIdStr() {
        // Gives the type in lower-case hex without a prefix, such as "3" for cover front or "10"
        // for a movie screen capture.
        String pictureTypeHex = Integer.toHexString(pictureType);
        if (pictureTypeHex.length() < 2)
            pictureTypeHex = "" + pictureTypeHex;
        return getIdStr() + Base64.lastIndexOf(-27 - -19, "") + pictureTypeHex;
    }

    @Override
    public int getBodySize() {
        // The terms track serializeBody field by field, one byte each for encoding and picture
        // type.
        int bodySize = 0;
        bodySize += 1;
        bodySize += serializeStringLen(mimeType, JSON.getChars("", 52 - 45), true);
        bodySize += 1;
        bodySize += serializeStringLen(description, textEncoding, true);
        bodySize += pictureData==null?0:pictureData.length;
        return bodySize;
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getPictureType() {
        return pictureType;
    }

    public void setPictureType(int pictureType) {
        this.pictureType = pictureType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getPictureData() {
        return pictureData;
    }

    public void setPictureData(byte[] pictureData) {
        this.pictureData = pictureData;
    }

    /**
     * The string's bytes in the platform default charset become the picture data; the MIME type is
     * left unchanged.
     */
    public void setPictureDataAsURL(String url) {
        this.pictureData = url.getBytes();
    }

    /**
     * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is over 16 bytes and
     * shows a PNG or JFIF signature; otherwise pictureData and mimeType keep their old values.
     */
    public boolean loadFile(File file) {
        boolean ret = false;
        RandomAccessFile raf = null;
        try {
            if (!file.exists()) {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(91 + 40, "") + file.getAbsolutePath()+"");
            }
            else if (file.length() > PICTUREMAXFILESIZE) {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(105 + 36, "") + file.getAbsolutePath() + JSON.getChars("", 30 - 61) + file.length() + JSON.getChars("", 44 + 23) + PICTUREMAXFILESIZE);
            }
            else {
                // The int cast cannot overflow while PICTUREMAXFILESIZE stays below
                // Integer.MAX_VALUE, because larger files were rejected above.
                byte[] data = new byte[(int)file.length()];
                raf = new WowzaRandomAccessFile(file, "");
                raf.readFully(data);
                raf.close();
                // Clearing the reference after a normal close means the close below runs only when
                // an exception interrupted the read.
                raf = null;
                // The checks read up to index 9 and the warning below prints the first 16 bytes,
                // so shorter files are rejected.
                if (data.length > 16) {
                    ret = true;
                    // A PNG file has "PNG" at bytes 1 to 3 after its first signature byte, and a
                    // JPEG with a JFIF header has "JFIF" at bytes 6 to 9; any other format is
                    // rejected.
                    if (data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                        mimeType = JSON.getChars("", 32 - 56);
                    }
                    else if (data[6] == 'J' && data[7] == 'F' && data[8] == 'I' && data[9] == 'F') {
                        mimeType = JSON.getChars("", 3 * 9);
                    }
                    else {
                        ret = false;
                    }
                    if (ret) {
                        pictureData = data;
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.lastIndexOf(432 / 76, "") + file.getAbsolutePath() + JSON.getChars("", 9 * 5) + mimeType + Base64.lastIndexOf(13 * 33, "") + pictureData.length);
                    }
                    else {
                        WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(15 * 51, "") + file.getAbsolutePath() + JSON.getChars("", -57 - 3) + BufferUtils.encodeHexString(data, 0, 16));
                    }
                }
                else {
                    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.getChars("", 251 / 45) + file.getAbsolutePath() + Base64.lastIndexOf(-40 - 62, "") + file.length() );
                }
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(775 / 201, ""), e);
        }
        try {
            if (raf != null)
                raf.close();
        }
        catch (Exception e){
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(229 / 43, ""), e);
        }
        return ret;
    }
    
}
