// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** Value kind of a column. */
public enum Tipo_Coluna {
    INTEGER, NUMERIC, STRING, DATE, TIME, BOOLEAN
}
