// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.core;

/**
 * Where the slip's duplicate lives: a sale duplicate (asduplicatas) or an invoice duplicate (afatduplicata).
 */
public enum TipoDuplicata {
    VENDA,
    FATURA
}
