/*
 * Maps keys to values held through soft references, so the garbage collector may clear a value
 * while its key stays. get drops entries whose value has been cleared, and put and remove return
 * the previous value, or null if it was absent or already cleared.
 */
package melnorio.urlimageviewhelper;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftReferenceHashTable<K, V> {

    Hashtable<K, SoftReference<V>> mTable = new Hashtable<>();

    public V put(K key, V value) {
        SoftReference<V> old = mTable.put(key, new SoftReference<>(value));
        return old == null ? null : old.get();
    }

    public V get(K key) {
        SoftReference<V> val = mTable.get(key);
        if (val == null)
            return null;
        V ret = val.get();
        if (ret == null)
            mTable.remove(key);
        return ret;
    }

    public V remove(K k) {
        SoftReference<V> v = mTable.remove(k);
        return v == null ? null : v.get();
    }
}
