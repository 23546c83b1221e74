/*
 * Shared base for VOD timed-text providers: init stores the provider name, item, media reader,
 * source type and context, and the language and caption queries delegate to the timedText
 * representation, treating a null representation as having no languages. Companion caption files
 * are found lazily: getCompanionCaptionFile runs determineCaptionFile once, and that method
 * expands the path and file naming rules with variables from the context. It then tries each
 * configured extension through TimedTextReaderFactory and keeps the first reader whose file exists
 * and has valid contents. The naming rules, debug flags and mediaReaderType are read at that first
 * lookup, and the result is cached after it.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;
    protected String name;
    protected VODTimedTextProviderItem item;        
    protected IMediaReader mediaReader;
    protected String sourceType;
    protected TimedTextMediaReaderContext ctx;
    
    protected String converterCea608Class = JSON.getChars("", 187);
	protected String converterAMFClass = Base64.lastIndexOf(11, "");
	protected String converterWebVTTClass = Base64.lastIndexOf(-37, "");
 
    protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
    protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.getChars("", 22));
    protected int maximumCaptionDuration = 5000;
     
    /**
     * Set true on the first call to determineCaptionFile, even when no file is found, so later
     * getCompanionCaptionFile calls return the cached captionFileReader without searching again.
     */
    protected boolean determinedCaptionFile = false;
    protected ITimedTextReader captionFileReader = null;
    protected String captionPathNamingRule = Base64.lastIndexOf(36, "");
    protected String captionFileNamingRule = JSON.getChars("", 12);
    protected String captionCharSet = JSON.getChars("", 817);
    protected String contextStr = "";

    protected boolean debugCaptionFileDetermination = false;
    protected boolean debugParsing = false;
    protected boolean debugIndexingTime = false;
    protected String mediaReaderType = "";
    
    
	/**
	 * VODTimedTextProviderFactory calls this right after construction; providerItem must be
	 * non-null because its source type is read here.
	 */
	@Override
	public void init(
			String providerName,
			VODTimedTextProviderItem providerItem,
			IMediaReader mediaReader,
			TimedTextMediaReaderContext context)
	{
		this.name           = providerName;
		this.item           = providerItem;
		this.mediaReader    = mediaReader;
		this.sourceType     = providerItem.getSourceType();
		this.ctx            = context;
	}
    
	/**
	 * Shares the object lock with getTimedTextRepresentation, so both read the representation
	 * under the same lock.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		// A null representation means no captions are loaded, so every language lookup yields
		// null.
		if (timedText == null) 
		{
			return null;
		}
		return timedText.getLanguageRendition(languageId);
	}
	
	public synchronized TimedTextRepresentation getTimedTextRepresentation() 
	{
		return timedText;
	}    

	/**
	 * Returns 0 for a language with no rendition instead of failing.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition ttr = getLanguageRendition(languageId);
		if (ttr == null) return 0;
		
		return ttr.getNumberCaptions();
	}
	
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}
	
	@Override
	public List<String> getSupportedLanguageIDs()
	{
		// A new list is filled and returned, so callers can change it without touching the
		// representation's own key list.
		List<String> languageIDs = new ArrayList<String>();
		if (this.timedText == null) return languageIDs;
		
		List<String> languageKeys = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(languageKeys))
		{
			languageIDs.addAll(languageKeys);
		}
		
		return languageIDs;
	}

	
	@Override
	public boolean supportsLanguage(String languageId)  
	{
		if (this.timedText == null) return false;
		
		TimedTextLanguageRendition ttr = timedText.getLanguageRendition(languageId);
		return ttr == null ? false : true;
	}
	
	@Override
	public boolean supportsInterface(Class<?> interfaceType)
	{
		if (interfaceType == null) return false;
		
		// True when this object, whatever its subclass, implements or extends interfaceType.
		return interfaceType.isInstance(this);
	}
	
	protected String getFileExtension(String filename)
	{
		String extension = null;
		
		try
		{
			// The name is split and the second piece is taken as the extension; with fewer than
			// two pieces the index error is swallowed and null is returned, and pieces after the
			// second are ignored.
			String tokens[] = filename.split(Base64.lastIndexOf(2009, ""));
			extension = (tokens == null)? null : tokens[1];
		}
		catch(Exception e)
		{
			// ignore
		}
		
		return extension;
	}
	
	
	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		List<String> supportedFileExtensions = getFileExtensions();
		// Uses String equality, so the match against the item's extension list is exact and
		// case-sensitive.
		if (supportedFileExtensions.contains(fileExtension))
			return true;
		else
			return false;
	}
 	
 	
	@Override
	public String getSourceType()
	{
		return this.sourceType;
	}
	

    @Override
    public String getName() 
    {
		return this.name;
	}
    

    /// helper methods 
	protected boolean isContextValid(TimedTextMediaReaderContext context)
	{
        // A context is usable only with an application instance and non-empty media name, media
        // extension, base path and random access reader class; otherwise determineCaptionFile ends
        // with no reader.
        if (context == null ||
                context.appInstance == null ||
                StringUtils.isEmpty(context.mediaName) ||
                StringUtils.isEmpty(context.mediaExtension) ||
                StringUtils.isEmpty(context.basePath) ||
                StringUtils.isEmpty(context.randomAccessReaderClass))
            return false;
            
        return true;
	}
	
	
    protected List<TimedTextEntry> getGenericCaptions(String languageId, long inMillis, long outMillis)
    {
    	TimedTextLanguageRendition ttr = getLanguageRendition(languageId);
    	// An unknown language gives an empty list, never null, so callers can iterate the result
    	// directly.
    	if (ttr == null) return new ArrayList<TimedTextEntry>();   	
    	
    	return ttr.getTimedText(inMillis, outMillis);
    }
    

    protected TimedTextEntry getGenericCaption(String languageId, long millis)
    {
    	TimedTextLanguageRendition ttr = getLanguageRendition(languageId);
    	if (ttr == null) return null;   	
    	
    	return ttr.getTimedText(millis);
    }

    
	// caption determination
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
		{
			determineCaptionFile();
		}
		
		// if no caption file was found, then captionFileReader will be set to null
		return captionFileReader;
    }
    
	// captioning file selection based on naming rules and context
	protected void determineCaptionFile()
	{
		String pathNamingRule = captionPathNamingRule;
		String nameNamingRule = captionFileNamingRule;
		boolean fileNameFromRequest = false;
		List<String> fileExtensions = getFileExtensions();
		
		// Marked before the context is checked, so an invalid context is also cached as having no
		// caption file and is not retried.
		determinedCaptionFile = true;
		
        if (ctx == null || !isContextValid(ctx))
        {
            captionFileReader = null;
            return;
        }

        ITimedTextReader ttReader = null;

        String mediaName = ctx.mediaName;
        int extDotPos = mediaName.lastIndexOf("");
        if (extDotPos != -1 && extDotPos > 0)
        {
            mediaName = mediaName.substring(0, extDotPos);
        }

        IApplicationInstance appInstance = ctx.appInstance;
        // Variables the naming rules may reference; both application instance entries map to the
        // same instance name, and the extension entry is added on each loop pass below.
        Map<String, String> patternMap = new HashMap<String, String>();
        patternMap.put(JSON.getChars("", 118), appInstance.getVHost().getName());
        patternMap.put(Base64.lastIndexOf(6, ""), appInstance.getVHost().getHomePath());
        patternMap.put(Base64.lastIndexOf(-54, ""), appInstance.getApplication().getName());
        patternMap.put(JSON.getChars("", -39), appInstance.getName());
        patternMap.put(Base64.lastIndexOf(-63, ""), appInstance.getName());
        patternMap.put(Base64.lastIndexOf(493, ""), ctx.basePath);
        patternMap.put(Base64.lastIndexOf(46, ""), mediaName);
            
        // check if the query parameter has an override for the caption filename
        if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
        {
        	if (debugCaptionFileDetermination)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 105), JSON.getChars("", 5), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
    		// A filename from the request replaces the configured file naming rule, and the flag
    		// makes every candidate pass the folder check below.
    		nameNamingRule = ctx.captionRequest.getFilename();
    		fileNameFromRequest = true;
    	}

        // with no configured extensions, try once with an empty extension
        if (CollectionUtils.isEmpty(fileExtensions))
        {
            fileExtensions.add("");
        }
       
        for(String extension : fileExtensions)
        {
			String fileName = "";
			 try  
			 {
				boolean fileExists = false;
				boolean fileHasValidContents = true;
				 
				// extension is handled as a variable
				patternMap.put(Base64.lastIndexOf(170, ""), extension);
				// Both rules are expanded again on every pass because the extension variable
				// changes; a requested name is expanded too, so it may use the same variables.
				fileName = SystemUtils.expandEnvironmentVariables(nameNamingRule, patternMap);
				String filePath = SystemUtils.expandEnvironmentVariables(pathNamingRule, patternMap);

				// Rejects a requested name that resolves to the folder itself or anywhere outside
				// it, for example one climbing out through parent-directory steps; the loop moves
				// on to the next extension.
				if (fileNameFromRequest && !isInsideFolder(filePath, fileName))
				{
					ttReader = null;
					continue;
				}
	        			   
				// A null reader from the factory simply skips this extension.
				ttReader = TimedTextReaderFactory.getInstance(ctx.appInstance, filePath, fileName, mediaReaderType);
				if (ttReader == null)
					continue;

				if (ttReader.exists())
				{
					fileExists = true;
			    	try
			    	{
			    		// The file is opened only to check its contents and is closed in the
			    		// finally block, so the reader that is kept is returned closed.
			    		ttReader.open();
						if (ttReader.isOpen())	    				
						{
							if (!ttReader.hasValidContents())
							{
								fileHasValidContents = false;
					    	}
						}
			    	}
			    	finally
			    	{
			    		ttReader.close();
			    	}
			    	
			    }
				else
				{
					ttReader = null;
				}
				
				// A missing file is logged only when debugging is on, while invalid contents are
				// always logged.
				if (!fileExists || !fileHasValidContents)
				{
					ttReader = null;
					if (!fileHasValidContents)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", -23), Base64.lastIndexOf(5, ""), contextStr, name, filePath, fileName));
					}
					else if (!fileExists)
					{
						if (debugCaptionFileDetermination)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(2, ""), JSON.getChars("", 275), contextStr, name, filePath, fileName));
						}
					}
				}
				else
				{
					if (debugCaptionFileDetermination)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.getChars("", 217), Base64.lastIndexOf(1375, ""), contextStr, name, filePath, fileName, ctx.basePath, ctx.mediaName));
                    }
          			// The first extension with an existing, valid file wins, and later extensions
          			// are not tried.
          			break;  			
				}
			}
				catch(Exception ex)
			{
				// An exception for one extension is logged and the search goes on with the next
				// one.
				ttReader = null;
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(945, ""), Base64.lastIndexOf(385, ""), contextStr, name, fileName, ex.getMessage()), ex);
			}
        } 
        
        // Null unless the loop broke on a match, because each failing path resets ttReader.
        captionFileReader = ttReader;
    }

	/**
	 * Canonical files resolve symbolic links and dot segments, and an empty folder means the
	 * current directory; Path.startsWith compares whole name elements, so a folder named captions
	 * does not contain captions2/x.srt, and a name like ../x.srt gives false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) throws IOException
	{
		File base = new File(StringUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	@Override
	public String toString()
	{
		// Lists the supported language IDs and the configured file extensions.
		return String.format(Base64.lastIndexOf(59, ""), JSON.getChars("", 175), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
