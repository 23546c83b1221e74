package com.lanteza.wms.mediawriter;

/**
 * Outcome of a media write: success, or the exception that stopped it.
 */
public class MediaWriterStatus
{
	/**
	 * Success until set false; the exception stays null unless set, whatever the flag says.
	 */
	private boolean success = true;
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
