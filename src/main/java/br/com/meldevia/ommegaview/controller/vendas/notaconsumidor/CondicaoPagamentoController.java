/*
 * Dialog that lists payment conditions, shows the amount to pay and returns the code of the
 * condition the user confirms. showAndWaitRetorno turns the input list into
 * Grupo_Condicao_Pagamento rows, preselects one and blocks, while the table's selection listener
 * keeps condicaoSelecionada in step with the highlighted row. handleContinuar checks that choice
 * and closes through super.close. The overridden close clears the code, so any exit through it
 * returns 0.
 */
package br.com.meldevia.ommegaview.controller.vendas.notaconsumidor;

import br.com.meldevia.classevenda.funcoes.venda.Grupo_Condicao_Pagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.CondicaoPagamento;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.trollcomponent.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

public class CondicaoPagamentoController extends Controller {

    @FXML
    private Label lb_totalPagar;

    @FXML private MaterialButton btn_continuar;
    @FXML private MaterialButton btn_voltar;

    @FXML private TableView<Grupo_Condicao_Pagamento> tb_condicoesPagamentos;
    @FXML private TableColumn<Grupo_Condicao_Pagamento, Integer> tb_condicoesPagamentos_col_codigo;
    @FXML private TableColumn<Grupo_Condicao_Pagamento, String> tb_condicoesPagamentos_col_descricao;

    /**
     * Code returned to the caller; 0 means no condition chosen.
     */
    private int condicaoSelecionada;
    /**
     * Decides whether Tipo 2 conditions may be confirmed in handleContinuar.
     */
    private boolean transacaoValidaFaturamento;
    private List<Grupo_Condicao_Pagamento> condicoes;
    private Grupo_Condicao_Pagamento grupoCondicaoSelecionada;

    @Override
    public void init() {
        setTitulo("Condição Pagamento");

        iniciarComponentesTela();

        addButton(btn_continuar, this::handleContinuar, KeyCode.F5, KeyCode.ENTER);
        addButtonSair(btn_voltar);
    }

    /**
     * Resets the result so that leaving by this path returns 0; handleContinuar bypasses this by
     * calling super.close.
     */
    @Override
    public void close() {
        condicaoSelecionada = 0;

        super.close();
    }

    /**
     * Accepts elements of either Grupo_Condicao_Pagamento or CondicaoPagamento, deciding the type
     * from the first element only. A null or empty list, or one whose first element is neither
     * type, yields an empty table.
     */
    public int showAndWaitRetorno(List<?> condicoes, String valorPagar, int condicaoCarga, boolean transacaoValidaFaturamento) {
        List<Grupo_Condicao_Pagamento> condicoesAux = new ArrayList<>();

        if((condicoes != null) && (condicoes.size() > 0)) {
            if(condicoes.get(0) instanceof Grupo_Condicao_Pagamento) {
                condicoesAux = (List<Grupo_Condicao_Pagamento>) condicoes;
            } else if(condicoes.get(0) instanceof CondicaoPagamento) {
                condicoesAux = transformaCondicaoPagamento((List<CondicaoPagamento>) condicoes);
            }
        }

        return showAndWaitRetornoPrivado(condicoesAux, valorPagar, condicaoCarga, transacaoValidaFaturamento);
    }

    /**
     * Copies each CondicaoPagamento into a Grupo_Condicao_Pagamento, turning Juro into a double
     * and Tipo_Juro and Quebra into their codes. Valor_Entrada_Simulacao is copied only when
     * present and is otherwise left at its default.
     */
    private List<Grupo_Condicao_Pagamento> transformaCondicaoPagamento(List<CondicaoPagamento> condicoes) {
        List<Grupo_Condicao_Pagamento> listaAux = new ArrayList<>();

        for(CondicaoPagamento condicao : condicoes) {
            Grupo_Condicao_Pagamento grupoAux = new Grupo_Condicao_Pagamento();

            grupoAux.Codigo = condicao.Codigo;
            grupoAux.Descricao = condicao.Descricao;
            grupoAux.Tipo = condicao.Tipo;
            grupoAux.Com_Entrada = condicao.Com_Entrada;
            grupoAux.Prestacoes = condicao.Prestacoes;
            grupoAux.Dias_Entre_Prestacoes = condicao.Dias_Entre_Prestacoes;
            grupoAux.Dias_Primeiro_Vencimento = condicao.Dias_Primeiro_Vencimento;
            grupoAux.Juro = condicao.Juro.toDouble();
            grupoAux.Tipo_Juro = condicao.Tipo_Juro.getCodigo();
            grupoAux.Dia_Mes = condicao.Dia_Mes;
            grupoAux.Quebra = condicao.Quebra.getCodigo();
            grupoAux.Data_Primeira = condicao.Data_Primeira;
            grupoAux.Emite_Boleto = condicao.Emite_Boleto;
            grupoAux.Simulacao = condicao.Simulacao;
            if(condicao.Valor_Entrada_Simulacao != null) {
                grupoAux.Valor_Entrada_Simulacao = condicao.Valor_Entrada_Simulacao.toDouble();
            }

            listaAux.add(grupoAux);
        }

        return listaAux;
    }

    private int showAndWaitRetornoPrivado(List<Grupo_Condicao_Pagamento> condicoes, String valorPagar, int condicaoCarga, boolean transacaoValidaFaturamento) {
        tb_condicoesPagamentos.getItems().addAll(condicoes);

        lb_totalPagar.setText(valorPagar);

        this.condicoes = condicoes;
        this.transacaoValidaFaturamento = transacaoValidaFaturamento;

        // A positive condicaoCarga selects the row with that code, e.g. 12 selects the row whose
        // Codigo is 12; if no row matches, none is selected until the user picks one. Otherwise
        // the first row is selected.
        if(condicaoCarga > 0) {
            for (int i = 0; i < tb_condicoesPagamentos.getItems().size(); i++) {
                if(tb_condicoesPagamentos.getItems().get(i).Codigo == condicaoCarga) {
                    tb_condicoesPagamentos.getSelectionModel().select(i);
                    break;
                }
            }
        } else {
            tb_condicoesPagamentos.getSelectionModel().select(0);
        }

        super.showAndWait();

        return condicaoSelecionada;
    }

    private void iniciarComponentesTela() {
        tb_condicoesPagamentos_col_codigo.setCellValueFactory(param -> new SimpleObjectProperty(param.getValue().Codigo));
        tb_condicoesPagamentos_col_descricao.setCellValueFactory(param -> new SimpleObjectProperty(param.getValue().Descricao));

        // A cleared selection gives a null newValue, and the caught NullPointerException sets the
        // code back to 0.
        tb_condicoesPagamentos.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                condicaoSelecionada = newValue.Codigo;
            } catch(NullPointerException e) {
                condicaoSelecionada = 0;
            }
        });

        // A double-click acts like the continue button.
        tb_condicoesPagamentos.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2) {
                handleContinuar();
            }
        });
    }

    /**
     * Looks up the selected code in the list given to showAndWaitRetorno and closes through
     * super.close so the code survives. With no selection a message is shown and the dialog stays
     * open.
     */
    private void handleContinuar() {
        if(condicaoSelecionada != 0) {
            for(Grupo_Condicao_Pagamento pagamento : condicoes) {
                if(pagamento.Codigo == condicaoSelecionada) {
                    grupoCondicaoSelecionada = pagamento;
                    break;
                }
            }

            // A Tipo 2 condition is refused with a message unless transacaoValidaFaturamento is
            // true; the dialog stays open.
            if(grupoCondicaoSelecionada.Tipo == 2 && !transacaoValidaFaturamento) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Transação isenta de pagamento. Condição não pode ser a prazo.");
            } else {
                super.close();
            }
        } else {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma condição de pagamento selecionada.");
        }
    }
}
