/*
 * Object kept in the push publish context so that several push publish sessions can share it, and
 * which reports whether it is still valid.
 */
package com.lanteza.wms.pushpublish.model;

public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
