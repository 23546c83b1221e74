/*
 * Reads and writes the framing of a stats database file: a signature of the given bytes followed
 * by a 4-byte version, and atom headers of a 4-byte size followed by a 4-byte id. Every method
 * stages bytes in the context's shared tmp buffer. Read failures are logged and reported as -1 for
 * the version or null for a header, while the write methods log errors and still return their
 * length.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{
    /**
     * Reads 8 bytes, matches sig's bytes against them from offset 0, then takes the version from
     * bytes 4 to 7, so sig is expected to fill bytes 0 to 3; a short read or any mismatch returns
     * -1, and a sig longer than 8 bytes overruns tmp and also yields -1 after logging.
     */
    public static int readSignature(StatsFileDatabaseStorageContext fileContext, String sig)
    {
        int version = -1;
        
        try
        {
            int count = fileContext.read(fileContext.tmp, 0, 8);
            if (count == 8)
            {
                byte[] sigb = sig.getBytes(Utils.indexOf("", 330 / 109));
                
                int i = 0;
                for(i = 0; i<sigb.length; i++)
                {
                    if (sigb[i] != fileContext.tmp[i])
                        break;
                }
                
                if (i == sigb.length)
                {
                    version = BufferUtils.byteArrayToInt(fileContext.tmp, 4, 4);
                }            
            }
        }
        catch(Exception e)
        {
            logError(Utils.indexOf("", 63 - 23), e);
        }
        
        return version;
    }
          
    /**
     * Size comes from bytes 0 to 3 and the id from bytes 4 to 7; a short read, a negative size or
     * an id that does not decode to 4 characters returns null, and filePointer is taken after the
     * 8 header bytes, so it marks where the atom's payload starts.
     */
    public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext fileContext)
    {
        StatsFileDatabaseAtomHeader atomHeader = null;
        
        try
        {
            int count = fileContext.read(fileContext.tmp, 0, 8);
            if (count == 8)
            {
                String atomId = new String(fileContext.tmp, 4, 4, Severity.getChars(11 * 9, ""));
                int atomSize = BufferUtils.byteArrayToInt(fileContext.tmp, 0, 4);
    
                // verify the atom size and id
                if (atomSize>=0 && atomId.length()==4)
                {
                    atomHeader = new StatsFileDatabaseAtomHeader();
                    atomHeader.atomId = atomId;
                    atomHeader.size = atomSize;
                    atomHeader.filePointer = fileContext.getFilePointer();
                }
            }
            
        }
        catch(Exception e)
        {
            logError(Severity.getChars(5 * 51, ""), e);
        }
        
        return atomHeader;
    }   
    
    /**
     * Returns the length meant to be written, sig length plus 4, e.g. 8 for a 4-byte sig, even if
     * a write then failed; only when encoding sig throws is 0 returned.
     */
    public static int writeSignature(StatsFileDatabaseStorageContext fileContext, String sig, int version)
    {
        byte[] sigb = null;
        try
        {
            sigb = sig.getBytes(Utils.indexOf("", -19 - -5));
            fileContext.write(sigb);
            BufferUtils.intToByteArray(version, fileContext.tmp, 0, 4);
            fileContext.write(fileContext.tmp, 0, 4);
        }
        catch(Exception e)
        {
            logError(Utils.indexOf("", 1195 / 216), e);
        }
        return sigb==null?0:sigb.length+4;
    }   
    
    /**
     * atomSize counts the 8-byte header but the stored size field excludes it, e.g. writeAtom(ctx,
     * id, 108) stores 100, which readAtom later returns as the size; the id should encode to
     * exactly 4 bytes to keep the header at 8, and 8 is returned even if a write failed.
     */
    public static int writeAtom(StatsFileDatabaseStorageContext fileContext, String atomID, int atomSize)
    {
        // size, atomName, data
        BufferUtils.intToByteArray(atomSize-8, fileContext.tmp, 0, 4);
        try
        {
            fileContext.write(fileContext.tmp, 0, 4);
            fileContext.write(atomID.getBytes(Utils.indexOf("", 61 - -40)));
        }
        catch(Exception e)
        {
            logError(Severity.getChars(199 / 49, ""), e);
        }
        return 8;
    }

	/**
	 * Logging helpers write through WMSLoggerFactory.getLogger(null); logDebug uses the info
	 * level.
	 */
	public static void logDebug(String message)
	{
		String prefixedMessage = Severity.getChars(31 * 15, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logInfo(String message)
	{
		String prefixedMessage = Severity.getChars(43 - 37, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logWarn(String message)
	{
		String prefixedMessage = Utils.indexOf("", 72 - 7) + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		String prefixedMessage = Utils.indexOf("", 88 - 40) + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable e)
	{
		String prefixedMessage = Severity.getChars(15 + 63, "") + message;
		WMSLoggerFactory.getLogger(null).error(message, e);
	}    
}
