/*
 * Writes records supplied by a subclass into one file under the "MFC" folder, which sits beside
 * the app's files directory, and deletes that file and its store folder when there is nothing to
 * write. Subclasses give the record count through getCount and each record through getRowRecord.
 * doInBackground calls doWorkSync off the UI thread, and doWorkSync can also be called directly.
 * Each write holds the static LOCK, so writes from different subclasses never overlap.
 * ByteArrayOutput and ProtocolBufferOutput records are rewrapped in a new ByteArrayOutput through
 * its counted-write methods, byte arrays are written unchanged, and any other value, null
 * included, is skipped.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferOutput;

public abstract class WriteDataTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Static, so one lock is shared by every subclass and every store in the process.
	 */
	public static final Object LOCK = new Object();
	
	private String store;
	
	private String file;
	
	public WriteDataTask(String store, String file)
	{
		this.store = store;
		this.file = file;
	}
	
	@Override
	protected Void doInBackground(Void... param)
	{
		return doWorkSync();
	}
	
	public Void doWorkSync()
	{
		synchronized (LOCK)
		{
			File df = getFile(store, file);
			// The store folder must exist before FileOutputStream opens the file, or the open
			// throws.
			df.getParentFile().mkdirs();
			FileOutputStream fileOutput = null;
			try
			{
				// Opening truncates the file, so it ends up holding only this run's records. When
				// count is zero the empty file is still created and then deleted below.
				fileOutput = new FileOutputStream(df);
				int count = getCount();
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						// The catch is per record, so one failing record is skipped and the later
						// ones are still written.
						try
						{
							Object rowRecord = getRowRecord(i);
							if (rowRecord instanceof ByteArrayOutput)
							{
								ByteArrayOutput binaryOutputX = new ByteArrayOutput();
								binaryOutputX.writePCountedByteArrayOutput((ByteArrayOutput) rowRecord);
								fileOutput.write(binaryOutputX.toByteArray());
							}
							else if (rowRecord instanceof ProtocolBufferOutput)
							{
								ByteArrayOutput binaryOutputX = new ByteArrayOutput();
								binaryOutputX.writePCountedByteArray(((ProtocolBufferOutput) rowRecord).toByteArray());
								fileOutput.write(binaryOutputX.toByteArray());
							}
							else if (rowRecord instanceof byte[])
							{
								fileOutput.write((byte[]) rowRecord);
							}
						} catch (Exception e)
						{
							e.printStackTrace();;
						}
					}
				}
				else
				{
					// Nothing to store: remove the file and its store directory
					if (df.delete())
					{
						Log.d("WriteDataTask", store + File.pathSeparator + file + " is now deleted!");
						File baseDir = df.getParentFile();
						// Deleting the folder succeeds only when it is empty.
						if (baseDir != null && baseDir.delete())
							Log.d("WriteDataTask", store + " is now deleted!");
						else
							Log.d("WriteDataTask", "Could not delete: " + store);
					}
					else
						Log.d("WriteDataTask", "Could not delete: " + store + File.pathSeparator + file);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fileOutput != null)
						fileOutput.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	public static File getFile(String store, String file)
	{
		File baseDir = getBaseDir();
		// Example: store "usersession_store" and file "usf" resolve to <parent of
		// filesDir>/MFC/usersession_store/usf.
		return new File(baseDir, store + "/" + file);
	}

	public static File getBaseDir()
	{
		File f = MobiTimeApplication.instance.getFilesDir();
		return new File(f.getParentFile(), "MFC");
	}
	
	public abstract Object getRowRecord(int pos);
	public abstract int getCount();
}
