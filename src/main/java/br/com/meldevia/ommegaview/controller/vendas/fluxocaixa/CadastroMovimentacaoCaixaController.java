/*
 * Edits or creates one cash-movement record in the ahcontas table for the chosen favorecido and
 * returns the generated key to the caller. showAndWaitRetorno loads the record, or starts a new
 * one dated today, then fills the form and blocks until the window closes. The favorecido code
 * drives everything else: carregarFavorecido looks up the favorecido and its category, and the
 * category type decides whether the amount is read from and written to the credit or the debit
 * column. handleSalvar validates the fields, rebuilds a full row and then inserts or updates it
 * depending on whether the loaded record already had an id.
 */
package br.com.meldevia.ommegaview.controller.vendas.fluxocaixa;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_ahcontas;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;

public class CadastroMovimentacaoCaixaController extends Controller

{

    @FXML
    private TextFieldValor<Integer> tf_codigo_favorecido;
    @FXML
    private MaterialButton btn_codigo_favorecido;
    @FXML
    private Label lb_favorecido;
    @FXML
    private TextFieldValor<Integer> tf_seq;
    @FXML
    private TextFieldValor<String> tf_descricao;
    @FXML
    private TextFieldValor<Double> tf_valor_lancamento;
    @FXML
    private TextFieldValor<Integer> tf_documento;
    @FXML
    private TextFieldValor<LocalDate> tf_emissao;
    @FXML
    private Label lb_categoria;
    @FXML
    private TextArea ta_observacao;
    @FXML
    private Label lb_label_departamento;
    @FXML
    private TextFieldValor<Integer> tf_departamento;
    @FXML
    private MaterialButton btn_departamento;
    @FXML
    private Label lb_departamento;
    @FXML
    private Label lb_label_evento;
    @FXML
    private TextFieldValor<Integer> tf_evento;
    @FXML
    private MaterialButton btn_evento;
    @FXML
    private Label lb_evento;
    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_cancelar;

    /**
     * Category of the current favorecido, replaced on each carregarFavorecido call; its type ("C"
     * or other) picks the credit or debit column on both load and save.
     */
    private Model mdl_acategoria;
    /**
     * Record being edited, or an unsaved model when creating; its idhistorico decides insert
     * versus update on save and is the original passed to the update.
     */
    private Model mdl_ahconta;
    private int cod_operador;
    private String nome_operador;
    /**
     * Key returned by the insert; stays 0 when editing, cancelling or when saving fails, so
     * callers can read 0 as nothing new created.
     */
    private int codInsert = 0;

    /**
     * Entity code of the last favorecido found; a failed lookup leaves the previous value in
     * place, and it is written to cbanhis on save.
     */
    private String codigoEntidadeFavorecido = "";

    @Override
    public void init()

    {
        setTitulo("Cadastro Movimentação Caixa");

        // The event flag sets a first visibility, but the company-type check below can still hide
        // it, e.g. flag 1 with TIP_EMPRESA 10 ends hidden.
        if (Globais.getInteger(Glo.i_tem_utiliza_evento) == 1) {
            lb_label_evento.setVisible(true);
            tf_evento.setVisible(true);
            btn_evento.setVisible(true);
            lb_evento.setVisible(true);
        } else {
            lb_label_evento.setVisible(false);
            tf_evento.setVisible(false);
            btn_evento.setVisible(false);
            lb_evento.setVisible(false);
        }

        // Evento e departamento só ficam visíveis para os tipos de empresa 12, 13 e 14
        if (Globais.getInteger(Glo.TIP_EMPRESA) == 14 || Globais.getInteger(Glo.TIP_EMPRESA) == 12 || Globais.getInteger(Glo.TIP_EMPRESA) == 13) {

        } else {
            lb_label_evento.setVisible(false);
            tf_evento.setVisible(false);
            btn_evento.setVisible(false);
            lb_evento.setVisible(false);
            lb_label_departamento.setVisible(false);
            tf_departamento.setVisible(false);
            btn_departamento.setVisible(false);
            lb_departamento.setVisible(false);
        }

    }

    @Override
    public void close()

    {
        // Closing by button or key asks for confirmation first; a successful save calls
        // super.close directly so it skips this prompt.
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.CANCELAR) == TipoBotao.SIM)

        {
            super.close();
        }
    }

    @Override
    public void showAndWait()

    {
        // Without arguments the form opens as a new record with operator 0 and a null operator
        // name.
        showAndWaitRetorno(0, 0, null);
    }

    public void showAndWait(int cod_ahconta, int cod_operador, String nome_operador)

    {
        showAndWaitRetorno(cod_ahconta, cod_operador, nome_operador);
    }

    public int showAndWaitRetorno(int cod_ahconta, int cod_operador, String nome_operador)

    {
        this.cod_operador = cod_operador;
        this.nome_operador = nome_operador;

        // A positive code loads the existing row; a load error is shown and 0 is returned without
        // opening the window.
        if (cod_ahconta > 0) {
            try {
                mdl_ahconta = SelectFactory.createSelect(Mdl_Col_ahcontas.idhistorico, cod_ahconta);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return 0;
            }
        } else {
            mdl_ahconta = new Model();
            // New records start with today's date, and the date field is read-only, so this is the
            // date that gets saved.
            mdl_ahconta.put(Mdl_Col_ahcontas.cdatahistorico, DataWrapper.get().dataAtual);
        }

        tf_codigo_favorecido.setValor(mdl_ahconta.getInteger(Mdl_Col_ahcontas.ccodigofavorecidohistorico));
        // Must run before the switch because it sets mdl_acategoria, whose type chooses the amount
        // column; e.g. a "D" category shows cvalordebitohistorico.
        carregarFavorecido();

        switch (mdl_acategoria.get(Mdl_Col_acategoria.ctipocategoria)) {

            case "C":
                tf_valor_lancamento
                        .setValor(mdl_ahconta.getDouble(Mdl_Col_ahcontas.cvalorcreditohistorico));

                break;

            case "D":
                tf_valor_lancamento
                        .setValor(mdl_ahconta.getDouble(Mdl_Col_ahcontas.cvalordebitohistorico));

                break;
            // Any type other than "C" or "D", including a favorecido without category, shows the
            // amount as zero.
            default:
                tf_valor_lancamento.setValor(0D);
                break;
        }

        tf_seq.setValor(mdl_ahconta.getInteger(Mdl_Col_ahcontas.idhistorico));
        tf_descricao.setValor(mdl_ahconta.get(Mdl_Col_ahcontas.cdescricaohistorico));
        tf_documento.setValor(mdl_ahconta.getInteger(Mdl_Col_ahcontas.cdocumentohistorico));
        tf_emissao.setValor(mdl_ahconta.getLocalDate(Mdl_Col_ahcontas.cdatahistorico));
        ta_observacao.setText(mdl_ahconta.get(Mdl_Col_ahcontas.cobservacaohistorico));

        super.showAndWait();

        // Blocks in super.showAndWait until the window closes, so codInsert already holds the
        // insert key, if any.
        return codInsert;
    }

    @Override
    protected void iniciarBotoes()

    {
        addButton(btn_codigo_favorecido, () -> handleFavorecido());
        addButton(btn_salvar, () -> handleSalvar(), KeyCode.F5);
        addButton(btn_cancelar, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
    }

    @Override
    protected void iniciarTextFields()

    {
        // Typing a code and triggering the field action reloads the favorecido name, category and
        // entity code.
        tf_codigo_favorecido.setAction(() -> carregarFavorecido());
        tf_emissao.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_valor_lancamento.setFormatacao(Formatacao.VALOR);

        tf_emissao.setEditable(false);
        tf_seq.setEditable(false);

        // Department and event start at 0 whether or not init left them visible.
        tf_departamento.setValor(0);
        tf_evento.setValor(0);
    }

    private void handleFavorecido()

    {
        ConsultaFavorecidosController controller = setTela(ConsultaFavorecidosController.class, getStage(), true);
        // The lookup window returns 0 when closed without a selection, in which case the current
        // favorecido is kept.
        int cod_favorecido = controller.showAndWaitReturn();

        if (cod_favorecido > 0) {
            tf_codigo_favorecido.setValor(cod_favorecido);
            // Runs the field's action, i.e. carregarFavorecido, so the name and category follow
            // the picked code.
            tf_codigo_favorecido.getAction().executar();
        }
    }

    private void handleSalvar()

    {
        // All fields are checked before anything is built; a failure leaves the window open with
        // the invalid fields marked.
        if (!validarCampos())
            return;

        // Reloads the favorecido so category and entity code match the code now in the field, even
        // if it was typed without triggering its action.
        carregarFavorecido();

        double credito;
        double debito;

        // Only a "C" category credits; every other type, including an empty one, records the
        // amount as a debit, with the other column set to 0.
        if (mdl_acategoria.get(Mdl_Col_acategoria.ctipocategoria).equals("C")) {
            // The amount is parsed from the trimmed field text rather than read with getValor.
            credito =Double.parseDouble((tf_valor_lancamento.getText().trim()));
            debito = 0;

        } else {
            credito = 0;
            debito = Double.parseDouble((tf_valor_lancamento.getText().trim()));

        }

        if (mdl_acategoria.get(Mdl_Col_acategoria.ctipocategoria).equals("D")) {
            System.err.println("DEVERIA IMPRIMIR ALGO!");
        }

        // A fresh model carries every saved column; on update it is compared against mdl_ahconta,
        // which holds the original values.
        Model mdl_conta = new Model(Mdl_Tables.ahcontas);

        // A description longer than 80 characters is cut to its first 80, e.g. a 95-character text
        // keeps characters 0 to 79.
        mdl_conta.put(Mdl_Col_ahcontas.cparticiparesumos,
                mdl_acategoria.get(Mdl_Col_acategoria.cparticiparesultadoscategoria));

        // DESCRIÇÃO LIMITADA A 80 CARACTERES

        mdl_conta.put(Mdl_Col_ahcontas.cdescricaohistorico,
                tf_descricao.getText().trim().length() > 80 ? tf_descricao.getText().trim().substring(0, 80)
                        : tf_descricao.getText().trim());

        mdl_conta.put(Mdl_Col_ahcontas.cvalorcreditohistorico, credito);

        mdl_conta.put(Mdl_Col_ahcontas.cvalordebitohistorico, debito);
        // The account always comes from the global destination parameter, not from the loaded
        // record.
        mdl_conta.put(Mdl_Col_ahcontas.ccodigocontahistorico, Globais.getInteger(Glo.i_par_cta_dest_fpgto));

        mdl_conta.put(Mdl_Col_ahcontas.ccodigocategoriahistorico,
                mdl_acategoria.getInteger(Mdl_Col_acategoria.ccodigocategoria));

        mdl_conta.put(Mdl_Col_ahcontas.ccodigofavorecidohistorico,
                Integer.parseInt(tf_codigo_favorecido.getText().trim()));

        mdl_conta.put(Mdl_Col_ahcontas.cconferidohistorico, "");

        // DOCUMENTO ZERO É GRAVADO VAZIO

        mdl_conta.put(Mdl_Col_ahcontas.cdocumentohistorico,
                tf_documento.getValor() > 0 ? tf_documento.getValor() : "");

        mdl_conta.put(Mdl_Col_ahcontas.cdatahistorico, tf_emissao.getValor());
        mdl_conta.put(Mdl_Col_ahcontas.ccontroletransferenciahistorico, 0);
        mdl_conta.put(Mdl_Col_ahcontas.creferenciahistorico, "");
        mdl_conta.put(Mdl_Col_ahcontas.ccodigoemprehistorico, Globais.getInteger(Glo.COD_EMPR));
        mdl_conta.put(Mdl_Col_ahcontas.cidedupvenhist, 0);
        mdl_conta.put(Mdl_Col_ahcontas.cideduphist, 0);
        mdl_conta.put(Mdl_Col_ahcontas.corigemcadastro, "F");

        mdl_conta.put(Mdl_Col_ahcontas.ctipolanc, 0);

        OmmegaLog.debug("cbanhisMovimentação", codigoEntidadeFavorecido);

        mdl_conta.put(Mdl_Col_ahcontas.cbanhis, this.codigoEntidadeFavorecido);

        // These change-audit columns get neutral values here; on edit the branch below overwrites
        // them with the current operator and time.
        mdl_conta.put(Mdl_Col_ahcontas.copathis, 0);

        mdl_conta.put(Mdl_Col_ahcontas.cusathis, "");
        mdl_conta.put(Mdl_Col_ahcontas.cobservacaohistorico, this.ta_observacao.getText().trim());

         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_ide_dividido, 0);
         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_tip_lancto, 0);
         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_transferido, 0);

         mdl_conta.put(Mdl_Col_ahcontas.s_ahc_numero_conta_banco, "");
         mdl_conta.put(Mdl_Col_ahcontas.s_ahc_agencia, "");
         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_cod_dup_fat, 0);
         mdl_conta.put(Mdl_Col_ahcontas.s_ahc_numero_cheque, "");

         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_imp_vale_troca, 0);
         
         mdl_conta.put(Mdl_Col_ahcontas.i_ahc_contr_vale_compra, 0);

        // An id of 0 marks a new record: the creation audit columns are filled, otherwise the
        // change audit columns are.
        if (mdl_ahconta.getInteger(Mdl_Col_ahcontas.idhistorico) == 0) {

            mdl_conta.put(Mdl_Col_ahcontas.cdtcahis, DataWrapper.getDataAtualToString());
            mdl_conta.put(Mdl_Col_ahcontas.chocahis, Utilitarios.getHoraAtual());
            mdl_conta.put(Mdl_Col_ahcontas.copcahis, cod_operador);
            mdl_conta.put(Mdl_Col_ahcontas.cuscahis, nome_operador);

        }

        else


        {
            mdl_conta.put(Mdl_Col_ahcontas.cdtathis, DataWrapper.getDataAtualToString());
            mdl_conta.put(Mdl_Col_ahcontas.choathis, Utilitarios.getHoraAtual());
            mdl_conta.put(Mdl_Col_ahcontas.copathis, cod_operador);
            mdl_conta.put(Mdl_Col_ahcontas.cusathis, nome_operador);
        }

        try {

            if (mdl_ahconta.getInteger(Mdl_Col_ahcontas.idhistorico) == 0)

            {
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.ahcontas);
                insert.setPrimaryKey(Mdl_Col_ahcontas.idhistorico);
                // The insert key is kept in codInsert so showAndWaitRetorno can return it after
                // the window closes.
                codInsert = insert.insert(mdl_conta);

            }
            else

            {
                Dao_Update update = new Dao_Update(Mdl_Tables.ahcontas);
                // The update is restricted to the row with the loaded record's id.
                update.addWhere(null, Mdl_Col_ahcontas.idhistorico, Tipo_Operacao.IGUAL,
                        (mdl_ahconta.getInteger(Mdl_Col_ahcontas.idhistorico)));

                update.update(mdl_ahconta, mdl_conta);

            }

            // Closes without the cancel confirmation only after the database call succeeded; a
            // NoQueryException is shown and the form stays open.
            super.close();

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Looks up the favorecido in the code field and then its category; any non-positive code or
     * failed lookup resets the field to 0 and clears the name.
     */
    private void carregarFavorecido()

    {
        int cod_favorecido = 0;
        String nome_favorecido = "";
        int cod_categoria = 0;

        if (tf_codigo_favorecido.getValor() > 0) {
            try {
                Model mdl_favorecido = SelectFactory.createSelect(Mdl_Col_afavorecidos.ccodigofavorecido,
                        tf_codigo_favorecido.getValor(),
                        Mdl_Col_afavorecidos.ccodigofavorecido,
                        Mdl_Col_afavorecidos.cnomefavorecido,
                        Mdl_Col_afavorecidos.ccodcatefavo,
                        Mdl_Col_afavorecidos.s_afa_codigo_entidade);

                cod_favorecido = mdl_favorecido.getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
                nome_favorecido = mdl_favorecido.get(Mdl_Col_afavorecidos.cnomefavorecido);
                cod_categoria = mdl_favorecido.getInteger(Mdl_Col_afavorecidos.ccodcatefavo);
                this.codigoEntidadeFavorecido = mdl_favorecido.get(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
                OmmegaLog.debug("codigoEntidadeFavorecidoNoCarregar", this.codigoEntidadeFavorecido);
            }

            catch (IndexOutOfBoundsException ex) {
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

        }

        // Writing the found code back means an unknown code becomes 0, which validarCampos later
        // rejects.
        tf_codigo_favorecido.setValor(cod_favorecido);
        lb_favorecido.setText(nome_favorecido);

        // Category 0 is looked up when no favorecido was found.
        carregarCategoria(cod_categoria);

    }

    private void carregarCategoria(int cod_categoria)

    {
        try {
            mdl_acategoria = SelectFactory.createSelect(Mdl_Col_acategoria.ccodigocategoria, cod_categoria,
                    Mdl_Col_acategoria.ccodigocategoria,
                    Mdl_Col_acategoria.cnomecategoria,
                    Mdl_Col_acategoria.ctipocategoria,
                    Mdl_Col_acategoria.cparticiparesultadoscategoria);

        } catch (IndexOutOfBoundsException ex) {
            mdl_acategoria = new Model();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }

        // The label shows type and name separated by a space, e.g. "C Vendas".
        lb_categoria.setText(mdl_acategoria.get(Mdl_Col_acategoria.ctipocategoria) + " "
                + mdl_acategoria.get(Mdl_Col_acategoria.cnomecategoria));

    }

    /**
     * Runs every check instead of stopping at the first, so all invalid fields are marked; since
     * each failing check requests focus, the last failing one in this order keeps it.
     */
    private boolean validarCampos()

    {
        boolean valido = true;

        // Clears earlier error marks before the checks run again.
        Efeito.validaCampo(tf_codigo_favorecido, null);
        Efeito.validaCampo(tf_descricao, null);

        Efeito.validaCampo(tf_valor_lancamento, null);
        
        if (tf_valor_lancamento.getValor() == 0)

        {
            Efeito.validaCampo(tf_valor_lancamento, "Valor inválido");
            tf_valor_lancamento.requestFocus();
            valido = false;
        }

        if (tf_descricao.getText().trim().isEmpty()) {
            Efeito.validaCampo(tf_descricao, "Descrição inválida");
            tf_descricao.requestFocus();
            valido = false;
        }

        // Favorecido code 1 is refused with the transfer message.
        if (tf_codigo_favorecido.getValor() == 1) {
            Efeito.validaCampo(tf_codigo_favorecido, "Favorecido transferência não permitida!");
            tf_codigo_favorecido.requestFocus();
            valido = false;
        }

        // Checked last, so an empty or zero code gets focus over a missing description or amount.
        if (tf_codigo_favorecido.getText().trim().isEmpty() || tf_codigo_favorecido.getValor() == 0) {
            Efeito.validaCampo(tf_codigo_favorecido, "Código favorecido inválido");
            tf_codigo_favorecido.requestFocus();
            valido = false;
        }

        return valido;

    }
}
