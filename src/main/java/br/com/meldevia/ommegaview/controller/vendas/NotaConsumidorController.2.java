package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.CadastroEmpresaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.io.File;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public class NotaConsumidorController extends Controller {

    //<editor-fold defaultstate="collapsed" desc="VARIÁVEIS FXML">
    // BOTÕES
    @FXML
    private MaterialButton btn_dinheiro;
    @FXML
    private MaterialButton btn_pagamento;
    // CAMPOS DE TEXTO
    @FXML
    private TextFieldValor<String> tf_buscaProduto;
    @FXML
    private TextFieldValor<Double> tf_qtde;
    // TABELA
    @FXML
    private TableView<ObjetoTabela> tv_produtos;
    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna1;
    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna2;
    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna3;
    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna4;
    @FXML
    private TableColumn<ObjetoTabela, String> tc_coluna5;
    @FXML
    private TableColumn<ObjetoTabela, Boolean> tc_cancelado;
    // LABEL
    @FXML
    private Label lb_cliente;
    @FXML
    private Label lb_vendedor;
    @FXML
    private Label lb_tab_preco;
    @FXML
    private Label lb_caixaLivre;
    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_despesas;
    @FXML
    private TextFieldValor<Double> tf_percDesconto;
    @FXML
    private TextFieldValor<Double> tf_percDespesas;
    // CONTEXT MENU
    @FXML
    private ContextMenu contextMenuTabPreco;
    //</editor-fold>

    // VARIÁVEIS DE RECALCULO DE TOTAIS
    private String percDescontoAnterior;  // Armazena valor anterior para fazer alteração dos valores de desconto.
    private String descontoAnterior;
    private String percDespesasAnterior;
    private String despesasAnterior;

    //<editor-fold defaultstate="collapsed" desc="VARIÁVEIS SDK">
    private Grupo_Empresa Grupo_Empresa;
    private Classe_Venda Nota = new Classe_Venda(); // Grupo de Classes necessárias para cálculo
    private Classe_Auditoria Auditor = new Classe_Auditoria();
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
    //</editor-fold>

    // VARIÁVEIS PARA NFCE
    private String csc;
    private int cscId;

    public boolean setDadosEmpresa() {
        ControleValor cv = new ControleValor();
        cv.addValue(Mdl_Tables.tempresa, Mdl_Col_tempresa.ccidempresa, Mdl_Col_tempresa.s_tem_tipo_empresa,
                Mdl_Col_tempresa.n_tem_aliquota_simples, Mdl_Col_tempresa.i_tem_tipo_empresa, Mdl_Col_tempresa.s_tem_uf,
                Mdl_Col_tempresa.ccepempresa, Mdl_Col_tempresa.i_tem_insc_municipal, Mdl_Col_tempresa.ccnpjempresa,
                Mdl_Col_tempresa.crazempresa, Mdl_Col_tempresa.cinsempresa, Mdl_Col_tempresa.i_tem_tipo_quebra,
                Mdl_Col_tempresa.i_tem_utiliza_ipi, Mdl_Col_tempresa.i_tem_imposto_emp_pro,
                Mdl_Col_tempresa.n_tem_perc_aprox_impos, Mdl_Col_tempresa.cbaiempresa, 
                Mdl_Col_tempresa.cendempresa, Mdl_Col_tempresa.s_tem_numero_endereco, 
                Mdl_Col_tempresa.s_tem_mensagem_emp_spn,
                Mdl_Col_tempresa.i_tem_configura1, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfonempresa,
                Mdl_Col_tempresa.s_tem_certificado, Mdl_Col_tempresa.s_tem_numero_certificado);
        cv.addValue(Mdl_Tables.tcep, Mdl_Col_tcep.ccodcep, Mdl_Col_tcep.i_tce_codigo_cidade);

        Dao_Select selectEmpresa = new Dao_Select(cv.get(0).getNome());
        // The filter and join use positional column indexes from the addValue lists above:
        // cv.get(0, 19) is ccodempresa and cv.get(0, 5) is ccepempresa, while cv.get(1, 0) is
        // ccodcep. Reordering either column list silently changes which columns are compared.
        selectEmpresa.addWhere(null, cv.get(0, 19), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectEmpresa.addJoin(Tipo_Join.INNER, cv.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{cv.get(0, 5)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{cv.get(1, 0)});
        try {
            // Each row holds one Model per table in the order of this Value array: get(0) is
            // tempresa and get(1) is tcep. The reads below depend on that order.
            List<List<Model>> lista = selectEmpresa.select(new Value[]{cv.get(0), cv.get(1)});
            // Only the first row is read. The INNER join means a company whose CEP has no tcep row
            // returns nothing and takes the "no data" branch.
            if (lista.size() > 0) {
                Grupo_Empresa.Codigo = Globais.getInteger(Glo.COD_EMPR);
                csc = lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_certificado);
                cscId = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.s_tem_numero_certificado);
                // Necessário verificar os tipos certo de nossas categorias de ramos
                switch ((String) lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_tipo_empresa)) {
                    case "C":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "AD":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "I":
                        Grupo_Empresa.Ramo = 1;
                        break;
                    case "IC":
                        Grupo_Empresa.Ramo = 1;
                        break;
                    case "P":
                        Grupo_Empresa.Ramo = 2;
                        break;
                    case "CP":
                        Grupo_Empresa.Ramo = 2;
                        break;
                }
                // Dados Gerais
                Grupo_Empresa.Aliquota_Simples = lista.get(0).get(0).getDouble(Mdl_Col_tempresa.n_tem_aliquota_simples);
                // Codes 0 and 1 both map to Tipo 2, and code 2 maps to Tipo 1. Any other value
                // leaves Tipo unchanged.
                switch (lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_tipo_empresa)) {
                    case 0:
                        Grupo_Empresa.Tipo = 2;
                        break;
                    case 1:
                        Grupo_Empresa.Tipo = 2;
                        break;
                    case 2:
                        Grupo_Empresa.Tipo = 1;
                        break;
                }
                Grupo_Empresa.Razao_Social = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.crazempresa));
                Grupo_Empresa.Endereco = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cendempresa));
                Grupo_Empresa.Numero = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_numero_endereco));
                Grupo_Empresa.Telefone = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cfonempresa));
                Grupo_Empresa.Nome_Municipio = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccidempresa));
                Grupo_Empresa.Bairro = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.cbaiempresa));
                Grupo_Empresa.UF = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_uf));
                Grupo_Empresa.CEP = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccepempresa));
                Grupo_Empresa.Municipio = lista.get(0).get(1).getInteger(Mdl_Col_tcep.i_tce_codigo_cidade);
                Grupo_Empresa.IM = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.i_tem_insc_municipal));
                // IE keeps only its digits, while every other text field only has null replaced by
                // empty.
                Grupo_Empresa.IE = Utilitarios.somenteDigitos(lista.get(0).get(0).get(Mdl_Col_tempresa.cinsempresa));
                Grupo_Empresa.CNPJ = Utilitarios.nullPorVazio(lista.get(0).get(0).get(Mdl_Col_tempresa.ccnpjempresa));
                Grupo_Empresa.Utiliza_Ipi = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_utiliza_ipi) == 1 ? true : false;
                Grupo_Empresa.Usa_imposto_produto = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_imposto_emp_pro) == 1 ? true : false;
                Grupo_Empresa.Perc_aprox_impostos = lista.get(0).get(0).getDouble(Mdl_Col_tempresa.n_tem_perc_aprox_impos);
                Grupo_Empresa.Mensagem_Impressao_Venda = lista.get(0).get(0).get(Mdl_Col_tempresa.s_tem_mensagem_emp_spn);
                Grupo_Empresa.Valida_NT_2015 = lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_configura1);

                // After the company form closes, the method calls itself to reload and re-audit.
                // Answering SIM every time keeps looping until the audit passes or the user
                // answers NAO.
                if (!Auditor.Audita_Empresa(Grupo_Empresa)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Erro ao auditar dados da empresa." + "\nRetorno: " + Auditor.Get_Error_Code()
                            + "\nErro: " + Auditor.Get_Error() + "\nFunçao: " + Auditor.Get_Error_Function());
                    TipoBotao resp = MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja alterar os dados da empresa?", TipoBotao.SIM, TipoBotao.NAO);
                    if (resp == TipoBotao.SIM) {
                        setTela(CadastroEmpresaController.class, getStage(), true).showAndWaitRetorno(Globais.getInteger(Glo.COD_EMPR));
                        return setDadosEmpresa();
                    } else {
                        return false;
                    }
                }
                // Nota only receives the company data after the audit passes. The tipo de quebra
                // is set last, and only if that step succeeds.
                if (!Nota.Set_Dados_Empresa(Grupo_Empresa)) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Erro ao setar dados da empresa." + "\nRetorno: " + Nota.Get_Error_Code()
                            + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                    return false;
                }
                if (Nota.Set_Quebra(lista.get(0).get(0).getInteger(Mdl_Col_tempresa.i_tem_tipo_quebra))) {
                    return true;
                }
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar tipo de quebra." + "\nRetorno: " + Nota.Get_Error_Code()
                        + "\nErro: " + Nota.Get_Error() + "\nFunção: " + Nota.Get_Error_Function());
                return false;
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar empresa."
                        + "\nNenhum dado retornou da busca na tabela tempresa.");
                return false;
            }
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 22,", ex);
            return false;
        }
    }

    @Override
    protected void iniciarTabelas() {
        tc_coluna1.setCellValueFactory(cellData -> _lambda$iniciarTabelas$0(cellData));
        tc_coluna2.setCellValueFactory(cellData -> _lambda$iniciarTabelas$1(cellData));
        tc_coluna3.setCellValueFactory(cellData -> _lambda$iniciarTabelas$2(cellData));
        tc_coluna4.setCellValueFactory(cellData -> _lambda$iniciarTabelas$3(cellData));
        tc_coluna5.setCellValueFactory(cellData -> _lambda$iniciarTabelas$4(cellData));
        tc_cancelado.setCellValueFactory(cellData -> _lambda$iniciarTabelas$5(cellData));
        tc_cancelado.setCellFactory(param -> _lambda$iniciarTabelas$6(param));
        // Nomeia títulos
        tc_coluna1.setText("Item\nQtd.");
        tc_coluna2.setText("Un\n");
        tc_coluna3.setText("Código\nUnitário");
        tc_coluna4.setText("Descrição");
        tc_coluna5.setText("Total\n");
        // Remove classificação na tabela
        tc_coluna1.setSortable(false);
        tc_coluna2.setSortable(false);
        tc_coluna3.setSortable(false);
        tc_coluna4.setSortable(false);
        tc_coluna5.setSortable(false);

        // Seta Css diferenciado na tabela
        tv_produtos.getStylesheets().clear();
        tv_produtos.getStylesheets().add(new File(DirPath.TB_NOTA_CONSUMIDOR.getCaminhoAbsoluto()).toURI().toString());

        // The raw ChangeListener cast lets the old and new values be cast to ObjetoTabela by hand.
        tv_produtos.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue)
                -> _lambda$iniciarTabelas$7(observable, (ObjetoTabela) oldValue, (ObjetoTabela) newValue));

    }

    @Override
    protected void iniciarComponentes() {
        // The parameter decides which of the two buttons gets plain F5 and which gets Alt+F5. Any
        // value other than 0 or 1 keeps the FXML captions.
        if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 0) {
            btn_dinheiro.setText("Dinheiro (Alt+F5)");
            btn_pagamento.setText("Pagamento (F5)");
        } else if (Globais.getInteger(Glo.TECLA_ATALHO_FECHAMENTO_RAPIDO) == 1) {
            btn_dinheiro.setText("Dinheiro (F5)");
            btn_pagamento.setText("Pagto. (Alt+F5)");
        }
        lb_cliente.setOnMouseClicked((MouseEvent event) -> _lambda$iniciarComponentes$8(event));
        lb_vendedor.setOnMouseClicked((MouseEvent event) -> _lambda$iniciarComponentes$9(event));
        lb_tab_preco.setOnMouseClicked((MouseEvent event) -> _lambda$iniciarComponentes$10(event));

        lb_caixaLivre.setStyle("-fx-font-size: 64pt; -fx-text-fill: -cor-normal;");
        lb_caixaLivre.opacityProperty().addListener((ov, oldValue, newValue) -> _lambda$iniciarComponentes$11(ov, oldValue, newValue));
        // This runs after the opacity listener is registered, so the initial contingency state is
        // seen by that listener.
        atualizarLabelContingencia();

        contextMenuTabPreco.setOnAction((ActionEvent event) -> _lambda$iniciarComponentes$12(event));
    }

    @Override
    protected void iniciarTextFields() {
        // Edições
        if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 0) {
            tf_qtde.setFormatacao(Formatacao.VALOR, 3);
        } else if (Globais.getInteger(Glo.i_par_qtd_casas_qtd_venda) == 1) {
            tf_qtde.setFormatacao(Formatacao.VALOR, 4);
        }
        tf_buscaProduto.setValor("");
        // This value of 1.0 is later replaced by 0.0 near the end of the method.
        tf_qtde.setValor(1.0);

        // Ações
        tf_buscaProduto.setAction(() -> {
            // With an empty search field, Enter moves focus to quantity. Text made only of
            // apostrophes is cleared instead of searched. Otherwise the raw text, apostrophes
            // included, goes to passaProduto.
            if (tf_buscaProduto.getText().isEmpty()) {
                tf_qtde.requestFocus();
            } else if (!tf_buscaProduto.getText().replace("'", "").isEmpty()) {
                passaProduto(tf_buscaProduto.getText(), tf_qtde.getText());
            } else {
                tf_buscaProduto.setValor("");
            }
        }
        );
        tf_qtde.setAction(() -> {
            // A zero or negative quantity is reset to 1 before focus returns to the product
            // search.
            if (getValor(tf_qtde) <= 0.00) {
                tf_qtde.setValor(1.0);
            }
            tf_buscaProduto.requestFocus();
        }
        );
        // TextFields
        tf_desconto.focusedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$iniciarTextFields$15(observable, oldValue, newValue));
        percDesconto_teste.addListener((obs, oldValue, newValue) -> _lambda$iniciarTextFields$16(obs, oldValue, newValue));
        tf_percDesconto.focusedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$iniciarTextFields$17(observable, oldValue, newValue));
        tf_despesas.focusedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$iniciarTextFields$18(observable, oldValue, newValue));
        tf_percDespesas.focusedProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$iniciarTextFields$19(observable, oldValue, newValue));

        // These snapshots are taken before the fields are set to 0.0 below, so they hold whatever
        // text the fields had at this point, not the zeroed values.
        percDescontoAnterior = tf_percDesconto.getText();
        descontoAnterior = tf_desconto.getText();
        percDespesasAnterior = tf_percDespesas.getText();
        despesasAnterior = tf_despesas.getText();

        // Parâmetros
        // Bloqueia acesso ao tf_qtde caso a opção i_par_mostra_conclusao esteja marcada
        if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
            tf_qtde.setDisable(true);
        } else {
            tf_qtde.setDisable(false);
        }
        tf_qtde.setFormatacao(Formatacao.VALOR, 3);
        tf_desconto.setFormatacao(Formatacao.VALOR);
        tf_percDesconto.setFormatacao(Formatacao.VALOR);
        tf_despesas.setFormatacao(Formatacao.VALOR);
        tf_percDespesas.setFormatacao(Formatacao.VALOR);

        tf_qtde.setValor(0.0);
        tf_desconto.setValor(0.0);
        tf_percDesconto.setValor(0.0);
        tf_despesas.setValor(0.0);
        tf_percDespesas.setValor(0.0);

    }
}
