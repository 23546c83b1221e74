// Stand-in for backport-util-concurrent's WMSReentrantReadWriteLock (not in the served 3.1 jar): called members only
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
