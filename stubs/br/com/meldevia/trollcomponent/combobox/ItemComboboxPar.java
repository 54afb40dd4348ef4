// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.combobox;

import java.util.Objects;

/**
 * A key/value entry built by ComboBoxValor.add(key, value) and addAll(keys, values).
 */
public final class ItemComboboxPar<K, V> implements ItemCombobox<K, V> {

    private final K key;
    private final V value;

    public ItemComboboxPar(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemComboboxPar<?, ?> outro && Objects.equals(key, outro.key) && Objects.equals(value, outro.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
