/*
 * Drives a JavaFX screen that pages through parent products matching the filter fields, one
 * product per page. For the current product it shows detail fields, a photo, and a table of stock
 * and sold quantities per company for the product and each of its grade items. The filter fields
 * are given a shared action that counts matching parent products with filtroDaoSelect, resets the
 * position to the first one, and lets attPaginacao fetch the product at that position. attLista
 * then rebuilds the table from three reads: all companies, the product with its grade children
 * (selectProduto, which also fills the detail fields through setProduto), and each item's sale
 * history within the date range. paginacao_index and paginacao_size are the shared paging state;
 * the previous and next buttons only move the index and rely on attPaginacao to clamp it.
 */
package br.com.meldevia.ommegaview.controller.produtos;

import br.com.meldevia.mkcode.models.Mdl_Col_ahistorico;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_aromaneio;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.classes.MetodosSql;
import br.com.meldevia.ommegaview.util.produtos.listaprodutosgrade.Mdl_ListaProdutoGrade_Grade;
import br.com.meldevia.ommegaview.util.produtos.listaprodutosgrade.Mdl_ListaProdutoGrade_ItemEmpresaGrade;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTableView;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;

/**
 * Each table row is one company; the columns after Filiais and Est/Ven are one per grade item of
 * the current product, plus a final Total.
 */
public class ListaProdutosGradeController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_filtro_departamento;
    @FXML
    private MaterialButton btn_filtro_departamento;
    @FXML
    private LabelValor<String> lb_filtro_departamento;
    @FXML
    private TextFieldValor<Integer> tf_filtro_codProduto;
    @FXML
    private MaterialButton btn_filtro_codProduto;
    @FXML
    private LabelValor<String> lb_filtro_codProduto;
    @FXML
    private TextFieldValor<Integer> tf_filtro_grupo;
    @FXML
    private MaterialButton btn_filtro_grupo;
    @FXML
    private LabelValor<String> lb_filtro_grupo;
    @FXML
    private TextFieldValor<Integer> tf_filtro_cor;
    @FXML
    private MaterialButton btn_filtro_cor;
    @FXML
    private LabelValor<String> lb_filtro_cor;
    @FXML
    private TextFieldValor<Integer> tf_filtro_linha;
    @FXML
    private MaterialButton btn_filtro_linha;
    @FXML
    private LabelValor<String> lb_filtro_linha;
    @FXML
    private TextFieldValor<Integer> tf_filtro_material;
    @FXML
    private MaterialButton btn_filtro_material;
    @FXML
    private LabelValor<String> lb_filtro_material;
    @FXML
    private TextFieldValor<Integer> tf_filtro_marca;
    @FXML
    private MaterialButton btn_filtro_marca;
    @FXML
    private LabelValor<String> lb_filtro_marca;
    @FXML
    private TextFieldValor<Integer> tf_filtro_estacao;
    @FXML
    private MaterialButton btn_filtro_estacao;
    @FXML
    private LabelValor<String> lb_filtro_estacao;
    @FXML
    private TextFieldValor<String> tf_filtro_referencia;
    @FXML
    private CustomDatePicker dp_filtro_periodoDe;
    @FXML
    private CustomDatePicker dp_filtro_periodoAte;
    @FXML
    private TextFieldValor<String> tf_info_departamento;
    @FXML
    private TextFieldValor<String> tf_info_grupo;
    @FXML
    private TextFieldValor<String> tf_info_linha;
    @FXML
    private TextFieldValor<String> tf_info_marca;
    @FXML
    private TextFieldValor<Double> tf_info_custo;
    @FXML
    private TextFieldValor<Double> tf_info_custoMedio;
    @FXML
    private TextFieldValor<Double> tf_info_custoFabrica;
    @FXML
    private TextFieldValor<Double> tf_info_custoVenda;
    @FXML
    private TextFieldValor<String> tf_info_referencia;
    @FXML
    private TextFieldValor<String> tf_info_produto;
    @FXML
    private TextFieldValor<String> tf_info_cor;
    @FXML
    private TextFieldValor<String> tf_info_ultimaCompra;
    @FXML
    private TextFieldValor<String> tf_info_ultimaVenda;
    @FXML
    private TextFieldValor<String> tf_info_material;
    @FXML
    private TextFieldValor<String> tf_info_estacao;
    @FXML
    private MaterialButton btn_listaRomaneio;
    @FXML
    private TextFieldValor<Integer> tf_codRomaneio;
    @FXML
    private TextFieldValor<String> tf_codBarras;
    @FXML
    private ImageView iv_imagemProduto;
    @FXML
    private CustomTableView<Mdl_ListaProdutoGrade_ItemEmpresaGrade> tb_tabela;
    @FXML
    private MaterialButton btn_lista_anterior;
    @FXML
    private Label lb_paginacao;
    @FXML
    private MaterialButton btn_lista_proximo;
    @FXML
    private MaterialButton btn_transferencia;
    @FXML
    private MaterialButton btn_sair;

    /**
     * One-based position of the displayed product among the matching parent products, or 0 when
     * none match; filtrarPaginacao uses it minus one as the query offset.
     */
    private int paginacao_index = 0;
    /**
     * Number of matching parent products, refreshed by metodoCount; attPaginacao clamps the index
     * against it.
     */
    private int paginacao_size = 0;

    /**
     * Code and description of the product on the current page, both as text, written by
     * filtrarPaginacao.
     */
    private final String[] produto = new String[2];
    /**
     * Shared by the filter fields and date pickers. The count must run before attPaginacao,
     * because the count resets the index to 1 (or 0), which is the position attPaginacao then
     * loads.
     */
    private final AcaoExecutavel executavel = () -> {
        metodoCount();
        attPaginacao();
    };

    @Override
    public void init() {
        setTitulo("Produtos Vendidos por Empresa");
        carregarCodRomaneio();
    }

    @Override
    protected void iniciarBotoes() {
        addButton(btn_listaRomaneio, () -> handleListaRomaneio());
        // F3 and F4 step the page; the handlers don't check bounds themselves, attPaginacao does.
        addButton(btn_lista_anterior, () -> handleAnterior(), KeyCode.F3);
        addButton(btn_lista_proximo, () -> handleProximo(), KeyCode.F4);
        addButton(btn_transferencia, () -> handleTransferencia());
        addButton(btn_sair, () -> close(), KeyCode.F12, KeyCode.ESCAPE);
        // Both buttons get handlers but are hidden here, so they can't be clicked until something
        // shows them.
        btn_transferencia.setVisible(false);
        btn_listaRomaneio.setVisible(false);
    }

    @Override
    protected void iniciarTextFields() {
        tf_info_custoVenda.setFormatacao(Formatacao.REAIS);
        tf_info_custo.setFormatacao(Formatacao.REAIS);
        tf_info_ultimaCompra.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_info_ultimaVenda.setFormatacao(Formatacao.DATA_PARA_DD_MM_AAAA);
        tf_info_custoMedio.setFormatacao(Formatacao.REAIS);
        tf_info_custoFabrica.setFormatacao(Formatacao.REAIS);
        tf_filtro_referencia.setAction(executavel);
        // Filters start at 0 and empty text, which are the values filtroDaoSelect treats as no
        // filter; it unboxes each value and calls isEmpty on the reference, so these fields need a
        // value before any reload.
        limparFiltros();
        limparCampos();
    }

    @Override
    protected void iniciarComponentes() {
        dp_filtro_periodoDe.setAction(executavel);
        dp_filtro_periodoAte.setAction(executavel);

        // The sale-history window defaults to the current month; selectHistorico reads these
        // pickers on every table rebuild.
        dp_filtro_periodoDe.setValue(DataWrapper.getInicioDoMes());
        dp_filtro_periodoAte.setValue(DataWrapper.getFimDoMes());

        TipoHandle.DEPARTAMENTO.set(executavel, this, tf_filtro_departamento, btn_filtro_departamento, lb_filtro_departamento);
        TipoHandle.GRUPO.set(executavel, this, tf_filtro_grupo, btn_filtro_grupo, lb_filtro_grupo);
        TipoHandle.LINHA.set(executavel, this, tf_filtro_linha, btn_filtro_linha, lb_filtro_linha);
        TipoHandle.MARCA.set(executavel, this, tf_filtro_marca, btn_filtro_marca, lb_filtro_marca);
        TipoHandle.COR.set(executavel, this, tf_filtro_cor, btn_filtro_cor, lb_filtro_cor);
        TipoHandle.MATERIAL.set(executavel, this, tf_filtro_material, btn_filtro_material, lb_filtro_material);
        TipoHandle.ESTACAO.set(executavel, this, tf_filtro_estacao, btn_filtro_estacao, lb_filtro_estacao);
        // The product filter differs from the others. It first redraws the table for the parent of
        // the typed code. Then the shared action recounts with that parent as a filter and pages
        // to it, so the table is built twice. Finally the text is selected, ready for the next
        // code.
        TipoHandle.PRODUTO.set(() -> {
            attLista(selectPai(tf_filtro_codProduto.getValor()));
            executavel.executar();
            tf_filtro_codProduto.selectAll();
        }, this, tf_filtro_codProduto, btn_filtro_codProduto, lb_filtro_codProduto);

        // Initial load with the cleared filters and the month range set above.
        executavel.executar();
    }

    /**
     * Resets the detail fields to empty text and zero amounts; the barcode field and the photo are
     * left as they are.
     */
    private void limparCampos() {
        tf_info_produto.setValor("");
        tf_info_referencia.setValor("");
        tf_info_custoVenda.setValor(0D);
        tf_info_custo.setValor(0D);
        tf_info_ultimaCompra.setValor("");
        tf_info_ultimaVenda.setValor("");
        tf_info_custoMedio.setValor(0D);
        tf_info_custoFabrica.setValor(0D);

        tf_info_departamento.setValor("");
        tf_info_grupo.setValor("");
        tf_info_linha.setValor("");
        tf_info_marca.setValor("");
        tf_info_cor.setValor("");
        tf_info_material.setValor("");
        tf_info_estacao.setValor("");
    }

    private void limparFiltros() {
        tf_filtro_departamento.setValor(0);
        tf_filtro_codProduto.setValor(0);
        tf_filtro_grupo.setValor(0);
        tf_filtro_cor.setValor(0);
        tf_filtro_linha.setValor(0);
        tf_filtro_material.setValor(0);
        tf_filtro_marca.setValor(0);
        tf_filtro_estacao.setValor(0);
        tf_filtro_referencia.setValor("");
    }

    private void handleListaRomaneio() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    /**
     * Moves back one page; attPaginacao pulls a value below 1 back up to 1.
     */
    private void handleAnterior() {
        paginacao_index--;
        attPaginacao();
    }

    /**
     * Moves forward one page; attPaginacao pulls a value past paginacao_size back down to it.
     */
    private void handleProximo() {
        paginacao_index++;
        attPaginacao();
    }

    private void handleTransferencia() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.NAO_IMPLEMENTADO);
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Counts matching parent products using the same filters as the paging query, so the size
     * matches the rows filtrarPaginacao can reach. Any non-empty count resets the position to the
     * first product: a count of 12 gives index 1, later shown as "1 de 12". On a NoQueryException
     * the message is shown and the previous size and index stay as they were.
     */
    private void metodoCount() {
        try {
            Dao_Select select_count = new Dao_Select(Mdl_Tables.aprodutos, Tipo_Funcao.COUNT);
            filtroDaoSelect(select_count);

            paginacao_size = Integer.parseInt(select_count.selectFuncao(Mdl_Col_aprodutos.ccodproduto).toString());
            if (paginacao_size > 0) {
                paginacao_index = 1;
            } else {
                paginacao_index = 0;
            }

        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
    }

    /**
     * Clamps the index into 1..size, loads that product, then enables next only below the last
     * page and previous only above the first. With size 5 and index 6 the index becomes 5 and next
     * is disabled. With size 0 the index goes to 1 and then down to 0, both buttons end disabled,
     * and the label reads "0 de 0".
     */
    private void attPaginacao() {
        if (paginacao_index < 1) {
            paginacao_index = 1;
        }
        // Runs after the lower clamp, so an empty result leaves 0 rather than 1.
        if (paginacao_index > paginacao_size) {
            paginacao_index = paginacao_size;
        }

        filtrarPaginacao();
        if (paginacao_index < paginacao_size) {
            btn_lista_proximo.setDisable(false);
        } else {
            btn_lista_proximo.setDisable(true);
        }
        if (paginacao_index > 1) {
            btn_lista_anterior.setDisable(false);
        } else {
            btn_lista_anterior.setDisable(true);
        }

        lb_paginacao.setText(paginacao_index + " de " + paginacao_size);
    }

    /**
     * Puts the highest aromaneio id with no execution date into tf_codRomaneio. Coalesce.get pairs
     * the column with the same fixed date it is compared against, so a row with no execution date
     * compares equal. It orders by id descending with limit 1.
     */
    private void carregarCodRomaneio() {
        try {
            Dao_Select select = new Dao_Select(Mdl_Tables.aromaneio);

            Calendar data = Calendar.getInstance();
            data.set(1, 1, 1);

            select.addWhere(null, Coalesce.get(Mdl_Col_aromaneio.d_aro_data_execucao, data.getTime()), Tipo_Operacao.IGUAL, data.getTime());
            select.addOrderBy(Mdl_Col_aromaneio.i_aro_ide, Tipo_Ordem.ORDEM_DESC);
            select.setLimit(1);

            // An empty result makes get(0) throw IndexOutOfBoundsException, handled below by
            // showing 0 and disabling the transfer button.
            tf_codRomaneio.setValor(select.select(Mdl_Col_aromaneio.i_aro_ide).get(0).getInteger(Mdl_Col_aromaneio.i_aro_ide));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        } catch (IndexOutOfBoundsException ex) {
            tf_codRomaneio.setValor(0);
            btn_transferencia.setDisable(true);
        }
    }

    /**
     * Maps a product code to its parent code. A code whose i_apr_codigo_apr is null, or not above
     * 0, is its own parent. Returns 0 for codes of 0 or less, for codes not found (get(0) throws
     * IndexOutOfBoundsException), and after a NoQueryException, whose message is shown first.
     * Example: grade item 105 with parent 100 gives 100; 100 itself, with no parent, gives 100; an
     * unknown 999 gives 0.
     */
    private int selectPai(int codProduto) {
        if (codProduto > 0) {
            try {
                Dao_Select selectPai = new Dao_Select(Mdl_Tables.aprodutos);
                selectPai.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);
                Model selectProduto = selectPai.select(Mdl_Col_aprodutos.i_apr_codigo_apr).get(0);
                // A null parent returns early, before the second read converts the value to an
                // int.
                if (selectProduto.get(Mdl_Col_aprodutos.i_apr_codigo_apr) == null) {
                    return codProduto;
                }
                selectPai = new Dao_Select(Mdl_Tables.aprodutos);
                selectPai.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);
                // The second query reads the parent code. A parent of 0 means no parent, so the
                // same code is returned.
                int pai = selectPai.select(Mdl_Col_aprodutos.i_apr_codigo_apr).get(0).getInteger(Mdl_Col_aprodutos.i_apr_codigo_apr);
                return pai > 0 ? pai : codProduto;
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            } catch (IndexOutOfBoundsException ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Rebuilds the whole table for the given code, which selectProduto resolves to its parent.
     * Columns and items are cleared first so repeated calls don't stack columns or rows. Rows are
     * the companies in code order; the data columns are the parent and its grade items in code
     * order, followed by Total.
     */
    private void attLista(int codProduto) {
        tb_tabela.getColumns().clear();
        tb_tabela.getItems().clear();

        TableColumn<Mdl_ListaProdutoGrade_ItemEmpresaGrade, String> col_filiais = new TableColumn<>("Filiais");
        // setTabela builds getEmpresa as code then name, so index 1 is the company name.
        col_filiais.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getEmpresa()[1]));
        tb_tabela.getColumns().add(col_filiais);

        TableColumn<Mdl_ListaProdutoGrade_ItemEmpresaGrade, String> col_estVend = new TableColumn<>("Est/Ven");
        col_estVend.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getEstVen()));
        tb_tabela.getColumns().add(col_estVend);

        // These reads must stay in this order: histories are fetched for each entry of
        // list_produtos, index for index.
        Model[] list_empresas = selectAllEmpresa();
        Model[] list_produtos = selectProduto(codProduto);
        Model[][] list_produto_historico = selectProdutoHistorico(list_produtos);

        // With no products the grade stays empty, so setTabela adds no item columns and each
        // company row gets an empty grade list.
        String[][] list_grade = new String[][]{};
        if (list_produtos.length > 0) {
            // One extra row holds the Total column, with code "0". A blank grade description shows
            // as Produto: products 100 (no description), 101 "P" and 102 "M" give columns Produto,
            // P, M, Total.
            list_grade = new String[list_produtos.length + 1][2];
            for (int i = 0; i < list_produtos.length; i++) {
                list_grade[i][0] = list_produtos[i].get(Mdl_Col_aprodutos.ccodproduto);
                list_grade[i][1] = list_produtos[i].get(Mdl_Col_aprodutos.s_apr_descricao_grades);
                list_grade[i][1] = (list_grade[i][1] != null && !list_grade[i][1].isEmpty()) ? list_grade[i][1] : "Produto";
            }
            list_grade[list_produtos.length][0] = "0";
            list_grade[list_produtos.length][1] = "Total";
        }

        // Stock per company and column: entry [i][j] is product j's stock for company i, and the
        // last entry of each row is that company's total.
        String[][] estGrade_empresa_qtdProduto = new String[list_empresas.length][list_produtos.length + 1];

        for (int i = 0; i < list_empresas.length; i++) {
            int total = 0;
            for (int j = 0; j < list_produtos.length; j++) {
                // Company i is matched by its position in the code-ordered list, not by its code:
                // the first company reads cqtde1produto, the second cqtde2produto, and so on.
                // selectProduto fetches only cqtde1 to cqtde20.
                String valor = list_produtos[j].get(Mdl_Col_aprodutos.valueOf("cqtde" + (i + 1) + "produto"));
                // total is an int, so each compound addition is narrowed: quantities 2.5 then 1.7
                // give 0 + 2.5 → 2, then 2 + 1.7 → 3.
                total += Double.parseDouble(valor);
                estGrade_empresa_qtdProduto[i][j] = Formatacao.somenteNumerosDecimais(4, String.valueOf(valor));

                // The total is written once, after the row's last product; with no products the
                // inner loop never runs and the row's single slot stays null.
                if (j == list_produtos.length - 1) {
                    estGrade_empresa_qtdProduto[i][j + 1] = Formatacao.somenteNumerosDecimais(4, String.valueOf(total));
                }
            }
        }

        // Sales per company and column, laid out like the stock matrix, with the company total in
        // the last slot.
        String[][] venGrade_empresa_qtdProduto = new String[list_empresas.length][list_produtos.length + 1];

        for (int i = 0; i < list_empresas.length; i++) {
            int total = 0;
            for (int j = 0; j < list_produtos.length; j++) {
                int valor = 0;
                // Sums the sold quantity of history rows whose company text equals the company's
                // one-based position, so the second company matches cemphistorico "2". valor is
                // also an int, so each addition truncates as the stock total does.
                for (Model historico : list_produto_historico[j]) {
                    if (historico.get(Mdl_Col_ahistorico.cemphistorico).equals(((i + 1) + ""))) {
                        valor += Double.parseDouble(historico.get(Mdl_Col_ahistorico.csaihisotorico));
                    }
                }

                total += valor;
                venGrade_empresa_qtdProduto[i][j] = Formatacao.somenteNumerosDecimais(4, String.valueOf(valor));

                if (j == list_produtos.length - 1) {
                    venGrade_empresa_qtdProduto[i][j + 1] = Formatacao.somenteNumerosDecimais(4, String.valueOf(total));
                    if (venGrade_empresa_qtdProduto[i][j + 1] == null) {
                        venGrade_empresa_qtdProduto[i][j + 1] = "";
                    }
                }
            }
        }

        setTabela(list_empresas, list_grade, estGrade_empresa_qtdProduto, venGrade_empresa_qtdProduto);
    }

    /**
     * Adds the screen's filters to a query on aprodutos. It is shared by the count and the paging
     * query, so both see the same rows. The first condition always limits results to parent
     * products, meaning those whose parent is null or 0. Each filter field left at 0, or an empty
     * reference, adds no condition. The reference goes to LIKE as typed, so any pattern characters
     * come from the user.
     */
    private void filtroDaoSelect(Dao_Select ds) {
        ds.addWhere(Tipo_Condicao.AND, Coalesce.get(Mdl_Col_aprodutos.i_apr_codigo_apr, 0), Tipo_Operacao.IGUAL, 0);
        if ((int) tf_filtro_departamento.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.cdepproduto, Tipo_Operacao.IGUAL, tf_filtro_departamento.getValor());
        }
        if ((int) tf_filtro_grupo.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.cgruporduto, Tipo_Operacao.IGUAL, tf_filtro_grupo.getValor());
        }
        if ((int) tf_filtro_linha.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.clinproduto, Tipo_Operacao.IGUAL, tf_filtro_linha.getValor());
        }
        if ((int) tf_filtro_marca.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.cmarproduto, Tipo_Operacao.IGUAL, tf_filtro_marca.getValor());
        }
        if ((int) tf_filtro_codProduto.getValor() != 0) {
            // A grade item's code finds its parent, the product that is paged.
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, selectPai(tf_filtro_codProduto.getValor()));
        }
        if ((int) tf_filtro_cor.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.i_apr_codigo_cor, Tipo_Operacao.IGUAL, tf_filtro_cor.getValor());
        }
        if ((int) tf_filtro_material.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.i_apr_codigo_tmat, Tipo_Operacao.IGUAL, tf_filtro_material.getValor());
        }
        if ((int) tf_filtro_estacao.getValor() != 0) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.i_apr_codigo_tes, Tipo_Operacao.IGUAL, tf_filtro_estacao.getValor());
        }
        if (!tf_filtro_referencia.getValor().isEmpty()) {
            ds.addWhere(Tipo_Condicao.AND, Mdl_Col_aprodutos.crefporduto, Tipo_Operacao.LIKE, tf_filtro_referencia.getValor());
        }
    }

    /**
     * Fetches the single product at the current position: ordering by code with offset index − 1
     * and limit 1 makes index 3 return the third matching code. An empty result clears the table
     * down to the company rows and empties the detail fields.
     */
    private void filtrarPaginacao() {
        Dao_Select select_produto_paginar = new Dao_Select(Mdl_Tables.aprodutos);
        select_produto_paginar.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);
        filtroDaoSelect(select_produto_paginar);
        select_produto_paginar.setLimit(1);
        select_produto_paginar.setOffset(paginacao_index - 1);

        try {
            Model select = select_produto_paginar.select(
                    Mdl_Col_aprodutos.ccodproduto,
                    Mdl_Col_aprodutos.cdesproduto
            ).get(0);

            // Codes come back as text and are parsed to an int for attLista.
            produto[0] = select.get(Mdl_Col_aprodutos.ccodproduto);
            produto[1] = select.get(Mdl_Col_aprodutos.cdesproduto);

            attLista(Integer.parseInt(produto[0]));
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        } catch (IndexOutOfBoundsException ex) {
            attLista(0);
            limparCampos();
        }
    }

    /**
     * Returns the companies in code order, which decides which cqtde column and which history
     * company number each row reads in attLista. Returns null after showing a NoQueryException.
     */
    private Model[] selectAllEmpresa() {
        try {
            Dao_Select select_empresa = new Dao_Select(Mdl_Tables.tempresa);
            select_empresa.addOrderBy(Mdl_Col_tempresa.ccodempresa, Tipo_Ordem.ORDEM_ASC);

            List<Model> lista = select_empresa.select(Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfanempresa);

            return lista.toArray(new Model[lista.size()]);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return null;
        }
    }

    /**
     * Resolves the code to its parent, fills the detail fields for that parent, and returns the
     * parent row together with every row naming it as parent, in code order. A code that resolves
     * to 0 or less returns an empty array after the fields are cleared.
     */
    private Model[] selectProduto(int codProduto) {
        try {
            codProduto = selectPai(codProduto);
            setProduto(codProduto);
            if (codProduto <= 0) {
                return new Model[0];
            }
            Dao_Select select_produtos = new Dao_Select(Mdl_Tables.aprodutos);
            select_produtos.addOrderBy(Mdl_Col_aprodutos.ccodproduto, Tipo_Ordem.ORDEM_ASC);
            select_produtos.addWhere(null, Mdl_Col_aprodutos.ccodproduto, Tipo_Operacao.IGUAL, codProduto);
            // With the OR, the query returns the parent (matched by its code) and its grade items
            // (matched by their parent column).
            select_produtos.addWhere(Tipo_Condicao.OR, Mdl_Col_aprodutos.i_apr_codigo_apr, Tipo_Operacao.IGUAL, codProduto);

            List<Model> lista = select_produtos.select(Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.s_apr_descricao_grades, Mdl_Col_aprodutos.cqtde1produto,
                    Mdl_Col_aprodutos.cqtde2produto, Mdl_Col_aprodutos.cqtde3produto, Mdl_Col_aprodutos.cqtde4produto, Mdl_Col_aprodutos.cqtde5produto, Mdl_Col_aprodutos.cqtde6produto,
                    Mdl_Col_aprodutos.cqtde7produto, Mdl_Col_aprodutos.cqtde8produto, Mdl_Col_aprodutos.cqtde9produto, Mdl_Col_aprodutos.cqtde10produto, Mdl_Col_aprodutos.cqtde11produto,
                    Mdl_Col_aprodutos.cqtde12produto, Mdl_Col_aprodutos.cqtde13produto, Mdl_Col_aprodutos.cqtde14produto, Mdl_Col_aprodutos.cqtde15produto, Mdl_Col_aprodutos.cqtde16produto,
                    Mdl_Col_aprodutos.cqtde17produto, Mdl_Col_aprodutos.cqtde18produto, Mdl_Col_aprodutos.cqtde19produto, Mdl_Col_aprodutos.cqtde20produto, Mdl_Col_aprodutos.cfotproduto);
            if (lista.size() > 0) {
                // The photo path is read from the first row, the lowest code in the group; when
                // that path is null, the image view is left unchanged.
                String arquivo = lista.get(0).get(Mdl_Col_aprodutos.cfotproduto);
                if (arquivo != null) {
                    File foto = new File(arquivo);
                    Image image = new Image(foto.toURI().toString());
                    iv_imagemProduto.setImage(image);
                }
            }

            return lista.toArray(new Model[lista.size()]);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return null;
        }
    }

    /**
     * Keeps one history array per product, in the same order as list_produtos, so attLista can
     * address it by j.
     */
    private Model[][] selectProdutoHistorico(Model[] list_produtos) {
        List<Model[]> list = new ArrayList<>();
        for (Model list_produto : list_produtos) {
            list.add(selectHistorico(Integer.parseInt(list_produto.get(Mdl_Col_aprodutos.ccodproduto))));
        }
        return list.toArray(new Model[list.size()][]);
    }

    /**
     * Adds one column per grade entry, Total included, and one row per company. Each row's grade
     * list is built in the same order as the columns, so column i shows entry i. The stock and
     * sales strings from attLista are parsed back to doubles here.
     */
    private void setTabela(Model[] list_empresas, String[][] grade, String[][] estGrade_empresa_qtdProduto, String[][] venGrade_empresa_qtdProduto) {
        for (int i = 0; i < grade.length; i++) {
            criarColuna(i, tb_tabela, grade[i][1]);
        }

        for (int j = 0; j < list_empresas.length; j++) {
            List<Mdl_ListaProdutoGrade_Grade> lista_grade = new ArrayList<>();
            for (int i = 0; i < grade.length; i++) {
                lista_grade.add(new Mdl_ListaProdutoGrade_Grade(
                        new String[]{grade[i][0], grade[i][1]},
                        Double.parseDouble(estGrade_empresa_qtdProduto[j][i]),
                        Double.parseDouble(venGrade_empresa_qtdProduto[j][i])
                ));
            }

            tb_tabela.add(new Mdl_ListaProdutoGrade_ItemEmpresaGrade(
                    new String[]{list_empresas[j].get(Mdl_Col_tempresa.ccodempresa), list_empresas[j].get(Mdl_Col_tempresa.cfanempresa)},
                    lista_grade
            )
            );
        }
    }

    /**
     * The lambda captures index, so each column reads a fixed position in every row's grade list;
     * setTabela gives every row one entry per column, so the position exists.
     */
    private void criarColuna(int index, TableView<Mdl_ListaProdutoGrade_ItemEmpresaGrade> tableView, String titulo) {
        TableColumn<Mdl_ListaProdutoGrade_ItemEmpresaGrade, String> col_column = new TableColumn<>(titulo);
        col_column.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getGrade().get(index).getEstVen()));

        tableView.getColumns().add(col_column);
    }

    /**
     * Clears the detail fields, then loads them for a positive code with one joined query. The
     * LEFT JOINs keep the product row when a lookup code has no match, leaving that description
     * null. The last purchase and sale dates are loaded even if the query throws SQLException.
     */
    private void setProduto(int cod_produto) {
        limparCampos();

        if (cod_produto > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ccodproduto,cbarproduto, cdesproduto, crefporduto, cpveproduto, cpcuproduto, n_apr_custo_medio, n_apr_preco_fabrica, ");
            query.append("cdesdepartamento, cdesgrupo, cdeslinha, cdesmarca, s_tco2_descricao, s_tmat_descricao, s_tes_descricao ");
            query.append("FROM aprodutos ");
            query.append("LEFT JOIN tdepartamento ON ccoddepartamento = cdepproduto ");
            query.append("LEFT JOIN tgrupo ON ccodgrupo = cgruporduto ");
            query.append("LEFT JOIN tlinha ON ccodlinha = clinproduto ");
            query.append("LEFT JOIN tmarca ON ccodmarca = cmarproduto ");
            query.append("LEFT JOIN tcor ON i_tco2_codigo = i_apr_codigo_cor ");
            query.append("LEFT JOIN tmaterial ON i_tmat_codigo = i_apr_codigo_tmat ");
            query.append("LEFT JOIN testacao ON i_tes_codigo = i_apr_codigo_tes ");
            // The product code is bound to this placeholder with setInt rather than concatenated
            // into the text.
            query.append("WHERE ccodproduto = ?;");

            try (PreparedStatement preparedStatement = Conexao.get(query)) {
                preparedStatement.setInt(1, cod_produto);

                OmmegaLog.sql(preparedStatement);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    resultSet.next();

                    tf_info_produto.setValor(resultSet.getString("ccodproduto") + " - " + resultSet.getString("cdesproduto"));
                    tf_info_referencia.setValor(resultSet.getString("crefporduto"));
                    tf_info_custoVenda.setValor(resultSet.getDouble("cpveproduto"));
                    tf_info_custo.setValor(resultSet.getDouble("cpcuproduto"));
                    tf_info_custoMedio.setValor(resultSet.getDouble("n_apr_custo_medio"));
                    tf_info_custoFabrica.setValor(resultSet.getDouble("n_apr_preco_fabrica"));

                    tf_info_departamento.setValor(resultSet.getString("cdesdepartamento"));
                    tf_info_grupo.setValor(resultSet.getString("cdesgrupo"));
                    tf_info_linha.setValor(resultSet.getString("cdeslinha"));
                    tf_info_marca.setValor(resultSet.getString("cdesmarca"));
                    tf_info_cor.setValor(resultSet.getString("s_tco2_descricao"));
                    tf_info_material.setValor(resultSet.getString("s_tmat_descricao"));
                    tf_info_estacao.setValor(resultSet.getString("s_tes_descricao"));
                    tf_codBarras.setValor(resultSet.getString("cbarproduto"));
                }
            } catch (SQLException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            }

            tf_info_ultimaCompra.setValor(MetodosSql.getDataUltimaCompra(cod_produto));
            tf_info_ultimaVenda.setValor(MetodosSql.getDataUltimaVenda(cod_produto));
        }
    }

    /**
     * Returns history rows of type S for one product whose emission date lies inside the picker
     * range, both ends included, reading only the company number and quantity that attLista sums.
     * Each picker value is parsed from its text with the yyyy-MM-dd pattern. A parse failure or a
     * query error shows a message and returns null.
     */
    private Model[] selectHistorico(int cod_produto) {
        Dao_Select select_historico = new Dao_Select(Mdl_Tables.ahistorico);
        select_historico.addOrderBy(Mdl_Col_ahistorico.cidehistorico, Tipo_Ordem.ORDEM_ASC);
        select_historico.addWhere(Tipo_Condicao.AND, Mdl_Col_ahistorico.ctiphistorico, Tipo_Operacao.IGUAL, "S");
        select_historico.addWhere(Tipo_Condicao.AND, Mdl_Col_ahistorico.cprohistorico, Tipo_Operacao.IGUAL, cod_produto);

        try {
            Date dataDe = (new SimpleDateFormat("yyyy-MM-dd")).parse(dp_filtro_periodoDe.getValue().toString());

            select_historico.addWhere(Tipo_Condicao.AND, Mdl_Col_ahistorico.cemihistorico, Tipo_Operacao.MAIOR_IGUAL, dataDe);
        } catch (ParseException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return null;
        }
        try {
            Date dataAte = (new SimpleDateFormat("yyyy-MM-dd")).parse(dp_filtro_periodoAte.getValue().toString());
            select_historico.addWhere(Tipo_Condicao.AND, Mdl_Col_ahistorico.cemihistorico, Tipo_Operacao.MENOR_IGUAL, dataAte);
        } catch (ParseException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return null;
        }

        try {
            List<Model> lista = select_historico.select(Mdl_Col_ahistorico.cemphistorico, Mdl_Col_ahistorico.csaihisotorico);

            return lista.toArray(new Model[lista.size()]);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return null;
        }
    }
}
