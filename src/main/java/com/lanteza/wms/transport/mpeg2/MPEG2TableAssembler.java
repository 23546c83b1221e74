package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class used to aggregate a sequence of MPEG2Section into information about a table
 * 
 * An MPEG2 stream breaks up a a table into sections which must be assembled.
 * 
 * Abstract method {@link #buildTable()} provides the virtual pipeline to convert 
 * a complete sequences of sections into a consolidated array of information.
 * 
 */
public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
    /* Lookup for invalid fields */
    public static final int INVALID = -1;

    // Notify
    public boolean deliver = false;
    // Aggregate communication
    
    /* Map of all currently collected sections */
    protected Map<Integer, MPEG2Section> sections = null;
    
    /* Version of active stream */
    public int currentVersion = INVALID;
    
    // Internal
    private String shortClassName = null;
  
    // Mechanism to convert collected sections into a table and expose it back to the application
    public abstract void buildTable();
    
    // Receives adaptation field information
    @Override
    public abstract void adaptationHeader(AdaptationField adaptation);
    
    // True if any table is being consumed
    public abstract boolean tableExist();
    
    // Get current table version
    public abstract int tableVersion();
    
    /**
     * Notification interface which handles the "peek" or first look of an incoming section.
     * 
     * The next call with this section will be in {@link #sectionNotify}.
     * 
     * <p>When defining headerNotify, the following must be considered:<ul>
     * <li>The section data is not necessarily value (check {@link MPEG2Section#CRCIsValid()} )
     * </ul>
     * 
     * @param section MPEG2Section - Data presented.
     * @return true if this is a section within the current stream that it is looking for
     *          The following sectionNotify should be preceded by a call to headerNotify
     */
    @Override
	public boolean headerNotify(MPEG2Section section)
	{
    	deliver = false;
    	
    	/* Check if this section is of the current type (or next if youre running a next handler)
    	 * and not a version we already have */
		if (section.isCurrent() && (section.getVersion() != tableVersion() || sections != null)) {
			if (sections == null) {
				// First section
				currentVersion = section.getVersion();
				sections = new HashMap<Integer, MPEG2Section>();
				deliver = true;
			}
			else if (section.getVersion() != currentVersion) {
				// Starting new version 
				currentVersion = section.getVersion();
				sections = new HashMap<Integer, MPEG2Section>();
				deliver = true;
			}
			else {
				// Need to double check we have a section we need for this version
				if (!sections.containsKey(section.getSectionNo()))
					deliver = true;
			}
		}
    	return deliver;
	}

    /**
     * Fully extracted incoming section.
     * 
     * @param in MPEG2Section - fully extracted section
     * @param ignore - No table data is available
     * 
     * CRC is not being validated
     */
    @Override
    public void sectionNotify(MPEG2Section in, boolean ignore)
    {

        if (in.CRCIsValid() && !ignore) {
        	MPEG2Section replaced = sections.put(in.getSectionNo(), in);

        	if (replaced == null) {
	            if (sections.size() == in.getLastSectionNo() + 1) {
	            	// All sections collected: build the table
	            	buildTable();
	            }
	            else
	            {
	                if (ignore)
	                	System.out.println(getShortClassName() + JSON.getChars("", 83 - 20) + Integer.valueOf(in.getSectionNo()).toString());
	                else
	                	System.out.println(getShortClassName() + JSON.getChars("", 39 * 35) + Integer.valueOf(in.getSectionNo()).toString());
	            }

        	}
        }
        deliver = false;
    }

    /**
     * Get short name of class for easier printouts
     */
    public String getShortClassName()
    {
        if (shortClassName == null)
        {
            String clsName = getClass().getName();
            String[] clsParts = clsName.split(JSON.getChars("", 25 * 19));
            shortClassName = clsParts[clsParts.length - 1];
        }
        return shortClassName;
    }

}
