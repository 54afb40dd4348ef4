/*
 * Shows a modal form for creating or editing one row of the afavorecidos table and the set of
 * companies linked to it in tabempfavorecido. showAndWaitRetorno either loads the row or prepares
 * an empty Model, copies its columns into the controls, loads the company links and then blocks
 * until the window closes, returning codRetorno. The payment-type combo decides which detail
 * fields are enabled, through controlaCamposTipoPagto and controlaAdministradora. Two methods keep
 * the TEF option combo and the TEF folder field in step. Saving validates the form, builds a Model
 * from the controls and writes the row and the link changes in one transaction.
 */
package br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos;

import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaSelecionaMultiplasEmpresasController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.validacao.TipoValidacao;
import br.com.meldevia.ommegaview.core.validacao.Validador;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxModalidadeCartao;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxOpcoesTef;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoPagamentoFavorecido;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.stage.DirectoryChooser;

import static br.com.meldevia.mkcode.models.Mdl_Col_acategoria.ccodigocategoria;
import static br.com.meldevia.mkcode.models.Mdl_Col_acategoria.cparticiparesultadoscategoria;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cbrocaixa;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cbrocredito;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cbrorece;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cbrovenda;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.ccodcatefavo;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.ccodigofavorecido;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cnomefavorecido;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.cparticiparesumos;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.csaldofavorecido;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.ctef_cheque;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_cod_cli;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_codigo_pix;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_dia_vencimento;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_modalidade_cartao;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_mostra_dup_pagar;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_mostra_dup_receber_ret;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.i_afa_num_vezes;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.n_afa_taxa_manutencao;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.s_afa_codigo_entidade;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.s_afa_pasta_backup_tef;
import static br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos.s_afa_pasta_tef;
import static br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido.i_tmf_codigo;
import static br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido.i_tmf_codigo_emp;
import static br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido.i_tmf_codigo_favo;
import static br.com.meldevia.noquery.comunicacao.Tipo_Condicao.AND;
import static br.com.meldevia.noquery.comunicacao.Tipo_Operacao.IGUAL;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_ATUALIZAR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.ERRO_INSERIR_RECURSO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.OBRIGATORIO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.SUCESSO_ALTERAR;
import static br.com.meldevia.ommegaview.core.mensagem.TipoMensagem.SUCESSO_INCLUIR;
import static javafx.scene.input.KeyCode.ESCAPE;
import static javafx.scene.input.KeyCode.F12;
import static javafx.scene.input.KeyCode.F5;

public class CadastroFavorecidoController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<Integer> tf_codFavorecido;
    @FXML private TextFieldValor<String> tf_nomeFavorecido;
    @FXML private ComboBoxValor<String, String> cb_tipoPagamento;
    @FXML private TextFieldValor<Integer> tf_categoria;
    @FXML private MaterialButton btn_categoria;
    @FXML private LabelValor<String> lb_categoria;
    @FXML private TextFieldValor<Integer> tf_administradora;
    @FXML private MaterialButton btn_administradora;
    @FXML private LabelValor<String> lb_administradora;
    @FXML private MaterialButton btn_empresas;
    @FXML private CustomToggleSwitch ts_abreJanelaFormasPagto;
    @FXML private ComboBoxValor<String, String> cb_tipoCartao;
    @FXML private TextFieldValor<Integer> tf_nVezes;
    @FXML private TextFieldValor<Integer> tf_dias;
    @FXML private TextFieldValor<Double> tf_manutencao;

    @FXML private TextFieldValor<String> tf_entidade;
    @FXML private MaterialButton btn_entidade;
    @FXML private LabelValor<String> lb_entidade;
    @FXML private CustomToggleSwitch ts_exibeFluxoCaixa;

    @FXML private CustomToggleSwitch ts_exibeVenda;
    @FXML private CustomToggleSwitch ts_exibeRecebimentoPrestacoes;
    @FXML private CustomToggleSwitch ts_exibeGeraCreditosCliente;
    @FXML private CustomToggleSwitch ts_exibeDuplicatasPagar;
    @FXML private CustomToggleSwitch ts_exibeDuplicatasReceber;
    @FXML private CustomToggleSwitch ts_naoParticipaFluxoCaixa;
    @FXML private ComboBoxValor<String, Integer> cb_opcaoTef;
    @FXML private TextFieldValor<String> tf_pastaTef;
    @FXML private MaterialButton btn_pastaTef;
    @FXML private TextFieldValor<String> tf_pastaBackupTef;
    @FXML private TextFieldValor<Integer> tf_chavePix;
    @FXML private MaterialButton btn_chavePix;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Company codes linked to the row when the form opened. Save compares it with the final list,
     * so it must not change after loading.
     */
    private ArrayList<Integer> listaEmpresasPermitidasInicial = null;
    /**
     * Company codes the user has chosen. It starts as a copy of the initial list and is replaced
     * by the selection dialog.
     */
    private ArrayList<Integer> listaEmpresasPermitidasFinal = null;

    /**
     * Value returned by showAndWaitRetorno. It stays 0 unless a save succeeds: an insert stores
     * the new key, an update stores what Dao_Update.update returned.
     */
    private int codRetorno;
    /**
     * Row as loaded, or an empty Model when inserting. Its code column is the key for the update,
     * delete and link queries.
     */
    private Model modelInicial;
    /**
     * Set only when showAndWaitRetorno gets a code of 0 or less; handleSalvar then inserts instead
     * of updating.
     */
    private boolean isInsert;
    /**
     * Holds the declarative rules registered in iniciarComponentes; verificaCadastro runs them
     * first.
     */
    private final Validador validador = new Validador();

    @Override
    public void init() {
        setTitulo("Cadastro Favorecido");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A positive code means edit mode. Zero or negative means a new row.
        if (codigo > 0) {
            // buscando o registro do favorecido
            Dao_Select selectFavorecido = new Dao_Select(Mdl_Tables.afavorecidos);
            // Filters on the primary key, so at most one row is expected. get(0) below throws
            // IndexOutOfBoundsException when the code does not exist.
            selectFavorecido.addWhere(null, ccodigofavorecido, IGUAL, codigo);
            try {
                modelInicial = selectFavorecido.select(
                        ccodigofavorecido,
                        cnomefavorecido,
                        ccodcatefavo,
                        i_afa_cod_cli,
                        ctef_cheque,
                        cbrocaixa,
                        cbrovenda,
                        cbrorece,
                        cbrocredito,
                        csaldofavorecido,
                        i_afa_detalha_forma_pgto,
                        i_afa_num_vezes,
                        i_afa_dia_vencimento,
                        n_afa_taxa_manutencao,
                        s_afa_codigo_entidade,
                        i_afa_mostra_dup_pagar,
                        i_afa_mostra_dup_receber_ret,
                        s_afa_pasta_tef,
                        s_afa_pasta_backup_tef,
                        i_afa_modalidade_cartao,
                        i_afa_codigo_pix).get(0);
            } catch (NoQueryException | IndexOutOfBoundsException ex) {
                // A failed query or a missing row is reported and the method returns 0 without
                // opening the form.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else {
            // The TEF option and the payment-type rules are applied here and again after the
            // fields are filled. The second pass is the one that reflects the loaded values.
            isInsert = true;
            cb_opcaoTef.setValue(ItemComboboxOpcoesTef.Outros);
            setaValorOpcaoTef();
            controlaCamposTipoPagto();

            // Insert mode starts with no linked companies. carregaEmpresasPermitidas then creates
            // the initial list, because it is still null.
            listaEmpresasPermitidasFinal = new ArrayList<>();

            modelInicial = new Model();
        }
        tf_codFavorecido.setValor(modelInicial.getInteger(ccodigofavorecido));
        tf_nomeFavorecido.setValor(modelInicial.get(cnomefavorecido));
        tf_categoria.setValor(modelInicial.getInteger(ccodcatefavo));
        tf_categoria.getChamaBanco();
        tf_administradora.setValor(modelInicial.getInteger(i_afa_cod_cli));
        // A null or empty stored payment type falls back to NORMAL. The card mode below falls back
        // to DEBITO in the same way.
        if (modelInicial.get(ctef_cheque) != null && !modelInicial.get(ctef_cheque).isEmpty()) {
            cb_tipoPagamento.selectValue(modelInicial.get(ctef_cheque));
        } else {
            cb_tipoPagamento.setValue(ItemComboboxTipoPagamentoFavorecido.NORMAL);
        }
        if (modelInicial.get(i_afa_modalidade_cartao) != null && !modelInicial.get(i_afa_modalidade_cartao).isEmpty()) {
            cb_tipoCartao.selectValue(modelInicial.get(i_afa_modalidade_cartao));
        } else {
            cb_tipoCartao.setValue(ItemComboboxModalidadeCartao.DEBITO);
        }
        // This column is inverted relative to the others: a stored 0 turns the switch on.
        // getModelFinal writes 0 back when the switch is on, so a load followed by a save keeps
        // the value.
        ts_exibeFluxoCaixa.setSelected(modelInicial.getInteger(cbrocaixa) == 0);
        ts_exibeVenda.setSelected(modelInicial.getInteger(cbrovenda) == 1);
        ts_exibeRecebimentoPrestacoes.setSelected(modelInicial.getInteger(cbrorece) == 1);
        ts_exibeGeraCreditosCliente.setSelected(modelInicial.getInteger(cbrocredito) == 1);
        ts_naoParticipaFluxoCaixa.setSelected(modelInicial.getInteger(csaldofavorecido) == 1);
        ts_abreJanelaFormasPagto.setSelected(modelInicial.getInteger(i_afa_detalha_forma_pgto) == 1);
        tf_nVezes.setValor(modelInicial.getInteger(i_afa_num_vezes));
        tf_dias.setValor(modelInicial.getInteger(i_afa_dia_vencimento));
        tf_manutencao.setValor(modelInicial.getDouble(n_afa_taxa_manutencao));
        tf_entidade.setValor(modelInicial.get(s_afa_codigo_entidade));
        ts_exibeDuplicatasPagar.setSelected(modelInicial.getInteger(i_afa_mostra_dup_pagar) == 1);
        ts_exibeDuplicatasReceber.setSelected(modelInicial.getInteger(i_afa_mostra_dup_receber_ret) == 1);

        tf_pastaTef.setValor(modelInicial.get(s_afa_pasta_tef));
        tf_pastaBackupTef.setValor(modelInicial.get(s_afa_pasta_backup_tef));
        tf_chavePix.setValor(modelInicial.getInteger(i_afa_codigo_pix));

        // Must run after the TEF folder is filled, because it picks the TEF option from that
        // folder. controlaCamposTipoPagto then sets which fields are enabled from the loaded
        // payment type.
        setaValorOpcaoTef();
        controlaCamposTipoPagto();
        carregaEmpresasPermitidas();

        // Blocks until the window closes. codRetorno has been set by handleSalvar if a save
        // succeeded.
        super.showAndWait();
        return codRetorno;
    }

    @Override
    public Model getModelFinal() {
        // The code column is not put here. On insert it comes from the key Dao_Insert generates;
        // on update the row is located through modelInicial.
        Model modelFinal = new Model(Mdl_Tables.afavorecidos);
        modelFinal.put(cnomefavorecido, tf_nomeFavorecido.getValor());
        modelFinal.put(ccodcatefavo, tf_categoria.getValor());
        modelFinal.put(i_afa_cod_cli, tf_administradora.getValor());
        // Derived, not read from a control: the selected category's flag is looked up in
        // acategoria, and the result is 0 when no category is set.
        modelFinal.put(cparticiparesumos, getCategoriaParticipaResultado(tf_categoria.getValor()));
        modelFinal.put(ctef_cheque, cb_tipoPagamento.getValue().getValue());
        modelFinal.put(i_afa_modalidade_cartao, cb_tipoCartao.getValue().getValue());
        // Inverted mapping that matches the load in showAndWaitRetorno: switch on gives 0, switch
        // off gives 1.
        modelFinal.put(cbrocaixa, ts_exibeFluxoCaixa.isSelected() ? 0 : 1);
        modelFinal.put(cbrovenda, ts_exibeVenda.isSelected() ? 1 : 0);
        modelFinal.put(cbrorece, ts_exibeRecebimentoPrestacoes.isSelected() ? 1 : 0);
        modelFinal.put(cbrocredito, ts_exibeGeraCreditosCliente.isSelected() ? 1 : 0);
        modelFinal.put(csaldofavorecido, ts_naoParticipaFluxoCaixa.isSelected() ? 1 : 0);
        modelFinal.put(i_afa_detalha_forma_pgto, ts_abreJanelaFormasPagto.isSelected() ? 1 : 0);
        modelFinal.put(i_afa_num_vezes, tf_nVezes.getValor());
        modelFinal.put(i_afa_dia_vencimento, tf_dias.getValor());
        modelFinal.put(n_afa_taxa_manutencao, tf_manutencao.getValor());
        modelFinal.put(s_afa_codigo_entidade, tf_entidade.getValor());
        modelFinal.put(i_afa_mostra_dup_pagar, ts_exibeDuplicatasPagar.isSelected() ? 1 : 0);
        modelFinal.put(i_afa_mostra_dup_receber_ret, ts_exibeDuplicatasReceber.isSelected() ? 1 : 0);

        // Each backslash is doubled before storing. For example, C:\TEF_Dial is stored as
        // C:\\TEF_Dial. The load path does not undo this.
        modelFinal.put(s_afa_pasta_tef, tf_pastaTef.getValor().replace("\\", "\\\\"));
        modelFinal.put(s_afa_pasta_backup_tef, tf_pastaBackupTef.getValor().replace("\\", "\\\\"));
        modelFinal.put(i_afa_codigo_pix, tf_chavePix.getValor());
        return modelFinal;
    }

    @Override
    protected void iniciarBotoes() {
        // Binds each button to its handler. Save also answers F5, and cancel answers F12 and ESC.
        addButton(btn_empresas, this::handleEmpresas);
        addButton(btn_pastaTef, this::handlePastaTef);
        addButton(btn_salvar, this::handleSalvar, F5);
        addButton(btn_cancelar, this::close, F12, ESCAPE);
    }

    @Override
    protected void iniciarTextFields() {
        // Gives each field a zero or empty starting value. Later checks such as getValor() > 0 and
        // isEmpty() then have a value to test before any record is loaded.
        tf_codFavorecido.setValor(0);
        tf_nomeFavorecido.setValor("");
        tf_categoria.setValor(0);
        tf_administradora.setValor(0);
        tf_nVezes.setValor(0);
        tf_dias.setValor(0);
        tf_manutencao.setValor(0.0);
        tf_entidade.setValor("");
        tf_pastaTef.setValor("");
        tf_pastaBackupTef.setValor("");
        tf_chavePix.setValor(0);

        // The code comes from the database and the backup folder is always derived from the TEF
        // folder, so neither field is typed by the user.
        tf_codFavorecido.setDisable(true);
        tf_pastaBackupTef.setDisable(true);

        // Each of these actions calls Efeito.validaCampo with a null message once the field holds
        // an acceptable value. That is the same call verificaCadastro makes for a field that
        // passes.
        tf_nomeFavorecido.setAction(() -> {
            if (!tf_nomeFavorecido.getValor().isEmpty()) {
                Efeito.validaCampo(tf_nomeFavorecido, null);
            }
        });

        tf_categoria.setAction(() -> {
            if (tf_categoria.getValor() > 0) {
                Efeito.validaCampo(tf_categoria, null);
            }
        });

        tf_nVezes.setAction(() -> {
            if (tf_nVezes.getValor() > 0) {
                Efeito.validaCampo(tf_nVezes, null);
            }
        });

        tf_pastaTef.setAction(() -> {
            if (!tf_pastaTef.getValor().isEmpty()) {
                Efeito.validaCampo(tf_pastaTef, null);
            }
        });
    }

    /**
     * Fills the three combos from their item enums and selects the first entry. This gives
     * getValue() a non-null item before any record is applied.
     */
    private void iniciarComboBox() {
        cb_tipoPagamento.getItems().addAll(ItemComboboxTipoPagamentoFavorecido.values());
        cb_tipoCartao.getItems().addAll(ItemComboboxModalidadeCartao.values());
        cb_opcaoTef.getItems().addAll(ItemComboboxOpcoesTef.values());

        cb_tipoPagamento.getSelectionModel().selectFirst();
        cb_tipoCartao.getSelectionModel().selectFirst();
        cb_opcaoTef.getSelectionModel().selectFirst();

        // Changing the payment type re-applies the enabled states and re-derives the TEF folder
        // from the current TEF option, in that order.
        cb_tipoPagamento.setAction(() -> {
            controlaCamposTipoPagto();
            controlaCamposOpcaoTef();
        });
        cb_opcaoTef.setAction(this::controlaCamposOpcaoTef);
    }

    private void iniciarToggleSwitch() {
        // Turning on credit generation forces the sales switch on and locks it. Turning it off
        // unlocks that switch but leaves it selected.
        ts_exibeGeraCreditosCliente.setAction(() -> {
            if (ts_exibeGeraCreditosCliente.isSelected()) {
                ts_exibeVenda.setDisable(true);
                ts_exibeVenda.setSelected(true);
            } else {
                ts_exibeVenda.setDisable(false);
            }
        });
        // Turning the payment-forms switch off clears any error on the installments field, since
        // that field is only required while the switch is on. It then recomputes whether the
        // administrator field is enabled.
        ts_abreJanelaFormasPagto.setAction(() -> {
            if (!ts_abreJanelaFormasPagto.isSelected()) {
                Efeito.validaCampo(tf_nVezes, null);
            }

            controlaAdministradora();
        });
    }

    @Override
    protected void iniciarComponentes() {
        // Registers rules that always apply: the category must be above zero and the name must not
        // be empty. The TEF folder rule after them is conditional.
        validador.add(tf_categoria, TipoValidacao.MAIOR_QUE_ZERO);
        validador.add(tf_nomeFavorecido, TipoValidacao.NAO_VAZIO);
        // The TEF folder is required only while the payment type is TEF or CONSULTA_CHEQUE. The
        // last lambda is the condition and the one before it is the check.
        validador.add(tf_pastaTef, TipoMensagem.OBRIGATORIO.getMensagem(), () -> !tf_pastaTef.getValor().isEmpty(), () -> cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.TEF 
                || cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CONSULTA_CHEQUE);

        iniciarComboBox();
        iniciarToggleSwitch();

        // Each code field is registered through TipoHandle with its search button and, where one
        // is given, its description label.
        TipoHandle.CLIENTE.set(this, tf_administradora, btn_administradora, lb_administradora);
        TipoHandle.CATEGORIA.set(this, tf_categoria, btn_categoria, lb_categoria);
        TipoHandle.BANCO.setCustom(this, tf_entidade, btn_entidade, lb_entidade);
        TipoHandle.CHAVE_PIX.set(this, tf_chavePix, btn_chavePix);
    }

    @Override
    public void close() {
        // The success paths in handleSalvar call super.close() directly and so do not go through
        // this override.
        super.close(true);
    }

    private void handleEmpresas() {
        // Opens the company picker with the current final list. The initial list is left untouched
        // so that handleSalvar can compute the difference.
        TabelaSelecionaMultiplasEmpresasController selecionaEmpresas = setTela(TabelaSelecionaMultiplasEmpresasController.class, stage, false);
        selecionaEmpresas.showAndWait(listaEmpresasPermitidasFinal);
        if (!selecionaEmpresas.isCancelado()) {
            // The chosen list replaces the final list only when the picker was not cancelled.
            listaEmpresasPermitidasFinal = selecionaEmpresas.getListaEmpresasSelecionadas();
        }
    }

    private void handlePastaTef() {
        bloquearChooser = true;
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Pasta da TEF");
        // This folder is offered as the starting directory only if it exists; otherwise the
        // chooser opens at its own default.
        File path = new File("C:/Troll");
        if (path.exists()) {
            chooser.setInitialDirectory(path);
        }

        path = chooser.showDialog(stage);
        if (path != null) {
            tf_pastaTef.setValor(path.getPath());
            Efeito.validaCampo(tf_pastaTef, null);
            // A null result, meaning the dialog was dismissed, leaves both fields unchanged. A
            // chosen folder D:\Tef sets the backup to D:\Tef_Backup.
            tf_pastaBackupTef.setValor(tf_pastaTef.getValor() + "_Backup");
        }
    }

    private boolean verificaCadastro() {
        // The checks below update valido without returning early, so every failing field is marked
        // in a single pass.
        boolean valido = validador.validar();

        // Installments are required only when the payment-forms switch is on.
        // controlaCamposTipoPagto forces that switch off for TEF and on for CHEQUE, so in practice
        // this applies to CHEQUE and to CARTAO_MANUAL with the switch on.
        if (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.TEF
                || cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CARTAO_MANUAL
                || cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CHEQUE) {
            if (ts_abreJanelaFormasPagto.isSelected()) {
                if (tf_nVezes.getValor() <= 0) {
                    Efeito.validaCampo(tf_nVezes, OBRIGATORIO.getMensagem());
                    valido = false;
                } else {
                    Efeito.validaCampo(tf_nVezes, null);
                }

            } else{
                Efeito.validaCampo(tf_nVezes, null);
            }
        }


        // The administrator is required only while its field is enabled; a disabled field is never
        // flagged.
        if (!tf_administradora.isDisable() && tf_administradora.getValor().equals(0)) {
            Efeito.validaCampo(tf_administradora, OBRIGATORIO.getMensagem());
            valido = false;
        } else {
            Efeito.validaCampo(tf_administradora, null);
        }

        // At least one linked company is required. This check shows its own dialog instead of
        // marking a field.
        if (listaEmpresasPermitidasFinal.isEmpty()) {
            valido = false;
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma empresa relacionada ao favorecido.");
        }
        return valido;
    }

    private void handleSalvar() {

        // Nothing is written unless every check passes.
        if (!verificaCadastro()) {
            return;
        }
        Model modelFinal = getModelFinal();

        if (isInsert) {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.afavorecidos);
            // Dao_Insert returns the generated value of this key column. It becomes the favorecido
            // code used by the link rows.
            insert.setPrimaryKey(ccodigofavorecido);
            try {
                // The favorecido row and all its link rows go in one transaction, so a failure on
                // any link rolls back the new row as well.
                Conexao.begin();
                // One tabempfavorecido row is then added for each chosen company, each pointing at
                // this new key.
                int pkUsuario = insert.insert(modelFinal);
                for (Integer codEmpresa : listaEmpresasPermitidasFinal) {
                    Dao_Insert insertOperacoes = new Dao_Insert(Mdl_Tables.tabempfavorecido);
                    insertOperacoes.setPrimaryKey(i_tmf_codigo);
                    Model empresaFavorecido = new Model(Mdl_Tables.tabempfavorecido);
                    empresaFavorecido.put(i_tmf_codigo_favo, pkUsuario);
                    empresaFavorecido.put(i_tmf_codigo_emp, codEmpresa);
                    insertOperacoes.insert(empresaFavorecido);
                }
                // Returning the new key lets the caller identify the inserted row.
                codRetorno = pkUsuario;
                // The success message is shown before the commit. The window closes only after the
                // commit.
                MensagemConfirmacaoController.criar(getStage()).showAndWait(SUCESSO_INCLUIR);
                Conexao.commit();
                super.close();
            } catch (NoQueryException ex) {
                // Any NoQueryException inside the block rolls back everything written so far and
                // leaves the form open for correction.
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_INSERIR_RECURSO, ex);
            }
        } else {
            Dao_Update update = new Dao_Update(Mdl_Tables.afavorecidos);
            // The update is keyed by the code loaded at open time, not by anything the user
            // edited.
            update.addWhere(null, ccodigofavorecido, IGUAL, modelInicial.getInteger(ccodigofavorecido));
            try {
                Conexao.begin();
                // Both the loaded and the edited Model are passed. The return value becomes the
                // result of showAndWaitRetorno.
                codRetorno = update.update(modelInicial, modelFinal);

                // Links are synced as two set differences. With an initial list of [1, 2] and a
                // final list of [2, 3], company 1's row is deleted, company 3's row is inserted,
                // and company 2 is left alone.
                for (Integer codEmpresa : listaEmpresasPermitidasInicial) {
                    if (!listaEmpresasPermitidasFinal.contains(codEmpresa)) {
                        Dao_Delete dd = new Dao_Delete(Mdl_Tables.tabempfavorecido);
                        dd.addWhere(null, i_tmf_codigo_favo, IGUAL, modelInicial.getInteger(ccodigofavorecido));
                        dd.addWhere(AND, i_tmf_codigo_emp, IGUAL, codEmpresa);
                        dd.delete();
                    }
                }

                // Only companies missing from the initial list are inserted, so existing link rows
                // are never duplicated.
                for (Integer codEmpresa : listaEmpresasPermitidasFinal) {
                    if (!listaEmpresasPermitidasInicial.contains(codEmpresa)) {
                        Dao_Insert insertOperacoes = new Dao_Insert(Mdl_Tables.tabempfavorecido);
                        insertOperacoes.setPrimaryKey(i_tmf_codigo);
                        Model operacaoUsuario = new Model(Mdl_Tables.tabempfavorecido);
                        operacaoUsuario.put(i_tmf_codigo_favo, modelInicial.getInteger(ccodigofavorecido));
                        operacaoUsuario.put(i_tmf_codigo_emp, codEmpresa);
                        insertOperacoes.insert(operacaoUsuario);
                    }
                }
                MensagemConfirmacaoController.criar(getStage()).showAndWait(SUCESSO_ALTERAR);
                Conexao.commit();
                super.close();
            } catch (NoQueryException ex) {
                Conexao.rollback();
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ERRO_ATUALIZAR_RECURSO, ex);
            }
        }

    }

    /**
     * Returns the participa-resultados flag of a category for storage in the favorecido row. Codes
     * of zero or less return 0 without a query.
     */
    private int getCategoriaParticipaResultado(int codCategoria) {
        if (codCategoria <= 0) {
            return 0;
        }

        Dao_Select selectCategoria = new Dao_Select(Mdl_Tables.acategoria);
        selectCategoria.addWhere(null, ccodigocategoria, IGUAL, codCategoria);
        try {
            // Reads the flag from the first row matching the category code.
            return selectCategoria.select(cparticiparesultadoscategoria).get(0).getInteger(cparticiparesultadoscategoria);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Reached only after a NoQueryException has been reported. The flag then defaults to 0.
        return 0;
    }

    /**
     * Reads the companies linked to the loaded code, ordered by company code, and appends each one
     * to both lists. The final list starts as a copy of the initial one.
     */
    private void carregaEmpresasPermitidas() {
        Dao_Select selectEmpresasPermitidas = new Dao_Select(Mdl_Tables.tabempfavorecido);
        selectEmpresasPermitidas.addWhere(null, i_tmf_codigo_favo, IGUAL, modelInicial.getInteger(ccodigofavorecido));
        selectEmpresasPermitidas.addOrderBy(i_tmf_codigo_emp, Tipo_Ordem.ORDEM_ASC);
        // The lists are created only when still null, so in insert mode the empty final list
        // created in showAndWaitRetorno is kept.
        if (listaEmpresasPermitidasFinal == null) {
            listaEmpresasPermitidasFinal = new ArrayList<>();
        }

        if (listaEmpresasPermitidasInicial == null) {
            listaEmpresasPermitidasInicial = new ArrayList<>();
        }

        try {
            // A query failure is reported and leaves both lists as they were, possibly empty. In
            // that case verificaCadastro will then refuse to save.
            List<Model> listaSelect = selectEmpresasPermitidas.select(i_tmf_codigo_emp);
            if (listaSelect.size() > 0) {
                for (Model operacao : listaSelect) {
                    listaEmpresasPermitidasFinal.add(operacao.getInteger(i_tmf_codigo_emp));
                    listaEmpresasPermitidasInicial.add(operacao.getInteger(i_tmf_codigo_emp));
                }
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Selects the TEF option that matches the stored folder; it is the reverse of
     * controlaCamposOpcaoTef. Its three fixed folders are the ones that method writes.
     */
    private void setaValorOpcaoTef() {

        // The folder field and its button start locked. Only the default branch unlocks them, so
        // that a custom folder can be edited.
        tf_pastaTef.setDisable(true);
        btn_pastaTef.setDisable(true);
        // Matching is exact after trimming, including case and backslashes. For example,
        // C:\HiperTEF selects Hipercard and keeps the field locked.
        switch (tf_pastaTef.getValor().trim()) {
            case ("C:\\TEF_Dial"):
                cb_opcaoTef.setValue(ItemComboboxOpcoesTef.AmexRedecardVisa);
                break;
            case ("C:\\TEF_DISC"):
                cb_opcaoTef.setValue(ItemComboboxOpcoesTef.Banrisul);
                break;
            case ("C:\\HiperTEF"):
                cb_opcaoTef.setValue(ItemComboboxOpcoesTef.Hipercard);
                break;
            // An empty folder selects Outros but stays locked, unlike a non-empty unknown folder.
            case (""):
                cb_opcaoTef.setValue(ItemComboboxOpcoesTef.Outros);
                tf_pastaTef.setDisable(true);
                btn_pastaTef.setDisable(true);
                break;
            // Any other folder, such as D:\Tef, selects Outros and unlocks the field and its
            // button for editing.
            default:
                cb_opcaoTef.setValue(ItemComboboxOpcoesTef.Outros);
                tf_pastaTef.setDisable(false);
                btn_pastaTef.setDisable(false);
                break;
        }

        // The backup folder is derived only from a non-empty path. An empty path leaves the backup
        // field unchanged.
        if (!tf_pastaTef.getValor().trim().isEmpty()) {
            tf_pastaBackupTef.setValor(tf_pastaTef.getValor() + "_Backup");
        }

    }

    /**
     * Runs when the TEF option or the payment type changes. Options 0 to 2 write a fixed folder
     * and keep it locked; any other option unlocks the field and keeps its current text.
     */
    private void controlaCamposOpcaoTef() {

        tf_pastaTef.setDisable(true);
        btn_pastaTef.setDisable(true);
        // Switches on the option item's numeric value.
        switch (cb_opcaoTef.getValue().getValue()) {
            case 0:
                tf_pastaTef.setValor("C:\\TEF_Dial");
                break;
            case 1:
                tf_pastaTef.setValor("C:\\TEF_DISC");
                break;
            case 2:
                tf_pastaTef.setValor("C:\\HiperTEF");
                break;
            // For a custom option the folder keeps what was there before, including a fixed folder
            // left by an earlier option.
            default:
                tf_pastaTef.setDisable(false);
                btn_pastaTef.setDisable(false);
                break;
        }

        // Keeps the backup folder in step with the folder. An empty folder also clears the backup,
        // unlike in setaValorOpcaoTef.
        if (!tf_pastaTef.getValor().trim().isEmpty()) {
            tf_pastaBackupTef.setValor(tf_pastaTef.getValor() + "_Backup");
        } else {
            tf_pastaBackupTef.setValor("");
        }

    }

    /**
     * Applies the enabling rules for the selected payment type. It runs at open time and whenever
     * the payment type changes, and it ends by recomputing the administrator field.
     */
    private void controlaCamposTipoPagto() {

        // The TEF option combo is usable only for TEF and CONSULTA_CHEQUE, the same types for
        // which the TEF folder is required.
        if (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.TEF
                || cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CONSULTA_CHEQUE) {
            cb_opcaoTef.setDisable(false);
        } else {
            cb_opcaoTef.setDisable(true);
        }

        // TEF enables all the detail fields but forces the payment-forms switch off and locks it.
        if (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.TEF) {
            ts_abreJanelaFormasPagto.setSelected(false);
            ts_abreJanelaFormasPagto.setDisable(true);
            tf_nVezes.setDisable(false);
            tf_dias.setDisable(false);
            tf_manutencao.setDisable(false);
            tf_entidade.setDisable(false);
            btn_entidade.setDisable(false);
            cb_tipoCartao.setDisable(false);

        } else if (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CHEQUE 
                || cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CARTAO_MANUAL) {
            ts_abreJanelaFormasPagto.setDisable(false);
            tf_nVezes.setDisable(false);
            tf_dias.setDisable(false);
            tf_manutencao.setDisable(false);
            tf_entidade.setDisable(false);
            btn_entidade.setDisable(false);
            cb_tipoCartao.setDisable(false);

        } else {
            // Every other type, NORMAL among them, turns the switch off and disables the detail
            // fields. It also resets them to 0 or empty, so leftover values are not saved with
            // that type.
            ts_abreJanelaFormasPagto.setSelected(false);
            ts_abreJanelaFormasPagto.setDisable(true);
            tf_nVezes.setDisable(true);
            Efeito.validaCampo(tf_nVezes, null);
            tf_nVezes.setValor(0);
            tf_dias.setDisable(true);
            tf_dias.setValor(0);
            tf_manutencao.setDisable(true);
            tf_manutencao.setValor(0.0);
            tf_entidade.setDisable(true);
            tf_entidade.setValor("");
            btn_entidade.setDisable(true);
            lb_entidade.setValor("");
            cb_tipoCartao.setDisable(true);
        }

        // Applied after the branches above: CHEQUE always forces the payment-forms switch on and
        // locks it.
        if(cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CHEQUE){
            ts_abreJanelaFormasPagto.setSelected(true);
            ts_abreJanelaFormasPagto.setDisable(true);
        }
        
        // Must come last, because it reads the switch state set above.
        controlaAdministradora();
    }

    /**
     * The administrator field stays enabled only for TEF, or for CARTAO_MANUAL with the
     * payment-forms switch on. All other types leave it disabled.
     */
    private void controlaAdministradora() {
        // Selecting CHEQUE resets the administrator code to 0 each time this runs, including at
        // open time.
        if(cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CHEQUE){
            tf_administradora.setDisable(false);
            btn_administradora.setDisable(false);
            tf_administradora.setValor(0);
        }
        
        // verificaCadastro requires a non-zero administrator only while this leaves the field
        // enabled.
        if (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.TEF 
                || (cb_tipoPagamento.getValue() == ItemComboboxTipoPagamentoFavorecido.CARTAO_MANUAL 
                    && ts_abreJanelaFormasPagto.isSelected())) {
            tf_administradora.setDisable(false);
            btn_administradora.setDisable(false);
        } else {
            tf_administradora.setDisable(true);
            btn_administradora.setDisable(true);
        }
    }
}
