/*
 * Controller for the invoice details dialog, which spreads values, taxes, transport and remarks
 * across tabs. A caller fills it through the setters and setaGrupos, then reads the results
 * through the getters once it closes. The freight-type combo drives controlaCamposTipoFrete, which
 * enables or disables the transport fields, zeroes them when there is no freight and fills in a
 * default carrier when freight applies. verificaCadastro adds subtotal, insurance and freight and
 * applies a limit that depends on the client. It guards closing the dialog and editing the freight
 * and insurance values, so setaGrupos must have stored the client before any of these run.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Transportadora;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Volume;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaTransportadoraController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxNotaConsumidorTipoFrete;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class NotaFiscalInformacoesController extends Controller {

    @FXML
    private TextFieldValor<Double> tf_valorSeguro;
    @FXML
    private TextFieldValor<Double> tf_valorFrete;
    @FXML
    private TextFieldValor<Double> tf_valorProds;
    @FXML
    private LabelValor<Double> lb_subtotal;
    @FXML
    private TextFieldValor<Double> tf_baseIcms;
    @FXML
    private TextFieldValor<Double> tf_valorIcms;
    @FXML
    private TextFieldValor<Double> tf_baseIcmsST;
    @FXML
    private TextFieldValor<Double> tf_valorIcmsST;
    @FXML
    private TextFieldValor<Double> tf_valorPis;
    @FXML
    private TextFieldValor<Double> tf_valorCofins;
    @FXML
    private Label lb_dataEmissao;
    @FXML
    private TextFieldValor<Integer> tf_codTransportadora;
    @FXML
    private MaterialButton btn_transportadora;
    @FXML
    private ComboBoxValor<String, String> cb_freteConta;
    @FXML
    private TextFieldValor<Integer> tf_qtdeFrete;
    @FXML
    private TextField tf_especie;
    @FXML
    private TextField tf_marca;
    @FXML
    private TextField tf_numeracao;
    @FXML
    private Label lb_transportadora;
    @FXML
    private TextFieldValor<Double> tf_pesoBruto;
    @FXML
    private TextFieldValor<Double> tf_pesoLiquido;
    @FXML
    private TextArea ta_obsNota;
    @FXML
    private TextArea ta_obsPedido;
    @FXML
    private Label lb_obsPedido;

    @FXML
    private MaterialButton btn_salvar;
    @FXML
    private MaterialButton btn_sair;

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tab_valores;
    @FXML
    private Tab tab_impostos;
    @FXML
    private Tab tab_transporte;
    @FXML
    private Tab tab_adicionais;

    /**
     * Set only in setaGrupos and read by verificaCadastro for the client name; it must be assigned
     * before any validation runs.
     */
    private Grupo_Cliente Grupo_Cliente;
    /**
     * Kept alongside the label because verificaCadastro needs the number, not the formatted text.
     */
    private double subtotal;

    @Override
    public void init() {
        setTitulo("Informações Nota Fiscal");

        limpaValores();
    }

    public void limpaValores() {
        tf_valorSeguro.setValor(0.0);
        tf_valorFrete.setValor(0.0);
        tf_valorProds.setValor(0.0);

        tf_baseIcms.setValor(0.0);
        tf_valorIcms.setValor(0.0);
        tf_baseIcmsST.setValor(0.0);
        tf_valorIcmsST.setValor(0.0);
        tf_valorPis.setValor(0.0);
        tf_valorCofins.setValor(0.0);

        tf_codTransportadora.setValor(0);
        tf_qtdeFrete.setValor(0);
        tf_especie.setText("");
        tf_marca.setText("");
        tf_numeracao.setText("");
        lb_transportadora.setText("");
        // The carrier search stays disabled until controlaCamposTipoFrete enables it for a freight
        // type.
        btn_transportadora.setDisable(true);
        tf_pesoBruto.setValor(0.0);
        tf_pesoLiquido.setValor(0.0);

        ta_obsNota.setText("");
        ta_obsPedido.setText("");

        cb_freteConta.getItems().addAll(ItemComboboxNotaConsumidorTipoFrete.values());
        // SEM_FRETE is the default, matching the disabled carrier button above.
        cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.SEM_FRETE);
    }

    /**
     * Copies volume data and freight value first; controlaCamposTipoFrete then runs last, so for
     * SEM_FRETE it wipes what was just copied, e.g. a volume of 2 units becomes 0 and is disabled.
     */
    public void setaGrupos(Grupo_Volume grupoVolume, Grupo_Cliente grupoCliente, int tipoFrete, double valorFrete, Grupo_Dados_Transportadora grupoDadosTransportadora) {
        tf_pesoLiquido.setValor(grupoVolume.Peso_liquido_Volume);
        tf_pesoBruto.setValor(grupoVolume.Peso_bruto_Volume);
        tf_qtdeFrete.setValor(grupoVolume.Qtde_Volume);
        tf_especie.setText(grupoVolume.Especie_Volume);
        tf_marca.setText(grupoVolume.Marca_Volume);
        tf_numeracao.setText(grupoVolume.Numero_Volume);
        tf_valorFrete.setValor(valorFrete);

        // A client named CONSUMIDOR, in any letter case, gets a locked combo and code 9, which
        // setTipoFrete's default maps to SEM_FRETE.
        if (grupoCliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
            cb_freteConta.setDisable(true);
            setTipoFrete(9);
        } else {
            cb_freteConta.setDisable(false);
            setTipoFrete(tipoFrete);
        }

        tf_codTransportadora.setValor(grupoDadosTransportadora.Codigo_Transportadora);
        lb_transportadora.setText(grupoDadosTransportadora.Razao_Social);

        controlaCamposTipoFrete();
        Grupo_Cliente = grupoCliente;
    }

    /**
     * Three cases: SEM_FRETE disables and zeroes every transport field and the freight value;
     * REMETENTE opens the transport fields but keeps freight at 0 and locked; every other type
     * opens all of them.
     */
    public void controlaCamposTipoFrete() {
        if (cb_freteConta.getValue() == ItemComboboxNotaConsumidorTipoFrete.SEM_FRETE) {
            tf_pesoLiquido.setDisable(true);
            tf_pesoBruto.setDisable(true);
            tf_qtdeFrete.setDisable(true);
            tf_especie.setDisable(true);
            tf_marca.setDisable(true);
            tf_numeracao.setDisable(true);

            tf_pesoLiquido.setValor(0.0);
            tf_pesoBruto.setValor(0.0);
            tf_qtdeFrete.setValor(0);
            tf_especie.setText("");
            tf_marca.setText("");
            tf_numeracao.setText("");

            tf_codTransportadora.setValor(0);
            lb_transportadora.setText("");
            tf_codTransportadora.setDisable(true);
            btn_transportadora.setDisable(true);

            tf_valorFrete.setValor(0.0);
            tf_valorFrete.setDisable(true);
        } else if (cb_freteConta.getValue() == ItemComboboxNotaConsumidorTipoFrete.REMETENTE) {
            tf_pesoLiquido.setDisable(false);
            tf_pesoBruto.setDisable(false);
            tf_qtdeFrete.setDisable(false);
            tf_especie.setDisable(false);
            tf_marca.setDisable(false);
            tf_numeracao.setDisable(false);

            tf_codTransportadora.setDisable(false);
            btn_transportadora.setDisable(false);

            tf_valorFrete.setValor(0.0);
            tf_valorFrete.setDisable(true);
        } else {
            tf_pesoLiquido.setDisable(false);
            tf_pesoBruto.setDisable(false);
            tf_qtdeFrete.setDisable(false);
            tf_especie.setDisable(false);
            tf_marca.setDisable(false);
            tf_numeracao.setDisable(false);

            tf_codTransportadora.setDisable(false);
            btn_transportadora.setDisable(false);

            tf_valorFrete.setDisable(false);
        }

        // When freight applies and no carrier is set, the global TRANSP code is used and
        // getChamaBanco runs the lookup configured in iniciarComponentes for it.
        if (cb_freteConta.getValue() != ItemComboboxNotaConsumidorTipoFrete.SEM_FRETE && tf_codTransportadora.getValor() == 0) {
            tf_codTransportadora.setValor(Globais.getInteger(Glo.TRANSP));
            tf_codTransportadora.getChamaBanco();
        }
    }

    public Double getValorSeguro() {
        return tf_valorSeguro.getValor();
    }

    public Double getValorFrete() {
        return tf_valorFrete.getValor();
    }

    public void setValorFrete(Double valorFrete) {
        tf_valorFrete.setValor(valorFrete);
    }

    public Double getValorProds() {
        return tf_valorProds.getValor();
    }

    public void setValorProds(double valorProds) {
        tf_valorProds.setValor(valorProds);
    }

    public Double getBaseIcms() {
        return tf_baseIcms.getValor();
    }

    public void setBaseIcms(double baseIcms) {
        tf_baseIcms.setValor(baseIcms);
    }

    public Double getValorIcms() {
        return tf_valorIcms.getValor();
    }

    public void setValorIcms(double valorIcms) {
        tf_valorIcms.setValor(valorIcms);
    }

    public Double getBaseIcmsST() {
        return tf_baseIcmsST.getValor();
    }

    public void setBaseIcmsST(double baseIcmsST) {
        tf_baseIcmsST.setValor(baseIcmsST);
    }

    public Double getValorIcmsST() {
        return tf_valorIcmsST.getValor();
    }

    public void setValorIcmsST(double valorIcmsST) {
        tf_valorIcmsST.setValor(valorIcmsST);
    }

    public Double getValorPis() {
        return tf_valorPis.getValor();
    }

    public void setValorPis(double valorPis) {
        tf_valorPis.setValor(valorPis);
    }

    public Double getValorCofins() {
        return tf_valorCofins.getValor();
    }

    public void setValorCofins(double valorCofins) {
        tf_valorCofins.setValor(valorCofins);
    }

    public Integer getCodTransportadora() {
        return tf_codTransportadora.getValor();
    }

    public Double getQtdeFrete() {
        // Multiplying by 1.0 widens the Integer count to Double; getQtdeTransportada returns the
        // same count as an Integer.
        return tf_qtdeFrete.getValor() * 1.0;
    }

    public String getEspecie() {
        return tf_especie.getText();
    }

    public String getMarca() {
        return tf_marca.getText();
    }

    public String getNumeracao() {
        return tf_numeracao.getText();
    }

    public Double getPesoBruto() {
        return tf_pesoBruto.getValor();
    }

    public Double getPesoLiquido() {
        return tf_pesoLiquido.getValor();
    }

    public Integer getQtdeTransportada() {
        return tf_qtdeFrete.getValor();
    }

    public String getObsNota() {
        return ta_obsNota.getText();
    }

    public String getObsPedido() {
        return ta_obsPedido.getText();
    }

    public TextArea getTa_obsPedido() {
        return ta_obsPedido;
    }

    public Label getLb_obsPedido() {
        return lb_obsPedido;
    }

    /**
     * Codes 0 to 4 select a freight type; any other value, such as the 9 used for consumers, falls
     * to SEM_FRETE.
     */
    public void setTipoFrete(int tipoFrete) {
        switch (tipoFrete) {
            case 0:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.REMETENTE);
                break;
            case 1:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.DESTINATARIO);
                break;
            case 2:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.TERCEIROS);
                break;
            case 3:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.PROPRIO_REMETENTE);
                break;
            case 4:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.PROPRIO_DESTINATARIO);
                break;
            default:
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.SEM_FRETE);
        }
    }

    public int getTipoFrete() {
        // Parses the selected item's value string, so every freight option's value must be numeric
        // text.
        return Integer.parseInt(cb_freteConta.getValue().getValue());
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
        lb_subtotal.setValor(subtotal);
    }

    public void setDataEmissao(String data) {
        // The incoming date string is reformatted by Formatacao for display.
        lb_dataEmissao.setText(Formatacao.DATA_PARA_DD_MM_AAAA.formata(data));
    }

    /**
     * Closing through the exit button, F12 or Escape is refused while verificaCadastro reports the
     * total over its limit.
     */
    private void handleVoltar() {
        if (verificaCadastro()) {
            this.getStage().close();
        }
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_sair, () -> {
            handleVoltar();
        }, KeyCode.F12, KeyCode.ESCAPE);

        addButton(btn_transportadora, () -> {
            selecionaTransportadora();
        });
    }

    @Override
    protected void iniciarComponentes() {

        tf_valorSeguro.setFormatacao(Formatacao.VALOR);
        tf_valorFrete.setFormatacao(Formatacao.VALOR);
        tf_valorProds.setFormatacao(Formatacao.VALOR);
        tf_baseIcms.setFormatacao(Formatacao.VALOR);
        tf_valorIcms.setFormatacao(Formatacao.VALOR);
        tf_baseIcmsST.setFormatacao(Formatacao.VALOR);
        tf_valorIcmsST.setFormatacao(Formatacao.VALOR);
        tf_valorPis.setFormatacao(Formatacao.VALOR);
        tf_valorCofins.setFormatacao(Formatacao.VALOR);
        lb_subtotal.setFormatacao(Formatacao.VALOR);

        // Weights are formatted with 4 decimals, unlike the monetary fields.
        tf_pesoBruto.setFormatacao(Formatacao.VALOR, 4);
        tf_pesoLiquido.setFormatacao(Formatacao.VALOR, 4);

        cb_freteConta.setOnAction(event -> {
            controlaCamposTipoFrete();
        });

        // Clearing the carrier code to 0 switches freight to SEM_FRETE and reruns the field
        // control, which also zeroes the volume and freight fields.
        tf_codTransportadora.setAction(() -> {
            if (tf_codTransportadora.getValor() == 0) {
                cb_freteConta.setValue(ItemComboboxNotaConsumidorTipoFrete.SEM_FRETE);
                controlaCamposTipoFrete();
            }
            Efeito.validaCampo(tf_codTransportadora, null);
        });

        // Example for a CONSUMIDOR client: subtotal 9500 plus freight 600 gives 10100, over 10000,
        // so a message is shown and freight goes back to 0 with focus returned.
        tf_valorFrete.setAction(() -> {
            if (!verificaCadastro()) {
                tf_valorFrete.setValor(0.0);
                tf_valorFrete.requestFocus();
            }
        });

        tf_valorSeguro.setAction(() -> {
            if (!verificaCadastro()) {
                tf_valorSeguro.setValor(0.0);
                tf_valorSeguro.requestFocus();
            }
        });

        // Binds the code field to a carrier lookup on the code and name columns, showing the name
        // in lb_transportadora.
        tf_codTransportadora.setChamaBanco(null, lb_transportadora, Mdl_Col_atransportadora.ccodtransportadora, Mdl_Col_atransportadora.cnomtransportadora);
    }

    private boolean verificaCadastro() {
        // The limit check is strict: a CONSUMIDOR total of exactly 10000.00 passes, and other
        // clients may reach 200000.00.
        double valorPrevisto = subtotal + getValorSeguro() + getValorFrete();
        if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
            if (valorPrevisto > 10000) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Para nota fiscal ao consumidor com valor acima de R$ 10.000,00 o cadastro do cliente deve estar completo.\nPor favor, escolha um cliente que não seja consumidor.");
                return false;
            }
        } else {
            if (valorPrevisto > 200000) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 200.000,00.");
                return false;
            }
        }

        return true;
    }

    private void trocaTab(Tab tab) {
        // Selects the tab only when it is not already selected.
        if (!tab.isSelected()) {
            tabPane.getSelectionModel().select(tab);
        }
    }

    private void selecionaTransportadora() {
        // Opens the carrier table and waits for the returned code; only a positive code replaces
        // the current carrier and triggers its lookup.
        int codTransportadora = setTela(TabelaTransportadoraController.class, getStage(), Boolean.valueOf(false)).showAndWaitRetorno();

        if (codTransportadora > 0) {
            tf_codTransportadora.setValor(codTransportadora);
            tf_codTransportadora.getChamaBanco();
        }
    }

}
