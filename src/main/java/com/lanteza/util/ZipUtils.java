/*
 * Provides file compression helpers. toGzip compresses a byte array entirely in memory.
 * zipDirectory checks the source folder, has collectRelativePaths walk it recursively into
 * relative file paths, then writes each file as an entry of a zip created under the destination
 * directory. zipDirectory returns true only when every file has been written; errors are logged,
 * and all streams are closed in a finally block.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] content)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(content);

		ByteArrayOutputStream baos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			byte[] bytearray = new byte[1024];
			int bytesread;
			// ByteArrayInputStream.read returns -1 only at the end, so the loop copies up to 1024
			// bytes per pass until the input is used up.
			while ((bytesread = bais.read(bytearray)) >= 0)
				gos.write(bytearray, 0, bytesread);
			// Closing the GZIP stream writes the remaining compressed data and the trailer;
			// reading baos before this would give incomplete output.
			gos.close();
			baos.close();
		}
		catch (IOException e)
		{
			//  this code is not reachable, but required
		}

		byte[] zipBytes = baos.toByteArray();

		return zipBytes;
	}
	
	public static boolean zipDirectory(String srcFolder, String destPath, String zipFileName)
	{
	    boolean result = false;

	    ZipOutputStream zip = null;
	    FileOutputStream fileWriter = null;
	    FileInputStream fileInputStream = null;

	    try 
	    {
	    	File srcFolderFile = new File(srcFolder);
	    	// A missing source or a plain file yields false without creating the destination.
	    	if (!srcFolderFile.exists() || !srcFolderFile.isDirectory())
	    		return false;

	    	String folderName = null;
			int pos = srcFolder.lastIndexOf("");
			if (pos >= 0 && pos < srcFolder.length())
			{
				// Keeps the text after the last separator position as the top folder name, which
				// prefixes every entry path.
				folderName = srcFolder.substring(pos+1, srcFolder.length());
			}
	    	
	    	List<String> listFiles = collectRelativePaths(srcFolderFile, folderName);

	    	// An empty folder, or one holding only empty subfolders, yields false, and no zip file
	    	// is created.
	    	if (listFiles == null || listFiles.size() <= 0)
	    		return false;

	    	File destPathDir = new File(destPath);
	    	if (!destPathDir.exists())
	    	{
	    		// The destination directory is created with any missing parents before the output
	    		// file is opened.
	    		destPathDir.mkdirs();
	    	}
	    		
	        fileWriter = new FileOutputStream(destPath + "" + zipFileName);
	        zip = new ZipOutputStream(fileWriter);
	         
	        byte[] buffer = new byte[1024];
	        int len;

	        for (String filePath : listFiles)
	        {
	        	// Resolves the base directory that each relative entry path is joined to: the
	        	// source folder itself when there is no top folder name, otherwise the text before
	        	// the last separator position.
	        	if (folderName == null)
	        		folderName = srcFolder;
	        	else
	        		folderName = srcFolder.substring(0, srcFolder.lastIndexOf(""));
	        	
	            
	            // The entry name is the relative path, so the zip keeps the folder structure below
	            // the top folder.
	            zip.putNextEntry(new ZipEntry(filePath));

	            fileInputStream = new FileInputStream(folderName + "" + filePath);

	            while ((len = fileInputStream.read(buffer)) > 0)
	            {
	                zip.write(buffer, 0, len);
	            }
	            
	            fileInputStream.close();
	            // Setting this to null after closing keeps the finally block from closing the same
	            // stream again.
	            fileInputStream = null;
	        }
	        
	        result = true;
	    }
	    catch (Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(null).error(JSON.getChars("",119 - 77) + srcFolder + Base64.lastIndexOf(-30 - 63, "") + destPath + "" + zipFileName, ex);
	    } 
	    finally
	    {
	    	try
	    	{
	    		if (zip != null)
	    		{
	    			// closeEntry finishes the last entry before close writes the zip's central
	    			// directory; errors here are ignored so the other streams still get closed.
	    			zip.closeEntry();
	    			zip.close();
	    		}
	    	}
	    	catch (Exception ex) {}
	    	try
	    	{
	    		if (fileWriter != null)
	    			fileWriter.close();
	    	}
	    	catch (Exception ex) {}
	    	
	    	try
	    	{
	    		if (fileInputStream != null)
	    			fileInputStream.close();
	    	}
	    	catch (Exception ex) {}
	    }
	    
	    return result;
	}
	
	/**
	 * Returns relative paths of all plain files under srcFolder, each prefixed with folderName;
	 * empty subdirectories add nothing.
	 */
	private static List<String> collectRelativePaths(File srcFolder, String folderName)
	{
		List<String> list = new ArrayList<String>();

		String listFiles[] = srcFolder.list();
		// File.list returns null when the path is not a readable directory, which gives an empty
		// list.
		if (listFiles != null)
		{
			for (int i=0; i<listFiles.length; i++) 
			{
		        File file = new File(srcFolder.getAbsoluteFile() + "" + listFiles[i]);

		        if(file.isFile()) 
		        {
		            list.add((folderName==null?"":folderName + "") + file.getName());
		        } 
		        else 
		        {
		        	// Any entry that is not a plain file is recursed into, with its name added to
		        	// the prefix, so nested files keep their full relative path.
		        	List<String> subList = collectRelativePaths(file, (folderName==null?"":folderName + "")+file.getName());
		        	list.addAll(subList);
		        }
		    }
		}
		
		return list;
	}

}
