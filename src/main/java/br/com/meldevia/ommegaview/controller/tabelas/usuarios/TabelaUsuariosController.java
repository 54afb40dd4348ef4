/*
 * Lists user records from the parametros table, either as a management screen or as a picker that
 * returns a chosen user code. The framework's init hooks wire buttons with function keys, start
 * the combo box on Ativos and bind the table's paging and search to atualizarTabela, which
 * rebuilds the query on each refresh. The show methods only differ in which controls are visible
 * before the window opens. handleDuplicar copies the selected user's parametros row and its rows
 * in tserieusuarios, usuario_forma_pagto and toperacaousuario inside one transaction, giving the
 * copy the typed name as both login name and password.
 */
package br.com.meldevia.ommegaview.controller.tabelas.usuarios;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxPesquisaAtivoInativoTodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.CustomTableViewPai;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class TabelaUsuariosController extends Controller implements Listavel {

    @FXML
    private LabelValor<String> lb_pesquisa;
    @FXML
    private TextFieldValor<String> tf_pesquisa;
    @FXML
    private ComboBoxValor<String, Integer> cb_ativosInativos;
    @FXML
    private CustomTableView<Model> tb_usuarios;
    @FXML
    private TableColumn<Model, String> tb_usuarios_col_codigo;
    @FXML
    private TableColumn<Model, String> tb_usuarios_col_nome;
    @FXML
    private MaterialButton btn_incluir;
    @FXML
    private MaterialButton btn_alterar;
    @FXML
    private MaterialButton btn_excluir;
    @FXML
    private MaterialButton btn_selecionar;
    @FXML
    private MaterialButton btn_duplicar;
    @FXML
    private Label lb_novoOperador;
    @FXML
    private TextFieldValor<String> tf_nomeNovoOperador;
    @FXML
    private MaterialButton btn_voltar;
    /**
     * Starts at 0 and is never reset here, so showAndWaitRetorno returns whatever setCodRetorno
     * last stored, or 0 if it was never called.
     */
    private int codRetorno = 0;

    @Override
    public void init() {
        setTitulo("Tabela de Usuários");
    }

    protected boolean verificacao() {
        // Any non-zero permission value blocks entry; only 0 lets the screen open.
        if (Globais.getInteger(Glo.per_tab_usuario) != 0) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Usúario sem permissão de entrar na tela.");
            return false;
        }
        return true;
    }

    @Override
    protected void iniciarBotoes() {
        // Each action is bound to a button and a function key; selecting and altering both read
        // the row's cusuariocod column, while incluir opens an empty registration form.
        addButton(btn_selecionar, () -> Listavel.handleSelecionar(this, tb_usuarios, Mdl_Col_parametros.cusuariocod), KeyCode.F2);
        addButton(btn_duplicar, () -> handleDuplicar(), KeyCode.F3);
        addButton(btn_incluir, () -> Listavel.handleCadastrar(this, CadastroUsuarioController.class, tb_usuarios), KeyCode.F6);
        addButton(btn_alterar, () -> Listavel.handleCadastrar(this, CadastroUsuarioController.class, tb_usuarios, Mdl_Col_parametros.cusuariocod), KeyCode.F7);
        addButton(btn_excluir, () -> Listavel.handleExcluir(this, tb_usuarios, Mdl_Col_parametros.cusuariocod), KeyCode.F8);
        addButtonSair(btn_voltar);
    }

    @Override
    protected void iniciarTextFields() {
        // Blank values matter because handleDuplicar calls isEmpty on the new-operator value, and
        // the search field feeds the table filter.
        tf_pesquisa.setValor("");
        tf_nomeNovoOperador.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        cb_ativosInativos.getItems().addAll(ItemComboboxPesquisaAtivoInativoTodos.values());
        // Selecting before setAction means this initial choice does not go through the action; the
        // first load happens through the table binding below.
        cb_ativosInativos.getSelectionModel().select(ItemComboboxPesquisaAtivoInativoTodos.Ativos);
        cb_ativosInativos.setAction(this::atualizarTabela);
    }

    @Override
    protected void iniciarTabelas() {
        CustomTableView.setCol(tb_usuarios_col_codigo, Mdl_Col_parametros.cusuariocod);
        CustomTableView.setCol(tb_usuarios_col_nome, Mdl_Col_parametros.cnomope);

        // Registers atualizarTabela as the table's reload function, together with the search label
        // and field, so the table can re-run it when searching or paging.
        tb_usuarios.set((CustomTableViewPai._CustomTableViewFuncao) this::atualizarTabela, lb_pesquisa, tf_pesquisa);

        // Double-clicking a row triggers whichever of the two buttons is available in the current
        // mode.
        Listavel.iniciarDoisCliquesTabela(tb_usuarios, btn_selecionar, btn_alterar);
    }

    @Override
    public void setCodRetorno(int codigo) {
        codRetorno = codigo;
    }

    @Override
    public void show() {
        // Management mode: every editing control and the duplicate field are shown and the select
        // button is hidden; showAndWait below applies the same layout but blocks.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        btn_duplicar.setVisible(true);        
        tf_nomeNovoOperador.setVisible(true);
        lb_novoOperador.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        btn_duplicar.setVisible(true);        
        tf_nomeNovoOperador.setVisible(true);
        lb_novoOperador.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {
        // Picker mode inverts the layout, so only selection is offered and duplication cannot run.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        btn_duplicar.setVisible(false);
        tf_nomeNovoOperador.setVisible(false);
        lb_novoOperador.setVisible(false);
        super.showAndWait();
        // Read after the window closes, so it reflects a code stored while the window was open, or
        // an earlier value otherwise.
        return codRetorno;
    }

    private void atualizarTabela() {
        // Clearing first keeps old rows out of view if the select fails.
        tb_usuarios.clear();

        Dao_Select ds = new Dao_Select(Mdl_Tables.parametros);

        ds.addAbreParanteses();
        // Compares the global value, not a column, to 0, so when it is 0 this group passes every
        // row; otherwise clogview must equal it.
        ds.addWhere(null, Globais.getInteger(Glo.GCEMP), Tipo_Operacao.IGUAL, 0);
        ds.addWhere(Tipo_Condicao.OR, Mdl_Col_parametros.clogview, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.GCEMP));
        ds.addFechaParanteses();

        // The AND_P and OR_P conditions appear to open groups closed by the following
        // addFechaParanteses calls, giving: combo value 0 matches every row, 1 keeps rows with
        // situation 1, 2 keeps rows with situation 0.
        ds.addWhere(Tipo_Condicao.AND_P, cb_ativosInativos.getValue().getValue(), Tipo_Operacao.IGUAL, 0);
        ds.addWhere(Tipo_Condicao.OR_P, cb_ativosInativos.getValue().getValue(), Tipo_Operacao.IGUAL, 1);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_parametros.i_par_situacao_usuario, Tipo_Operacao.IGUAL, 1);
        ds.addFechaParanteses();
        ds.addWhere(Tipo_Condicao.OR_P, cb_ativosInativos.getValue().getValue(), Tipo_Operacao.IGUAL, 2);
        ds.addWhere(Tipo_Condicao.AND, Mdl_Col_parametros.i_par_situacao_usuario, Tipo_Operacao.IGUAL, 0);
        ds.addFechaParanteses();
        ds.addFechaParanteses();

        // The table adds its own search filter and ordering to this query, then supplies limit and
        // offset for the current page.
        tb_usuarios.addWhere(ds);
        tb_usuarios.addOrderBy(ds);
        ds.setLimit(tb_usuarios.getLimit());
        ds.setOffset(tb_usuarios.getOffset());
        try {
            // Only the code and name columns are fetched, matching the two columns set up in
            // iniciarTabelas.
            tb_usuarios.addAll(ds.selectObservableList(
                    Mdl_Col_parametros.cusuariocod,
                    Mdl_Col_parametros.cnomope
            ));
        } catch (NoQueryException ex) {
            // On failure the table stays empty and the error is shown instead of being rethrown.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
        // Selecting the first row keeps the selection-based buttons usable right after each
        // refresh.
        tb_usuarios.getSelectionModel().selectFirst();
    }

    private void handleDuplicar() {

        // Without a selected row there is no source user to copy, so nothing else is checked.
        if (tb_usuarios.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Não existem usuários selecionados para serem duplicados.");
            return;
        }
        int codUsuarioSelecionado = tb_usuarios.getItem().getInteger(Mdl_Col_parametros.cusuariocod);
        String nomeUsuario = tf_nomeNovoOperador.getValor();

        // Clears any earlier validation mark before checking the name again.
        Efeito.validaCampo(tf_nomeNovoOperador, null);

        if (nomeUsuario.isEmpty()) {
            Efeito.validaCampo(tf_nomeNovoOperador, "Nome do novo operador deve ser digitado.");
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Digite o nome do novo operador no campo ao lado.");
            return;
        }

        try {
                // A non-null result means the name is taken; the thrown exception is caught by the
                // generic handler below, which shows its message and stops.
                if (SelectFactory.createSelect(Mdl_Col_parametros.cnomope, tf_nomeNovoOperador.getValor(), new Mdl_Col[]{Mdl_Col_parametros.cusuariocod}) != null) {
                    Efeito.validaCampo(tf_nomeNovoOperador, "Já existe um usuário com esse nome.");
                    tf_nomeNovoOperador.requestFocus();
                    tf_nomeNovoOperador.selectAll();
                    throw new OmmegaViewException("Já existe um usuário com esse nome.");
                }
            } catch (IndexOutOfBoundsException e) {
                // nenhum usuário encontrado com esse nome
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
                return;
            }

            // Proceeds only on an explicit SIM; the prompt names both the new user and the source
            // user.
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja criar o usuário " + nomeUsuario + " com base no " + tb_usuarios.getItem().get(Mdl_Col_parametros.cnomope) + " ?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
                try {
                    Conexao.conectar();
                    // All following statements share one transaction, so the commit or the
                    // rollback below applies to the whole copy.
                    Conexao.begin();
                    // One query both reserves the new user code from the sequence and confirms
                    // that the source row still exists; if no row comes back, nothing is copied.
                    String query = "SELECT nextval('seque_parametros') AS id, csenhausuario AS senha FROM parametros WHERE cusuariocod = " 
                            + codUsuarioSelecionado 
                            + "; ";                            
                    PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
                    ResultSet registroParametros = statement.executeQuery();
                    if(registroParametros.next()) {

                        // 1 - Salvar os parâmetros do usuário atual
                        query = "SELECT * INTO TEMP TABLE parametros_temp FROM parametros WHERE cusuariocod = "
                                + codUsuarioSelecionado 
                                + ";";
                        // Copying into a temporary table keeps every column of the source row, so
                        // only code, name and password need to change before re-inserting.
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // 2 - Inserir numero de usuario, nome e senha nos parametros_temp 
                        int codNovoUsuario = registroParametros.getInt("id");
                        // Has no WHERE clause because the temporary table holds only the copied
                        // row; for a new name such as "ana", cnomope and csenhausuario both become
                        // "ana".
                        query = "UPDATE parametros_temp SET cusuariocod = "
                                + codNovoUsuario 
                                + ", cnomope = ?"
                                + ", csenhausuario = ?"
                                + ";";
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.setString(1, nomeUsuario);
                        statement.setString(2, nomeUsuario);
                        statement.execute();

                        // 3 - Inserir o registro na tabela parametros
                        query = "INSERT INTO parametros SELECT * FROM parametros_temp;";
                        // Must run before the DROP below, since it reads from the temporary table.
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // 3 - Apagar a tabela temporária parâmetros
                        query = "DROP TABLE parametros_temp;";
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // 4 - Inserir serie na tabela tserieusuarios
                        query = "INSERT INTO tserieusuarios "
                                + "SELECT nextval('seque_tserieusuarios'), "
                                + "cod_ser_usu , "
                                + codNovoUsuario
                                +" FROM tserieusuarios "
                                + "WHERE cod_usu_usu = " + codUsuarioSelecionado;
                        // Each copied series row gets a fresh sequence id, keeps cod_ser_usu and
                        // points at the new user code.
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // 5 - Inserir formas de pagamento na tabela usuario_forma_pagto
                        query = "INSERT INTO usuario_forma_pagto "
                                + "SELECT nextval('seque_usuario_forma_pagto'),"
                                + "i_ufp_codigo_tab_apr , "
                                + codNovoUsuario
                                + " FROM usuario_forma_pagto "
                                + "WHERE i_ufp_codigo_par = " + codUsuarioSelecionado;
                        // Copies the source user's payment form links, swapping in the new user
                        // code in the third column.
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // 6 - Inserir na tabela TOperacaoUsuario;
                        query = "INSERT INTO toperacaousuario "
                                + "SELECT nextval('seque_toperacaousuario'), "
                                + codNovoUsuario
                                + ", i_top_codigo_operacao_tna "
                                + "FROM toperacaousuario "
                                + "WHERE i_top_codigo_par = " + codUsuarioSelecionado;
                                
                        // Here the new user code is the second column and the operation code the
                        // third, the reverse of the two inserts above.
                        statement = Conexao.getConnection().prepareStatement(query);
                        statement.execute();

                        // The copy becomes visible to other sessions only at this point.
                        Conexao.commit();
                        // The message shows the name twice because the password was set to the
                        // same value.
                        MensagemConfirmacaoController.criar(getStage())
                                .setIcone(TipoIcone.SUCESSO)
                                .showAndWait("Novo usuário incluído com sucesso.\nNome usuário: %s\nSenha: %s"
                                        .formatted(nomeUsuario, nomeUsuario));
                        // Clearing the field keeps the next duplication from reusing this name,
                        // and the refresh lists the new user.
                        tf_nomeNovoOperador.setValor("");
                        atualizarTabela();                   

                    }
                    
                } catch (NoQueryException | SQLException ex) {
                    // Rolls back every step since begin, including a partially completed copy.
                    Conexao.rollback();
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao duplicar usuario.", ex);
                    
                }                              
            }                        
        
    }
     
}
