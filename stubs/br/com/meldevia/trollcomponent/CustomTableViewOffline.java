// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

/**
 * Table whose rows are kept in memory: rows given to add/addAll are kept in getListaAuxiliar()
 * and shown; setItemsTabela() shows that list again after changes. It does not page; getLimit()
 * still says how many rows the table shows, for callers that fetch in blocks. See
 * CustomTableViewPai.
 */
public class CustomTableViewOffline<T> extends CustomTableViewPai<T> {

    public CustomTableViewOffline() {
    }
}
