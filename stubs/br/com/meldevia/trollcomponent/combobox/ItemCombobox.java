// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.combobox;

/**
 * One entry of a ComboBoxValor: the key is what the combo shows, the value is what the code stores.
 * The project's ItemCombobox* enums implement it.
 */
public interface ItemCombobox<K, V> {

    K getKey();

    V getValue();
}
