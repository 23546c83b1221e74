// Stand-in for the MINA 1.x member FastMinaMessage (not in the served mina-core 1.1.7): a message sent as a list of buffers without copying them
// into one; it rides as the "extra" of a one-byte carrier ByteBuffer, and SocketIoProcessor writes its buffers in the carrier's place.
package org.apache.mina.transport.socket.nio;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	private int size = 0;
	private int index = 0;

	private List<ByteBuffer> pending = new ArrayList<ByteBuffer>();

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
		// the writer moves the positions of its own views, not of the buffers it was given
		if (buffers != null)
		{
			for (ByteBuffer buf : buffers)
			{
				if (buf != null)
					this.pending.add(buf.duplicate());
			}
		}
	}

	public List<ByteBuffer> getBuffers()
	{
		return this.buffers;
	}

	public int getSize()
	{
		return this.size;
	}

	// the first buffer that still has bytes to write, or null when all are written
	ByteBuffer getCurrent()
	{
		while (this.index < this.pending.size())
		{
			ByteBuffer buf = this.pending.get(this.index);
			if (buf != null && buf.hasRemaining())
				return buf;
			this.index++;
		}
		return null;
	}

}
