/*
 * Supplies the file name a recorder writes to, given that recorder.
 */
package com.lanteza.wms.livestreamrecord.manager;

public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder);
}
