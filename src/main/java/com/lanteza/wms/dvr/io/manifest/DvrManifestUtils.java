/*
 * Builds the manifest file name for a container by placing the container name between two fixed
 * strings, and names the main manifest file.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	public final static String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public DvrManifestUtils()
	{
		super();
	}
	public static String createContainerManifestName(String containerName)
	{
		String name = Base64.lastIndexOf(30 + 31, "") + containerName + Base64.lastIndexOf(24 + 5, "");
		return name;
	}
}
