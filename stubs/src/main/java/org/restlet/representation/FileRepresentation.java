// Stand-in for the Restlet API: org.restlet.representation.FileRepresentation (a file's bytes as an entity)
package org.restlet.representation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.restlet.data.MediaType;

/**
 * The file's size and modification date are not set here, unlike Restlet, which sets both.
 */
public class FileRepresentation extends Representation
{
	private final File file;

	public FileRepresentation(File file, MediaType mediaType)
	{
		super(mediaType);
		this.file = file;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		Files.copy(file.toPath(), outputStream);
	}
}
