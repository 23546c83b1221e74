// Stand-in for backport-util-concurrent's WMSReadWriteLock (not in the served 3.1 jar): called members only
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
