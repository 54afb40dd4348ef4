/*
 * Shows products from the aprodutos table, joined to their group, colour, material, season, NCM,
 * line, brand, department and taxation descriptions, in a searchable JavaFX table. The window can
 * also act as a product picker. The search label and field are handed to the table together with
 * atualizarTabela as its reload callback, and each reload rebuilds the SQL, binds five values
 * taken from Globais and refills the rows. In show the selection button is hidden, which makes the
 * window browse-only. showAndWaitRetorno shows that button, blocks until the window closes, then
 * returns codRetorno, which changes only through setCodRetorno.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

/**
 * Implements Listavel so the list can open either as a plain browse window or as a modal picker
 * whose result comes back as an int code.
 */
@SuppressWarnings({ "unchecked", "deprecation" })
public class ListaProdutosSimplificadaController extends Controller implements Listavel {
    
    //******************************************************************************************************************
    //  INÍCIO - GERADOR - DECLARAÇÃO VARIÁVEIS
    //******************************************************************************************************************
    
    @FXML private Label lb_pesquisa;
    // Search input passed to tb_produtos.set alongside lb_pesquisa, so the table's own filtering
    // reads its text; init resets it to the empty string each time the controller starts.
    @FXML private TextFieldValor<String> tf_pesquisa;
    // Each row is a Model filled by atualizarTabela, and each column reads its cell from the Model
    // entry whose Mdl_Col key was given to it in iniciarTabelas.
    @FXML private CustomTableView<Model> tb_produtos;
    @FXML private TableColumn<Model, String> tb_produtos_col_codigo;
    @FXML private TableColumn<Model, String> tb_produtos_col_descricao;
    @FXML private TableColumn<Model, String> tb_produtos_col_grade;
    @FXML private TableColumn<Model, String> tb_produtos_col_un;
    @FXML private TableColumn<Model, String> tb_produtos_col_referencia;
    @FXML private TableColumn<Model, String> tb_produtos_col_complemento;
    @FXML private TableColumn<Model, String> tb_produtos_col_codigoBarras;
    @FXML private TableColumn<Model, String> tb_produtos_col_qtdeGeral;
    @FXML private TableColumn<Model, String> tb_produtos_col_qtdeDefeito;
    @FXML private TableColumn<Model, String> tb_produtos_col_precoVenda;
    @FXML private TableColumn<Model, String> tb_produtos_col_precoCusto;
    @FXML private TableColumn<Model, String> tb_produtos_col_precoCompra;
    @FXML private TableColumn<Model, String> tb_produtos_col_precoMinimo;
    @FXML private TableColumn<Model, String> tb_produtos_col_codigoAntigo;
    @FXML private TableColumn<Model, String> tb_produtos_col_tp;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco1;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco2;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco3;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco4;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco5;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco6;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco7;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco8;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco9;
    @FXML private TableColumn<Model, String> tb_produtos_col_tabPreco10;
    @FXML private TableColumn<Model, String> tb_produtos_col_grupo;
    @FXML private TableColumn<Model, String> tb_produtos_col_descGrupo;
    @FXML private TableColumn<Model, String> tb_produtos_col_cor;
    @FXML private TableColumn<Model, String> tb_produtos_col_descCor;
    @FXML private TableColumn<Model, String> tb_produtos_col_material;
    @FXML private TableColumn<Model, String> tb_produtos_col_descMaterial;
    @FXML private TableColumn<Model, String> tb_produtos_col_estacao;
    @FXML private TableColumn<Model, String> tb_produtos_col_descEstacao;
    @FXML private TableColumn<Model, String> tb_produtos_col_ncm;
    @FXML private TableColumn<Model, String> tb_produtos_col_descNcm;
    @FXML private TableColumn<Model, String> tb_produtos_col_linha;
    @FXML private TableColumn<Model, String> tb_produtos_col_descLinha;
    @FXML private TableColumn<Model, String> tb_produtos_col_marca;
    @FXML private TableColumn<Model, String> tb_produtos_col_descMarca;
    @FXML private TableColumn<Model, String> tb_produtos_col_departamento;
    @FXML private TableColumn<Model, String> tb_produtos_col_descDepartamento;
    @FXML private TableColumn<Model, String> tb_produtos_col_tributacao;
    @FXML private TableColumn<Model, String> tb_produtos_col_descTributacao;
    // Shown as ATIVO/INATIVO text by the custom cell factory in iniciarTabelas rather than as the
    // raw stored code.
    @FXML private TableColumn<Model, String> tb_produtos_col_situacao;
    // Its visibility is what separates the two opening modes: hidden by show, made visible by
    // showAndWaitRetorno.
    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_sair;
    
    //******************************************************************************************************************
    //  FIM - GERADOR - DECLARAÇÃO VARIÁVEIS
    //******************************************************************************************************************
    //<editor-fold defaultstate="collapsed" desc="2) VARIÁVEIS">
    
    private int codRetorno = 0;
    
    //</editor-fold>
    
    @Override
    public void init(){
        // Runs before any reload, so the first query is built with an empty search text.
        setTitulo( "Lista de Produtos Simplificada" );
        tf_pesquisa.setValor("");
    }
    
    //<editor-fold defaultstate="collapsed" desc="4) LISTÁVEL">
    
    @Override
    public void setCodRetorno(int codigo) {
        // The only writer of codRetorno; whatever it holds when the modal window closes is what
        // showAndWaitRetorno returns, or 0 if it was never set.
        this.codRetorno = codigo;
    }
    
    @Override
    public void show() {
        // Hiding the button here means the F2 binding and the double-click hook target a button
        // the user cannot see in browse mode.
        btn_selecionar.setVisible(false);
        super.show(); 
    }
    
    @Override
    @Deprecated
    public void showAndWait() {
        // Blocking opens must go through showAndWaitRetorno so a code can be returned; calling
        // this method always throws a RuntimeException.
        throw new RuntimeException("Usar showAndWaitRetorno");
    }
    
    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Made visible before blocking, because super.showAndWait does not return until the window
        // is closed.
        btn_selecionar.setVisible(true);
        super.showAndWait();
        // Read only after the window has closed, so it reflects the last setCodRetorno call made
        // while the window was open.
        return codRetorno;
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="5) BOTÕES">
    
    @Override
    protected void iniciarBotoes() {
        // F2 and the button both select the highlighted row, with ccodproduto named as the column
        // whose value identifies it.
        addButton(btn_selecionar, ()-> Listavel.handleSelecionar( this, tb_produtos, Mdl_Col_aprodutos.ccodproduto ), new KeyCode[]{KeyCode.F2});
        // F12 and Escape close the window without selecting, leaving codRetorno unchanged.
        addButton(btn_sair, this::close, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="6) TABELAS">
    
    @Override
    protected void iniciarTabelas() {
        
        // Each setCol binds a column to a Model key, and a column shows a value only if
        // atualizarTabela puts that same key into the row.
        CustomTableView.setCol(tb_produtos_col_codigo,                     Mdl_Col_aprodutos.ccodproduto);
        CustomTableView.setCol(tb_produtos_col_descricao,                  Mdl_Col_aprodutos.cdesproduto);
        CustomTableView.setCol(tb_produtos_col_grade,                      Mdl_Col_aprodutos.s_apr_descricao_grades);
        CustomTableView.setCol(tb_produtos_col_un,                         Mdl_Col_aprodutos.cuniproduto);
        CustomTableView.setCol(tb_produtos_col_referencia,                 Mdl_Col_aprodutos.crefporduto);
        CustomTableView.setCol(tb_produtos_col_complemento,                Mdl_Col_aprodutos.ccplproduto);
        CustomTableView.setCol(tb_produtos_col_codigoBarras,               Mdl_Col_aprodutos.cbarproduto);
        // Quantities and the sale, cost and purchase prices are formatted with four decimal
        // places; the other columns use setCol without a format.
        CustomTableView.setCol(tb_produtos_col_qtdeGeral,                  Mdl_Col_aprodutos.cqtdproduto,        Formatacao.VALOR_4_CASAS);
        CustomTableView.setCol(tb_produtos_col_qtdeDefeito,                Mdl_Col_aprodutos.n_apr_qtde_defeito, Formatacao.VALOR_4_CASAS);
        CustomTableView.setCol(tb_produtos_col_precoVenda,                 Mdl_Col_aprodutos.cpveproduto,        Formatacao.VALOR_4_CASAS);
        CustomTableView.setCol(tb_produtos_col_precoCusto,                 Mdl_Col_aprodutos.cpcuproduto,        Formatacao.VALOR_4_CASAS);
        CustomTableView.setCol(tb_produtos_col_precoCompra,                Mdl_Col_aprodutos.cpcoproduto,        Formatacao.VALOR_4_CASAS);
        CustomTableView.setCol(tb_produtos_col_precoMinimo,                Mdl_Col_aprodutos.preco_minimo);
        CustomTableView.setCol(tb_produtos_col_codigoAntigo,               Mdl_Col_aprodutos.cantpoduto);
        CustomTableView.setCol(tb_produtos_col_tp,                         Mdl_Col_aprodutos.ctipproduto);
        CustomTableView.setCol(tb_produtos_col_tabPreco1,                  Mdl_Col_aprodutos.ctab1produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco2,                  Mdl_Col_aprodutos.ctab2produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco3,                  Mdl_Col_aprodutos.ctab3produto);
        CustomTableView.setCol(tb_produtos_col_tabPreco4,                  Mdl_Col_aprodutos.n_apr_tabela4);
        CustomTableView.setCol(tb_produtos_col_tabPreco5,                  Mdl_Col_aprodutos.n_apr_tabela5);
        CustomTableView.setCol(tb_produtos_col_tabPreco6,                  Mdl_Col_aprodutos.n_apr_tabela6);
        CustomTableView.setCol(tb_produtos_col_tabPreco7,                  Mdl_Col_aprodutos.n_apr_tabela7);
        CustomTableView.setCol(tb_produtos_col_tabPreco8,                  Mdl_Col_aprodutos.n_apr_tabela8);
        CustomTableView.setCol(tb_produtos_col_tabPreco9,                  Mdl_Col_aprodutos.n_apr_tabela9);
        CustomTableView.setCol(tb_produtos_col_tabPreco10,                 Mdl_Col_aprodutos.n_apr_tabela10);
        CustomTableView.setCol(tb_produtos_col_grupo,                      Mdl_Col_aprodutos.cgruporduto);
        // Description columns are keyed by constants of the joined tables, matching the column
        // names the query selects from those tables.
        CustomTableView.setCol(tb_produtos_col_descGrupo,                  Mdl_Col_tgrupo.cdesgrupo);
        CustomTableView.setCol(tb_produtos_col_cor,                        Mdl_Col_aprodutos.i_apr_codigo_cor);
        CustomTableView.setCol(tb_produtos_col_descCor,                    Mdl_Col_tcor.s_tco2_descricao);
        CustomTableView.setCol(tb_produtos_col_material,                   Mdl_Col_aprodutos.i_apr_codigo_tmat);
        CustomTableView.setCol(tb_produtos_col_descMaterial,               Mdl_Col_tmaterial.s_tmat_descricao);
        CustomTableView.setCol(tb_produtos_col_estacao,                    Mdl_Col_aprodutos.i_apr_codigo_tes);
        CustomTableView.setCol(tb_produtos_col_descEstacao,                Mdl_Col_testacao.s_tes_descricao);
        CustomTableView.setCol(tb_produtos_col_ncm,                        Mdl_Col_aprodutos.i_apr_codigo_cnm);
        CustomTableView.setCol(tb_produtos_col_descNcm,                    Mdl_Col_ncm.i_ncm_nome);
        CustomTableView.setCol(tb_produtos_col_linha,                      Mdl_Col_aprodutos.clinproduto);
        CustomTableView.setCol(tb_produtos_col_descLinha,                  Mdl_Col_tlinha.cdeslinha);
        CustomTableView.setCol(tb_produtos_col_marca,                      Mdl_Col_aprodutos.cmarproduto);
        CustomTableView.setCol(tb_produtos_col_descMarca,                  Mdl_Col_tmarca.cdesmarca);
        CustomTableView.setCol(tb_produtos_col_departamento,               Mdl_Col_aprodutos.cdepproduto);
        CustomTableView.setCol(tb_produtos_col_descDepartamento,           Mdl_Col_tdepartamento.cdesdepartamento);
        CustomTableView.setCol(tb_produtos_col_tributacao,                 Mdl_Col_aprodutos.ctriproduto);
        CustomTableView.setCol(tb_produtos_col_descTributacao,             Mdl_Col_ttributacao.cdestributacao);
        CustomTableView.setCol(tb_produtos_col_situacao,                   Mdl_Col_aprodutos.csitproduto);
        
        // Registers atualizarTabela as the function the table calls to reload, so searching,
        // sorting and paging in the table all go through that one query builder.
        tb_produtos.set( (CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa );
        
        // A double-click on a row is tied to btn_selecionar, giving the same path as the button
        // and F2.
        Listavel.iniciarDoisCliquesTabelaSelecionar(tb_produtos, btn_selecionar);
        
        // Situação: "1" = inativo (linha destacada em vermelho), demais = ativo
        tb_produtos_col_situacao.setCellFactory(param -> new TableCell<Model,String>(){
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // The raw value is set first and then replaced by ATIVO or INATIVO below whenever
                // the cell is not empty.
                setText(empty ? "" : getItem());
                // Cells and rows are reused while scrolling, so an empty cell must clear the row
                // style or a recycled row would keep the red background.
                if (isEmpty()) {
                    getTableRow().setStyle("");
                } else {
                    // Any value other than "1", including "0", takes the else branch and is
                    // treated as active.
                    if (item.equals("1") ) {
                        getTableRow().setStyle("-fx-background-color:#E95050;");
                        setText("INATIVO");
                    } else {
                        // Resetting the style here matters for the same reuse reason: a row that
                        // once held an inactive product would otherwise stay red.
                        getTableRow().setStyle("");
                        setText("ATIVO");
                    }
                }
            }
        });
    }
    
    private void atualizarTabela(){
        // Clearing first makes every reload replace the rows rather than add to them, and on a SQL
        // error the table stays empty.
        tb_produtos.clear();
        
        StringBuilder query = new StringBuilder();
        query.append("SELECT ccodproduto, cdesproduto, s_apr_descricao_grades, cuniproduto, crefporduto, ccplproduto, ");
        // The stock expression comes from Metodos.retornoCampoEstoqueEmpresa and is aliased
        // cqtdproduto, so the Model key for the quantity column still matches.
        query.append("cbarproduto, " + Metodos.retornoCampoEstoqueEmpresa() + " as cqtdproduto, n_apr_qtde_defeito, ");
        query.append("cpveproduto, cpcuproduto, cpcoproduto, preco_minimo, cantpoduto, ctipproduto, csitproduto, ");
        query.append("ctab1produto, ctab2produto, ctab3produto, n_apr_tabela4, n_apr_tabela5, n_apr_tabela6, ");
        query.append("n_apr_tabela7, n_apr_tabela8, n_apr_tabela9, n_apr_tabela10, ");
        query.append("cdesgrupo, s_tco2_descricao, s_tmat_descricao, s_tes_descricao, i_apr_codigo_cnm, i_ncm_nome, ");
        query.append("cdeslinha, cdesmarca, cdesdepartamento, cdestributacao ");
        query.append("FROM aprodutos ");
        // LEFT JOINs keep products that have no matching lookup row; their description columns
        // come back as SQL NULL instead of the product being dropped.
        query.append("LEFT JOIN tgrupo ON ccodgrupo = cgruporduto ");
        query.append("LEFT JOIN tcor ON i_tco2_codigo = i_apr_codigo_cor ");
        query.append("LEFT JOIN tmaterial ON i_tmat_codigo = i_apr_codigo_tmat ");
        query.append("LEFT JOIN testacao ON i_tes_codigo = i_apr_codigo_tes ");
        query.append("LEFT JOIN ncm ON i_ncm_codigo = i_apr_codigo_cnm ");
        query.append("LEFT JOIN tlinha ON ccodlinha = clinproduto ");
        query.append("LEFT JOIN tmarca ON ccodmarca = cmarproduto ");
        query.append("LEFT JOIN tdepartamento ON ccoddepartamento = cdepproduto ");
        query.append("LEFT JOIN ttributacao ON ccodtributacao = ctriproduto ");
        // The first pair of placeholders both take mostra_inativ_lista_precos: when it is not 0
        // every product with clistaprecos = 0 is listed, and when it is 0 only rows with
        // csitproduto = 0 remain, so inactive products drop out.
        query.append("WHERE (clistaprecos = 0 AND (? <> 0 OR (? = 0 AND csitproduto = 0))) ");
        // Both placeholders take i_par_produto_empresa and the third takes COD_EMPR. With 0, no
        // company filter applies; with 1 and COD_EMPR 3, only products whose i_apr_codigo_tem is 3
        // or 0 remain; with any other value, both branches are false and no rows come back.
        query.append("AND (? = 0 OR (? = 1 AND (i_apr_codigo_tem = ? OR i_apr_codigo_tem = 0))) ");
        // The table appends its own filter, ordering, limit and offset fragments in SQL clause
        // order, after the fixed WHERE and before the closing semicolon.
        tb_produtos.addWhere(query);
        tb_produtos.addOrderBy(query);
        tb_produtos.getLimit(query);
        tb_produtos.getOffset(query);
        query.append(";");
        
        // Try-with-resources closes the statement, and the nested one closes the result set, even
        // when a SQLException leaves the loop early.
        try (PreparedStatement statement = Conexao.get(query)) {
            // Parameters are positional, so the order of the setInt calls must follow the order of
            // the five ? in the fixed WHERE text: two display flags, two company-mode flags, then
            // the company code.
            int i = 1;
            statement.setInt(i++, Globais.getInteger(Glo.mostra_inativ_lista_precos));
            statement.setInt(i++, Globais.getInteger(Glo.mostra_inativ_lista_precos));
            statement.setInt(i++, Globais.getInteger(Glo.i_par_produto_empresa));
            statement.setInt(i++, Globais.getInteger(Glo.i_par_produto_empresa));
            statement.setInt(i++, Globais.getInteger(Glo.COD_EMPR));
            // Logs the statement once all five values are bound, so the logged SQL shows them.
            OmmegaLog.sql(statement);
            
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Model item = new Model();
                    // Copies only the listed columns from the current result-set row into the
                    // Model under those keys; a key left out here leaves its table column blank
                    // even if the query selects it.
                    item.put( resultSet, Mdl_Col_aprodutos.ccodproduto,
                        Mdl_Col_aprodutos.cdesproduto,
                        Mdl_Col_aprodutos.s_apr_descricao_grades,
                        Mdl_Col_aprodutos.cuniproduto,
                        Mdl_Col_aprodutos.crefporduto,
                        Mdl_Col_aprodutos.ccplproduto,
                        Mdl_Col_aprodutos.cbarproduto,
                        Mdl_Col_aprodutos.cqtdproduto,
                        Mdl_Col_aprodutos.n_apr_qtde_defeito,
                        Mdl_Col_aprodutos.cpveproduto,
                        Mdl_Col_aprodutos.cpcuproduto,
                        Mdl_Col_aprodutos.cpcoproduto,
                        Mdl_Col_aprodutos.preco_minimo,
                        Mdl_Col_aprodutos.cantpoduto,
                        Mdl_Col_aprodutos.ctipproduto,
                        Mdl_Col_aprodutos.csitproduto,
                        Mdl_Col_aprodutos.ctab1produto,
                        Mdl_Col_aprodutos.ctab2produto,
                        Mdl_Col_aprodutos.ctab3produto,
                        Mdl_Col_aprodutos.n_apr_tabela4,
                        Mdl_Col_aprodutos.n_apr_tabela5,
                        Mdl_Col_aprodutos.n_apr_tabela6,
                        Mdl_Col_aprodutos.n_apr_tabela7,
                        Mdl_Col_aprodutos.n_apr_tabela8,
                        Mdl_Col_aprodutos.n_apr_tabela9,
                        Mdl_Col_aprodutos.n_apr_tabela10,
                        Mdl_Col_tgrupo.cdesgrupo,
                        Mdl_Col_tcor.s_tco2_descricao,
                        Mdl_Col_tmaterial.s_tmat_descricao,
                        Mdl_Col_testacao.s_tes_descricao,
                        Mdl_Col_aprodutos.i_apr_codigo_cnm,
                        Mdl_Col_ncm.i_ncm_nome,
                        Mdl_Col_tlinha.cdeslinha,
                        Mdl_Col_tmarca.cdesmarca,
                        Mdl_Col_tdepartamento.cdesdepartamento,
                        Mdl_Col_ttributacao.cdestributacao
                    );
                    // Each row is added as soon as it is read, in the order the query returned it.
                    tb_produtos.add(item);
                }
            }
        } catch (SQLException ex) {
            // Errors are reported in a modal dialog owned by this window instead of being
            // rethrown, so the window stays open with an empty table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }
    
    //</editor-fold>
}
