package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The spans of continuous chunks of one stream (one bitrate) in time order, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * Gaps that compare equal are kept only once.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public List<DvrChunkSpan> getSpans()
	{
		// Returns the live list; changes made to it change these spans.
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * The spans and gaps together in start time order, spans placed by their time in the given scale.
	 * A gap and a span starting at the same time keep the span first.
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> ordered = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
			add(ordered, spanStart(span, timeScale), span);
		for (DvrSpanGap gap : gaps)
			add(ordered, gap.startTime, gap);

		List<Object> ret = new ArrayList<Object>();
		for (List<Object> items : ordered.values())
			ret.addAll(items);
		return ret;
	}

	private static long spanStart(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		// Any other scale, including null, uses dvrTime.
		return span.dvrTime;
	}

	private static void add(TreeMap<Long, List<Object>> ordered, long time, Object item)
	{
		List<Object> items = ordered.get(time);
		if (items == null)
		{
			items = new ArrayList<Object>();
			ordered.put(time, items);
		}
		items.add(item);
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans{"+identifier+", bitrate:"+bitrate+", spans:"+spans.size()+", gaps:"+gaps.size()+"}";
	}
}
