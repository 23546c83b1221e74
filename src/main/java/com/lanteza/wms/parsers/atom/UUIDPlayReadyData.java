/*
 * Holds header values and a raw payload; toString prints system id, record count, flags, reserved
 * and a short dump of data.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData {
    /**
     * Stored but never printed by toString; the other private fields are read only in toString.
     */
    private int version;
    private int systemId;
    private int recordCount;
    private int flags;
    private int reserved;
    /**
     * The only public field, set from the constructor argument named header.
     */
    public byte[] data;

    public UUIDPlayReadyData(int version, int systemId, int recordCount, int flags, int reserved, byte[] header)
    {
        this.version = version;
        this.systemId = systemId;
        this.recordCount = recordCount;
        this.flags = flags;
        this.reserved = reserved;
        this.data = header;
    }

    public String toString() {    	
		return String.format(JSON.getChars("", 37*57), systemId, recordCount, flags, reserved, DebugUtils.formatBytesShort(data)); 
    }
}
