package se.obvonia.android.helpers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import se.obvonia.util.IntegerMap;

/**
 * An IntegerMap that can travel in intents and bundles. The values must be serializable.
 */
public class SerializableIntegerMap extends IntegerMap<Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        int[] keys = keys();
        out.writeInt(keys.length);
        for (int key : keys) {
            out.writeInt(key);
            out.writeObject(get(key));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int key = in.readInt();
            put(key, in.readObject());
        }
    }
}
