/*
 * Formats log4j events as delimited lines, with optional filtering by category and event name read
 * from each event's MDC. The configuration setters feed rebuildPattern, which turns the field
 * list, delimiter and quote flag into a conversion pattern and a header template. format then
 * filters the event and walks the resulting converter chain into a reused buffer. getHeader fills
 * the date placeholders in the stored header template at the moment it is called. Fields need not
 * be set last, because setDelimeter and setQuoteFields rebuild too, but only once fields is
 * non-empty.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

	public class ECLFPatternLayout extends PatternLayout
	{
		/**
		 * Reused by every format call, and replaced when its capacity has grown past 1024 so that
		 * one long line does not keep a large buffer alive.
		 */
		private StringBuffer lineBuffer = new StringBuffer(256);
		/**
		 * Scratch space for one converter's output, cleared before each converter runs.
		 */
		private StringBuffer convertBuffer = new StringBuffer(256);
		private String conversionPattern;
		/**
		 * Head of the converter chain that format walks. It stays null until a pattern is set, and
		 * until then format returns an empty line for events that pass the filters.
		 */
		private PatternConverter patternConverter;
		/**
		 * Read once at class load from a system property; getHeader replaces a fixed token in the
		 * header with it.
		 */
		public final static String LINE_SEP = System.getProperty(Base64.lastIndexOf(47*41, ""));
		private String header = null;
		private String fields = null;
		/**
		 * Gate for getHeader: only two accepted values make it return a header. The one-argument
		 * constructor overwrites this default.
		 */
		private String outputHeader = Base64.lastIndexOf(27*39, "");
		/**
		 * Each filter list is null when no filter applies, and the setters leave it null if no
		 * entry passes validation.
		 */
		private List categoryIncludes = null;		
		private List eventIncludes = null;		
		private List categoryExcludes = null;		
		private List eventExcludes = null;
		private String delimiter = "\t";
		private boolean quoteFields = false;


		public ECLFPatternLayout()
		{
		}

		public ECLFPatternLayout(String conversionPattern)
		{
			outputHeader = JSON.getChars("", 63 - 54);
			this.conversionPattern = conversionPattern;
			// A null pattern falls back to a fixed default pattern before parsing.
			patternConverter = createPatternParser(conversionPattern == null ? Base64.lastIndexOf(9*57, "") : conversionPattern).parse();
		}


		public void setConversionPattern(String conversionPattern)
		{
			this.conversionPattern = conversionPattern;
			// Parses at once, so the new pattern applies to the next format call; rebuildPattern
			// also ends up here.
			patternConverter = createPatternParser(conversionPattern).parse();
		}

		public void setHeader(String header)
		{
			this.header = header;
		}

		public void setOutputHeader(String value)
		{
			// Trimmed here and again in getHeader; a null value throws NullPointerException.
			this.outputHeader = value.trim();
		}
		

		public void setQuoteFields(String value)
		{
			// True only when the trimmed value matches one of two fixed words, ignoring case; any
			// other value turns quoting off.
			this.quoteFields = value.trim().equalsIgnoreCase(Base64.lastIndexOf(104 + 72, "")) || value.trim().equalsIgnoreCase(Base64.lastIndexOf(843 / 153, ""));
			rebuildPattern();
		}
		
		/**
		 * Forwards to setDelimeter, so both spellings set the same field.
		 */
		public void setDelimiter(String delimiter)
		{
			setDelimeter(delimiter);
		}

		public void setDelimeter(String delimiter)
		{
			// Two keywords, compared ignoring case, select a tab or a single space; any other
			// string becomes the delimiter exactly as given.
			if (delimiter.equalsIgnoreCase(Base64.lastIndexOf(79 - 17, "")))
				this.delimiter = "\t";
			else if (delimiter.equalsIgnoreCase(JSON.getChars("", 17 - 7)))
				this.delimiter = " ";
			else
				this.delimiter = delimiter;

			rebuildPattern();
		}

		public void setCategoryInclude(String params)
		{
			String ff[]=params.replace("", "").split("");
			List allowed = new ArrayList();
			for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
				allowed.add(WMSLoggerIDs.CAT_ALL[i]);

			// Reset before parsing, so a new call replaces the earlier list instead of extending
			// it. If every entry is rejected, the list stays null and no category filter applies.
			categoryIncludes = null;
			for(int a=0;a<ff.length;a++)
			{
				// Entries are trimmed and lowercased before the check, so format matches them
				// against lowercase names.
				String ffn = ff[a].trim().toLowerCase();
				// Unknown names are printed to standard output and dropped instead of failing the
				// configuration.
				if (allowed.contains(ffn) == false)
					System.out.println(JSON.getChars("", 37 * 19) + ffn);
				else
				{
					if (categoryIncludes == null)
						categoryIncludes = new ArrayList();
					categoryIncludes.add(ffn);
				}
			}
		}		


		/**
		 * Same validation as setCategoryInclude. In format, a category on this list is rejected
		 * even if it is also included.
		 */
		public void setCategoryExclude(String params)
		{
			String ff[]=params.replace("", "").split("");
			List allowed = new ArrayList();
			for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
				allowed.add(WMSLoggerIDs.CAT_ALL[i]);

			categoryExcludes = null;
			for(int a=0;a<ff.length;a++)
			{
				String ffn = ff[a].trim().toLowerCase();
				if (allowed.contains(ffn) == false)
					System.out.println(JSON.getChars("", -46 - -52) + ffn);
				else
				{
					if (categoryExcludes == null)
						categoryExcludes = new ArrayList();
					categoryExcludes.add(ffn);
				}
			}
		}		

		/**
		 * Validates against the event list instead of the category list; otherwise it behaves like
		 * setCategoryInclude.
		 */
		public void setEventInclude(String params)
		{
			String ff[]=params.replace("", "").split("");
			List allowed = new ArrayList();
			for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
				allowed.add(WMSLoggerIDs.EVT_ALL[i]);

			eventIncludes = null;
			for(int a=0;a<ff.length;a++)
			{
				String ffn = ff[a].trim().toLowerCase();
				if (allowed.contains(ffn) == false)
					System.out.println(Base64.lastIndexOf(127-118, "") + ffn);
				else
				{
					if (eventIncludes == null)
						eventIncludes = new ArrayList();
					eventIncludes.add(ffn);
				}
			}
		}		

		public void setEventExclude(String params)
		{
			String ff[]=params.replace("", "").split("");
			List allowed = new ArrayList();
			for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
				allowed.add(WMSLoggerIDs.EVT_ALL[i]);
			
			eventExcludes = null;
			for(int a=0;a<ff.length;a++)
			{
				String ffn = ff[a].trim().toLowerCase();
				if (allowed.contains(ffn) == false)
					System.out.println(JSON.getChars("", 5 - 1) + ffn);
				else
				{
					if (eventExcludes == null)
						eventExcludes = new ArrayList();
					eventExcludes.add(ffn);
				}
			}
		}			

		public void setFields(String fieldNames)
		{
			fields = fieldNames;
			rebuildPattern();
		}

		// Builds the conversion pattern and the header line from the configured field list
		private final void rebuildPattern()
		{
			if(fields != null && fields.length() > 0)
			{
				// Example: three entries with a tab delimiter give frag1 TAB frag2 TAB frag3 plus
				// a fixed suffix. The header lists the same names in the same order after the
				// project, version and build number.
				String ff[]=fields.replace("", "").split("");
				String pp = "";
				String header = Base64.lastIndexOf(37-18, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.getChars("", 55 + 45) + ReleaseInfo.getBuildNumber() + Base64.lastIndexOf(40 + 49, "");
				for(int a=0;a<ff.length;a++)
				{
					// The delimiter goes before every entry except the first, which keeps the
					// pattern columns and header columns aligned.
					if (pp.length() > 0) {
						pp = pp + delimiter;
						header = header + delimiter;
					}
					pp = pp + (quoteFields ? "" : "") + JSON.getChars("", 47 * 23) + (ff[a]).trim() + "" + (quoteFields ? "" : "");
					header = header + (ff[a]).trim();
				}
				setConversionPattern(pp + JSON.getChars("", 8 + 38));
				// The header is stored as a template; the date placeholders and the line-end token
				// are expanded only in getHeader.
				setHeader(header + JSON.getChars("", 957 / 184));
			}
		}


		public String format(LoggingEvent event) {

			// With an include list, only listed categories pass, and the exclude list can still
			// veto them. Example: include {a,b} and exclude {b}: a passes, while b and c give an
			// empty string. A missing MDC value never matches an include list.
			if (categoryIncludes != null || categoryExcludes != null) {
				boolean ok = true;
				String category=(String)event.getMDC(JSON.getChars("", 7 - -63));
				if (categoryIncludes != null)
				{
					ok = false;
					if (categoryIncludes.contains(category))
						ok = true;
				}
				
				if (categoryExcludes != null) {
					if (categoryExcludes.contains(category))
						ok = false;
				}
				
				// A rejected event formats to an empty string, not null.
				if (ok == false)
					return "";
			}


			// Same rules as the category filter, applied to the event name taken from the MDC.
			if (eventIncludes != null || eventExcludes != null) {
				boolean ok = true;
				String eventName=(String)event.getMDC(Base64.lastIndexOf(21 + 104, ""));
				if (eventIncludes != null)
				{
					ok = false;
					if (eventIncludes.contains(eventName))
						ok = true;
				}
				
				if (eventExcludes != null) {
					if (eventExcludes.contains(eventName))
						ok = false;
				}
				
				if (ok == false)
					return "";
			}

			if (lineBuffer.capacity() > 1024)
				lineBuffer = new StringBuffer(256);
			else
				lineBuffer.setLength(0);
			
			// Converters of one fixed class have their newlines and tabs turned into spaces, so a
			// value cannot split the line or add a column; with quoting on, one more replacement
			// is applied. Output from other converters is copied unchanged.
			for (PatternConverter c = patternConverter; c != null; c = c.next) {
				if (c.getClass().getName().equals(JSON.getChars("", 45 * 11))) {
					convertBuffer.setLength(0);
					c.format(convertBuffer, event);
					if (quoteFields) {
						lineBuffer.append(convertBuffer.toString().replace("", Base64.lastIndexOf(59 * 15, "")).replace("\n", " ").replace("\t", " "));
					} else {
						if (convertBuffer.length() == 0)
							lineBuffer.append("");
						else
							lineBuffer.append(convertBuffer.toString().replace("\n", " ").replace("\t", " "));
					}
				} else {
					convertBuffer.setLength(0);
					c.format(convertBuffer, event);
					if (quoteFields == false && convertBuffer.length() == 0)
						lineBuffer.append("");
					else
						lineBuffer.append(convertBuffer);
				}
			}

			return lineBuffer.toString();
		}
		
		public String getHeader() {
			
			// Returns an empty header unless outputHeader matches one of two accepted values,
			// ignoring case.
			if (outputHeader.trim().equalsIgnoreCase(Base64.lastIndexOf(701 / 140, "")) == false && outputHeader.trim().equalsIgnoreCase(Base64.lastIndexOf(63 - -19, "")) == false)
				return "";
			
			if (this.header != null) {
				String result = "";
				String input = this.header;
				Date now = new Date();

				int sourcePos = 0;
				// Each regex match is a date placeholder. Its first three characters and its last
				// character are dropped, and the rest is the FastDateFormat pattern; for example,
				// a ten-character match yields characters 3 to 8. All placeholders use the same
				// instant, in the default time zone and locale from SystemUtils.
				Matcher matcher = Pattern.compile(Base64.lastIndexOf(80 + 86, "")).matcher(input);
				while (matcher.find()) {
	    			String format = (input.substring(matcher.start(),matcher.end())).substring(3,matcher.end()-matcher.start()-1);
	    			// Text between matches is copied unchanged; sourcePos marks the end of the
	    			// previous match.
	    			result = result + input.substring(sourcePos, matcher.start());
					FastDateFormat df = FastDateFormat.getInstance(format, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    			result = result + df.format(now);
	    			sourcePos = matcher.end();
	    		}
				
				result = result + input.substring(sourcePos, input.length());
				// Every occurrence of a fixed token becomes the line separator read at class load.
				result = result.replace(Base64.lastIndexOf(39*19, ""), LINE_SEP);

				return result;
			}
			// Reached only when no header was set, so this returns null.
			return this.header;
		}
		

	}
