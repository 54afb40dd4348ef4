// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.trollcomponent.combobox.ItemComboboxPar;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import java.util.List;
import java.util.Objects;

import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Key/value combo: each entry is an ItemCombobox (a project ItemCombobox* enum constant, or a pair
 * made by add/addAll); the key is shown, the value is what getSelectedValue() hands back.
 * setAction runs on every change of the selected entry, made by the user or from code, also before
 * the combo is shown (callers attach it after their default selection to skip that one).
 */
public class ComboBoxValor<K, V> extends ComboBox<ItemCombobox<K, V>> {

    private AcaoExecutavel acao;
    private boolean executando = false;

    public ComboBoxValor() {
        setConverter(new StringConverter<>() {
            @Override
            public String toString(ItemCombobox<K, V> item) {
                return item == null ? "" : String.valueOf(item.getKey());
            }

            @Override
            public ItemCombobox<K, V> fromString(String texto) {
                for (ItemCombobox<K, V> item : getItems()) {
                    if (String.valueOf(item.getKey()).equals(texto)) {
                        return item;
                    }
                }
                return null;
            }
        });
        valueProperty().addListener((obs, antes, depois) -> {
            if (acao != null && !executando) {
                executando = true;
                try {
                    acao.executar();
                } finally {
                    executando = false;
                }
            }
        });
    }

    public void add(K key, V value) {
        getItems().add(new ItemComboboxPar<>(key, value));
    }

    public void addAll(K[] keys, V[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            add(keys[i], values[i]);
        }
    }

    public void addAll(List<K> keys, List<V> values) {
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            add(keys.get(i), values.get(i));
        }
    }

    public boolean contains(K key, V value) {
        return indice(key, value) >= 0;
    }

    /**
     * Removes every entry shown with this key.
     */
    public void remove(K key) {
        getItems().removeIf(item -> iguais(item.getKey(), key));
    }

    public V getSelectedValue() {
        ItemCombobox<K, V> item = getValue();
        return item == null ? null : item.getValue();
    }

    public K getSelectedKey() {
        ItemCombobox<K, V> item = getValue();
        return item == null ? null : item.getKey();
    }

    /**
     * Selects the first entry with this value; with none, the selection stays as it was (a new
     * record's empty value keeps the default chosen before).
     */
    public void selectValue(V value) {
        selecionar(indice(null, value));
    }

    public void selectKey(K key) {
        selecionar(indice(key, null));
    }

    /**
     * Selects the given entry, or the entry with the same key.
     */
    public void selectKey(ItemCombobox<K, V> item) {
        int i = getItems().indexOf(item);
        selecionar(i >= 0 ? i : (item == null ? -1 : indice(item.getKey(), null)));
    }

    public void selectFirst() {
        getSelectionModel().selectFirst();
    }

    /**
     * Goes back to the first entry and disables the combo.
     */
    public void desabilitar() {
        selectFirst();
        setDisable(true);
    }

    public void setAction(AcaoExecutavel acao) {
        this.acao = acao;
    }

    public AcaoExecutavel getAction() {
        return acao;
    }

    private void selecionar(int indice) {
        if (indice >= 0) {
            getSelectionModel().select(indice);
        }
    }

    /**
     * Index of the first entry matching the non-null key and/or value, or -1.
     */
    private int indice(Object key, Object value) {
        for (int i = 0; i < getItems().size(); i++) {
            ItemCombobox<K, V> item = getItems().get(i);
            if ((key == null || iguais(item.getKey(), key)) && (value == null || iguais(item.getValue(), value))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Equal values, or equal texts, so a stored "1" finds the Integer 1.
     */
    private static boolean iguais(Object a, Object b) {
        return Objects.equals(a, b) || (a != null && b != null && String.valueOf(a).trim().equals(String.valueOf(b).trim()));
    }
}
