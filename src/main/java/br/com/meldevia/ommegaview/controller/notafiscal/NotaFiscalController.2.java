package br.com.meldevia.ommegaview.controller.notafiscal;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import java.io.File;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_cliente;

    @FXML
    private MaterialButton btn_cliente;

    @FXML
    private LabelValor<String> lb_cliente;

    @FXML
    private LabelValor<String> lb_cliente_endereco;

    @FXML
    private LabelValor<String> lb_cliente_numero;

    @FXML
    private LabelValor<String> lb_cliente_cidade;

    @FXML
    private LabelValor<String> lb_cliente_uf;

    @FXML
    private LabelValor<String> lb_cliente_cep;

    @FXML
    private LabelValor<String> lb_cliente_telefone;

    private boolean acaoFinalidade = true;

    @FXML
    private ComboBoxValor<String, FinalidadeOperacao> cb_finalidade;

    @FXML
    private TextFieldValor<Integer> tf_operacao;

    @FXML
    private MaterialButton btn_operacao;

    @FXML
    private LabelValor<String> lb_operacao;

    @FXML
    private TextFieldValor<Integer> tf_emissor;

    @FXML
    private MaterialButton btn_emissor;

    @FXML
    private LabelValor<String> lb_emissor;

    @FXML
    private TextFieldValor<Integer> tf_vendedor;

    @FXML
    private MaterialButton btn_vendedor;

    @FXML
    private LabelValor<String> lb_vendedor;

    @FXML
    private TextFieldValor<Integer> tf_mensagemNota;

    @FXML
    private MaterialButton btn_mensagemNota;

    @FXML
    private LabelValor<String> lb_mensagemNota;

    @FXML
    private LabelValor<String> lb_mensagemAreaTags;

    @FXML
    private TextFieldValor<Integer> tf_mensagemBoleto;

    @FXML
    private MaterialButton btn_mensagemBoleto;

    @FXML
    private LabelValor<String> lb_mensagemBoleto;

    @FXML
    private LabelValor<String> lb_mensagemBoletoTags;

    @FXML
    private CustomDatePicker dp_dataSaida;

    @FXML
    private TextFieldValor<Integer> tf_transportadora;

    @FXML
    private MaterialButton btn_transportadora;

    @FXML
    private LabelValor<String> lb_transportadora;

    @FXML
    private ComboBoxValor<String, Integer> cb_fretePorConta;

    @FXML
    private TextArea ta_observacaoNotaFiscal;

    @FXML
    private TextFieldValor<Integer> tf_parceria;

    @FXML
    private MaterialButton btn_parceria;

    @FXML
    private LabelValor<String> lb_parceria;

    @FXML
    private LabelValor<String> lb_exportacao;

    @FXML
    private TextFieldValor<Integer> tf_evento;

    @FXML
    private MaterialButton btn_evento;

    @FXML
    private LabelValor<String> lb_evento;

    @FXML
    private LabelValor<String> lb_importacao;

    @FXML
    private TextFieldValor<Integer> tf_exportacao;

    @FXML
    private MaterialButton btn_exportacao;

    @FXML
    private TextFieldValor<Integer> tf_importacao;

    @FXML
    private MaterialButton btn_importacao;

    @FXML
    private ComboBoxValor<String, Integer> cb_importacao_viaTransporte;

    @FXML
    private CustomDatePicker dp_dataDi;

    @FXML
    private ComboBoxValor<String, Integer> cb_importacao_formaImportacao;

    @FXML
    private CustomDatePicker dp_dataDesembaraco;

    @FXML
    private TextFieldValor<String> tf_importacao_cnpj;

    @FXML
    private ComboBoxValor<String, String> cb_importacao_uf;

    @FXML
    private CustomTableViewOffline<Item> tb_nfvenda;

    @FXML
    private TableColumn<Item, Integer> tb_nfvenda_coluna01;

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna02;

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna03;

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna04;

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna05;

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna06; //subtotal Produto

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna07; //total Liquido da Venda

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna08; //CST / CSOSN

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna09; //base icms

    @FXML
    private TableColumn<Item, String> tb_nfvenda_coluna10; //total icms

    @FXML
    private LabelValor<Double> lb_subtotal;

    @FXML
    private LabelValor<String> lb_usuario;

    @FXML
    private LabelValor<String> lb_empresa;

    @FXML
    private LabelValor<String> lb_servidor;

    @FXML
    private LabelValor<String> lb_base;

    private Venda2Global Venda;
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0d);
    private FinalidadeOperacao finalidadeOperacaoAnt;

    @Override
    protected void iniciarComponentes() {
        //Data atual
        dp_dataSaida.setValue(DataWrapper.get().dataAtual);

        // Both import dates start empty and disabled; nothing in this method enables them again.
        dp_dataDesembaraco.setValue(null);
        dp_dataDi.setValue(null);
        dp_dataDesembaraco.setDisable(true);
        dp_dataDi.setDisable(true);

        //finalidade da operação
        cb_finalidade.add("CONSUMO", FinalidadeOperacao.CONSUMO);
        cb_finalidade.add("REVENDA", FinalidadeOperacao.REVENDA);

        // Selecting before setAction means this default selection does not go through the action,
        // so Venda is not told about CONSUMO here.
        cb_finalidade.selectFirst();
        // Guarded by acaoFinalidade: selectValue below fires this same action again, so the flag
        // is cleared first to stop the reverted selection from being treated as a new user choice
        // and from showing the warning twice.
        cb_finalidade.setAction(() -> {
            if (acaoFinalidade) {
                // Finalidade is fixed once items have been passed; changing it afterwards is
                // refused and the combo is put back to the last accepted value.
                if (!verificaSeExistemItensPassados()) {
                    try {
                        // The selected ItemCombobox carries the FinalidadeOperacao as its value;
                        // the display text is not used.
                        FinalidadeOperacao finalidadeOperacao = (FinalidadeOperacao) ((ItemCombobox) cb_finalidade.getValue()).getValue();
                        Venda.Set_Finalidade_Operacao(finalidadeOperacao);
                        // Remembered only after Venda accepts the value, so a rejected change can
                        // be undone to the last value that Venda actually holds.
                        finalidadeOperacaoAnt = finalidadeOperacao;
                    } catch (Exception ex) {
                        // Any exception from Venda is shown to the user as a warning and the combo
                        // is reverted; the exception is not rethrown.
                        MensagemConfirmacaoController.criar(getStage())
                                .setIcone(TipoIcone.AVISO)
                                .showAndWait(ex.getMessage());
                        // On the first change finalidadeOperacaoAnt may still be null, since
                        // selectFirst ran before this action was attached and did not record it.
                        cb_finalidade.selectValue(finalidadeOperacaoAnt);
                    }
                } else {
                    acaoFinalidade = false;
                    MensagemConfirmacaoController.criar(getStage())
                            .setIcone(TipoIcone.AVISO)
                            .showAndWait("Finalidade da operação não pode ser alterada após itens serem passados.");
                    cb_finalidade.selectValue(finalidadeOperacaoAnt);
                }
            }
            // The flag is set back to true after every run, including the suppressed one, so only
            // the single re-entrant call caused by a revert is skipped and the next real change is
            // handled normally.
            acaoFinalidade = true;
        });

        //tipo de pagamento (frete por conta)
        cb_fretePorConta.add("Emitente", 0);
        cb_fretePorConta.add("Dest/Rem", 1);
        cb_fretePorConta.add("Terceiros", 2);
        cb_fretePorConta.add("Sem Frete", 9);
        // Selected by code 9 rather than by position, so the default stays "Sem Frete" even if
        // entries are reordered.
        cb_fretePorConta.selectValue(9);
        // Attached after the default selection, so handleTipoFrete is not run for the initial "Sem
        // Frete".
        cb_fretePorConta.setAction(this::handleTipoFrete);// amarra com o método handle ao selecionar item

        /*
            1 – Marítima | 2 – Fluvial | 3 – Lacustre |
            4 – Aérea | 5 – Postal | 6 – Ferroviária |
            7 – Rodoviária | 8 – Conduto / Rede Transmissão |
            9 – Meios Próprios | 10 – Entrada / Saída Ficta.
            11 -  Courier 12 – Handcarry
         */

        cb_importacao_viaTransporte.add("Marítimita", 1);
        cb_importacao_viaTransporte.add("Fluvial", 2);
        cb_importacao_viaTransporte.add("Lacustre", 3);
        cb_importacao_viaTransporte.add("Aérea", 4);
        cb_importacao_viaTransporte.add("Postal", 5);
        cb_importacao_viaTransporte.add("Ferroviária", 6);
        cb_importacao_viaTransporte.add("Rodoviária", 7);
        cb_importacao_viaTransporte.add("Conduto / Rede Transmissão", 8);
        cb_importacao_viaTransporte.add("Meios Próprios", 9);
        cb_importacao_viaTransporte.add("Entrada / Saída Ficta.", 10);
        cb_importacao_viaTransporte.add("Courier", 11);
        cb_importacao_viaTransporte.add("Handcarry", 12);


        cb_importacao_viaTransporte.selectFirst();

        /*
            1 – Importação por conta própria;
            2 – Importação por conta e ordem;
            3 – Importação por encomenda.
         */
        cb_importacao_formaImportacao.add("Por conta Própria", 1);
        cb_importacao_formaImportacao.add("Por Conta e Ordem", 2);
        cb_importacao_formaImportacao.add("Por Encomenda", 3);
        cb_importacao_formaImportacao.selectFirst();

        cb_importacao_uf.setDisable(true);
        // Fills the list with every ItemComboboxUF value; it stays disabled until the import form
        // calls for a third party.
        cb_importacao_uf.getItems().addAll((ItemComboboxUF.values()));
        cb_importacao_uf.selectFirst();

        // Forms 2 and 3 involve another party, so only they enable the CNPJ field and UF combo;
        // form 1 disables both again.
        cb_importacao_formaImportacao.setAction(() -> {
            // getSelectedValue is compared with == against int literals; with an Integer value
            // this unboxes, so a null selection would throw here.
            if (cb_importacao_formaImportacao.getSelectedValue() == 2 || cb_importacao_formaImportacao.getSelectedValue() == 3) {
                tf_importacao_cnpj.setDisable(false);
                cb_importacao_uf.setDisable(false);
            } else {
                tf_importacao_cnpj.setDisable(true);
                cb_importacao_uf.setDisable(true);
            }
        });

        // Disabled after the action is attached, so the CNPJ and UF controls keep their starting
        // state until the form is changed.
        cb_importacao_formaImportacao.setDisable(true);
        cb_importacao_viaTransporte.setDisable(true);

        //Label de somatório de valores e descontos
        lb_subtotal.setValor(0.0d);
        lb_mensagemNota.setValor("");
        lb_mensagemAreaTags.setValor("");
        lb_mensagemBoletoTags.setValor("");
        lb_mensagemBoleto.setValor("");
        lb_cliente_cidade.setValor("");
        lb_cliente_telefone.setValor("");
        lb_cliente_numero.setValor("");
        lb_cliente_cep.setValor("");
        lb_cliente_uf.setValor("");
        lb_cliente_endereco.setValor("");
        ta_observacaoNotaFiscal.setText("");

        //Aqui amarramos os handles/métodos assuntos respectivos Funções onde valida pelo Enter e/ou Busca
        TipoHandle.TRANSPORTADORA.set(this::atualizarTransportadora, this, tf_transportadora, btn_transportadora, lb_transportadora);
        TipoHandle.CLIENTE.set(this::atualizaCliente, this, tf_cliente, btn_cliente, lb_cliente);
        // TipoTela.VENDA limits the operation and emissor lookups to those valid on the sales
        // screen.
        TipoHandle.OPERACAO.set(this::atualizaOperacao, this, tf_operacao, btn_operacao, lb_operacao, TipoTela.VENDA);
        TipoHandle.EMISSOR.set(this::atualizaEmissor, this, tf_emissor, btn_emissor, lb_emissor, TipoTela.VENDA);
        TipoHandle.VENDEDOR.set(this::atualizaVendedor, this, tf_vendedor, btn_vendedor, lb_vendedor);
        // Nota and boleto messages both use MENSAGEM_NOTA; only the widgets differ, so both look
        // up the same kind of record.
        TipoHandle.MENSAGEM_NOTA.set(this, tf_mensagemNota, btn_mensagemNota, lb_mensagemNota);
        TipoHandle.MENSAGEM_NOTA.set(this, tf_mensagemBoleto, btn_mensagemBoleto, lb_mensagemBoleto);

        // These handles get no callback, so a lookup only fills the field and label and does not
        // update Venda.
        TipoHandle.EXPORTACAO.set(this, tf_exportacao, btn_exportacao, lb_exportacao);
        TipoHandle.PARCERIA.set(this, tf_parceria, btn_parceria, lb_parceria);
        TipoHandle.IMPORTACAO.set(this, tf_importacao, btn_importacao, lb_importacao);
        TipoHandle.EVENTO.set(this, tf_evento, btn_evento, lb_evento);

        //observable, valor antigo, valor novo
        percDesconto_teste.addListener((observable, oldValue, newValue) -> _lambda$iniciarComponentes$2(observable, oldValue, newValue));

        // Fills the status bar with the current user, company, server and database.
        Metodos.setInformacoesBarraStatus(lb_usuario, lb_empresa, lb_servidor, lb_base);
    }

    /**
     * Sets up the item grid. Most headers use "\n" to stack two values in one cell, and each value
     * factory must return them in that same order.
     */
    @Override
    protected void iniciarTabelas() {
        tb_nfvenda_coluna01.setCellValueFactory(cellData -> _lambda$iniciarTabelas$3(cellData));
        tb_nfvenda_coluna02.setCellValueFactory(cellData -> _lambda$iniciarTabelas$4(cellData));
        tb_nfvenda_coluna03.setCellValueFactory(cellData -> _lambda$iniciarTabelas$5(cellData));
        tb_nfvenda_coluna04.setCellValueFactory(cellData -> _lambda$iniciarTabelas$6(cellData));
        tb_nfvenda_coluna05.setCellValueFactory(cellData -> _lambda$iniciarTabelas$7(cellData));
        tb_nfvenda_coluna06.setCellValueFactory(cellData -> _lambda$iniciarTabelas$8(cellData));
        tb_nfvenda_coluna07.setCellValueFactory(cellData -> _lambda$iniciarTabelas$9(cellData));
        tb_nfvenda_coluna08.setCellValueFactory(cellData -> _lambda$iniciarTabelas$10(cellData));
        tb_nfvenda_coluna09.setCellValueFactory(cellData -> _lambda$iniciarTabelas$11(cellData));
        tb_nfvenda_coluna10.setCellValueFactory(cellData -> _lambda$iniciarTabelas$12(cellData));
        tb_nfvenda_coluna11.setCellValueFactory(cellData -> _lambda$iniciarTabelas$13(cellData));
        tb_nfvenda_coluna12.setCellValueFactory(cellData -> _lambda$iniciarTabelas$14(cellData));
        tb_nfvenda_coluna13.setCellValueFactory(cellData -> _lambda$iniciarTabelas$15(cellData));
        tb_nfvenda_coluna14.setCellValueFactory(cellData -> _lambda$iniciarTabelas$16(cellData));
        tb_nfvenda_coluna15.setCellValueFactory(cellData -> _lambda$iniciarTabelas$17(cellData));
        tb_nfvenda_coluna16.setCellValueFactory(cellData -> _lambda$iniciarTabelas$18(cellData));
        tb_nfvenda_coluna17.setCellValueFactory(cellData -> _lambda$iniciarTabelas$19(cellData));
        tb_nfvenda_coluna18.setCellValueFactory(cellData -> _lambda$iniciarTabelas$20(cellData));
        tb_nfvenda_coluna19.setCellValueFactory(cellData -> _lambda$iniciarTabelas$21(cellData));
        tb_nfvenda_coluna20.setCellValueFactory(cellData -> _lambda$iniciarTabelas$22(cellData));
        tb_nfvenda_coluna21.setCellValueFactory(cellData -> _lambda$iniciarTabelas$23(cellData));
        tb_nfvenda_coluna22.setCellValueFactory(cellData -> _lambda$iniciarTabelas$24(cellData));
        tb_nfvenda_coluna23.setCellValueFactory(cellData -> _lambda$iniciarTabelas$25(cellData));
        tb_nfvenda_coluna24.setCellValueFactory(cellData -> _lambda$iniciarTabelas$26(cellData));
        tb_nfvenda_coluna25.setCellValueFactory(cellData -> _lambda$iniciarTabelas$27(cellData));

        tb_nfvenda_cancelado.setCellValueFactory(cellData -> _lambda$iniciarTabelas$28(cellData));
        tb_nfvenda_cancelado.setCellFactory(column -> _lambda$iniciarTabelas$29(column));

        // Header and row heights are fixed to fit two lines of text per cell, as the stacked
        // headers need.
        tb_nfvenda.setHeaderHeight(38);

        tb_nfvenda.setRowHeight(36);
        tb_nfvenda_coluna01.setText("N°");
        tb_nfvenda_coluna02.setText("Código\nDescrição");
        tb_nfvenda_coluna03.setText("Qtde.\nValor Unitário");
        tb_nfvenda_coluna04.setText("Desconto\nAcréscimo");
        tb_nfvenda_coluna05.setText("Total Bruto\nCFOP");
        tb_nfvenda_coluna06.setText("Subtotal Item");
        tb_nfvenda_coluna07.setText("Total Líquido Venda");
        tb_nfvenda_coluna08.setText("CST\nCSOSN");
        tb_nfvenda_coluna09.setText("Base ICMS\nAlíq. ICMS");
        tb_nfvenda_coluna10.setText("Valor ICMS");
        tb_nfvenda_coluna11.setText("Base ICMS Simples\nAlíq. ICMS Simples");
        tb_nfvenda_coluna12.setText("Valor ICMS Simples\n");
        tb_nfvenda_coluna13.setText("Base ICMS ST Não Enq.\nAlíq. ICMS ST");
        tb_nfvenda_coluna14.setText("Valor ICMS ST\n");
        tb_nfvenda_coluna15.setText("Base ICMS ST Simples\nAlíq. ICMS ST");
        tb_nfvenda_coluna16.setText("Valor ICMS ST Simples\n");
        tb_nfvenda_coluna17.setText("Alíq. ICMS Fora\nAlíq. ICMS ST Fora");
        tb_nfvenda_coluna18.setText("Alíq. ICMS Fora Simples\nAlíq. ICMS ST Fora Simples");
        tb_nfvenda_coluna19.setText("Base IPI\nAlíq. IPI");
        tb_nfvenda_coluna20.setText("Valor IPI\n");
        tb_nfvenda_coluna21.setText("Base PIS\nAlíq. PIS");
        tb_nfvenda_coluna22.setText("Valor PIS\n");
        tb_nfvenda_coluna23.setText("Base COFINS\nAlíq. COFINS");
        tb_nfvenda_coluna24.setText("Valor COFINS");
        tb_nfvenda_coluna25.setText("Percentual MVA");

        // Sorting is turned off on every column so rows stay in item order, matching the N°
        // column.
        tb_nfvenda_coluna01.setSortable(false);
        tb_nfvenda_coluna02.setSortable(false);
        tb_nfvenda_coluna03.setSortable(false);
        tb_nfvenda_coluna04.setSortable(false);
        tb_nfvenda_coluna05.setSortable(false);
        tb_nfvenda_coluna06.setSortable(false);
        tb_nfvenda_coluna07.setSortable(false);
        tb_nfvenda_coluna08.setSortable(false);
        tb_nfvenda_coluna09.setSortable(false);
        tb_nfvenda_coluna10.setSortable(false);
        tb_nfvenda_coluna11.setSortable(false);
        tb_nfvenda_coluna12.setSortable(false);
        tb_nfvenda_coluna13.setSortable(false);
        tb_nfvenda_coluna14.setSortable(false);
        tb_nfvenda_coluna15.setSortable(false);
        tb_nfvenda_coluna16.setSortable(false);
        tb_nfvenda_coluna17.setSortable(false);
        tb_nfvenda_coluna18.setSortable(false);
        tb_nfvenda_coluna19.setSortable(false);
        tb_nfvenda_coluna20.setSortable(false);
        tb_nfvenda_coluna21.setSortable(false);
        tb_nfvenda_coluna22.setSortable(false);
        tb_nfvenda_coluna23.setSortable(false);
        tb_nfvenda_coluna24.setSortable(false);
        tb_nfvenda_coluna25.setSortable(false);
        tb_nfvenda_cancelado.setSortable(false);

        tb_nfvenda.setAjusteAutomatico();
        // Default stylesheets are cleared before the table's own stylesheet from DirPath is added,
        // so only that file styles this table.
        tb_nfvenda.getStylesheets().clear();
        // The path is turned into a file URI because JavaFX stylesheets are loaded by URL, not by
        // a plain file path.
        tb_nfvenda.getStylesheets().add(new File(DirPath.TB_NOTA_CONSUMIDOR.getCaminhoAbsoluto()).toURI().toString());

        // On each width change the table is pinned to its parent's width by setting min, pref and
        // max together, so the layout cannot stretch or shrink it; this needs the parent to be a
        // Pane.
        tb_nfvenda.setAcaoAlteracaoDeLargura(() -> {
            double larguraTabela = ((Pane) tb_nfvenda.getParent()).getWidth();

            tb_nfvenda.setMinWidth(larguraTabela);
            tb_nfvenda.setPrefWidth(larguraTabela);
            tb_nfvenda.setMaxWidth(larguraTabela);
        });

        tb_nfvenda.setAcaoAlteracaoDeAltura(() -> {
            tb_nfvenda.ajustarTamanhoAlternativo();
        });

        // Registers atualizarTabela as the reload routine for the table rows.
        tb_nfvenda.set(this::atualizarTabela);
    }

}
