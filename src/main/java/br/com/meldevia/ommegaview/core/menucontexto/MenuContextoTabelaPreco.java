/*
 * Context menu listing the price tables the current operator may use. The constructor queries the
 * database once and builds the items. Each item shows a table name. Clicking an item copies that
 * name into the given label and then runs the given action, so the action can read the new choice
 * from the label.
 */
package br.com.meldevia.ommegaview.core.menucontexto;

import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;

public class MenuContextoTabelaPreco extends ContextMenu {

    /**
     * Receives the chosen table's name, not its code.
     */
    private final Label lb_nome;
    private final AcaoExecutavel acaoExecutavel;

    public MenuContextoTabelaPreco(Label lb_nome, AcaoExecutavel acao) {
        this.lb_nome = lb_nome;
        this.acaoExecutavel = acao;
        // The item list is built only here, so a later change of operator is not reflected until a
        // new menu is created.
        this.getItems().addAll(adicionarTabelasPreco());
    }

    private List<MenuItem> adicionarTabelasPreco() {
        Dao_Select selectTabPrecoUsuario = new Dao_Select(Mdl_Tables.usuario_forma_pagto);
        // Keeps only rows whose i_ufp_codigo_par equals the current operator read from Globais.
        selectTabPrecoUsuario.addWhere(null, Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.OPERADOR));
        selectTabPrecoUsuario.addOrderBy(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Ordem.ORDEM_ASC);
        List<MenuItem> listaMenuItems = new ArrayList<>();
        try {
            // Fetches only the price table code column, ordered ascending by code.
            List<Model> listaSelect = selectTabPrecoUsuario.select(new Mdl_Col[]{Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr});
            for (Model aux : listaSelect) {
                // The label is the table name that Metodos.getNomeTabelaPreco looks up from the
                // code.
                final MenuItem menuItem = new MenuItem(Metodos.getNomeTabelaPreco(aux.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)));
                menuItem.setOnAction((ActionEvent event) -> {
                    // The label is updated before the action runs, so the action sees the new
                    // name.
                    lb_nome.setText(menuItem.getText());
                    this.acaoExecutavel.executar();
                });
                listaMenuItems.add(menuItem);
            }
        } catch (NoQueryException ex) {
            // On a query failure, the exception is shown in a message window before returning.
            MensagemConfirmacaoController.criar(null).showAndWait(ex);
        }
        // Empty when the operator has no rows or when the query fails.
        return listaMenuItems;
    }
}
