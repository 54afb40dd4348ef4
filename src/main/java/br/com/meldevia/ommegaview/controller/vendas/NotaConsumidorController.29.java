package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_asaidas;
import br.com.meldevia.mkcode.models.Mdl_Col_registro_a2_notas;
import br.com.meldevia.mkcode.models.Mdl_Col_usuario_forma_pagto;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegacontroller.core.Aplicacao;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import com.google.gson.Gson;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class NotaConsumidorController extends Controller {
    
    private class Produto{
        public int codigo;
        public double qtdVenda;
        public double qtdPromocao;
        public double valorDesconto;
    }
    
    @FXML private Label lb_tab_preco;
    @FXML private LabelValor<String> lb_contingencia;
    @FXML private Label lb_caixaLivre;
    @FXML private TextFieldValor<Double> tf_desconto;
    @FXML private TextFieldValor<Double> tf_despesas;
    @FXML private TextFieldValor<Double> tf_percDesconto;
    @FXML private TextFieldValor<Double> tf_percDespesas;
    @FXML private ContextMenu contextMenuTabPreco;
    
    private ArrayList<Model> listaTabelaPrecosPermitidas = null;
    
    private ObjetoTabela objetoTabelaSelecionado = null;
    
    private int codigoTabelaPreco = 0;
    
    private String percDescontoAnterior; 
    private String descontoAnterior; 
    
    private String percDespesasAnterior; 
    private String despesasAnterior; 
    private double percDespesas = 0; 
    
    private Classe_Venda Nota = new Classe_Venda(); 
    
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0); 
    
    private enum TipoSelecaoPagamento {
        RAPIDO_A_VISTA,
        RAPIDO_A_PRAZO,
        NORMAL
    }
    
    /**
     * Writes one registro_a2_notas row for a payment of the given sale, always with tipo_documento
     * 3, linked to the sale by its id and dated with the sale's emission date.
     */
    private void insertA2Parte2(Model ASA, String meioPagamento, double valor) throws Exception {
        Model RA2 = new Model(Mdl_Tables.registro_a2_notas);
        
        // The meio-de-pagamento text is cut to its first 25 characters before it is stored, so a
        // 30-character name keeps only characters 0 to 24; shorter values pass through unchanged.
        if (meioPagamento.length() > 25) {
            meioPagamento = meioPagamento.substring(0, 25);
        }
        
        RA2.put(Mdl_Col_registro_a2_notas.s_ra2_meiopagto, meioPagamento);
        RA2.put(Mdl_Col_registro_a2_notas.i_ra2_tipo_documento, 3);
        RA2.put(Mdl_Col_registro_a2_notas.n_ra2_valor_documento, valor);
        RA2.put(Mdl_Col_registro_a2_notas.i_ra2_codigo_asa, ASA.get(Mdl_Col_asaidas.cidesaidas));
        RA2.put(Mdl_Col_registro_a2_notas.d_ra2_data_movimento, ASA.get(Mdl_Col_asaidas.cemisaidas));
        
        Dao_Insert insert = new Dao_Insert(Mdl_Tables.registro_a2_notas);
        
        // The primary key column is handed to the insert so the row's i_ra2_codigo is assigned
        // there rather than put into RA2 here.
        insert.setPrimaryKey(Mdl_Col_registro_a2_notas.i_ra2_codigo);
        
        insert.insert(RA2);
    }
    
    private void atualizarLabelContingencia() {
        // Contingency status is only queried when software NFe setting is 2 and the application is
        // not DEVOK_MEI; otherwise the label keeps whatever value it already had.
        if(Globais.getInteger(Glo.i_tem_software_nfe) == 2 && !Aplicacao.getAplicacao().equals(Aplicacao.DEVOK_MEI)) {
            // The integrator returns JSON whose emContingencia field decides the label text; a
            // missing field reads as false and shows "NFC-e online".
            Contingencia contingencia = new Gson().fromJson(SefazIntegradorOmmega.emContingencia(), Contingencia.class);
            
            lb_contingencia.setValor(contingencia.emContingencia ? "NFC-e em Contingência" : "NFC-e online");
        }
    }
    
    private static void consumirEvento(WindowEvent event) {
        event.consume();
    }

    private Timeline caixaLivreAnimacao;
    private void onCaixaLivreVisivelChanged(ObservableValue ov, Boolean oldValue, Boolean newValue) {
        // A zero width means the label has not been laid out yet, so no fade is started.
        if(lb_caixaLivre.getWidth() == 0) {
            return;
        }
        
        // Showing resumes the looping animation and fades opacity up to 1 over one second; hiding
        // fades to 0 first and pauses the animation only when the fade ends, so the label does not
        // freeze mid-fade.
        if(newValue) {
            caixaLivreAnimacao.play();
            new Timeline(new KeyFrame(Duration.seconds(1),
                    new KeyValue(lb_caixaLivre.opacityProperty(), 1.0))).playFromStart();
        } else {
            Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1),
                    new KeyValue(lb_caixaLivre.opacityProperty(), 0.0)));
            timeline.setOnFinished(event -> pausarAnimacaoCaixaLivre((ActionEvent) event));
            timeline.playFromStart();
        }
    }

    private void pausarAnimacaoCaixaLivre(ActionEvent event) {
        caixaLivreAnimacao.pause();
    }

    private void onPercDespesasFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // On focus gain the current text is remembered; on focus loss the recalculation runs only
        // if the text changed, so tabbing through the field does not recompute.
        if(newValue) {
            percDespesasAnterior = tf_percDespesas.getText();
        } else if(!tf_percDespesas.getText().equals(percDespesasAnterior)) {
            percDespesasAnterior = tf_percDespesas.getText();
            // parseDouble throws on text that is not a plain number, such as an empty field or a
            // comma decimal.
            percDespesas = Double.parseDouble(tf_percDespesas.getText());
            percDespesas();
        }
    }

    private void onDespesasFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            despesasAnterior = tf_despesas.getText();
        } else if(!tf_despesas.getText().equals(despesasAnterior)) {
            despesasAnterior = tf_despesas.getText();
            valorDespesas();
        }
    }

    private void onPercDescontoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            percDescontoAnterior = tf_percDesconto.getText();
        } else if(!tf_percDesconto.getText().equals(percDescontoAnterior)) {
            percDescontoAnterior = tf_percDesconto.getText();
            // Setting the property fires onPercDescontoValorChanged, which rewrites the field with
            // two decimals, before percDesconto() runs.
            percDesconto_teste.setValue(Double.parseDouble(tf_percDesconto.getText()));
            percDesconto();
        }
    }

    
    /**
     * Keeps the percentage field in step with percDesconto_teste, always formatted to 2 decimal
     * places.
     */
    private void onPercDescontoValorChanged(ObservableValue obs, Number oldValue, Number newValue) {
        tf_percDesconto.setText(Formatacao.VALOR.formata(2,percDesconto_teste.getValue()));
    }

    private void onDescontoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if(newValue) {
            descontoAnterior = tf_desconto.getText();
        } else if(!tf_desconto.getText().equals(descontoAnterior)) {
            descontoAnterior = tf_desconto.getText();
            valorDesconto();
        }
    }

    private void onTabelaPrecoSelecionada(ActionEvent event) {
        String tabelaSelecionada = ((MenuItem) event.getTarget()).getText();
        
        // A menu item with empty text is ignored and leaves the current table and label untouched.
        if(tabelaSelecionada.isEmpty()) {
            return;
        }
        
        lb_tab_preco.setText(tabelaSelecionada);
        
        int codigoTabelaAnterior = codigoTabelaPreco;
        
        // The chosen table is matched by its display text; if no entry matches, codigoTabelaPreco
        // stays as before and no repricing happens.
        for(Model registro : listaTabelaPrecosPermitidas) {
            if(tabelaSelecionada.equals(registro.get(Mdl_Col_Alteracao.alterado))) {
                codigoTabelaPreco = registro.getInteger(Mdl_Col_usuario_forma_pagto.i_ufp_codigo_tab_apr);
                
                break;
            }
        }
        
        // Items are repriced only when the table code really changes, and the old code is passed
        // so prices can be converted from it.
        if(codigoTabelaAnterior != codigoTabelaPreco) {
            trocaTabelaPreco(Nota.Get_Itens_Queue(), codigoTabelaAnterior);
        }
    }

    /**
     * One sale line as shown in the item table; all fields are fixed at creation except the
     * cancelled flag.
     */
    public class Item {
        private final int numeroItem;
        
        private final String codigo;
        
        private final String descricao;
        
        private final double quantidade;
        
        private final String unidade;
        
        private final double unitario;
        
        private final String tributacao;
        
        private final double valorTotal;
        
        private boolean cancelado;

        public Item(int numeroItem, String codigo, String descricao, double quantidade, String unidade,
                double unitario, String tributacao, double valorTotal) {
            this.numeroItem = numeroItem;
            this.codigo = codigo;
            this.descricao = descricao;
            this.quantidade = quantidade;
            this.unidade = unidade;
            this.unitario = unitario;
            this.tributacao = tributacao;
            this.valorTotal = valorTotal;
            this.cancelado = false;
        }

        public int getNumeroItem() {
            return numeroItem;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getDescricao() {
            return descricao;
        }

        public double getQuantidade() {
            return quantidade;
        }

        public String getUnidade() {
            return unidade;
        }

        public double getUnitario() {
            return unitario;
        }

        public String getTributacao() {
            return tributacao;
        }

        public double getValorTotal() {
            return valorTotal;
        }

        public boolean isCancelado() {
            return cancelado;
        }

        public void setCancelado(boolean cancelado) {
            this.cancelado = cancelado;
        }
    }
    
    private void onCaixaLivreValorChanged(ObservableValue ov, Number oldValue, Number newValue) {
        // The label is hidden whenever the value reaches 0 and shown only on the step from 0 to a
        // non-zero value, so changes between two non-zero values leave visibility alone.
        if(newValue.doubleValue() == 0) {
            lb_caixaLivre.setVisible(false);
        } else if(oldValue.doubleValue() == 0) {
            lb_caixaLivre.setVisible(true);
        }
    }
    
    /**
     * Target for Gson when reading the integrator's contingency JSON; the field name must match
     * the JSON key.
     */
    private static class Contingencia {
        protected boolean emContingencia;
    }

    private void mostrarMenuTabPreco(MouseEvent event) {
        contextMenuTabPreco.show(lb_tab_preco, event.getScreenX(), event.getScreenY());
    }
    
    private void onF7Clicked(MouseEvent event) {
        handleFuncaoF7();
    }
    
    private void onSelecionaClienteClicked(MouseEvent event) {
        selecionaCliente();
    }
    
    private void onObjetoTabelaChanged(ObservableValue observable, ObjetoTabela oldValue, ObjetoTabela newValue) {
        objetoTabelaSelecionado = newValue;
    }
    
    /**
     * The row turns red when the cell's Boolean is true and loses its style when false or empty,
     * so reused rows do not keep an old colour.
     */
    private TableCell criarCelulaTabela(TableColumn param) {
        return new TableCell<ObjetoTabela, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells show the text "false".
                setText(empty ? "false" : "" + getItem());
                if (!isEmpty()) {
                    if (item) {
                        this.getTableRow().setStyle("-fx-background-color:#E95050;");
                    } else {
                        this.getTableRow().setStyle("");
                    }
                } else {
                    this.getTableRow().setStyle("");
                }
            }
        };
    }
    
    /**
     * Cell values are wrapped in new SimpleObjectProperty instances, so the table shows a snapshot
     * and does not follow later changes to the row object.
     */
    private static ObservableValue canceladoValor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getProduto().isCancelado());
    }
    
    private static ObservableValue coluna5Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna5());
    }
    
    private static ObservableValue coluna4Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna4());
    }
    
    private static ObservableValue coluna3Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna3());
    }
    
    private static ObservableValue coluna2Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna2());
    }
    
    private static ObservableValue coluna1Valor(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty(
                ((ObjetoTabela)cellData.getValue()).getColuna1());
    }

    /**
     * Row object for the item table: five display columns plus the Item it stands for, which
     * drives the cancelled column.
     */
    private class ObjetoTabela {
        private final Item produto;
        private String coluna1;
        private String coluna2;
        private String coluna3;
        private String coluna4;
        private String coluna5;
        
        public ObjetoTabela(String coluna1, String coluna2, String coluna3, String coluna4, String coluna5, Item produto) {
            this.coluna1 = coluna1;
            this.coluna2 = coluna2;
            this.coluna3 = coluna3;
            this.coluna4 = coluna4;
            this.coluna5 = coluna5;
            this.produto = produto;
        }

        public String getColuna1() {
            return coluna1;
        }

        public void setColuna1(String coluna1) {
            this.coluna1 = coluna1;
        }

        public String getColuna2() {
            return coluna2;
        }

        public void setColuna2(String coluna2) {
            this.coluna2 = coluna2;
        }

        public String getColuna3() {
            return coluna3;
        }

        public void setColuna3(String coluna3) {
            this.coluna3 = coluna3;
        }

        public String getColuna4() {
            return coluna4;
        }

        public void setColuna4(String coluna4) {
            this.coluna4 = coluna4;
        }

        public String getColuna5() {
            return coluna5;
        }

        public void setColuna5(String coluna5) {
            this.coluna5 = coluna5;
        }

        public Item getProduto() {
            return produto;
        }
    }
}
