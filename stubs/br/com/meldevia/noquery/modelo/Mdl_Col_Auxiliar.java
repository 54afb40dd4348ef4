// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.modelo;

/** Marks columns that live only in screen models and are never written to a table. */
public interface Mdl_Col_Auxiliar {
}
