package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_grade;
import br.com.meldevia.mkcode.models.Mdl_Col_opc_grade;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxImagem;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxTipoComissao;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import javafx.fxml.FXML;
import javafx.scene.control.TableView;

public class CadastroProdutoController extends Controller implements Cadastravel {

    @FXML
    private ComboBoxValor<String, String> cb_principais_cuniproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_clinproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cmarproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cgruporduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_cdepproduto;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_cor;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_tmat;
    @FXML
    private TextFieldValor<Integer> tf_principais_i_apr_codigo_tes;
    @FXML
    private TextFieldValor<Integer> tf_principais_ctriproduto;
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_imagem;
    @FXML
    private ComboBoxValor<String, Integer> cb_fotografia_i_pro_tipo_comissao;
    @FXML
    private TextFieldValor<Double> tf_fotografia_n_pro_perc_comissao;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao0_n_pro_comissaofot;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda0_CPVeProduto;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao1_n_pro_valor_n1;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda1_n_pro_valor_ven1;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao2_n_pro_valor_n2;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda2_n_pro_valor_ven2;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda3_n_pro_valor_ven3;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao4_n_pro_valor_n4;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda4_n_pro_valor_ven4;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao5_n_pro_valor_n5;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda5_n_pro_valor_ven5;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao6_n_pro_valor_n6;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda6_n_pro_valor_ven6;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao7_n_pro_valor_n7;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda7_n_pro_valor_ven7;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao8_n_pro_valor_n8;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda8_n_pro_valor_ven8;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao9_n_pro_valor_n9;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda9_n_pro_valor_ven9;
    @FXML
    private TextFieldValor<Double> tf_fotografia_comissao10_n_pro_valor_n10;
    @FXML
    private TextFieldValor<Double> tf_fotografia_venda10_n_pro_valor_ven10;
    @FXML
    private TableView<Model> tb_grade;
    @FXML
    private TableView<item_OpcGrade> tb_opcGrade;
    @FXML
    private MaterialButton btn_adicionais_garantiaIncluir;
    @FXML
    private MaterialButton btn_adicionais_garantiaAlterar;
    @FXML
    private MaterialButton btn_adicionais_garantiaExcluir;
    @FXML
    private TextFieldValor<String> tf_auditoria_ccadproduto;
    @FXML
    private TextFieldValor<String> tf_auditoria_chocadproduto;
    @FXML
    private TextFieldValor<String> tf_auditoria_copcadproduto;
    @FXML
    private TextFieldValor<String> tf_auditoria_cuscadproduto;
    private Model produto_inicial;
    private boolean unidadeSelecionada = false;

    private void carregarInsert() {
        tf_principais_clinproduto.setValor(0);
        tf_principais_cmarproduto.setValor(0);
        tf_principais_cgruporduto.setValor(0);
        tf_principais_cdepproduto.setValor(0);
        tf_principais_i_apr_codigo_cor.setValor(0);
        tf_principais_i_apr_codigo_tmat.setValor(0);
        tf_principais_i_apr_codigo_tes.setValor(0);
        tf_auditoria_ccadproduto.setValor(Formatacao.DATA_PARA_DD_MM_AAAA.formata(DataWrapper.getDataAtualToString()));
        tf_auditoria_chocadproduto.setValor(Utilitarios.getHoraAtual());
        tf_auditoria_cuscadproduto.setValor(Globais.getString(Glo.USUARIO));
        tf_auditoria_copcadproduto.setValor(Globais.getString(Glo.OPERADOR));
        btn_adicionais_garantiaIncluir.setDisable(true);
        btn_adicionais_garantiaAlterar.setDisable(true);
        btn_adicionais_garantiaExcluir.setDisable(true);
        if (!Globais.getString(Glo.i_par_unidade_cad_produto).isEmpty() && !unidadeSelecionada) {
            for (ItemCombobox<String, String> item : cb_principais_cuniproduto.getItems()) {
                if (((String) item.getValue()).equals(Globais.getString(Glo.i_par_unidade_cad_produto))) {
                    cb_principais_cuniproduto.selectValue((String) item.getValue());
                }
            }
        }
        if (Globais.getInteger(Glo.i_par_trib_padrao) != 0) {
            tf_principais_ctriproduto.setValor(Globais.getInteger(Glo.i_par_trib_padrao));
            tf_principais_ctriproduto.getChamaBanco();
        }
    }

    private void handleTabelaPrecos() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private void handleFormaPreco() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    private ArrayList<Model> select_opcGrades(int cod_grade) {
        try {
            Dao_Select ds = new Dao_Select(Mdl_Tables.opc_grade);
            ds.addOrderBy(Mdl_Col_opc_grade.i_ogr_codigo, Tipo_Ordem.ORDEM_ASC);
            ds.addWhere(null, Mdl_Col_opc_grade.i_ogr_codigo_gra, Tipo_Operacao.IGUAL, cod_grade);
            return (ArrayList<Model>) ds.select();
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private void verificarOpcGrade(int cod_produto) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("s_apr_descricao_grades ");
        query.append("FROM aprodutos ");
        query.append("WHERE (ccodproduto = ? OR i_apr_codigo_apr = ?);");

        ArrayList<String> listaOpcGrades;

        try (PreparedStatement statement = Conexao.get(query)) {
            statement.setObject(1, cod_produto);
            statement.setObject(2, cod_produto);

            OmmegaLog.sql(statement);

            try (ResultSet rs = statement.executeQuery()) {
                listaOpcGrades = new ArrayList<>();
                while (rs.next()) {
                    listaOpcGrades.add(rs.getString("s_apr_descricao_grades"));
                }
            }
        } catch (SQLException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return;
        }

        for (item_OpcGrade opcGrade : tb_opcGrade.getItems()) {
            if (listaOpcGrades.contains(opcGrade.getDescricao())) {
                opcGrade.setMarcado(true);
                opcGrade.setBlock(true);
            }
        }
    }

    // Fills tb_opcGrade with one row per combination of the options of every grade
    private void setOpcGrade() {
        tb_opcGrade.getItems().clear();
        if (!tb_grade.getItems().isEmpty()) {
            int linha = 1;
            ArrayList<ArrayList<Model>> lista = new ArrayList<>();

            for (int i = 0; i < tb_grade.getItems().size(); i++) {
                ArrayList<Model> list = select_opcGrades(tb_grade.getItems().get(i).getInteger(Mdl_Col_grade.i_gra_codigo));

                lista.add(list);
                linha = linha * list.size();
            }

            for (int i = 0; i < linha; i++) {
                tb_opcGrade.getItems().add(new item_OpcGrade());
            }

            int coluna = lista.size();
            int y = 0;
            int qtde = linha;

            for (int c = 0; c < coluna; c++) {
                int x = 0, contx = 0;
                qtde = qtde / lista.get(c).size();
                for (int l = 0; l < linha; l++) {
                    if (qtde == contx) {
                        x++;
                        contx = 0;
                        if (x == lista.get(c).size()) {
                            x = 0;
                        }
                    }
                    tb_opcGrade.getItems().get(l).add(lista.get(y).get(x));

                    contx++;
                }
                y++;
            }

            verificarOpcGrade(produto_inicial.getInteger(Mdl_Col_aprodutos.ccodproduto));
        }
    }

    private int insertProduto(Model produto_final, String produto_pai, String descricao_grade) throws NoQueryException {

        if (descricao_grade != null) {
            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, descricao_grade);
        } else {
            produto_final.put(Mdl_Col_aprodutos.s_apr_descricao_grades, "");
        }

        produto_final.put(Mdl_Col_aprodutos.i_apr_codigo_apr, produto_pai);

        Dao_Insert dao_Insert = new Dao_Insert(Mdl_Tables.aprodutos);
        dao_Insert.setPrimaryKey(Mdl_Col_aprodutos.ccodproduto);
        int cod_produto_inserido = dao_Insert.insert(produto_final);
        return cod_produto_inserido;
    }

    private void insertGradeProduto(String cod_produto, String cod_grade) {
        StringBuilder query = new StringBuilder("INSERT INTO grades_produto (i_grp_codigo, i_grp_codigo_apr, i_grp_codigo_gra)");
        query.append(" SELECT");
        query.append(" nextVal('seque_grades_produto'), ?, ?");

        query.append(" WHERE NOT EXISTS (");
        query.append(" SELECT * FROM grades_produto WHERE i_grp_codigo_apr = ? AND i_grp_codigo_gra = ?");
        query.append(" );");

        try {
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setObject(1, cod_produto, Types.INTEGER);
                statement.setObject(2, cod_grade, Types.INTEGER);
                statement.setObject(3, cod_produto, Types.INTEGER);
                statement.setObject(4, cod_grade, Types.INTEGER);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private void insertOpcGradeProduto(String cod_produto, String cod_opc_grade) {

        StringBuilder query = new StringBuilder("INSERT INTO opc_grade_produto (i_ogp_codigo, i_ogp_codigo_apr, i_ogp_codigo_ogr)");
        query.append(" SELECT");
        query.append(" nextVal('seque_opc_grade_produto'), ?, ?");

        query.append(" WHERE NOT EXISTS (");
        query.append(" SELECT * FROM opc_grade_produto WHERE i_ogp_codigo_apr = ? AND i_ogp_codigo_ogr = ?");
        query.append(" );");

        try {
            try (PreparedStatement statement = Conexao.get(query)) {
                statement.setObject(1, cod_produto, Types.INTEGER);
                statement.setObject(2, cod_opc_grade, Types.INTEGER);
                statement.setObject(3, cod_produto, Types.INTEGER);
                statement.setObject(4, cod_opc_grade, Types.INTEGER);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    private void habilita() {
        if (cb_fotografia_imagem.getValue() == ItemComboboxImagem.NAO) {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(true);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(true);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(true);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(true);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(true);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(true);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(true);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(true);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(true);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(true);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(true);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(true);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(true);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(true);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(true);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(true);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(true);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(true);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(true);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(true);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(true);
            tf_fotografia_n_pro_perc_comissao.setDisable(true);
        } else if (cb_fotografia_i_pro_tipo_comissao.getValue() == ItemComboboxTipoComissao.VALOR) {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(false);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(false);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(false);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(false);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(false);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(false);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(false);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(false);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(false);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(false);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(false);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(false);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(false);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(false);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(false);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(false);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(false);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(false);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(false);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(false);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(false);
            tf_fotografia_n_pro_perc_comissao.setDisable(true);
        } else {
            tf_fotografia_comissao0_n_pro_comissaofot.setDisable(true);
            tf_fotografia_comissao1_n_pro_valor_n1.setDisable(true);
            tf_fotografia_comissao2_n_pro_valor_n2.setDisable(true);
            tf_fotografia_comissao3_n_pro_valor_n3o_valor_n3.setDisable(true);
            tf_fotografia_comissao4_n_pro_valor_n4.setDisable(true);
            tf_fotografia_comissao5_n_pro_valor_n5.setDisable(true);
            tf_fotografia_comissao6_n_pro_valor_n6.setDisable(true);
            tf_fotografia_comissao7_n_pro_valor_n7.setDisable(true);
            tf_fotografia_comissao8_n_pro_valor_n8.setDisable(true);
            tf_fotografia_comissao9_n_pro_valor_n9.setDisable(true);
            tf_fotografia_comissao10_n_pro_valor_n10.setDisable(true);
            tf_fotografia_venda0_CPVeProduto.setDisable(false);
            tf_fotografia_venda1_n_pro_valor_ven1.setDisable(false);
            tf_fotografia_venda2_n_pro_valor_ven2.setDisable(false);
            tf_fotografia_venda3_n_pro_valor_ven3.setDisable(false);
            tf_fotografia_venda4_n_pro_valor_ven4.setDisable(false);
            tf_fotografia_venda5_n_pro_valor_ven5.setDisable(false);
            tf_fotografia_venda6_n_pro_valor_ven6.setDisable(false);
            tf_fotografia_venda7_n_pro_valor_ven7.setDisable(false);
            tf_fotografia_venda8_n_pro_valor_ven8.setDisable(false);
            tf_fotografia_venda9_n_pro_valor_ven9.setDisable(false);
            tf_fotografia_venda10_n_pro_valor_ven10.setDisable(false);
            tf_fotografia_n_pro_perc_comissao.setDisable(false);
        }
    }

}
