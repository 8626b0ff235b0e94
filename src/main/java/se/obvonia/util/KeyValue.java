package se.obvonia.util;

import java.io.Serializable;

public class KeyValue<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final K key;
    public final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
