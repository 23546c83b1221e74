/*
 * Maps DVR storage onto the local disk: a stream directory under a base path holds stream
 * containers as subdirectories, with artifacts as files inside them. init must run first, since it
 * sets streamDir to basePath/streamContainer and most other methods resolve names from those
 * fields. Names are resolved two ways: containerFile resolves artifacts and containers against
 * streamDir, while baseFile resolves whole stream directories against basePath. joinPath builds
 * the container-plus-artifact names that containerFile receives. Failures come back as false, and
 * mkdirs and write-permission failures are also logged.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	/**
	 * Only debug output is gated on this flag; the mkdirs, canWrite and rename error logs are
	 * written whatever its value.
	 */
	private boolean debug = false;

	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	public DvrDefaultFileSystem()
	{

	}

	public String getStreamContainer()
	{
		return this.streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		this.streamDir = baseFile(streamContainer);
		
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.getChars("", 57*13)	,Base64.lastIndexOf(845/228, ""), this.streamDir.getAbsolutePath()));
	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean exists = this.streamDir.exists();
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(45+125, ""), JSON.getChars("", 950/251), exists));
		return exists;
	}
	
	@Override
	public boolean createFileSystem()
	{
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(21*35, ""), Base64.lastIndexOf(39*5, ""), this.streamDir.getAbsolutePath()));
		
		// An existing directory skips creation, but the writability check below still runs, so an
		// existing read-only directory makes this return false.
		if (!this.streamDir.exists())
		{
			if (!this.streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(876/130, ""), this.streamDir.getAbsolutePath()));
				return false;
			}
			else
			{
				if(this.debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.getChars("", 824/159), this.streamDir.getAbsolutePath()));
			}
		}

		if (!this.streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 722/195), this.streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	public boolean deleteFileSystem()
	{
		boolean deleteResult = FileUtils.deleteDirectory(this.streamDir);
		if (this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(639/209, ""), JSON.getChars("", 834/132), deleteResult));
		return deleteResult;
	}


	public boolean moveFileSystem(String dstDir)
	{
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(116+21, ""), JSON.getChars("", -15-29), this.streamDir, dstDir));
			
		File dstFile = baseFile(dstDir);
		// dstDir is resolved against basePath rather than streamDir, so it names a sibling stream
		// directory; streamDir is not reassigned, so later calls still resolve against the old
		// location.
		boolean success = this.streamDir.renameTo(dstFile);
		if (!success) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(20-9, "")+dstFile);
		}
		return success;
	}

	public boolean delete(String artifactName)
	{
		boolean deleteResult = false;
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(65+39, "")+artifactName+"");
		
		File file = containerFile(artifactName);
		// A missing artifact leaves deleteResult false, so callers cannot tell a missing file from
		// a failed delete.
		if (file.exists())
			deleteResult =  file.delete();
		
		if (this.debug)
		{
			if (!deleteResult)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.getChars("", 8-51)+file.getAbsolutePath()+JSON.getChars("", 268/50));
			else
				WMSLoggerFactory.getLogger(logClass).debug(JSON.getChars("", 33-55)+file.getAbsolutePath());				
		}
		
		return deleteResult;
	}

	public boolean delete(String streamContainer, String artifactName)
	{
		return delete(joinPath(streamContainer, artifactName));
	}

	public String[] listContainerArtifacts(String streamContainer)
	{
		File cDir = containerFile(streamContainer);
		// File.list returns null when the container is not a directory, and that null is returned
		// unchanged.
		return cDir.list();
	}

	public String[] listContainers()
	{
		File[] files = streamDir.listFiles();
		List<String> containers = new ArrayList<String>();
		// listFiles returns null when streamDir is missing or unreadable, in which case an empty
		// array is returned; plain files are skipped, so only subdirectory names appear.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory())
					containers.add(files[i].getName());
			}
		}
		return containers.toArray(new String[containers.size()]);
	}

	public boolean createContainer(String streamContainer)
	{
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(-47-(-12), "")+streamContainer+"");		
		
		File cFile = containerFile(streamContainer);
		if (!cFile.exists())
		{
			if (!cFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.getChars("", 33*45), cFile.getAbsolutePath()));
				return false;
			}
			else
			{
				if(this.debug)
					WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.getChars("", 11*47), cFile.getAbsolutePath()));
			}
		}

		return true;
	}
	
	public boolean rename(String fromStreamContainer, String toStreamContainer)
	{
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(42+62, "")+fromStreamContainer+""+toStreamContainer+"");
		
		File fromCFile = containerFile(fromStreamContainer);
		// Returns false without attempting the rename when the source container is missing; an
		// existing target is left to renameTo.
		if (!fromCFile.exists())
			return false;

		File toCFile = containerFile(toStreamContainer);
		return fromCFile.renameTo(toCFile);
	}


	public boolean exists(String artifactName)
	{
		File dir = containerFile(artifactName);
		boolean exists = dir.exists();
		
		if(this.debug)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(83-72, "")+artifactName+JSON.getChars("", 262/51)+exists);
		
		return exists;
	}

	public boolean exists(String streamContainer, String artifactName)
	{
		return exists(joinPath(streamContainer, artifactName));
	}

	public boolean doesStreamContainerExist(String streamContainer)
	{
		// Unlike exists, this resolves against basePath, so it checks for a whole stream directory
		// rather than a container inside the current one.
		File file = baseFile(streamContainer);
		return file.exists();
	}
	
	public String getAbsolutePath(String artifactName)
	{
		File file = containerFile(artifactName);
		return file.getAbsolutePath();
	}
	
	public String getBasePath()
	{
		return this.streamDir.getAbsolutePath();
	}


	public long getSize(String artifactName)
	{
		File dir = containerFile(artifactName);
		// File.length gives 0 for a missing file, so a missing artifact reads as empty.
		return dir.length();
	}

	private final File containerFile(String path)
	{
		return new File(streamDir, path);
	}

	private final File baseFile(String path)
	{
		return new File(basePath, path);
	}

	private final String joinPath(String streamContainer, String artifactName)
	{
		// For ("c1", "seg.dat") this gives "c1" + separator + "seg.dat"; a null or empty container
		// gives just the artifact name, and a null artifact gives just the container.
		if ((streamContainer == null) || "".equals(streamContainer))
			return artifactName;
		if (artifactName == null)
			return streamContainer;
		return streamContainer + IDvrFileSystem.separator + artifactName;
	}

	public String toString()
	{
		return String.format(JSON.getChars("", 796/218), basePath, streamContainer, streamDir.getAbsolutePath());
	}


}
