/*
 * Dialog for adding or editing one cheque installment of a payment in a sale held by Venda2Global.
 * showAndWait fills the entity combo, then carregaParcela picks a mode. With a null item it is
 * insert mode, with today's date and the remaining amount pre-filled; otherwise it is edit mode,
 * with the fields copied from the item. confirmar either builds a new Grupo_Parcelas and adds it
 * to the sale, or pushes only the changed fields through the sale's per-field setters, calling
 * setaInformacoesOriginais when a setter throws. The caller reads setarValores() after the dialog
 * closes to learn whether the sale was changed.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Entidade;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Parcelas;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

public class CadastroPagamentoChequeNovaController extends Controller {

    @FXML private CustomDatePicker dp_vencimento;
    @FXML private TextFieldValor<Double> tf_valor;
    @FXML private TextFieldValor<String> tf_documento;
    @FXML private ComboBox<Entidade> cb_entidade;
    @FXML private TextFieldValor<String> tf_agencia;
    @FXML private TextFieldValor<String> tf_conta;
    @FXML private TextFieldValor<String> tf_observacao;

    @FXML private MaterialButton btn_confirmar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Result flag read by the caller through setarValores(). It is set true only after a
     * successful add or after every changed field was stored, and set false by cancelar.
     */
    private boolean setarValores = false;
    /**
     * Starts true and is reset by carregaParcela on every call, so it reflects the item passed to the
     * latest showAndWait.
     */
    private boolean isInsert = true;
    /**
     * Sale being edited; every add and setter call goes to it, and getClasse hands it back to the
     * caller.
     */
    private Venda2Global venda2Global;
    /**
     * Installment being edited; its fields are the baseline used both to detect changes in
     * confirmar and to write the originals back in setaInformacoesOriginais.
     */
    private Grupo_Parcelas grupoParcelas;
    /**
     * Fresh object created by carregaParcela in insert mode and filled only in confirmar.
     */
    private Grupo_Parcelas grupoParcelasInsert;
    /**
     * Selects which payment of the sale the installment belongs to; passed to the sale's total and
     * setter calls.
     */
    private int indexPagamento;

    @Override
    public void init() {
        setTitulo("Cadastro de Pagamento com Cheque");
    }

    @Override
    protected void iniciarTextFields() {
        tf_valor.setFormatacao(Formatacao.REAIS, 2);
        tf_valor.setValor(0.0D);

        tf_documento.setValor("");
        tf_agencia.setValor("");
        tf_conta.setValor("");
        tf_observacao.setValor("");
    }

    @Override
    protected void iniciarComponentes() {
        dp_vencimento.setValue(DataWrapper.get().dataAtual);

        // Renders each entity as zero-padded code and name, e.g. Codigo 7 and Nome "X" become "007
        // | X".
        cb_entidade.setConverter(new StringConverter<Entidade>() {
            @Override
            public String toString(Entidade object) {
                return String.format("%03d", object.Codigo) + " | " + object.Nome;
            }

            @Override
            public Entidade fromString(String string) {
                return null;
            }
        });
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_confirmar, this::confirmar, KeyCode.F5);
        addButton(btn_cancelar, this::cancelar, KeyCode.F12, KeyCode.ESCAPE);
    }

    public boolean setarValores() {
        return setarValores;
    }

    public Venda2Global getClasse() {
        return venda2Global;
    }

    /**
     * Loads the sale and payment index, builds the entity list and loads the installment, then
     * blocks until the dialog closes. Pass a null item to insert a new installment, or an existing
     * one to edit it.
     */
    public void showAndWait(Venda2Global nota, int indexPagamento, Entidade entidade, Grupo_Parcelas item) {
        venda2Global = nota;
        this.indexPagamento = indexPagamento;

        // Placeholder with Codigo 0 listed first; confirmar treats Codigo 0 as no entity and
        // stores the name NENHUMA.
        Entidade grupoZerado = new Entidade();
        grupoZerado.Codigo = 0;
        grupoZerado.Nome = "NENHUMA";

        cb_entidade.getItems().add(grupoZerado);
        cb_entidade.getItems().addAll(nota.getEntidades());

        // isInsert still holds its value from before this call here; carregaParcela runs afterwards and
        // may overwrite this selection in edit mode.
        if (isInsert) {
            cb_entidade.setValue(entidade);
        }

        carregaParcela(item);

        super.showAndWait();
    }

    /**
     * Sets isInsert from whether item is null and fills the fields for that mode.
     */
    private void carregaParcela(Grupo_Parcelas item) {
        if (item != null) {
            isInsert = false;
            grupoParcelas = item;

            // Selects the combo entry whose Codigo matches the installment's Entidade. A stored 0
            // matches the NENHUMA placeholder; with no match, the earlier selection stays.
            for (Entidade entidade : cb_entidade.getItems()) {
                if (entidade.Codigo == grupoParcelas.Entidade) {
                    cb_entidade.setValue(entidade);
                    break;
                }
            }

            dp_vencimento.setValue(grupoParcelas.Vencimento);
            tf_valor.setValor(grupoParcelas.Valor_Parcela.toDouble());
            tf_documento.setValor(grupoParcelas.Documento);
            tf_agencia.setValor(grupoParcelas.Agencia);
            tf_conta.setValor(grupoParcelas.Conta);
            tf_observacao.setValor(grupoParcelas.Observacao);
        } else {
            isInsert = true;
            dp_vencimento.setValue(DataWrapper.get().dataAtual);
            // Pre-fills the amount still to be split for this payment, e.g. a total to parcel of
            // 300.00 with 100.00 already parceled gives 200.00.
            tf_valor.setValor(venda2Global.Get_Total_Parcelar_Pagamento(indexPagamento).subtrair(venda2Global.Get_Total_Parcelado_Pagamento(indexPagamento)).toDouble());
            grupoParcelasInsert = new Grupo_Parcelas();
        }
    }

    /**
     * A blank or whitespace-only Documento is rejected in both modes before anything is written to
     * the sale, and the dialog stays open.
     */
    private void confirmar() {
        if (tf_documento.getValor().trim().isEmpty()) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("A parcela não pode conter Documento vazio.");
        } else {
            if (isInsert) {
                grupoParcelasInsert.Vencimento = dp_vencimento.getValue();
                grupoParcelasInsert.Valor_Parcela = new NumeroPaleativo(tf_valor.getValor());
                grupoParcelasInsert.Conta = tf_conta.getValor();
                grupoParcelasInsert.Documento = tf_documento.getValor();
                if (cb_entidade.getValue().Codigo == 0) {
                    grupoParcelasInsert.Entidade = 0;
                    grupoParcelasInsert.Nome_Entidade = "NENHUMA";
                } else {
                    grupoParcelasInsert.Entidade = cb_entidade.getValue().Codigo;
                    grupoParcelasInsert.Nome_Entidade = cb_entidade.getValue().Nome;
                }
                grupoParcelasInsert.Agencia = tf_agencia.getValor();
                grupoParcelasInsert.Observacao = tf_observacao.getValor();

                // On failure the message is shown and the dialog stays open with the typed values,
                // so the user can retry.
                try {
                    venda2Global.Adiciona_Parcela_Pagamento(grupoParcelasInsert);

                    setarValores = true;

                    close();
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("erro ao adicionar parcela do pagamento: %s", ex);
                    dp_vencimento.requestFocus();
                    return;
                }
            } else {
                // The setters take Numero minus one, so installment Numero 3 is addressed as 2.
                int numeroAlteracao = grupoParcelas.Numero - 1;

                // Each field below is written only when it differs from the stored installment, in
                // a fixed order. The first setter that throws triggers setaInformacoesOriginais,
                // moves focus to that field and leaves the dialog open.
                if (!dp_vencimento.getValue().equals(grupoParcelas.Vencimento)) {
                    try {
                        venda2Global.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, dp_vencimento.getValue());
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar vencimento. %s", ex);
                        setaInformacoesOriginais();
                        dp_vencimento.requestFocus();
                        return;
                    }
                }

                // Compares as doubles, so 150.0 typed against a stored 150.00 counts as unchanged.
                if (tf_valor.getValor().doubleValue() != grupoParcelas.Valor_Parcela.toDouble()) {
                    try {
                        venda2Global.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, new NumeroPaleativo(tf_valor.getValor()));
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar valor: %s", ex);
                        setaInformacoesOriginais();
                        tf_valor.requestFocus();
                        return;
                    }
                }

                // The typed text is trimmed for the comparison, but only the agencia setter
                // receives a trimmed value; the other setters store the text as typed.
                if (!tf_conta.getValor().trim().equals(grupoParcelas.Conta)) {
                    try {
                        venda2Global.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_conta.getValor());
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar conta: %s", ex);
                        setaInformacoesOriginais();
                        tf_conta.requestFocus();
                        return;
                    }
                }

                if (!tf_documento.getValor().trim().equals(grupoParcelas.Documento)) {
                    try {
                        venda2Global.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_documento.getValor());
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("erro ao alterar documento: %s", ex);
                        setaInformacoesOriginais();
                        tf_documento.requestFocus();
                        return;
                    }
                }

                // Failures here and for observacao write the originals back and move focus without
                // showing a message.
                if (!tf_agencia.getValor().trim().equals(grupoParcelas.Agencia)) {
                    try {
                        venda2Global.Set_Agencia_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_agencia.getValor().trim());
                    } catch (Exception ex) {
                        setaInformacoesOriginais();
                        tf_agencia.requestFocus();
                        return;
                    }
                }

                if (!tf_observacao.getValor().trim().equals(grupoParcelas.Observacao)) {
                    try {
                        venda2Global.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, tf_observacao.getValor());
                    } catch (Exception ex) {
                        setaInformacoesOriginais();
                        tf_observacao.requestFocus();
                        return;
                    }
                }

                // Choosing the NENHUMA placeholder overwrites the installment's own Entidade and
                // Nome_Entidade with 0 and NENHUMA, so the comparison below sees no change and no
                // entity setter is called.
                if (cb_entidade.getValue().Codigo == 0) {
                    grupoParcelas.Entidade = 0;
                    grupoParcelas.Nome_Entidade = "NENHUMA";
                }

                // Code and name are set together so the stored name follows the chosen entity.
                if (grupoParcelas.Entidade != cb_entidade.getValue().Codigo) {
                    try {
                        venda2Global.Set_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_entidade.getValue().Codigo);
                        venda2Global.Set_Nome_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, cb_entidade.getValue().Nome);
                    } catch (Exception ex) {
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar entidade. %s", ex);
                        setaInformacoesOriginais();
                        cb_entidade.requestFocus();
                        return;
                    }
                }
            }

            setarValores = true;

            close();
        }
    }

    /**
     * Writes every original field of grupoParcelas back to the sale, undoing whichever setters in
     * confirmar already succeeded. A failure here shows one message and skips the remaining
     * setters.
     */
    private void setaInformacoesOriginais() {
        int numeroAlteracao = grupoParcelas.Numero - 1;
        try {
            venda2Global.Set_Vencimento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Vencimento);
            venda2Global.Set_Valor_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Valor_Parcela);
            venda2Global.Set_Conta_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Conta);
            venda2Global.Set_Documento_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Documento);
            venda2Global.Set_Agencia_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Agencia);
            venda2Global.Set_Observacao_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Observacao);

            venda2Global.Set_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Entidade);
            venda2Global.Set_Nome_Entidade_Parcela_Pagamento(indexPagamento, numeroAlteracao, grupoParcelas.Nome_Entidade);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar vencimento");
        }
    }

    /**
     * Closes without touching the sale, so the caller sees setarValores() as false.
     */
    private void cancelar() {
        setarValores = false;

        close();
    }
}
