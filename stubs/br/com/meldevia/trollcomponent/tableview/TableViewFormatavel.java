// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent.tableview;

/**
 * Marks a screen whose tables get the operator's saved column format
 * (FormatacoesTableView.setFormatacaoTableView); the screen's class name is part of the saved key.
 */
public interface TableViewFormatavel {
}
