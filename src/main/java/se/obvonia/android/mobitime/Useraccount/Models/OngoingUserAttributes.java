package se.obvonia.android.mobitime.Useraccount.Models;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.helpers.PbDB;

/**
 * Attributes (phone numbers, email addresses) sent to the server during a login or registration,
 * each with the state of its verification and the rvs the server answered with.
 * States: 1 sent, 2 awaiting verification, 4 verified, 5 skipped.
 */
public abstract class OngoingUserAttributes implements Serializable {

	protected static class Entry implements Serializable {
		UserAccountAttribute attribute;
		long state;
		String rvs;
	}

	protected Vector<Entry> entries = new Vector<>();

	public synchronized UserAccountAttribute[] getAllAttributes() {
		UserAccountAttribute[] attributes = new UserAccountAttribute[entries.size()];
		for(int i = 0; i < attributes.length; i++) {
			attributes[i] = entries.get(i).attribute;
		}
		return attributes;
	}

	/**
	 * @return the state of the attribute at the index of getAllAttributes(), 0 if there is none
	 */
	public synchronized long getStateForAttribute(int index) {
		if(index < 0 || index >= entries.size()) {
			return 0;
		}
		return entries.get(index).state;
	}

	public void addOrReplaceAttibute(UserAccountAttribute attribute, long state) {
		addOrReplaceAttibute(0, attribute, state);
	}

	/**
	 * Replaces the attribute at the position among those of the same type, else adds it
	 */
	public synchronized void addOrReplaceAttibute(int positionOfType, UserAccountAttribute attribute, long state) {
		Entry entry = null;
		int position = 0;
		for(Entry e : entries) {
			if(e.attribute.id == attribute.id && position++ == positionOfType) {
				entry = e;
				break;
			}
		}
		if(entry == null) {
			entry = new Entry();
			entries.add(entry);
		}
		entry.attribute = attribute;
		entry.state = state;
		entry.rvs = null;
	}

	public synchronized void updateStateOnAttribute(UserAccountAttribute attribute, String rvs, byte state) {
		for(Entry e : entries) {
			if(isSame(e.attribute, attribute)) {
				e.rvs = rvs;
				e.state = state;
			}
		}
	}

	public synchronized void removeAttribute(UserAccountAttribute attribute) {
		for(int i = entries.size() - 1; i >= 0; i--) {
			if(isSame(entries.get(i).attribute, attribute)) {
				entries.remove(i);
			}
		}
	}

	public synchronized void removeAllWithTypeid(int id) {
		for(int i = entries.size() - 1; i >= 0; i--) {
			if(entries.get(i).attribute.id == id) {
				entries.remove(i);
			}
		}
	}

	public synchronized void removeAll() {
		entries.clear();
	}

	public boolean containsRvs(String rvs) {
		return getAttributeForRvs(rvs) != null;
	}

	public synchronized UserAccountAttribute getAttributeForRvs(String rvs) {
		if(rvs != null) {
			for(Entry e : entries) {
				if(rvs.equals(e.rvs)) {
					return e.attribute;
				}
			}
		}
		return null;
	}

	private static boolean isSame(UserAccountAttribute a, UserAccountAttribute b) {
		return a.id == b.id && a.equals(b);
	}

	protected synchronized void save(PbDB.NAME name, String key) {
		PbDB pbDB = new PbDB(name);
		pbDB.putJson(key, new Gson().toJson(this));
		pbDB.commit();
	}

	protected static <T extends OngoingUserAttributes> T load(PbDB.NAME name, String key, Class<T> cls) {
		T state = null;
		try {
			state = new Gson().fromJson(new PbDB(name).getJson(key), cls);
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(state == null) {
			try {
				state = cls.newInstance();
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
		}
		if(state.entries == null) {
			state.entries = new Vector<>();
		}
		return state;
	}

	protected static void delete(PbDB.NAME name, String key) {
		PbDB pbDB = new PbDB(name);
		pbDB.remove(key);
		pbDB.commit();
	}
}
