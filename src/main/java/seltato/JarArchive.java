package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An instance of this class wraps a JAR archive. Thereby you simply easily read
 * complete entries of the archive.
 */
public final class JarArchive
{
	
	/**
	 * This structure contains for each entry of the archive the name and an
	 * offset, at which the entry starts in the archive.
	 */
	private TreeMap<String, Resource> entries;
	
	/**
	 * The archive is parsed from a byte array.
	 * 
	 * @param bytes The bytes to create an archive from.
	 * @throws IOException If an I/O error occurs.
	 */
	public JarArchive(final byte[] bytes) throws IOException
	{
		load(bytes);
	}
	
	/**
	 * Creates an archive wrapper around the given JAR file. The resource is
	 * loaded from the class path or from the file system.
	 * 
	 * @param jarPath The path of the archive.
	 * @throws FileNotFoundException If the archive cannot be located.
	 * @throws IOException If an I/O error occurs when scanning the archive.
	 */
	public JarArchive(final String jarPath)
			throws FileNotFoundException,
			IOException
	{
		// The class path is tried first. A null class loader, a missing resource or a
		// MalformedURLException falls back to reading from the file system.
		boolean loadedFromURL = false;
		try
		{
			final ClassLoader cl = getClass().getClassLoader();
			URL u = null;
			if (null != cl)
			{
				u = cl.getResource(jarPath);
				if (null != u)
				{
					loadFromUrl(u);
					loadedFromURL = true;
				}
			}
		}
		catch (final MalformedURLException ex)
		{
			// ignored; the archive is then loaded from the file system
		}
		
		if (!loadedFromURL)
		{
			loadFromFile(jarPath);
		}
	}
	
	/**
	 * Opens a connection from a URL to a archive and loads the archive.
	 * 
	 * @param jarPath The URL to the archive file.
	 * @throws IOException If an I/O error occurs.
	 */
	private final void loadFromUrl(final URL jarPath) throws IOException
	{
		final URLConnection con = jarPath.openConnection();
		con.setUseCaches(true);
		con.setAllowUserInteraction(true);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final InputStream in = con.getInputStream();
		try
		{
			StreamUtils.copy(in, out);
		}
		finally
		{
			in.close();
		}
		load(out.toByteArray());
	}
	
	/**
	 * Stores the given data as archive.
	 * 
	 * @param data The archive's binary data.
	 * @throws IOException If the entries cannot be read.
	 */
	private final void load(final byte[] data) throws IOException
	{
		archiveBytes = data;
		
		parseEntries();
	}
	
	/**
	 * Loads the archive from the file system.
	 * 
	 * @param path The path of the archive file.
	 * @throws FileNotFoundException If the file is not found.
	 * @throws IOException If an I/O error occurs.
	 */
	private final void loadFromFile(final String path)
			throws IOException, FileNotFoundException
	{
		// A missing file is logged and then rethrown unchanged. The input stream is closed after
		// the copy, also when the copy fails.
		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream(path);
		}
		catch (final FileNotFoundException e)
		{
			Log.exceptionWithMessage(e, "Resource not found: " + path);
			throw e;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			StreamUtils.copy(fin, out);
		}
		finally
		{
			fin.close();
		}
		load(out.toByteArray());
	}
	
	/**
	 * The bytes which represent this archive.
	 */
	private byte[] archiveBytes;
	
	/**
	 * This method reads all entries from the archive to store information about
	 * them.
	 * 
	 * @throws IOException If the entries cannot be read.
	 */
	private final void parseEntries() throws IOException
	{
		// Each entry is keyed by its byte offset in archiveBytes, taken just before its local
		// header is read. readData later skips straight to that offset.
		long currentOffset;
		final OffsetZipInputStream oIn = new OffsetZipInputStream(new ByteArrayInputStream(
				archiveBytes), archiveBytes.length);
		entries = new TreeMap<String, Resource>();
		ZipEntry entry;
		while (true)
		{
			currentOffset = oIn.getOffset();
			if ((entry = oIn.getNextEntry()) != null)
			{
				if (!entry.isDirectory())
				{
					final JarEntryResource res = new JarEntryResource(
							currentOffset, new Long(entry.getTime()), null, entry.getName());
					entries.put(entry.getName(), res);
				}
			}
			else
			{
				break;
			}
			oIn.closeEntry();
		}
		// This runs once more after the last entry, to close whatever entry state remains before
		// the stream itself is closed.
		oIn.closeEntry();
		oIn.close();
	}
	
	/**
	 * Reads the specified entry from the archive.
	 * 
	 * @param path The path of the entry in the archive.
	 * @return The entry, or null if no entry with the given name exists.
	 */
	public byte[] getEntryData(final String path)
	{
		// Every call decompresses the entry again from archiveBytes. Nothing is cached.
		final Resource res = entries.get(path);
		if (res != null)
		{
			return res.readData();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Checks whether the archive has an entry with the given name.
	 * 
	 * @param entryName The name of the entry to look for.
	 * @return True if the archive has a entry with the given name.
	 */
	public boolean hasEntry(final String entryName)
	{
		return entries.containsKey(entryName);
	}
	
	/**
	 * Reads an entry from the archive or raises an exception if no entry with
	 * the given name exists.
	 * 
	 * @param entryName The entry to read.
	 * @return The entry's data.
	 * @throws IOException If the archive has no entry of the given name.
	 */
	public byte[] requireEntry(final String entryName) throws IOException
	{
		final byte[] data = getEntryData(entryName);
		if (null == data)
		{
			throw new IOException("JAR does not contain " + entryName);
		}
		return data;
	}
	
	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getArchiveBytes()
	{
		return archiveBytes;
	}
	
	/**
	 * This class gives access to the current read offset in the underlying
	 * stream, even if that information is not part of the stream.
	 */
	
	private class OffsetZipInputStream extends ZipInputStream
	{
		
		/**
		 * Total length of the underlying data.
		 */
		private long length;
		
		// constructors *******************************************************
		
		/**
		 * Constructs a new stream for the given input stream.
		 * 
		 * @param in
		 *        The input stream.
		 * @param length
		 *        The total length of the input stream's data.
		 */
		public OffsetZipInputStream(final ByteArrayInputStream in, final long length)
		{
			super(in);
			this.length = length;
		}
		
		// public methods *****************************************************
		
		/**
		 * Returns the offset of the current entry.
		 * 
		 * @return The offset of the current entry.
		 * @throws IOException
		 *         If an I/O error occurs when determining the available bytes
		 *         from the underlying input stream.
		 */
		public long getOffset() throws IOException
		{
			// Total length minus unread bytes. For example, with 1000 bytes total and 760 unread,
			// the offset is 240. Reading ahead inside ZipInputStream can make this larger than the
			// true header position.
			return length - in.available();
		}
		
		public void skipBytes(final long n) throws IOException
		{
			in.skip(n);
		}
	}
	
	/**
	 * This inner class is responsible for the reading of entries from the
	 * archive.
	 */
	private class JarEntryResource extends Resource
	{
		
		/**
		 * The offset at which the entry begins in the archive.
		 */
		private long entryOffset;
		
		/**
		 * Constructor.
		 * 
		 * @param offset The offset at which the entry begins in the archive.
		 * @param date The entry's time stamp.
		 * @param locationHint A hint for the location of the resource.
		 * @param resourcePath The path of the resource.
		 */
		public JarEntryResource(
				final long offset, final Long date, final String locationHint, final String resourcePath)
		{
			super(null, date, locationHint, resourcePath);
			this.entryOffset = offset;
		}
		
		/**
		 * Reads the bytes of the entry from the archive.
		 * 
		 * @return The entry's data.
		 */
		@Override
		public byte[] readData()
		{
			// A new stream is opened for each read, so reads of different entries never share a
			// position.
			final OffsetZipInputStream oIn = new OffsetZipInputStream(new ByteArrayInputStream(
					archiveBytes), archiveBytes.length);
			byte[] entryData = null;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				oIn.skipBytes(entryOffset);
				oIn.getNextEntry();
				StreamUtils.copy(oIn, out);
				out.close();
				oIn.closeEntry();
				oIn.close();
				entryData = out.toByteArray();
			}
			catch (final IOException e)
			{
				// On an I/O error the method returns null, which requireEntry reports as a missing
				// entry.
				Log.exceptionWithMessage(e,
						"Cannot read in jar entry '" + getResourcePath() +
								"': " + e.getMessage());
			}
			return entryData;
			
		}
	}
}
