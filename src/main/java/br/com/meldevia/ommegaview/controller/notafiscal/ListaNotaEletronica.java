/*
 * Provides a modal picker of electronic sales notes for the logged-in company within a date range,
 * with an optional issuer filter. A caller opens it only through showAndWaitRetorno, passing an
 * issuer code, and gets back a code set through setCodRetorno. The selection handler is given the
 * cnotsaidas column, and the code is 0 when nothing is chosen. atualizarTabela is registered as
 * the table's loader, and changes to either date picker go through the table's reset.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokRuntimeException;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaNotaEletronica extends Controller implements Listavel {
    
    @FXML private CustomDatePicker dp_dataDe, dp_dataAte;
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private CustomTableView<Model> tb_notas;
    @FXML private TableColumn<Model, String> tb_notas_col_codigo,
                                             tb_notas_col_dataEmissao,
                                             tb_notas_col_numeroNota,
                                             tb_notas_col_emissor,
                                             tb_notas_col_cliente,
                                             tb_notas_col_nomeCliente,
                                             tb_notas_col_valorNota;
    @FXML private MaterialButton btn_selecionar,
                                 btn_sair;
    
    /**
     * codRetorno holds the value returned to the caller and starts at 0. codEmissor is the issuer
     * filter, where 0 means any issuer.
     */
    private int codRetorno = 0,
                codEmissor = 0;
    
    @Override
    public void init() {
        setTitulo("Lista Nota Eletrônica");
        
        this.dp_dataDe.setValue(DataWrapper.get().dataAtual);
        this.dp_dataAte.setValue(DataWrapper.get().dataAtual);
        // Both pickers call the table's reset, so a new date range goes through the same reload
        // path as the search field.
        this.dp_dataDe.setAction(tb_notas::reset);
        this.dp_dataAte.setAction(tb_notas::reset);
        
        this.tf_pesquisa.setValor("");
        
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_notas, Mdl_Col_asaidas.cnotsaidas), KeyCode.F2);
        addButtonSair(btn_sair);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_notas_col_codigo, Mdl_Col_asaidas.cidesaidas);
        CustomTableView.setCol(tb_notas_col_dataEmissao, Mdl_Col_asaidas.cemisaidas);
        CustomTableView.setCol(tb_notas_col_numeroNota, Mdl_Col_asaidas.cnotsaidas);
        CustomTableView.setCol(tb_notas_col_emissor, Mdl_Col_asaidas.csrisaidas);
        CustomTableView.setCol(tb_notas_col_cliente, Mdl_Col_asaidas.cclisaidas);
        CustomTableView.setCol(tb_notas_col_nomeCliente, Mdl_Col_asaidas.nome_saidas);
        CustomTableView.setCol(tb_notas_col_valorNota, Mdl_Col_asaidas.ctotsaidas);
        // Registers atualizarTabela as the table's load function, along with the search label and
        // field the table uses for its own filtering.
        tb_notas.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        
        // A double click on a row is wired to the select button.
        Listavel.iniciarDoisCliquesTabela(tb_notas, btn_selecionar, null);
    }
    
    private void atualizarTabela() {
        // Clears the rows before reloading, so each load replaces the list rather than adding to
        // it.
        this.tb_notas.clear();
        
        StringBuilder query = new StringBuilder();
        
        query.append("SELECT A.cidesaidas, A.cemisaidas, A.cnotsaidas, A.csrisaidas, ");
        query.append("A.cclisaidas, A.ctotsaidas, A.nome_saidas, B.cserserie ");
        query.append("FROM asaidas A ");
        query.append("LEFT OUTER JOIN tseriesnf B ON A.csrisaidas = B.cserserie ");
        // Both ends of the range are inclusive and are compared as dates after the picker values
        // are cast with ::date.
        query.append("WHERE (cemisaidas >= ?::date AND cemisaidas <= ?::date) ");
        query.append("AND (ctessaidas = 'S' OR ctessaidas = 'E') ");
        query.append("AND cimpserie = 0 ");
        // The same issuer code is bound to both placeholders. A value of 0 makes the first test
        // true and turns the filter off; for example, 5 keeps only rows whose csrisaidas is 5.
        query.append("AND (? = 0 OR ? = csrisaidas) ");
        query.append("AND cempresasaidas = ? ");
        query.append("AND s_asa_chave_nfe <> '' ");
        // The i_tse_nf_eletronica test reads a column reached through the LEFT OUTER JOIN on
        // tseriesnf. The empty-key test drops notes with an empty s_asa_chave_nfe.
        query.append("AND i_tse_nf_eletronica = 1 ");
        
        // The table appends its own search condition, ordering, limit and offset after the fixed
        // conditions and before the closing semicolon.
        this.tb_notas.addWhere(query);
        this.tb_notas.addOrderBy(query);
        this.tb_notas.getLimit(query);
        this.tb_notas.getOffset(query);
        
        query.append(";");
        
        try (PreparedStatement statement = Conexao.get(query)) {
            int i = 0;
            
            statement.setString(++i, this.dp_dataDe.getValue().toString());
            statement.setString(++i, this.dp_dataAte.getValue().toString());
            statement.setInt(++i, this.codEmissor);
            statement.setInt(++i, this.codEmissor);
            statement.setInt(++i, Globais.getInteger(Glo.COD_EMPR));
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes an asaidas Model filled from the current result set row.
                    Model item = new Model(Mdl_Tables.asaidas);
                    
                    item.put(resultSet);
                    
                    this.tb_notas.add(item);
                }
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }
    
    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // The first parameter is cast to Integer and becomes the issuer filter. With no
        // parameters, the previous value is kept, which starts at 0 for all issuers.
        if (parametros != null && parametros.length > 0) {this.codEmissor = (Integer) parametros[0];}

        // The superclass showAndWait is called directly because this class's own override throws.
        super.showAndWait();

        return codRetorno;
    }

    @Deprecated
    @Override
    public void show() {
        // Opening the screen without showAndWaitRetorno is rejected with an exception, so a caller
        // cannot skip the issuer parameter and the return code.
        throw new DevokRuntimeException("Não Implementado");
    }

    @Deprecated
    @Override
    public void showAndWait() {
        throw new DevokRuntimeException("Não Implementado");
    }

}
