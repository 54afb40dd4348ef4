/*
 * Lists customers in a table filtered by code range, address-correctness flag, CEP, region and
 * salesperson. The lifecycle overrides set defaults and register tb_clientes::reset on each filter
 * control. iniciarTabelas hands atualizarTabela to the table as its load function, together with
 * the search label and field. atualizarTabela builds one parameterized SELECT, lets the table
 * append its own WHERE, ORDER BY, limit and offset parts, binds the filter values in placeholder
 * order and adds one Model per row. A value of 0, or a blank CEP, switches the matching filter
 * off.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaClientesSimplificadaController extends Controller {

    @FXML private TextFieldValor<Integer> tf_codigoDe;
    @FXML private TextFieldValor<Integer> tf_codigoAte;
    
    @FXML private TextFieldValor<String> tf_cidade;
    @FXML private MaterialButton btn_cidade;
    @FXML private LabelValor<String> lb_cidade;
    
    @FXML private ComboBoxValor<String, Integer> cb_endereco;
    
    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    
    @FXML private TextFieldValor<Integer> tf_regiao;
    @FXML private MaterialButton btn_regiao;
    @FXML private LabelValor<String> lb_regiao;
    
    @FXML private TextFieldValor<Integer> tf_vendedor;
    @FXML private MaterialButton btn_vendedor;
    @FXML private LabelValor<String> lb_vendedor;
    
    @FXML private CustomTableView<Model> tb_clientes;
    @FXML private TableColumn<Model, String> tb_clientes_col_codigo;
    @FXML private TableColumn<Model, String> tb_clientes_col_nome;
    @FXML private TableColumn<Model, String> tb_clientes_col_cidade;
    @FXML private TableColumn<Model, String> tb_clientes_col_enderecoCorreto;
    
    @FXML private MaterialButton btn_imprimirEtiqueta;
    @FXML private MaterialButton btn_imprimirRelatorio;
    @FXML private MaterialButton btn_imprimirCidade;
    @FXML private MaterialButton btn_sair;
    
    @Override
    public void init() {
        setTitulo("Lista de Clientes Simplificada");
        
        // CEP uses setCustom with the reset callback last, while region and salesperson use set
        // with it first. Each call ties a text field, its lookup button and its label together.
        TipoHandle.CEP.setCustom(this, tf_cidade, btn_cidade, lb_cidade, tb_clientes::reset);
        TipoHandle.REGIAO.set(tb_clientes::reset, this, tf_regiao, btn_regiao, lb_regiao);
        TipoHandle.VENDEDOR.set(tb_clientes::reset, this, tf_vendedor, btn_vendedor, lb_vendedor);
    }
    
    @Override
    protected void iniciarBotoes() {
        addButton(btn_imprimirEtiqueta, this::imprimirEtiqueta);
        addButton(btn_imprimirRelatorio, this::imprimirRelatorio);
        addButton(btn_imprimirCidade, this::imprimirCidade);
        addButton(btn_sair, this::close, 
            KeyCode.F12,
            KeyCode.ESCAPE
        );
        
        btn_imprimirEtiqueta.setVisible(false);
        btn_imprimirRelatorio.setVisible(false);
        btn_imprimirCidade.setVisible(false);
    }
    
    @Override
    protected void iniciarTextFields() {
        tf_cidade.setFormatacao(Formatacao.CEP);
        
        // The 1 to 999999 range and the 0 in region and salesperson match the query's "? = 0"
        // shortcuts, so those filters start switched off on the first load.
        tf_codigoDe.setValor(1);
        tf_codigoAte.setValor(999999);
        
        // An empty CEP makes Trim(?) = '' true in the query, so the CEP filter starts disabled.
        tf_cidade.setValor("");
        tf_pesquisa.setValor("");
        
        tf_regiao.setValor(0);
        tf_vendedor.setValor(0);
        
        tf_codigoDe.setAction(tb_clientes::reset);
        tf_codigoAte.setAction(tb_clientes::reset);
    }
    
    @Override
    protected void iniciarComponentes() {
        // The numbers are what atualizarTabela binds: 0 keeps all rows, 1 keeps rows with
        // cendcorcliente = '1', and 2 keeps rows where that flag is null or empty. selectFirst
        // starts on 0.
        cb_endereco.add("Todos", 0);
        cb_endereco.add("Corretos", 1);
        cb_endereco.add("Incorretos", 2);
        
        cb_endereco.selectFirst();
        cb_endereco.setAction(tb_clientes::reset);
    }
    
    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_clientes_col_codigo, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_clientes_col_nome, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_clientes_col_cidade, Mdl_Col_aclientes.ccidade);
        CustomTableView.setCol(tb_clientes_col_enderecoCorreto, Mdl_Col_aclientes.cendcorcliente);
        // The stored flag is shown as text, with "1" compared to pick between "SIM" and "NÃO".
        CustomTableView.substituirTextoColuna(tb_clientes_col_enderecoCorreto, "1", "SIM", "NÃO");
        
        // The cast picks the overload of set that takes this method reference as the table's load
        // function.
        tb_clientes.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);
    }
    
    private void atualizarTabela() {
        StringBuilder query = new StringBuilder();
        
        query.append("SELECT A.ccodigo, A.cnomecliente, A.ccidade, A.cendcorcliente ");
        query.append("FROM aclientes A ");
        query.append("LEFT OUTER JOIN tcep B ON A.cceptabcliente = B.ccodcep ");
        // Each filter is written as (? = sentinel OR condition), so the same value is bound two or
        // three times. The whole group sits inside one outer parenthesis before addWhere appends
        // to the builder.
        query.append("WHERE ((? <= ccodigo AND ? >= ccodigo) ");
            query.append("AND (? = 0 OR (? = 1 AND cendcorcliente = '1') OR (? = 2 AND Coalesce(cendcorcliente, '') = '')) ");
            query.append("AND (? = 0 OR (? = cregcliente)) ");
            query.append("AND (Trim(?) = '' OR (? = ccodcep)) ");
            query.append("AND (? = 0 OR (? = cvencadcliente))) ");
        
        // These calls write into the same builder in sequence, so the WHERE additions land before
        // ORDER BY and the limit and offset parts. Reordering them would produce invalid SQL.
        tb_clientes.addWhere(query);
        tb_clientes.addOrderBy(query);
        tb_clientes.getLimit(query);
        tb_clientes.getOffset(query);
        query.append(";");
        
        // The table is cleared before the query runs, so a failure partway leaves only the rows
        // read before the exception.
        tb_clientes.clear();
        
        try (PreparedStatement statement = Conexao.get(query.toString())) {
            
            // Binding follows placeholder order exactly: 2 code bounds, 3 copies of the address
            // choice, 2 region, 2 CEP and 2 salesperson, 11 in all. A new condition needs its
            // setters at the same position. Example: choosing Incorretos binds 2 three times, so
            // only the Coalesce(cendcorcliente, '') = '' branch can be true.
            int i = 1;
            statement.setInt(i++, tf_codigoDe.getValor());
            statement.setInt(i++, tf_codigoAte.getValor());
            statement.setInt(i++, cb_endereco.getSelectedValue());
            statement.setInt(i++, cb_endereco.getSelectedValue());
            statement.setInt(i++, cb_endereco.getSelectedValue());
            statement.setInt(i++, tf_regiao.getValor());
            statement.setInt(i++, tf_regiao.getValor());
            // The CEP text is passed through Formatacao.somenteDigitos before being compared with
            // ccodcep.
            statement.setString(i++, Formatacao.somenteDigitos(tf_cidade.getValor()));
            statement.setString(i++, Formatacao.somenteDigitos(tf_cidade.getValor()));
            statement.setInt(i++, tf_vendedor.getValor());
            statement.setInt(i++, tf_vendedor.getValor());
            
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model cliente = new Model();
                    
                    cliente.put(resultSet, 
                            Mdl_Col_aclientes.ccodigo,
                            Mdl_Col_aclientes.cnomecliente,
                            Mdl_Col_aclientes.ccidade,
                            Mdl_Col_aclientes.cendcorcliente
                    );
                    
                    tb_clientes.add(cliente);
                }
                
                // Selects the first row after each successful load; with no rows there is nothing
                // to select.
                tb_clientes.getSelectionModel().selectFirst();
            }
        } catch (SQLException ex) {
            // SQL errors are shown in an ERRO_ACESSAR_RECURSO dialog with the exception and are
            // not rethrown.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    private void imprimirEtiqueta() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }
    
    private void imprimirRelatorio() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }
    
    private void imprimirCidade() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }
}
