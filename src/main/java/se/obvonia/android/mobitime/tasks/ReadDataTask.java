package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;

/**
 * Reads a stored file and turns its contents into a list of objects through a factory. Subclasses
 * can reshape that list in postProcess.
 */
public class ReadDataTask extends AsyncTask<Void, Void, Object> {
    private String store;
    private String file;
    private IFactory factory;
    private WeakReference<IOnDataFetched> callbackRef;
    private IOnDataFetched hardReference;
    private Bundle extras;

    public ReadDataTask(String store_p, String file_p, IFactory factory_p, IOnDataFetched callback_p){
        this(store_p, file_p, factory_p, callback_p, null, false);
    }
    /**
     * Create a task used to read information that has been commited to a file
     * @param store_p Stored cacheable data
     * @param file_p File that will be used to read from
     * @param factory_p Factory used to create readfrom object
     * @param callback_p Result will be fed into this callback, can be null
     * @param extra Extra data that will be included in callback
     * @param hardRef Keep a strong reference to the callback instead of a weak one
     */
    public ReadDataTask(String store_p, String file_p, IFactory factory_p, IOnDataFetched callback_p, Bundle extra, boolean hardRef){
        // With hardRef the callback is held strongly until the task ends. Otherwise it may be
        // collected and the result dropped.
        if(hardRef){
            hardReference = callback_p;
        } else {
            callbackRef = new WeakReference<IOnDataFetched>(callback_p);
        }
        store = store_p;
        file = file_p;
        factory = factory_p;
        extras = extra;
    }

    public interface IOnDataFetched {
        void onDataFetched(Object response, Bundle extra);
    }

    public interface IFactory {
        Object create(ByteArrayInput in);
    }

    @Override
    protected void onPostExecute(Object serverIdentifiers) {
        // The constructor sets exactly one of the two references.
        IOnDataFetched callback = hardReference;
        if(callbackRef != null) {
            callback = callbackRef.get();
        }
        if(callback != null) {
            callback.onDataFetched(serverIdentifiers, extras);
        }
    }

    /**
     * Fetch entries of data from applicaitons data store. The contents will be fed into the factory
     */
    @Override
    protected Object doInBackground(Void... voids) {
        // Runs off the main thread, and the result reaches onPostExecute as returned.
        return doWork();
    }

    public Object doWork(){
        Object outRaw = readFromFile(store, file, factory);
        return postProcess(outRaw);
    }

    public Object readFromFile(String store_p, String file_p, IFactory factory_p){
        // Overwrites the task's own fields, so later readSync calls use these values.
        factory = factory_p;
        store = store_p;
        file = file_p;
        return readSync();
    }
    /**
     * Never returns null. A missing factory or file gives an empty list, and a read error returns
     * the entries decoded so far.
     */
    public Object readSync() {
        Vector outResources = new Vector();
        if(factory != null) {
            // Reads run under WriteDataTask.LOCK, so they never overlap other code holding that
            // lock.
            synchronized (WriteDataTask.LOCK) {
                File localFile = WriteDataTask.getFile(store, file);
                if (localFile.exists()) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(localFile);
                        ByteArrayInput bais = readByteArrayInput(in);
                        // Each factory call must consume at least one byte, or this loop never
                        // ends.
                        while (bais.remaining() > 0) {
                            Object next = factory.create(bais);
                            outResources.add(next);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return outResources;
    }

    public ByteArrayInput readByteArrayInput(FileInputStream in) throws IOException {
        // The whole file is read into memory before decoding.
        byte id[] = IOUtils.readByteArray(in);
        ByteArrayInput bais = new ByteArrayInput(id);
        return bais;
    }

    /**
     * By default the list is returned unchanged.
     */
    public Object postProcess(Object obj){
        return obj;
    }
}
