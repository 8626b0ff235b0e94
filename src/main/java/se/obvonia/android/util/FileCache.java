/*
 * Stores byte arrays as files under an "FC" directory next to the app's files directory, one
 * subdirectory per store name and one file per id. Writing null deletes an entry. The file's
 * last-modified time is used as a validity stamp that get compares against. When hasatime is set,
 * each file starts with an 8-byte access time written by ByteArrayOutput.writeS64, and get strips
 * that prefix and refreshes it.
 */
package se.obvonia.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;

public class FileCache
{
	protected static final Logger logger = new Logger("FileCache");
	
	/**
	 * The value is 36 hours in milliseconds: 1000 × 60 × 60 × 36 = 129,600,000.
	 */
	public static final long ATIME_TIMEOUT = 1000 * 60 * 60 * 36;
	
	public String storeName;
	/**
	 * An expected last-modified timestamp; 0 turns the check off.
	 */
	public long valid;
	/**
	 * Must match the setting used when the files were written, since the stored layout differs.
	 */
	public boolean hasatime;
	
	public static void deleteFileCache(String name)
	{
		File dir = new File(getBaseDir(), name);
		
		if ( dir.isDirectory() )
		{
			File[] vf = dir.listFiles();
			
			for ( int i = 0; i < vf.length; i++ )
			{
				vf[i].delete();
			}
			
			dir.delete();
		}
	}

	public FileCache()
	{
	}
	
	public FileCache(String storeName)
	{
		this.storeName = storeName;
	}
	
	public int getNumRecords()
	{
		String[] list = getFile(storeName, "").list();
		
		// File.list returns null when the store directory does not exist, and that case gives -1.
		return list != null ? list.length : -1;
	}
	
	public byte[] get(String id) throws IOException
	{
		return get(storeName, id, valid);
	}
	
	public byte[] get(String id, long valid) throws IOException
	{
		return get(storeName, id, valid);
	}
	
	public byte[] get(String storeName, String id) throws IOException
	{
		return get(storeName, id, valid);
	}
	
	public byte[] get(String storeName, String id, long valid)
	{
		try
		{
			File file = getFile(storeName, id);
			
			// An entry is returned only when validity is off or the mtime equals valid exactly;
			// any mismatch or error gives null.
			if ( valid == 0 || file.lastModified() == valid )
			{
				FileInputStream fin = new FileInputStream(file);
				byte[] data;
				
				try
				{
					data = IOUtils.readByteArray(fin);
				}
				finally
				{
					fin.close();
				}
				
				if ( hasatime )
				{
					ByteArrayInput bai = new ByteArrayInput(data);
					long atime = bai.readS64();
					long now = System.currentTimeMillis();

					// The prefix is rewritten only when it is older than 36 hours, which limits
					// disk writes; an entry read 10 hours after its last stamp is left as it is.
					if ( now > atime + ATIME_TIMEOUT )
					{
						atime = now;
						
						ByteArrayOutput baos = new ByteArrayOutput();
						
						baos.writeS64(atime);
						
						// refresh the stored access time in place
						System.arraycopy(baos.getArray(), 0, data, 0, baos.current());
						
						FileOutputStream fout = new FileOutputStream(file);
						
						try
						{
							fout.write(data);
						}
						finally
						{
							fout.close();
						}
						
						// Rewriting the file changes its mtime, so the stamp is set back to valid;
						// without this the entry would fail the next validity check.
						if ( valid != 0 )
						{
							file.setLastModified(valid);
						}
					}
					
					// Replaces data with what bai reads after the 8-byte prefix, so callers never
					// see the timestamp.
					data = bai.readByteArray();
				}
				
				return data;
			}
		}
		catch ( Exception e )
		{
		}
		
		return null;
	}
	
	private static File getFile(String storeName, String id)
	{
		return new File(getBaseDir(), storeName + "/" + id);
	}
	
	private static File getBaseDir()
	{
		return new File(MobiTimeApplication.instance.getFilesDir().getParentFile(), "FC");
	}
	
	public void set(String id, byte[] data) throws IOException
	{
		set(id, data, valid);
	}
	
	public void set(String id, byte[] data, long valid) throws IOException
	{
		if ( data != null )
		{
			set(id, data, 0, data.length, valid);
		}
		else
		{
			set(id, data, 0, 0, valid);
		}
	}
	
	public void set(String id, byte[] data, int offset, int length) throws IOException
	{
		set(storeName, id, data, offset, length, valid);
	}
	
	public void set(String id, byte[] data, int offset, int length, long valid) throws IOException
	{
		set(storeName, id, data, offset, length, valid);
	}
	
	public void set(String storeName, String id, byte[] data, int offset, int length) throws IOException
	{
		set(storeName, id, data, offset, length, valid);
	}
	
	private void set(String storeName, String id, byte[] data, int offset, int length, long valid) throws IOException
	{
		File file = getFile(storeName, id);
		
		if ( data != null )
		{
			file.getParentFile().mkdirs();
			
			FileOutputStream fout = new FileOutputStream(file);
			
			try
			{
				// The access-time prefix comes before the payload, which is the layout get
				// expects.
				if ( hasatime )
				{
					ByteArrayOutput baos = new ByteArrayOutput();
					
					baos.writeS64(System.currentTimeMillis());
					
					fout.write(baos.toByteArray());
				}
				
				fout.write(data, offset, length);
			}
			finally
			{
				fout.close();
			}

			// Setting the mtime after the stream is closed keeps it from being changed again by
			// the write.
			if ( valid != 0 )
			{
				file.setLastModified(valid);
			}
		}
		else
		{
			if ( file.exists() && !file.delete() )
			{
				throw new IOException("Unable to delete: " + id);
			}
			
			File dir = file.getParentFile();
			File base = getBaseDir();
			
			// Walks up from the entry's directory and deletes each level until it reaches the
			// base; File.delete removes only empty directories, so stores that still hold files
			// remain.
			while ( !dir.equals(base) )
			{
				dir.delete();
				
				dir = dir.getParentFile();
			}
		}
	}
}
