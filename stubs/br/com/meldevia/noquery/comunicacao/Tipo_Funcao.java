// Stand-in for the maker's noquery library (not served by any registry): written from this project's callers.
package br.com.meldevia.noquery.comunicacao;

/** Aggregate read by Dao_Select.selectFuncao. */
public enum Tipo_Funcao {
    COUNT, SUM, MAX
}
