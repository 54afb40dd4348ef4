/*
 * Shows a searchable, paged list of client records from the aclientes table, filtered by the
 * situation picked in the combo box, with a read-only detail panel that mirrors the selected row.
 * The table gets its rows from atualizarTabela, registered through tb_clientes.set, and changing
 * the situation resets the table so the query runs again with the new filter. Selecting a row
 * copies its fields into the read-only text fields. The purchases, eye prescription and SPC
 * handlers read the client code from the selected row and the name from tf_nome. Opened through
 * showAndWaitRetorno, the screen acts as a picker that shows only the select button and returns
 * codRetorno after it closes, while show and showAndWait show the add, change and delete buttons
 * instead.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.clientes.receitaocular.TabelaReceitaOcularController;
import br.com.meldevia.ommegaview.controller.clientes.spc.consulta.ConsultasSpcClienteController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxSituacaoCliente;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.KeyCode;

public class ListaClientesController extends Controller implements Listavel {

    @FXML private LabelValor<String> lb_pesquisa;
    @FXML private TextFieldValor<String> tf_pesquisa;
    @FXML private ComboBoxValor<String, Integer> cb_pesquisa_situacao;

    @FXML private CustomTableView<Model> tb_clientes;
    @FXML private TableColumn<Model, String> tb_clientes_col_codigo;
    @FXML private TableColumn<Model, String> tb_clientes_col_nome;
    @FXML private TableColumn<Model, String> tb_clientes_col_cpf;
    @FXML private TableColumn<Model, String> tb_clientes_col_cnpj;
    @FXML private TableColumn<Model, String> tb_clientes_col_cidade;
    @FXML private TableColumn<Model, String> tb_clientes_col_endereco;
    @FXML private TableColumn<Model, String> tb_clientes_col_sexo;
    @FXML private TableColumn<Model, String> tb_clientes_col_estadoCivil;
    @FXML private TableColumn<Model, String> tb_clientes_col_documento;
    @FXML private TableColumn<Model, String> tb_clientes_col_bairro;
    @FXML private TableColumn<Model, String> tb_clientes_col_cep;
    @FXML private TableColumn<Model, String> tb_clientes_col_uf;
    @FXML private TableColumn<Model, String> tb_clientes_col_foneResidencial;
    @FXML private TableColumn<Model, String> tb_clientes_col_foneComercial;
    @FXML private TableColumn<Model, String> tb_clientes_col_foneCelular;
    @FXML private TableColumn<Model, String> tb_clientes_col_email;
    @FXML private TableColumn<Model, String> tb_clientes_col_homepage;
    @FXML private TableColumn<Model, String> tb_clientes_col_nascimento;
    @FXML private TableColumn<Model, String> tb_clientes_col_ceptabcliente;
    @FXML private TableColumn<Model, String> tb_clientes_col_codConvenio;
    @FXML private TableColumn<Model, String> tb_clientes_col_limiteCredito;
    @FXML private TableColumn<Model, String> tb_clientes_col_situacao;
    @FXML private TableColumn<Model, String> tb_clientes_col_numeroCartaoFidelidade;
    @FXML private TableColumn<Model, String> tb_clientes_col_pontos;

    @FXML private TextFieldValor<String> tf_nome;
    @FXML private TextFieldValor<String> tf_endereco;
    @FXML private TextFieldValor<String> tf_numeroEndereco;
    @FXML private TextFieldValor<String> tf_ceptabcliente;
    @FXML private TextFieldValor<String> tf_cidade;
    @FXML private TextFieldValor<String> tf_uf;
    @FXML private TextFieldValor<String> tf_bairro;
    @FXML private TextFieldValor<String> tf_regiao;
    @FXML private TextFieldValor<String> tf_foneResidencial;
    @FXML private TextFieldValor<String> tf_foneComercial;
    @FXML private TextFieldValor<String> tf_foneCelular;
    @FXML private TextFieldValor<String> tf_observacao;

    @FXML private MaterialButton btn_selecionar;
    @FXML private MaterialButton btn_comprasEfetuadas;
    @FXML private MaterialButton btn_incluir;
    @FXML private MaterialButton btn_alterar;
    @FXML private MaterialButton btn_excluir;
    @FXML private MaterialButton btn_consultasSpc;
    @FXML private MaterialButton btn_receitaOcular;
    @FXML private MaterialButton btn_voltar;

    /**
     * Value returned by showAndWaitRetorno; it starts at 0 and only setCodRetorno changes it.
     */
    private int codRetorno = 0;

    @Override
    public void init() {

        setTitulo("Lista de Clientes");
    }

    @Override
    protected void iniciarBotoes() {

        // Each shared Listavel handler receives this controller and the table; select, change and
        // delete also get the ccodigo column that identifies the chosen row, and F2, F6, F7 and F8
        // trigger the same actions as the clicks.
        addButton(btn_selecionar, () -> {
            Listavel.handleSelecionar(this, tb_clientes, Mdl_Col_aclientes.ccodigo);
        }, KeyCode.F2);
        addButton(btn_incluir, () -> {
            // Include passes no key column because it opens the form for a new record, unlike
            // change, which passes ccodigo to load the selected one.
            Listavel.handleCadastrar(this, CadastroClienteController.class, tb_clientes);
        }, KeyCode.F6);
        addButton(btn_alterar, () -> {
            Listavel.handleCadastrar(this, CadastroClienteController.class, tb_clientes, Mdl_Col_aclientes.ccodigo);
        }, KeyCode.F7);
        addButton(btn_excluir, () -> {
            Listavel.handleExcluir(this, tb_clientes, Mdl_Col_aclientes.ccodigo);
        }, KeyCode.F8);
        addButtonSair(btn_voltar);
        addButton(btn_consultasSpc, this::handleConsultasSpc);
        addButton(btn_comprasEfetuadas, this::handleComprasEfetuadas);
        addButton(btn_receitaOcular, this::handleReceitaOcular);

        // The permission flags have opposite senses: include is disabled when its flag equals 1,
        // while change and delete are disabled when their flags equal 0, so a value of 2 leaves
        // all three enabled.
        if (Globais.getInteger(Glo.i_par_per_cad_cli) == 1) {
            btn_incluir.setDisable(true);
        }
        if (Globais.getInteger(Glo.i_par_per_alterar_cli) == 0) {
            btn_alterar.setDisable(true);
        }
        if (Globais.getInteger(Glo.i_par_per_excluir_cli) == 0) {
            btn_excluir.setDisable(true);
        }

        // The eye prescription button is visible only when Glo.ramos is exactly 8; any other value
        // hides it.
        if(Globais.getInteger(Glo.ramos) == 8){
            btn_receitaOcular.setVisible(true);
        }else{
            btn_receitaOcular.setVisible(false);
        }
    }

    @Override
    protected void iniciarTextFields() {

        // The search field starts empty, and the masks below only affect how the mirrored values
        // are shown.
        tf_pesquisa.setValor("");
        tf_ceptabcliente.setFormatacao(Formatacao.CEP);
        tf_foneResidencial.setFormatacao(Formatacao.FONE);
        tf_foneComercial.setFormatacao(Formatacao.FONE);
        tf_foneCelular.setFormatacao(Formatacao.FONE);

        // These fields only mirror the selected row through the selection action set in
        // iniciarTabelas, so they are read-only.
        tf_nome.setEditable(false);
        tf_endereco.setEditable(false);
        tf_numeroEndereco.setEditable(false);
        tf_ceptabcliente.setEditable(false);
        tf_cidade.setEditable(false);
        tf_uf.setEditable(false);
        tf_bairro.setEditable(false);
        tf_regiao.setEditable(false);
        tf_foneResidencial.setEditable(false);
        tf_foneComercial.setEditable(false);
        tf_foneCelular.setEditable(false);
        tf_observacao.setEditable(false);
    }

    @Override
    protected void iniciarComponentes() {

        // All situation values are listed and the first is selected so the very first query
        // already has a value for its WHERE clause.
        cb_pesquisa_situacao.getItems().addAll(ItemComboboxSituacaoCliente.values());
        cb_pesquisa_situacao.selectFirst();
        // The situation is part of the base WHERE in atualizarTabela, so the table is reset
        // whenever it changes.
        cb_pesquisa_situacao.setAction(tb_clientes::reset);
    }

    @Override
    protected void iniciarTabelas() {

        // Each column is bound to a model key; the optional Formatacao argument applies a display
        // mask such as CPF, CEP, phone or currency.
        CustomTableView.setCol(tb_clientes_col_codigo, Mdl_Col_aclientes.ccodigo);
        CustomTableView.setCol(tb_clientes_col_nome, Mdl_Col_aclientes.cnomecliente);
        CustomTableView.setCol(tb_clientes_col_cpf, Mdl_Col_aclientes.ccpf, Formatacao.CPF);
        CustomTableView.setCol(tb_clientes_col_cnpj, Mdl_Col_aclientes.ccnpj, Formatacao.CNPJ);
        CustomTableView.setCol(tb_clientes_col_cidade, Mdl_Col_aclientes.ccidade);
        CustomTableView.setCol(tb_clientes_col_endereco, Mdl_Col_aclientes.cendereco);
        CustomTableView.setCol(tb_clientes_col_sexo, Mdl_Col_aclientes.csexo);
        CustomTableView.setCol(tb_clientes_col_estadoCivil, Mdl_Col_aclientes.cestadocivil);
        CustomTableView.setCol(tb_clientes_col_documento, Mdl_Col_aclientes.cdocumento);
        CustomTableView.setCol(tb_clientes_col_bairro, Mdl_Col_aclientes.cbairro);
        CustomTableView.setCol(tb_clientes_col_cep, Mdl_Col_aclientes.ccep, Formatacao.CEP);
        CustomTableView.setCol(tb_clientes_col_uf, Mdl_Col_aclientes.cuf);
        CustomTableView.setCol(tb_clientes_col_foneResidencial, Mdl_Col_aclientes.cfoneresidencial, Formatacao.FONE);
        CustomTableView.setCol(tb_clientes_col_foneComercial, Mdl_Col_aclientes.cfonecomercial, Formatacao.FONE);
        CustomTableView.setCol(tb_clientes_col_foneCelular, Mdl_Col_aclientes.cfonecelular, Formatacao.FONE);
        CustomTableView.setCol(tb_clientes_col_email, Mdl_Col_aclientes.cemail);
        CustomTableView.setCol(tb_clientes_col_homepage, Mdl_Col_aclientes.chomepage);
        CustomTableView.setCol(tb_clientes_col_nascimento, Mdl_Col_aclientes.cnascimento);
        CustomTableView.setCol(tb_clientes_col_ceptabcliente, Mdl_Col_aclientes.cceptabcliente, Formatacao.CEP);
        CustomTableView.setCol(tb_clientes_col_codConvenio, Mdl_Col_aclientes.ccodconvenio);
        CustomTableView.setCol(tb_clientes_col_limiteCredito, Mdl_Col_aclientes.limite_credito, Formatacao.REAIS);
        CustomTableView.setCol(tb_clientes_col_situacao, Mdl_Col_aclientes.i_acl_situacao_cliente);
        CustomTableView.setCol(tb_clientes_col_numeroCartaoFidelidade, Mdl_Col_aclientes.s_acl_numero_cartao_fidelidade);
        CustomTableView.setCol(tb_clientes_col_pontos, Mdl_Col_aclientes.n_acl_pontos_cliente);

        // Short fixed-format values such as sex, marital status, CEP, UF and birth date are
        // centred.
        tb_clientes.setAlinhamentoManual(tb_clientes_col_sexo, Pos.CENTER);
        tb_clientes.setAlinhamentoManual(tb_clientes_col_estadoCivil, Pos.CENTER);
        tb_clientes.setAlinhamentoManual(tb_clientes_col_cep, Pos.CENTER);
        tb_clientes.setAlinhamentoManual(tb_clientes_col_uf, Pos.CENTER);
        tb_clientes.setAlinhamentoManual(tb_clientes_col_nascimento, Pos.CENTER);
        tb_clientes.setAlinhamentoManual(tb_clientes_col_ceptabcliente, Pos.CENTER);

        // Registers atualizarTabela as the table's row loader, together with the search label and
        // field the table works with.
        tb_clientes.set(this::atualizarTabela, lb_pesquisa, tf_pesquisa);
        // Hands the select and change buttons to the shared double-click setup in Listavel.
        Listavel.iniciarDoisCliquesTabela(tb_clientes, btn_selecionar, btn_alterar);
        // Region, address number and notes come from the query but have no table column, so this
        // panel is the only place they appear.
        tb_clientes.setAcaoSelecionarItem(() -> {
            Model model = tb_clientes.getItem();
            tf_nome.setValor(model.get(Mdl_Col_aclientes.cnomecliente));
            tf_endereco.setValor(model.get(Mdl_Col_aclientes.cendereco));
            tf_numeroEndereco.setValor(model.get(Mdl_Col_aclientes.i_acl_endereco_numero));
            tf_ceptabcliente.setValor(model.get(Mdl_Col_aclientes.cceptabcliente));
            tf_cidade.setValor(model.get(Mdl_Col_aclientes.ccidade));
            tf_uf.setValor(model.get(Mdl_Col_aclientes.cuf));
            tf_bairro.setValor(model.get(Mdl_Col_aclientes.cbairro));
            tf_regiao.setValor(model.get(Mdl_Col_aclientes.cregcliente));
            tf_foneResidencial.setValor(model.get(Mdl_Col_aclientes.cfoneresidencial));
            tf_foneComercial.setValor(model.get(Mdl_Col_aclientes.cfonecomercial));
            tf_foneCelular.setValor(model.get(Mdl_Col_aclientes.cfonecelular));
            tf_observacao.setValor(model.get(Mdl_Col_aclientes.cobsclientes));
        });

        // Colore o nome conforme o status do cliente, guardado em i_acl_codigo_ven_foto
        tb_clientes_col_nome.setCellFactory(param -> {
            // The cell's own item is only the name string, so the status has to be looked up from
            // the full row model.
            TableCell<Model, String> tableCell = new TableCell<Model, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(item);
                    // Cells are reused while scrolling, so empty or null cells must drop any
                    // earlier background colour.
                    if (empty || item == null) {
                        setStyle(null);
                    } else {
                        // The row model is fetched by the cell's index in the table items. For
                        // example, a status of 2 paints the name orange, and 0 or any value other
                        // than 1, 2 or 3 clears the style.
                        switch (tb_clientes.getItems().get(this.getIndex()).getInteger(Mdl_Col_aclientes.i_acl_codigo_ven_foto)) {
                            case 1:
                                this.setStyle("-fx-background-color: -cor-amarelo;");
                                break;
                            case 2:
                                this.setStyle("-fx-background-color: -cor-laranja;");
                                break;
                            case 3:
                                this.setStyle("-fx-background-color: -cor-vermelho;");
                                break;
                            default:
                                this.setStyle(null);
                                break;
                        }
                    }
                }
            };
            return tableCell;
        });
    }

    @Override
    public void setCodRetorno(int codigo) {

        // Stores the code that showAndWaitRetorno will return.
        this.codRetorno = codigo;
    }

    @Override
    public void show() {

        // Normal mode: a plain list with add, change and delete, and no select button.
        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.show();
    }

    @Override
    public void showAndWait() {

        btn_selecionar.setVisible(false);
        btn_incluir.setVisible(true);
        btn_alterar.setVisible(true);
        btn_excluir.setVisible(true);
        super.showAndWait();
    }

    @Override
    public int showAndWaitRetorno(Object... parametros) {

        // Picker mode: only select is shown, and the method blocks until the window closes, then
        // returns codRetorno.
        btn_selecionar.setVisible(true);
        btn_incluir.setVisible(false);
        btn_alterar.setVisible(false);
        btn_excluir.setVisible(false);
        super.showAndWait();
        return codRetorno;
    }

    private void atualizarTabela() {

        // Clearing first keeps rows from a previous load or page from piling up with the new ones.
        tb_clientes.clear();

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // The database function status_cliente is evaluated per row and aliased STATUS_CLIENTE;
        // its result drives the name colouring.
        query.append("status_cliente(ccodigo) AS STATUS_CLIENTE, ");
        query.append("ccodigo, ");
        query.append("cnomecliente, ");
        query.append("csexo, ");
        query.append("cnascimento, ");
        query.append("cestadocivil, ");
        query.append("cdocumento, ");
        query.append("ccpf, ");
        query.append("ccnpj, ");
        query.append("cendereco, ");
        query.append("cbairro, ");
        query.append("ccidade, ");
        query.append("ccep, ");
        query.append("cuf, ");
        query.append("cfoneresidencial, ");
        query.append("cfonecomercial, ");
        query.append("cfonecelular, ");
        query.append("cemail, ");
        query.append("chomepage, ");
        query.append("cceptabcliente, ");
        query.append("cregcliente, ");
        query.append("ccodconvenio, ");
        query.append("cobsclientes, ");
        query.append("limite_credito, ");
        query.append("n_acl_pontos_cliente, ");
        query.append("s_acl_numero_cartao_fidelidade, ");
        query.append("i_acl_situacao_cliente, ");
        query.append("i_acl_endereco_numero ");
        query.append("FROM aclientes ");
        // The base WHERE is always present, so anything addWhere appends comes after this
        // situation condition; the trailing space keeps the appended parts apart.
        query.append("WHERE i_acl_situacao_cliente = ").append(cb_pesquisa_situacao.getSelectedValue()).append(" ");
        // The clauses are appended in SQL order (filter, ORDER BY, LIMIT, then OFFSET), which the
        // statement needs to be valid.
        tb_clientes.addWhere(query);
        tb_clientes.addOrderBy(query);
        tb_clientes.getLimit(query);
        tb_clientes.getOffset(query);
        query.append(";");
        // The full SQL text is logged before it runs.
        OmmegaLog.sql(query);

        // Try-with-resources closes the result set and statement whether the loop ends normally or
        // by exception.
        try (PreparedStatement statement = Conexao.get(query); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Model item = new Model();
                // The status is read by its alias and stored under i_acl_codigo_ven_foto, the key
                // the name cell factory reads.
                item.put(Mdl_Col_aclientes.i_acl_codigo_ven_foto, resultSet.getString("STATUS_CLIENTE"));
                // Copies each listed column from the current result row into the model under the
                // same key.
                item.put(resultSet,
                        Mdl_Col_aclientes.ccodigo,
                        Mdl_Col_aclientes.cnomecliente,
                        Mdl_Col_aclientes.csexo,
                        Mdl_Col_aclientes.cnascimento,
                        Mdl_Col_aclientes.cestadocivil,
                        Mdl_Col_aclientes.cdocumento,
                        Mdl_Col_aclientes.ccpf,
                        Mdl_Col_aclientes.ccnpj,
                        Mdl_Col_aclientes.cendereco,
                        Mdl_Col_aclientes.cbairro,
                        Mdl_Col_aclientes.ccidade,
                        Mdl_Col_aclientes.ccep,
                        Mdl_Col_aclientes.cuf,
                        Mdl_Col_aclientes.cfoneresidencial,
                        Mdl_Col_aclientes.cfonecomercial,
                        Mdl_Col_aclientes.cfonecelular,
                        Mdl_Col_aclientes.cemail,
                        Mdl_Col_aclientes.chomepage,
                        Mdl_Col_aclientes.cceptabcliente,
                        Mdl_Col_aclientes.cregcliente,
                        Mdl_Col_aclientes.ccodconvenio,
                        Mdl_Col_aclientes.cobsclientes,
                        Mdl_Col_aclientes.limite_credito,
                        Mdl_Col_aclientes.n_acl_pontos_cliente,
                        Mdl_Col_aclientes.s_acl_numero_cartao_fidelidade,
                        Mdl_Col_aclientes.i_acl_situacao_cliente,
                        Mdl_Col_aclientes.i_acl_endereco_numero
                );
                tb_clientes.add(item);
            }
            // Selecting the first row after each load keeps a row selected for the handlers that
            // need one.
            tb_clientes.getSelectionModel().selectFirst();
        } catch (SQLException ex) {
            // On a database error the user sees an error dialog; any rows added before the failure
            // stay in the table.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
        }
    }

    private void handleComprasEfetuadas() {

        // The handlers below do nothing when no row is selected. The name comes from tf_nome,
        // which mirrors the selected row.
        if (tb_clientes.getItem() != null) {
            setTela(ComprasEfetuadasController.class, stage)
                    .showAndWait(
                            tb_clientes.getItem().getInteger(Mdl_Col_aclientes.ccodigo),
                            tf_nome.getValor()
                    );
        }
    }

    private void handleReceitaOcular() {

        if (tb_clientes.getItem() != null) {
            // The screen is created without being shown so the client can be set on it before
            // showAndWait opens it.
            TabelaReceitaOcularController controller = setTela(TabelaReceitaOcularController.class, stage, false);
            controller.setCliente(tb_clientes.getItem().getInteger(Mdl_Col_aclientes.ccodigo), tf_nome.getValor());
            controller.showAndWait();
        }
    }

    private void handleConsultasSpc() {

        if (tb_clientes.getItem() != null) {
            
            ConsultasSpcClienteController controller = setTela(ConsultasSpcClienteController.class, stage, false);
            // The SPC screen also gets the stored CPF and CNPJ values from the model, without the
            // display mask the table columns apply.
            controller.setCliente(tb_clientes.getItem().getInteger(Mdl_Col_aclientes.ccodigo), tf_nome.getValor(), 
                    tb_clientes.getItem().get(Mdl_Col_aclientes.ccpf), tb_clientes.getItem().get(Mdl_Col_aclientes.ccnpj));
            controller.showAndWait();
        }
    }
}
