// Stand-in for the MINA 1.x member IWriteListener (not in the served mina-core 1.1.7): told by the session of each write request queued, written in part, completed.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);
	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
