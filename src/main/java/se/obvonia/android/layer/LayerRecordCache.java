/*
 * Caches decoded layers in memory, keyed by request object, and loads missing ones on one
 * background thread. getLayer returns a hit and refreshes its access time; on a miss it queues the
 * key in load, wakes or starts the worker, and returns null. The worker takes a queued key and
 * builds the layer, from the file cache, then the network, or from a bundled resource. It then
 * evicts the least recently used entry when the cache is full, stores the result and notifies
 * listeners. Subclasses supply the actual layers by overriding the createLayer variants.
 */
package se.obvonia.android.layer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.HttpException;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.Logger;

public class LayerRecordCache implements Runnable {
	/**
	 * Dummy value, because load is used only as a set of pending keys.
	 */
	protected static final Object LOAD_VALUE = new Object();
	public static final Object EMPTY_LAYER = new Object();
	protected static final Logger logger = new Logger("LRC");
	/**
	 * Expected first packed number of stored layer data; any other value is rejected.
	 */
	protected static final int VERSION = 1;
	protected static final int RECORD_CACHE_REMOVE_SIZE = 10;
	protected static final int RECORD_CACHE_USABLE_LIMIT = 10;
	/**
	 * Validity time used for file-cache lookups when a MapURL reports 0. Changing it through
	 * setValid empties both tables.
	 */
	protected long valid;
	protected Thread thread;
	public boolean downloadDisabled, hasatime;

	protected Vector<LayerListener> listeners = new Vector<LayerListener>();
	public int size;
	/**
	 * Lookups rely on the equals and hashCode of the request objects.
	 */
	protected Hashtable<Object, CacheLayer> memcache = new Hashtable<Object, CacheLayer>();
	protected Hashtable<Object, Object> load = new Hashtable<Object, Object>();

	public LayerRecordCache(int size) {
		this.size = size;
	}

	public LayerRecordCache(LayerListener listener, int size) {
		this.size = size;
		addLayerListener(listener);
	}

	public void addLayerListener(LayerListener listener) {
		listeners.add(listener);
	}

	public void removeLayerListener(LayerListener listener) {
		listeners.remove(listener);
	}

	public synchronized Object getLayer(MapURL url) {
		CacheLayer c = memcache.get(url);
		if (c != null) {
			c.time = System.currentTimeMillis();
			return c.layer;
		}
		return loadLayer(url);
	}

	public synchronized Object getLayer(ResourceIdentifier rid) {
		CacheLayer c = memcache.get(rid);
		if (c != null) {
			c.time = System.currentTimeMillis();
			return c.layer;
		}
		return loadLayer(rid);
	}

	/**
	 * Always returns null. Requesting a key that is already queued only overwrites it, so
	 * duplicate requests cause a single load.
	 */
	protected synchronized Object loadLayer(Object url) {
		load.put(url, LOAD_VALUE);
		// Starts a new worker if none exists or the previous one has died; otherwise wakes the
		// waiting worker.
		if (thread == null || !thread.isAlive())
			start();
		else
			notify();
		return null;
	}

	public synchronized Vector<Object> getLayers() {
		Vector<Object> v = new Vector<Object>();
		for (Enumeration e = memcache.keys(); e.hasMoreElements(); ) {
			Object url = e.nextElement();
			CacheLayer c = memcache.get(url);
			if (c != null)
				v.addElement(c.layer);
		}
		return v;
	}

	public synchronized void clear() {
		memcache.clear();
		load.clear();
	}

	public synchronized void setValid(long t) {
		if (t != valid) {
			valid = t;
			clear();
		}
	}

	protected void start() {
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		while (true) {
			Object url = null;
			try {
				boolean cached;
				synchronized (this) {
					// The loop rechecks after each wakeup or five-minute timeout, so it continues
					// only once a key is queued.
					while (load.isEmpty()) {
						wait(1000 * 60 * 5);
					}
					// Takes an arbitrary pending key, since Hashtable order is not request order.
					url = load.keys().nextElement();
					cached = memcache.containsKey(url);
				}
				// createLayer runs outside the lock, so getLayer callers are not blocked during
				// disk or network I/O.
				if (!cached) {
					Object layer = createLayer(url);
					// A null layer is neither stored nor reported, so the next getLayer for that
					// key queues it again.
					if (layer != null) {
						synchronized (this) {
							// Evict the least recently used layer when the cache is full
							if (memcache.size() >= size) {
								CacheLayer remove = null;
								for (Enumeration<CacheLayer> e = memcache.elements(); e.hasMoreElements(); ) {
									CacheLayer c = e.nextElement();
									// With access times 100, 50 and 50, one of the 50 entries is
									// removed; because of <=, the last equal one enumerated wins.
									if (remove == null || c.time <= remove.time) {
										remove = c;
									}
								}
								if (remove != null) {
									memcache.remove(remove.url);
								}
							}
							memcache.put(url, new CacheLayer(url, layer, System.currentTimeMillis()));
						}
						fireLayerLoaded(url, layer);
					}
				}
			} catch (HttpException e) {
				handleHttpException(e);
			} catch (Throwable e) {
				logger.log(e);
			} finally {
				// Done in finally so that a key whose creation threw is dropped; otherwise the
				// worker would pick the same failing key again forever.
				if (url != null)
					load.remove(url);
			}
		}

	}

	protected void handleHttpException(HttpException e) {
		logger.log(e);
	}

	protected Object createLayer(Object url) throws Exception {
		LogUtils.d("LRC", "Create layer");
		Object layer = null;
		if (url instanceof MapURL) {
			MapURL murl = (MapURL) url;
			// A MapURL reporting 0 uses the cache-wide valid time instead.
			long t = murl.getValid();
			if (t == 0)
				t = valid;
			String rec = murl.getRecordName();
			FileCache cache = new FileCache(murl.getRecordStoreName());
			cache.hasatime = hasatime;

			byte[] data = null;
			try {
				// Any file-cache error is swallowed, so the code falls back to downloading.
				data = cache.get(rec, t);
				if (data != null)
					layer = createLayer(murl, data);
			} catch (Exception e) {
			}
			if (layer == null) {
				if (!downloadDisabled) {
					data = XConnector.load(murl.getURI());
					layer = createLayer(murl, data);
					// The bytes are stored only after they parse, because createLayer throws first
					// on a bad version.
					cache.set(rec, data, 0, data.length, t);
				}
			}
		} else if (url instanceof ResourceIdentifier) {
			ResourceIdentifier rid = (ResourceIdentifier) url;
			layer = createLayer(null, rid.getResource());
		} else {
			throw new IllegalArgumentException("Invalid layer!");
		}
		return layer;
	}

	/**
	 * Stored data begins with a packed version and a packed type; the rest goes to the typed
	 * overload.
	 */
	protected Object createLayer(MapURL url, byte[] raw) {
		ByteArrayInput in = new ByteArrayInput(raw);
		int version = in.readUPacked();
		if (version != VERSION)
			throw new IllegalArgumentException(String.format(MobiTimeApplication.instance.getString(R.string.tr_16_7), String.valueOf(version)));
		int type = in.readUPacked();
		return createLayer(url, type, in);
	}

	protected Object createLayer(MapURL url, int type, ByteArrayInput in) {
		// The base class knows no types; subclasses override this to build their layers.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Runs on the worker thread, outside the cache lock.
	 */
	protected void fireLayerLoaded(Object url, Object layer) {
		for (LayerListener listener : listeners) {
			listener.layerLoaded(url, layer);
		}
	}
}
