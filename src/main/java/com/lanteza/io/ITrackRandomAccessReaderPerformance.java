/*
 * Lets a reader be given separate performance counters for client I/O and stream I/O.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
