package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_toperacaousuario;
import br.com.meldevia.mkcode.models.Mdl_Col_tserieusuarios;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.util.ArrayList;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class CadastroUsuarioController extends Controller
        implements Cadastravel {

    //<editor-fold defaultstate="collapsed" desc="Fxml">
    @FXML
    private LabelValor<String> lb_descricaoAba;

    @FXML
    private Pane pane_principal;

    @FXML
    private ComboBoxValor<String, String> cb_venda_vendas_tabelaPreco;

    @FXML
    private TextFieldValor<String> tf_vendaRecebimentos_s_par_emp_visua_receber;
    //</editor-fold>

    private Model usuarioInicial;

    private ArrayList<Model> listaTabelaPrecosPermitidasInicial = null;
    private ArrayList<Model> listaTabelaPrecosPermitidasFinal = null;

    private ArrayList<Integer> listaOperacoesPermitidasInicial = null;
    private ArrayList<Integer> listaOperacoesPermitidasFinal = null;

    private ArrayList<Integer> listaEmissoresPermitidosInicial = null;
    private ArrayList<Integer> listaEmissoresPermitidosFinal = null;

    private int codRetorno;

    private boolean isInsert;

    @Override
    public void close() {
        // Closing always asks for confirmation first, and the window stays open unless the user
        // answers SIM.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM) {
            super.close();
        }
    }

    private void mostrarPane(Pane pane) {
        for (Node node : pane_principal.getChildren()) {
            // Only Pane children with an id count as tabs. They are matched by id, not by
            // reference, so the pane passed in must share its id with one of them.
            if (node.getId() != null && node instanceof Pane) {
                if (node.getId().equals(pane.getId())) {
                    lb_descricaoAba.setValor(getDescricaoLocalizacao(pane));
                    node.setVisible(true);
                } else if (node.isVisible()) {
                    node.setVisible(false);
                }
            }
        }
    }

    private void selecionaEmpresas() {
        TabelaSelecionaMultiplasEmpresasController selecionaEmpresas = setTela(TabelaSelecionaMultiplasEmpresasController.class, stage, false);
        selecionaEmpresas.showAndWait();
        // An empty selection keeps the previous value, so this dialog can never clear the field.
        if (!(selecionaEmpresas.getEmpresasSelecionadas().isEmpty())) {
            tf_vendaRecebimentos_s_par_emp_visua_receber.setValor(selecionaEmpresas.getEmpresasSelecionadas());
        }
    }

    private void selecionaOperacoesPermitidas() {
        TabelaSelecionaMultiplasOperacoesController selecionaOperacoes = setTela(TabelaSelecionaMultiplasOperacoesController.class, stage, false);
        // The current edited list is passed in so the dialog opens with it preselected. Cancelling
        // leaves the list unchanged.
        selecionaOperacoes.showAndWait(listaOperacoesPermitidasFinal);
        if (!selecionaOperacoes.isCancelado()) {
            listaOperacoesPermitidasFinal = selecionaOperacoes.getOperacoesSelecionadas();
        }
    }

    private void selecionaEmissoresPermitidos() {
        TabelaSelecionaMultiplosEmissoresController selecionaEmissores = setTela(TabelaSelecionaMultiplosEmissoresController.class, stage, false);
        // The current edited list is passed in so the dialog opens with it preselected. Cancelling
        // leaves the list unchanged.
        selecionaEmissores.showAndWait(listaEmissoresPermitidosFinal);
        if (!selecionaEmissores.isCancelado()) {
            listaEmissoresPermitidosFinal = selecionaEmissores.getEmissoresSelecionados();
        }
    }

    private void selecionaTabelasPrecoPermitidas() {
        TabelaSelecionaMultiplasTabelasPrecoController selecionaTabPreco = setTela(TabelaSelecionaMultiplasTabelasPrecoController.class, stage, false);

        selecionaTabPreco.setTabelasSelecionadas(listaTabelaPrecosPermitidasFinal);
        selecionaTabPreco.showAndWait();

        if (!selecionaTabPreco.isCancelado()) {
            // The Final list is refilled in place. Inicial is a separate ArrayList, so clearing
            // Final never empties the loaded state.
            listaTabelaPrecosPermitidasFinal.clear();
            listaTabelaPrecosPermitidasFinal.addAll(selecionaTabPreco.getTabelasSelecionadas());

            //Renovando a ComboBoxValor da interface gráfica.
            cb_venda_vendas_tabelaPreco.getItems().clear();
            for (Model tabPreco : listaTabelaPrecosPermitidasFinal) {
                String nomeTabela = Metodos.getNomeTabelaPreco(tabPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                cb_venda_vendas_tabelaPreco.add(nomeTabela, nomeTabela);
            }

            // If the user confirms with no tables, the normal table (code 0) is added back. A
            // confirmed selection therefore never leaves Final empty.
            if (listaTabelaPrecosPermitidasFinal.size() <= 0) {
                liberaTabelaPrecoNormal();
            }

            //configurando a tabela de preço selecionada.
            if (!isInsert) {
                String tabelaPreco = "";

                for (Model registro : listaTabelaPrecosPermitidasFinal) {
                    if (usuarioInicial.getInteger(Mdl_Col_parametros.tab_preco_padrao) == registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                        // Each record keeps the table name in the quantidade column, the same
                        // string used as the combo value, so selectValue can match it.
                        tabelaPreco = registro.get(Mdl_Col_Alteracao.quantidade);
                        break;
                    }
                }
                // An empty name means the default table is not among the permitted ones, and the
                // combo selection is left as it was.
                if (!tabelaPreco.isEmpty()) {
                    cb_venda_vendas_tabelaPreco.selectValue(tabelaPreco);
                }
            }
        }
    }

    private void atualizaComboBoxTabelaPreco() {
        // The lists are reused and cleared rather than replaced, so reloading does not duplicate
        // entries.
        if (listaTabelaPrecosPermitidasInicial == null) {
            listaTabelaPrecosPermitidasInicial = new ArrayList<>();
        } else {
            listaTabelaPrecosPermitidasInicial.clear();
        }

        if (listaTabelaPrecosPermitidasFinal == null) {
            listaTabelaPrecosPermitidasFinal = new ArrayList<>();
        } else {
            listaTabelaPrecosPermitidasFinal.clear();
        }

        // A new user has no stored rows yet, so the only permitted table at first is the normal
        // one (code 0).
        if (isInsert) {
            liberaTabelaPrecoNormal();
        } else {
            Dao_Select selectTabPrecoUsuario = new Dao_Select(Mdl_Tables.usuario_forma_pagto);
            selectTabPrecoUsuario.addWhere(null, Mdl_Col_usuario_forma_pagto.i_ufp_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
            // Ascending order makes the combo list tables by code.
            selectTabPrecoUsuario.addOrderBy(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, Tipo_Ordem.ORDEM_ASC);

            try {
                List<Model> listaSelect = selectTabPrecoUsuario.select(new Mdl_Col[]{Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr});
                // A user with no stored rows leaves both lists empty and the combo untouched. The
                // normal table is not added on this path.
                if (listaSelect.size() > 0) {
                    cb_venda_vendas_tabelaPreco.getItems().clear();

                    for (Model tabelaPreco : listaSelect) {
                        String nomeTabela = Metodos.getNomeTabelaPreco(tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));

                        // Each record holds only the table code and its name. The same instance
                        // goes into both lists.
                        Model registroTabela = new Model(Mdl_Tables.usuario_forma_pagto);
                        registroTabela.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, tabelaPreco.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr));
                        registroTabela.put(Mdl_Col_Alteracao.quantidade, nomeTabela);

                        listaTabelaPrecosPermitidasInicial.add(registroTabela);
                        listaTabelaPrecosPermitidasFinal.add(registroTabela);
                        cb_venda_vendas_tabelaPreco.add(nomeTabela, nomeTabela);
                    }

                    String tabelaPreco = "";

                    for (Model registro : listaTabelaPrecosPermitidasInicial) {
                        if (usuarioInicial.getInteger(Mdl_Col_parametros.tab_preco_padrao) == registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr)) {
                            tabelaPreco = registro.get(Mdl_Col_Alteracao.quantidade);
                            break;
                        }
                    }

                    if (!tabelaPreco.isEmpty()) {
                        cb_venda_vendas_tabelaPreco.selectValue(tabelaPreco);
                    }
                }
            } catch (NoQueryException ex) {
                // On a query failure the error is shown and both lists stay cleared.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }
    }

    private void carregaOperacoesPermitidas() {
        Dao_Select selectOperacoesPermitidas = new Dao_Select(Mdl_Tables.toperacaousuario);
        selectOperacoesPermitidas.addWhere(null, Mdl_Col_toperacaousuario.i_top_codigo_par, Tipo_Operacao.IGUAL, codRetorno);
        selectOperacoesPermitidas.addOrderBy(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna, Tipo_Ordem.ORDEM_ASC);

        // Unlike the price-table lists these are not cleared here, so each call appends the loaded
        // codes to whatever the lists already hold.
        if (listaOperacoesPermitidasFinal == null) {
            listaOperacoesPermitidasFinal = new ArrayList<>();
        }
        if (listaOperacoesPermitidasInicial == null) {
            listaOperacoesPermitidasInicial = new ArrayList<>();
        }

        try {
            List<Model> listaSelect = selectOperacoesPermitidas.select(new Mdl_Col[]{Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna});
            if (listaSelect.size() > 0) {
                for (Model operacao : listaSelect) {
                    // Inicial and Final start with equal contents. Final is the copy the selection
                    // dialog replaces.
                    listaOperacoesPermitidasFinal.add(operacao.getInteger(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna));
                    listaOperacoesPermitidasInicial.add(operacao.getInteger(Mdl_Col_toperacaousuario.i_top_codigo_operacao_tna));
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void carregaEmissoresPermitidos() {
        Dao_Select selectEmissoresPermitidos = new Dao_Select(Mdl_Tables.tserieusuarios);
        selectEmissoresPermitidos.addWhere(null, Mdl_Col_tserieusuarios.cod_usu_usu, Tipo_Operacao.IGUAL, codRetorno);
        selectEmissoresPermitidos.addOrderBy(Mdl_Col_tserieusuarios.cod_ser_usu, Tipo_Ordem.ORDEM_ASC);

        // These lists are not cleared here either, so repeated calls append.
        if (listaEmissoresPermitidosFinal == null) {
            listaEmissoresPermitidosFinal = new ArrayList<>();
        }
        if (listaEmissoresPermitidosInicial == null) {
            listaEmissoresPermitidosInicial = new ArrayList<>();
        }

        try {
            List<Model> listaSelect = selectEmissoresPermitidos.select(new Mdl_Col[]{Mdl_Col_tserieusuarios.cod_ser_usu});
            if (listaSelect.size() > 0) {
                for (Model operacao : listaSelect) {
                    listaEmissoresPermitidosFinal.add(operacao.getInteger(Mdl_Col_tserieusuarios.cod_ser_usu));
                    listaEmissoresPermitidosInicial.add(operacao.getInteger(Mdl_Col_tserieusuarios.cod_ser_usu));
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void liberaTabelaPrecoNormal() {
        // Code 0 is the normal price table.
        String nomeTabelaNormal = Metodos.getNomeTabelaPreco(0);

        // The contains check keeps the combo from getting a second entry for the normal table.
        if (!cb_venda_vendas_tabelaPreco.contains(nomeTabelaNormal, nomeTabelaNormal)) {
            cb_venda_vendas_tabelaPreco.add(nomeTabelaNormal, nomeTabelaNormal);
        }

        Model tabelaNormal = new Model(Mdl_Tables.usuario_forma_pagto);
        tabelaNormal.put(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr, 0);
        tabelaNormal.put(Mdl_Col_Alteracao.quantidade, Metodos.getNomeTabelaPreco(0));

        boolean encontrou = false;
        // Code 0 is added to Final at most once, even when this runs several times.
        for (Model tabPrecoBuscar : listaTabelaPrecosPermitidasFinal) {
            if (tabPrecoBuscar.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr) == 0) {
                encontrou = true;
                break;
            }
        }

        if (!encontrou) {
            listaTabelaPrecosPermitidasFinal.add(tabelaNormal);
        }
    }
}
