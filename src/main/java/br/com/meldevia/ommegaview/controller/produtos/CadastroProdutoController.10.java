package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.classevenda.funcoes.util.Valida;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_indices_tecnicos;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_produtos_kit;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxProduzidoEscalaRelevante;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Validacao;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public class CadastroProdutoController extends Controller implements Cadastravel {

    //xml aba principais
    @FXML private TabPane tabpane;
    @FXML private Tab tab_principais;
    @FXML private TextFieldValor<String> tf_principais_cdesproduto;
    @FXML private ComboBoxValor<String, String> cb_principais_cuniproduto;
    @FXML private TextFieldValor<String> tf_principais_cbarproduto;
    @FXML private TextFieldValor<Integer> tf_principais_clinproduto;
    @FXML private TextFieldValor<Integer> tf_principais_cmarproduto;
    @FXML private TextFieldValor<Integer> tf_principais_cgruporduto;
    @FXML private TextFieldValor<Integer> tf_principais_cdepproduto;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_codigo_cor;
    @FXML private TextFieldValor<Integer> tf_principais_i_apr_codigo_tmat;
    @FXML private TextFieldValor<Integer> tf_principais_ctriproduto;
    @FXML private TextFieldValor<String> tf_principais_i_apr_codigo_cnm;

    @FXML private TextFieldValor<Double> tf_fotografia_venda0_CPVeProduto;
    @FXML private TextFieldValor<Double> tf_forma_preco_venda_CPVeProduto;

    @FXML private TableView<item_OpcGrade> tb_opcGrade;

    //xml aba adicionais
    @FXML private Tab tab_adicionais;
    @FXML private ComboBoxValor<String, String> cb_adicionais_s_apr_escala_relevante;
    @FXML private TextFieldValor<String> tf_adicionais_s_apr_cnpj_relevante;

    /*
     * Objetos para manter os dados do model
     * produto_inicial: Mantem o produto inicial
     * grade_selecionada: Mantem a grade selecionada
     */
    private Model produto_inicial;
    private Model grade_selecionada;
    private List<Model> listaProdutosKit = new ArrayList<>();
    private List<Model> listaIndicesTecnicos = new ArrayList<>();

    private Boolean permiteAbrirManipulacaoNoSalvar = true;

    private boolean verificarCampos() {
        boolean valido = true;
        tabpane.getSelectionModel().select(tab_principais);

        ////////////////////////////////////////principais
        if (tf_principais_i_apr_codigo_cnm.getValor().isEmpty() || tf_principais_i_apr_codigo_cnm.getValor().equals("0")) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, null);
        }
        if (tf_principais_i_apr_codigo_cnm.getValor().equals("99")) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM do produto não pode ser igual a 99.");
        } else if (!validaNCM(tf_principais_i_apr_codigo_cnm.getValor())) {
            valido = false;
            tf_principais_i_apr_codigo_cnm.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, "NCM não cadastrado.");
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cnm, null);
        }
        if (cb_principais_cuniproduto.getValue() == null) {
            valido = false;
            Efeito.validaCampo(cb_principais_cuniproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(cb_principais_cuniproduto, null);
        }
        if (tf_principais_cdesproduto.getValor().isEmpty()) {
            valido = false;
            tf_principais_cdesproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cdesproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cdesproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_linha_cad_produto) == 1 && tf_principais_clinproduto.getValor() <= 0) {
            valido = false;
            tf_principais_clinproduto.requestFocus();
            Efeito.validaCampo(tf_principais_clinproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_clinproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_marca_cad_produto) == 1 && tf_principais_cmarproduto.getValor() <= 0) {
            valido = false;
            tf_principais_cmarproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cmarproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cmarproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_grupo_cad_produto) == 1 && tf_principais_cgruporduto.getValor() <= 0) {
            valido = false;
            tf_principais_cgruporduto.requestFocus();
            Efeito.validaCampo(tf_principais_cgruporduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cgruporduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_depto_cad_produto) == 1 && tf_principais_cdepproduto.getValor() <= 0) {
            valido = false;
            tf_principais_cdepproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cdepproduto, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_cdepproduto, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_cor_cad_produto) == 1 && tf_principais_i_apr_codigo_cor.getValor() <= 0) {
            valido = false;
            tf_principais_i_apr_codigo_cor.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_cor, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_cor, null);
        }
        if (Globais.getInteger(Glo.i_par_exige_material_cad_produto) == 1 && tf_principais_i_apr_codigo_tmat.getValor() <= 0) {
            valido = false;
            tf_principais_i_apr_codigo_tmat.requestFocus();
            Efeito.validaCampo(tf_principais_i_apr_codigo_tmat, TipoMensagem.OBRIGATORIO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_i_apr_codigo_tmat, null);
        }
        if (tf_principais_ctriproduto.getValor() <= 0) {
            valido = false;
            tf_principais_ctriproduto.requestFocus();
            Efeito.validaCampo(tf_principais_ctriproduto, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_principais_ctriproduto, null);
        }
        /*
         * Aba adicionais
         */
        if (tf_adicionais_s_apr_cnpj_relevante.getValor().isEmpty() == false && !Valida.validaCNPJ(tf_adicionais_s_apr_cnpj_relevante.getValor())) {
            valido = false;
            tf_adicionais_s_apr_cnpj_relevante.requestFocus();
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, TipoMensagem.INVALIDO.getMensagem());
        } else {
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, null);
        }
        //////////////////// Validação finais
        /*
        * Valida código de barras
         */
        if (!tf_principais_cbarproduto.vazio() && !Validacao.EAN.valida(tf_principais_cbarproduto.getValor())) {
            valido = false;
            tf_principais_cbarproduto.requestFocus();
            Efeito.validaCampo(tf_principais_cbarproduto, TipoMensagem.INVALIDO.getMensagem());
        }else{
            Efeito.validaCampo(tf_principais_cbarproduto, null);
        }
        /*
        * Valida CNPJ do fabricante para o produzido
         */
        if (cb_adicionais_s_apr_escala_relevante.getValue().equals(ItemComboboxProduzidoEscalaRelevante.NAO)&&!Validacao.CNPJ.valida(tf_adicionais_s_apr_cnpj_relevante.getValor())) {
            valido = false;
            tabpane.getSelectionModel().select(tab_adicionais);
            tf_adicionais_s_apr_cnpj_relevante.requestFocus();
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, TipoMensagem.OBRIGATORIO.getMensagem());
        }else{
            Efeito.validaCampo(tf_adicionais_s_apr_cnpj_relevante, null);
        }

        return valido;
    }

    private void handleProdutosKit() {
        listaProdutosKit = setTela(TabelaProdutosKitController.class, getStage(), Boolean.FALSE).showAndWait(
                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                listaProdutosKit);
        controlarBotoesKitIndiceTecnico();
    }

    private void handleIndicesTecnicos() {
        listaIndicesTecnicos = setTela(TabelaIndicesTecnicosController.class, getStage(), Boolean.FALSE).showAndWait(
                produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto),
                listaIndicesTecnicos);
        controlarBotoesKitIndiceTecnico();
    }

    private void carregarProdutosKit() {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("produtos_kit.i_prk_codigo, produtos_kit.i_prk_codigo_apr, produtos_kit.i_prk_codigo_apr_kit, produtos_kit.n_prk_qtde_baixar, produtos_kit.n_prk_perc_desc_item, ");
        query.append("aprodutos.ccodproduto, aprodutos.cdesproduto ");
        query.append("FROM produtos_kit ");
        query.append("LEFT JOIN aprodutos ON aprodutos.ccodproduto = produtos_kit.i_prk_codigo_apr_kit ");
        query.append("WHERE produtos_kit.i_prk_codigo_apr = ?");

        try (PreparedStatement preparedStatement = Conexao.get(query.toString())) {
            preparedStatement.setObject(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.produtos_kit);
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_produtos_kit.i_prk_codigo,
                            Mdl_Col_produtos_kit.i_prk_codigo_apr,
                            Mdl_Col_produtos_kit.i_prk_codigo_apr_kit,
                            Mdl_Col_produtos_kit.n_prk_qtde_baixar,
                            Mdl_Col_produtos_kit.n_prk_perc_desc_item,
                            Mdl_Col_aprodutos.cdesproduto
                    });
                    model.setColunaEquals(Mdl_Col_produtos_kit.i_prk_codigo);
                    listaProdutosKit.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    private void carregarIndicesTecnicos() {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("indices_tecnicos.i_int_codigo, indices_tecnicos.i_int_codigo_apr, indices_tecnicos.i_int_codigo_apr_baixar, indices_tecnicos.n_int_quantidade, indices_tecnicos.i_int_tipo, ");
        query.append("aprodutos.ccodproduto, aprodutos.cdesproduto ");
        query.append("FROM indices_tecnicos ");
        query.append("LEFT JOIN aprodutos ON aprodutos.ccodproduto = indices_tecnicos.i_int_codigo_apr_baixar ");
        query.append("WHERE indices_tecnicos.i_int_codigo_apr = ?");

        try (PreparedStatement preparedStatement = Conexao.get(query.toString())) {
            preparedStatement.setObject(1, produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
            OmmegaLog.sql(preparedStatement);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    Model model = new Model(Mdl_Tables.indices_tecnicos);
                    model.put(resultSet, new Mdl_Col[]{
                            Mdl_Col_indices_tecnicos.i_int_codigo,
                            Mdl_Col_indices_tecnicos.i_int_codigo_apr,
                            Mdl_Col_indices_tecnicos.i_int_codigo_apr_baixar,
                            Mdl_Col_indices_tecnicos.n_int_quantidade,
                            Mdl_Col_indices_tecnicos.i_int_tipo,
                            Mdl_Col_aprodutos.cdesproduto
                    });
                    model.setColunaEquals(Mdl_Col_indices_tecnicos.i_int_codigo);
                    listaIndicesTecnicos.add(model);
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    public void permiteAbrirManipulacao(boolean permissao) {
        this.permiteAbrirManipulacaoNoSalvar = permissao;
    }

    //handles TbOpcGrade
    private void onTbOpcGradeClick(MouseEvent event) {
        if (event.getClickCount() == 2 && tb_opcGrade.getSelectionModel().getSelectedItem() != null) {
            tb_opcGrade.getSelectionModel().getSelectedItem().setMarcado(!tb_opcGrade.getSelectionModel().getSelectedItem().isMarcado());
            tb_opcGrade.refresh();
        }
    }

    private static ObservableValue marcadoCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((item_OpcGrade) cellData.getValue()).getMarcado());
    }

    private static ObservableValue descricaoOpcGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((item_OpcGrade) cellData.getValue()).getDescricao());
    }

    private void onGradeSelecionadaChanged(ObservableValue observable, Model oldValue, Model newValue) {
        grade_selecionada = newValue;
    }

    private static ObservableValue descricaoGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((Model) cellData.getValue()).get(Mdl_Col_grade.s_gra_descricao));
    }

    private static ObservableValue codigoGradeCellValue(TableColumn.CellDataFeatures cellData) {
        return new SimpleObjectProperty<>(((Model) cellData.getValue()).get(Mdl_Col_grade.i_gra_codigo));
    }

    private void onFormaPrecoFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue == false) {
            tf_forma_preco_venda_CPVeProduto.getOnAction().handle(null);
        }
    }

    private void onFormaPrecoAction(ActionEvent event) {
        tf_fotografia_venda0_CPVeProduto.setValor(tf_forma_preco_venda_CPVeProduto.getValor());
    }

    private void onFotografiaFocusChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (newValue == false) {
            tf_fotografia_venda0_CPVeProduto.getOnAction().handle(null);
        }
    }

    private void onFotografiaAction(ActionEvent event) {
        tf_forma_preco_venda_CPVeProduto.setValor(tf_fotografia_venda0_CPVeProduto.getValor());
    }

    private class item_OpcGrade {

        private final ArrayList<Model> lista = new ArrayList<>();
        private String descricao = "[DESCRICAO]";
        private boolean marcado = false;
        private boolean block = false;

        item_OpcGrade() {}

        public String getMarcado() {
            return isMarcado() ? "X" : "";
        }

        public void setMarcado(boolean marcado) {
            if (!isBlock()) {
                this.marcado = marcado;
            }
        }

        public boolean isMarcado() {
            return marcado;
        }

        public Model get(int index) {
            return lista.get(index);
        }

        public void add(Model opcGrade) {
            lista.add(opcGrade);
            attDescricao();
        }

        public int size() {
            return lista.size();
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public boolean isBlock() {
            return block;
        }

        public void setBlock(boolean block) {
            this.block = block;
        }

        private void attDescricao() {
            descricao = "";
            for (int i = 0; i < lista.size(); i++) {
                if (i == 0) {
                    descricao = lista.get(i).get(Mdl_Col_opc_grade.s_ogr_descricao);
                } else {
                    descricao += "-" + lista.get(i).get(Mdl_Col_opc_grade.s_ogr_descricao);
                }
            }
        }
    }

}
