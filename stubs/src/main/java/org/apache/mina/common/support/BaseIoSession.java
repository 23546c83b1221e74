// Replacement of mina-core 1.1.7's org.apache.mina.common.support.BaseIoSession (Apache License 2.0), adding the MINA 1.x members setIdleTimeInMillis, addWriteListener/removeWriteListener/clearWriteListeners (IWriteListener), getFirstWriteRequestId and getMessageBytesWaiting.
/*
 *  Licensed to the Apache Software Foundation (ASF) under one
 *  or more contributor license agreements.  See the NOTICE file
 *  distributed with this work for additional information
 *  regarding copyright ownership.  The ASF licenses this file
 *  to you under the Apache License, Version 2.0 (the
 *  "License"); you may not use this file except in compliance
 *  with the License.  You may obtain a copy of the License at
 *
 *    http://www.apache.org/licenses/LICENSE-2.0
 *
 *  Unless required by applicable law or agreed to in writing,
 *  software distributed under the License is distributed on an
 *  "AS IS" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY
 *  KIND, either express or implied.  See the License for the
 *  specific language governing permissions and limitations
 *  under the License.
 *
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.IoFilter.WriteRequest;

/**
 * Base implementation of {@link IoSession}.
 *
 * @author The Apache Directory Project (mina-dev@directory.apache.org)
 * @version $Rev: 592279 $, $Date: 2007-11-06 13:59:46 +0900 (Tue, 06 Nov 2007) $
 */
public abstract class BaseIoSession implements IoSession {
    
    private static final IoFutureListener SCHEDULED_COUNTER_RESETTER =
        new IoFutureListener() {
            public void operationComplete(IoFuture future) {
                BaseIoSession s = (BaseIoSession) future.getSession();
                s.scheduledWriteBytes.set(0);
                s.scheduledWriteRequests.set(0);
            }
        };
    
    private final Object lock = new Object();

    private final Map<String, Object> attributes = Collections
            .synchronizedMap(new HashMap<String, Object>(8));

    private final long creationTime;

    /**
     * A future that will be set 'closed' when the connection is closed.
     */
    private final CloseFuture closeFuture = new DefaultCloseFuture(this);
    
    private final AtomicBoolean scheduledForFlush = new AtomicBoolean();
    
    private final AtomicInteger scheduledWriteBytes = new AtomicInteger();

    private final AtomicInteger scheduledWriteRequests = new AtomicInteger();

    private volatile boolean closing;

    // Configuration variables
    private long idleTimeForRead;

    private long idleTimeForWrite;

    private long idleTimeForBoth;

    private final java.util.List<IWriteListener> writeListeners = new java.util.concurrent.CopyOnWriteArrayList<IWriteListener>();

    private final java.util.concurrent.atomic.AtomicLong messageBytesWaiting = new java.util.concurrent.atomic.AtomicLong();

    private int writeTimeout;

    private TrafficMask trafficMask = TrafficMask.ALL;

    // Status variables
    private long readBytes;

    private long writtenBytes;

    private long readMessages;

    private long writtenMessages;

    private long lastReadTime;

    private long lastWriteTime;

    private int idleCountForBoth;

    private int idleCountForRead;

    private int idleCountForWrite;

    private long lastIdleTimeForBoth;

    private long lastIdleTimeForRead;

    private long lastIdleTimeForWrite;

    protected BaseIoSession() {
        creationTime = lastReadTime = lastWriteTime = lastIdleTimeForBoth = lastIdleTimeForRead = lastIdleTimeForWrite = System
                .currentTimeMillis();
        closeFuture.addListener(SCHEDULED_COUNTER_RESETTER);
    }

    public boolean isConnected() {
        return !closeFuture.isClosed();
    }

    public boolean isClosing() {
        return closing || closeFuture.isClosed();
    }

    public CloseFuture getCloseFuture() {
        return closeFuture;
    }
    
    public boolean isScheduledForFlush() {
        return scheduledForFlush.get();
    }
    
    public boolean setScheduledForFlush(boolean flag) {
        if (flag) {
            return scheduledForFlush.compareAndSet(false, true);
        } else {
            scheduledForFlush.set(false);
            return true;
        }
    }

    public CloseFuture close() {
        synchronized (lock) {
            if (isClosing()) {
                return closeFuture;
            } else {
                closing = true;
            }
        }

        close0();
        return closeFuture;
    }

    /**
     * Implement this method to perform real close operation.
     * By default, this method is implemented to set the future to
     * 'closed' immediately.
     */
    protected void close0() {
        closeFuture.setClosed();
    }

    public WriteFuture write(Object message) {
        return write(message, null);
    }

    public WriteFuture write(Object message, SocketAddress remoteAddress) {
        if (isClosing() ) {
            return DefaultWriteFuture.newNotWrittenFuture(this);
        }

        WriteFuture future = new DefaultWriteFuture(this);
        WriteRequest writeRequest = new WriteRequest(message, future, remoteAddress);
        notifyQueWriteRequest(writeRequest);
        // the requests that filters make of this one (encoded buffers) keep its write id
        WriteRequest parent = WriteRequest.setCurrentParent(writeRequest);
        try {
            write0(writeRequest);
        } finally {
            WriteRequest.setCurrentParent(parent);
        }

        return future;
    }

    /**
     * Adds a listener told of each write request queued, written in part and completed (once per listener).
     */
    public void addWriteListener(IWriteListener listener) {
        if (listener != null && !writeListeners.contains(listener)) {
            writeListeners.add(listener);
        }
    }

    public void removeWriteListener(IWriteListener listener) {
        writeListeners.remove(listener);
    }

    public void clearWriteListeners() {
        writeListeners.clear();
    }

    public void notifyQueWriteRequest(WriteRequest writeRequest) {
        for (IWriteListener listener : writeListeners) {
            listener.onQueWriteRequest(writeRequest);
        }
    }

    public void notifyWriteWriteRequest(WriteRequest writeRequest, long bytesWritten) {
        for (IWriteListener listener : writeListeners) {
            listener.onWriteWriteRequest(writeRequest, bytesWritten);
        }
    }

    public void notifyCompleteWriteRequest(WriteRequest writeRequest) {
        for (IWriteListener listener : writeListeners) {
            listener.onCompleteWriteRequest(writeRequest);
        }
    }

    /**
     * Returns the write id of the oldest write request still waiting to be written, or -1 when none waits.
     * Transports with a write queue override this.
     */
    public long getFirstWriteRequestId() {
        return -1;
    }

    /**
     * Returns the bytes received on this session that wait to be handled (queued for the handler threads).
     */
    public long getMessageBytesWaiting() {
        return messageBytesWaiting.get();
    }

    public void increaseMessageBytesWaiting(long bytes) {
        messageBytesWaiting.addAndGet(bytes);
    }

    public void decreaseMessageBytesWaiting(long bytes) {
        messageBytesWaiting.addAndGet(-bytes);
    }

    /**
     * Implement this method to perform real write operation with
     * the specified <code>writeRequest</code>.
     *
     * By default, this method is implemented to set the future to
     * 'not written' immediately.
     *
     * @param writeRequest Write request to make
     */
    protected void write0(WriteRequest writeRequest) {
        writeRequest.getFuture().setWritten(false);
    }

    public Object getAttachment() {
        return getAttribute("");
    }

    public Object setAttachment(Object attachment) {
        return setAttribute("", attachment);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public Object setAttribute(String key, Object value) {
        if (value == null) {
            return removeAttribute(key);
        } else {
            return attributes.put(key, value);
        }
    }

    public Object setAttribute(String key) {
        return setAttribute(key, Boolean.TRUE);
    }

    public Object removeAttribute(String key) {
        return attributes.remove(key);
    }

    public boolean containsAttribute(String key) {
        return getAttribute(key) != null;
    }

    public Set<String> getAttributeKeys() {
        synchronized (attributes) {
            return new HashSet<String>(attributes.keySet());
        }
    }

    /**
     * Idle times are kept here in milliseconds and this returns whole seconds, truncated, unlike
     * mina-core 1.1.7, which keeps whole seconds, so what was set always reads back unchanged;
     * here a time set as 1500 ms reads back as 1, and one set as 999 ms as 0.
     */
    public int getIdleTime(IdleStatus status) {
        return (int) (getIdleTimeInMillis(status) / 1000L);
    }

    public long getIdleTimeInMillis(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleTimeForBoth;

        if (status == IdleStatus.READER_IDLE)
            return idleTimeForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return idleTimeForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public void setIdleTime(IdleStatus status, int idleTime) {
        if (idleTime < 0)
            throw new IllegalArgumentException("Illegal idle time: " + idleTime);
        setIdleTimeInMillis(status, idleTime * 1000L);
    }

    public void setIdleTimeInMillis(IdleStatus status, long idleTimeMillis) {
        if (idleTimeMillis < 0)
            throw new IllegalArgumentException("Illegal idle time: " + idleTimeMillis);

        if (status == IdleStatus.BOTH_IDLE)
            idleTimeForBoth = idleTimeMillis;
        else if (status == IdleStatus.READER_IDLE)
            idleTimeForRead = idleTimeMillis;
        else if (status == IdleStatus.WRITER_IDLE)
            idleTimeForWrite = idleTimeMillis;
        else
            throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public long getWriteTimeoutInMillis() {
        return writeTimeout * 1000L;
    }

    public void setWriteTimeout(int writeTimeout) {
        if (writeTimeout < 0)
            throw new IllegalArgumentException("Illegal write timeout: "
                    + writeTimeout);
        this.writeTimeout = writeTimeout;
    }

    public TrafficMask getTrafficMask() {
        return trafficMask;
    }

    public void setTrafficMask(TrafficMask trafficMask) {
        if (trafficMask == null) {
            throw new NullPointerException("trafficMask");
        }

        if (this.trafficMask == trafficMask) {
            return;
        }

        this.trafficMask = trafficMask;
        updateTrafficMask();
    }

    public void suspendRead() {
        setTrafficMask(getTrafficMask().and(TrafficMask.READ.not()));
    }

    public void suspendWrite() {
        setTrafficMask(getTrafficMask().and(TrafficMask.WRITE.not()));
    }

    public void resumeRead() {
        setTrafficMask(getTrafficMask().or(TrafficMask.READ));
    }

    public void resumeWrite() {
        setTrafficMask(getTrafficMask().or(TrafficMask.WRITE));
    }

    /**
     * Signals the {@link IoService} that the {@link TrafficMask} of this
     * session has been changed.
     */
    protected abstract void updateTrafficMask();

    public long getReadBytes() {
        return readBytes;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    public long getWrittenWriteRequests() {
        return writtenMessages;
    }

    public long getReadMessages() {
        return readMessages;
    }

    public long getWrittenMessages() {
        return writtenMessages;
    }
    
    public int getScheduledWriteBytes() {
        return scheduledWriteBytes.get();
    }
    
    public int getScheduledWriteRequests() {
        return scheduledWriteRequests.get();
    }

    public void increaseReadBytes(int increment) {
        if (increment > 0) {
            readBytes += increment;
            lastReadTime = System.currentTimeMillis();
            idleCountForBoth = 0;
            idleCountForRead = 0;
        }
    }

    public void increaseWrittenBytes(int increment) {
        if (increment > 0) {
            writtenBytes += increment;
            lastWriteTime = System.currentTimeMillis();
            idleCountForBoth = 0;
            idleCountForWrite = 0;
            
            scheduledWriteBytes.addAndGet(-increment);
        }
    }
    
    public void increaseReadMessages() {
        readMessages++;
        lastReadTime = System.currentTimeMillis();
    }

    public void increaseWrittenMessages() {
        writtenMessages++;
        lastWriteTime = System.currentTimeMillis();
        scheduledWriteRequests.decrementAndGet();
    }
    
    public void increaseScheduledWriteBytes(int increment) {
        scheduledWriteBytes.addAndGet(increment);
    }

    public void increaseScheduledWriteRequests() {
        scheduledWriteRequests.incrementAndGet();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastIoTime() {
        return Math.max(lastReadTime, lastWriteTime);
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public boolean isIdle(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleCountForBoth > 0;

        if (status == IdleStatus.READER_IDLE)
            return idleCountForRead > 0;

        if (status == IdleStatus.WRITER_IDLE)
            return idleCountForWrite > 0;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public int getIdleCount(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return idleCountForBoth;

        if (status == IdleStatus.READER_IDLE)
            return idleCountForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return idleCountForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public long getLastIdleTime(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE)
            return lastIdleTimeForBoth;

        if (status == IdleStatus.READER_IDLE)
            return lastIdleTimeForRead;

        if (status == IdleStatus.WRITER_IDLE)
            return lastIdleTimeForWrite;

        throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    public void increaseIdleCount(IdleStatus status) {
        if (status == IdleStatus.BOTH_IDLE) {
            idleCountForBoth++;
            lastIdleTimeForBoth = System.currentTimeMillis();
        } else if (status == IdleStatus.READER_IDLE) {
            idleCountForRead++;
            lastIdleTimeForRead = System.currentTimeMillis();
        } else if (status == IdleStatus.WRITER_IDLE) {
            idleCountForWrite++;
            lastIdleTimeForWrite = System.currentTimeMillis();
        } else
            throw new IllegalArgumentException("Unknown idle status: " + status);
    }

    @Override
    public String toString() {
        return "(" + getTransportType() + ", R: " + getRemoteAddress()
                + ", L: " + getLocalAddress() + ", S: " + getServiceAddress()
                + ')';
    }
}
