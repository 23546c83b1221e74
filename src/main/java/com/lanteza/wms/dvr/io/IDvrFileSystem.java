/*
 * Contract of DVR storage: a base path that holds stream containers, each with named artifacts.
 * The operations create, list, move, rename and delete containers and artifacts, check whether
 * they exist, and give an artifact's absolute path and size.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * A "/" separator shared by every implementation and caller, so names built with it look the
	 * same on any platform.
	 */
	public static final String separator = "/";

	public String getStreamContainer();
	/**
	 * Sets the base path and the current stream container, which the single-argument artifact
	 * methods work on.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String dstDir);
	public boolean delete(String artifactName);
	public boolean delete(String streamContainer, String artifactName);
	public String[] listContainerArtifacts(String streamContainer);
	public String[] listContainers();
	public boolean createContainer(String streamContainer);
	public boolean rename(String fromStreamContainer, String toStreamContainer);
	public boolean exists(String artifactName);
	public boolean exists(String streamContainer, String artifactName);
	public boolean doesStreamContainerExist(String streamContainer);
	public String getAbsolutePath(String artifactName);
	public String getBasePath();
	public long getSize(String artifactName);
}
