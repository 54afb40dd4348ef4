// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

/**
 * Table read from the database one page at a time: the caller's function (set) fills the page
 * using addWhere, addOrderBy, getLimit and getOffset; see CustomTableViewPai.
 */
public class CustomTableView<T> extends CustomTableViewPai<T> {

    public CustomTableView() {
    }

    @Override
    protected boolean paginado() {
        return true;
    }
}
