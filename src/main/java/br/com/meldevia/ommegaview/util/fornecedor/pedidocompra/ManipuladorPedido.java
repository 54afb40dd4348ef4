/*
 * Loads, holds and saves a purchase order: the header row of apedcompra is kept in this Model
 * itself, while its items (grade parents with their children, or stand-alone items), each item's
 * distribution across companies and the order's duplicatas sit in observable lists a JavaFX view
 * can bind to. carregarPedido fills everything for one order id in a fixed order and then
 * recomputes the two totals. Callers edit the lists, call excluirItem and atualizarValores, set
 * the payment date and finally call salvarDuplicatas, which replaces the stored duplicatas. Every
 * caught database exception is rethrown as a RuntimeException.
 */
package br.com.meldevia.ommegaview.util.fornecedor.pedidocompra;

import br.com.meldevia.mkcode.models.Mdl_Col_apdupcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_apedcompra;
import br.com.meldevia.mkcode.models.Mdl_Col_aphiscompra;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_distrib_ped_compra;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Delete;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ManipuladorPedido extends Model {

    /**
     * Top-level items only: grade parents and stand-alone items. Grade children live inside their
     * parent's getListaFilhos, not here.
     */
    private final Property<ObservableList<ItemPedido>> propertyListaItens = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Removed items that already had a stored row (i_aph_ide not 0), filled only by excluirItem.
     */
    private final ObservableList<ItemPedido> listaItensExcluidos = FXCollections.observableArrayList();

    private final Property<ObservableList<DuplicataPedido>> propertyDuplicatas = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Sum of getValorTotal over the top-level items. It changes only when atualizarValores runs,
     * not when the list changes.
     */
    private final DoubleProperty propertyValorBruto = new SimpleDoubleProperty(0);

    /**
     * Sum of the duplicatas' values, recomputed by atualizarValores.
     */
    private final DoubleProperty propertyvalorTotalDuplicatas = new SimpleDoubleProperty(0);

    /**
     * Due date used only for the single duplicata salvarDuplicatas writes when the note type is
     * "V". It stays null until setDataPagamento is called.
     */
    private LocalDate dataPagamento;

    public ManipuladorPedido() {
        // Binds this model's column values to the apedcompra header table.
        super(Mdl_Tables.apedcompra);
    }

    public ObservableList<ItemPedido> getListaItens() {
        return propertyListaItens.getValue();
    }

    public ObservableList<ItemPedido> getListaItensExcluidos() {
        return listaItensExcluidos;
    }

    /**
     * Appends to the top-level list, so it suits parents and stand-alone items; a grade child
     * added here would not be grouped under its parent.
     */
    public void add(ItemPedido itensPedido) {
        getListaItens().add(itensPedido);
    }

    public Property<ObservableList<ItemPedido>> listaItensProperty() {
        return propertyListaItens;
    }

    public void carregarPedido(int ide_pedido) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("i_ape_cod_ide, ");
        query.append("s_ape_tipo_nota, ");
        query.append("i_ape_cod_fornecedor, ");
        query.append("d_ape_emissao, ");
        query.append("d_ape_previsao, ");
        query.append("s_ape_num_pedido, ");
        query.append("n_ape_valor, ");
        query.append("n_ape_valor_frete, ");
        query.append("n_ape_valor_desconto, ");
        query.append("n_ape_valor_entrada, ");
        query.append("i_ape_tranportadora, ");
        query.append("i_ape_empresa, ");
        query.append("s_ape_status_pedido, ");
        query.append("d_ape_data_cadastro, ");
        query.append("t_ape_hora_cadastro, ");
        query.append("i_ape_usuario_cadastro, ");
        query.append("s_ape_observacao, ");
        query.append("s_ape_num_pedido_fornecedor ");
        query.append("FROM apedcompra ");
        query.append("WHERE i_ape_cod_ide = ?");
        query.append(";");

        try {
            // The connection must be opened before getConnection is used; a failure to connect
            // stops the whole load.
            Conexao.conectar();
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex);
        }

        try (PreparedStatement preparedStatement = Conexao.getConnection()
                .prepareStatement(query.toString())) {
            preparedStatement.setInt(1, ide_pedido);

            // Logs the prepared statement with its bound id before it runs.
            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Only the first returned row is read into this model.
                if (resultSet.next()) {
                    put(resultSet,
                            Mdl_Col_apedcompra.i_ape_cod_ide,
                            Mdl_Col_apedcompra.s_ape_tipo_nota,
                            Mdl_Col_apedcompra.i_ape_cod_fornecedor,
                            Mdl_Col_apedcompra.d_ape_emissao,
                            Mdl_Col_apedcompra.d_ape_previsao,
                            Mdl_Col_apedcompra.s_ape_num_pedido,
                            Mdl_Col_apedcompra.n_ape_valor,
                            Mdl_Col_apedcompra.n_ape_valor_frete,
                            Mdl_Col_apedcompra.n_ape_valor_desconto,
                            Mdl_Col_apedcompra.n_ape_valor_entrada,
                            Mdl_Col_apedcompra.i_ape_tranportadora,
                            Mdl_Col_apedcompra.i_ape_empresa,
                            Mdl_Col_apedcompra.s_ape_status_pedido,
                            Mdl_Col_apedcompra.d_ape_data_cadastro,
                            Mdl_Col_apedcompra.t_ape_hora_cadastro,
                            Mdl_Col_apedcompra.i_ape_usuario_cadastro,
                            Mdl_Col_apedcompra.s_ape_observacao,
                            Mdl_Col_apedcompra.s_ape_num_pedido_fornecedor);
                } else {
                    // No stored order with this id: the header gets only the current company code,
                    // so a new order starts bound to the logged-in company while the other columns
                    // stay unset.
                    put(Mdl_Col_apedcompra.i_ape_empresa, Globais.getInteger(Glo.COD_EMPR));
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // Order matters here. Items must exist before their distribution rows are attached, and
        // atualizarValores runs after the duplicatas are loaded so their total matches the list.
        carregarItensPedido(ide_pedido);
        carregarDistribuicao();
        carregarDuplicatasPedido(ide_pedido);
        atualizarValores();
    }

    /**
     * A stored removed item is remembered so the caller can delete its stored row when saving; an
     * item never saved has no row to delete.
     */
    public void excluirItem(ItemPedido item) {
        // The item itself: an item of equal values may hold other distributions.
        getListaItens().removeIf(i -> i == item);
        // An id of 0 marks an item that was never stored, so it is simply dropped.
        if (item.getInteger(Mdl_Col_aphiscompra.i_aph_ide) != 0) {
            listaItensExcluidos.add(item);
        }
    }

    /**
     * Appends every stored parcel of the order in ascending parcel number to the current
     * duplicatas list; the list is not cleared first, so rows already in it stay ahead of the
     * loaded ones.
     */
    private void carregarDuplicatasPedido(int cod_pedido) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("i_apd_ide_duplicata, ");
        query.append("i_apd_ide_pedido, ");
        query.append("s_apd_num_pedido, ");
        query.append("i_apd_num_parcela, ");
        query.append("s_apd_tipo_duplicata, ");
        query.append("n_apd_valor_duplicata, ");
        query.append("d_apd_vencto_duplicata, ");
        query.append("i_apd_empresa, ");
        query.append("d_apd_data_cadastro, ");
        query.append("t_apd_hora_cadastro, ");
        query.append("i_apd_usuario_cad, ");
        query.append("d_apd_data_atualizacao, ");
        query.append("t_apd_hora_atualizacao, ");
        query.append("i_apd_usua_atualizacao ");
        query.append("FROM apdupcompra ");
        query.append("WHERE i_apd_ide_pedido = ? ");
        query.append("ORDER BY i_apd_num_parcela ASC");
        query.append(";");

        try {
            Conexao.conectar();
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex);
        }

        try (PreparedStatement preparedStatement = Conexao.getConnection()
                .prepareStatement(query.toString())) {
            preparedStatement.setInt(1, cod_pedido);

            OmmegaLog.sql(preparedStatement);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    DuplicataPedido duplicataPedido = new DuplicataPedido();
                    duplicataPedido.put(resultSet,
                            Mdl_Col_apdupcompra.i_apd_ide_duplicata,
                            Mdl_Col_apdupcompra.i_apd_ide_pedido,
                            Mdl_Col_apdupcompra.s_apd_num_pedido,
                            Mdl_Col_apdupcompra.i_apd_num_parcela,
                            Mdl_Col_apdupcompra.s_apd_tipo_duplicata,
                            Mdl_Col_apdupcompra.n_apd_valor_duplicata,
                            Mdl_Col_apdupcompra.d_apd_vencto_duplicata,
                            Mdl_Col_apdupcompra.i_apd_empresa,
                            Mdl_Col_apdupcompra.d_apd_data_cadastro,
                            Mdl_Col_apdupcompra.t_apd_hora_cadastro,
                            Mdl_Col_apdupcompra.i_apd_usuario_cad,
                            Mdl_Col_apdupcompra.d_apd_data_atualizacao,
                            Mdl_Col_apdupcompra.t_apd_hora_atualizacao,
                            Mdl_Col_apdupcompra.i_apd_usua_atualizacao);
                    getDuplicatas().add(duplicataPedido);
                }
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    public ObservableList<DuplicataPedido> getDuplicatas() {
        return propertyDuplicatas.getValue();
    }

    public void setDuplicatas(ObservableList<DuplicataPedido> lista) {
        // The given elements are copied into a new observable list, so later changes to the
        // caller's list are not seen here.
        propertyDuplicatas.setValue(FXCollections.observableArrayList(lista));
    }

    /**
     * Replaces the order's stored duplicatas: every existing row for codigo_pedido is deleted
     * first, then new rows are inserted. For note type "V" one parcel is written from the header,
     * otherwise the in-memory list is written. The duplicata objects in getDuplicatas are changed
     * in place.
     */
    public void salvarDuplicatas(int codigo_pedido, int numero_pedido) {
        Dao_Delete delete = new Dao_Delete(Mdl_Tables.apdupcompra);
        delete.addWhere(null, Mdl_Col_apdupcompra.i_apd_ide_pedido, Tipo_Operacao.IGUAL, codigo_pedido);
        try {
            delete.delete();
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex);
        }

        // Type "V" ignores the duplicatas list entirely and writes one parcel, number 1, carrying
        // the whole header value n_ape_valor and dataPagamento as the due date.
        if (get(Mdl_Col_apedcompra.s_ape_tipo_nota).equals("V")) {
            DuplicataPedido duplicataPedido = new DuplicataPedido();
            // The id is removed so the insert gets a new key set by the primary key column, not a
            // value carried over.
            duplicataPedido.remove(Mdl_Col_apdupcompra.i_apd_ide_duplicata);
            duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_ide_pedido, codigo_pedido);
            duplicataPedido.put(Mdl_Col_apdupcompra.s_apd_num_pedido, numero_pedido);
            duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_num_parcela, 1);
            duplicataPedido.put(Mdl_Col_apdupcompra.s_apd_tipo_duplicata, get(Mdl_Col_apedcompra.s_ape_tipo_nota));
            duplicataPedido.put(Mdl_Col_apdupcompra.n_apd_valor_duplicata, getDouble(Mdl_Col_apedcompra.n_ape_valor));
            duplicataPedido.put(Mdl_Col_apdupcompra.d_apd_vencto_duplicata, dataPagamento);
            duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_empresa, Globais.getInteger(Glo.COD_EMPR));
            duplicataPedido.put(Mdl_Col_apdupcompra.d_apd_data_cadastro, DataWrapper.getDataAtualToString());
            duplicataPedido.put(Mdl_Col_apdupcompra.t_apd_hora_cadastro, Utilitarios.getHoraAtual());
            duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_usuario_cad, Globais.getInteger(Glo.OPERADOR));
            // Update date and time are removed because these rows are inserted fresh with only
            // registration data.
            duplicataPedido.remove(Mdl_Col_apdupcompra.d_apd_data_atualizacao);
            duplicataPedido.remove(Mdl_Col_apdupcompra.t_apd_hora_atualizacao);
            try {
                Dao_Insert insertDuplicata = new Dao_Insert(Mdl_Tables.apdupcompra);
                insertDuplicata.setPrimaryKey(Mdl_Col_apdupcompra.i_apd_ide_duplicata);
                insertDuplicata.insert(duplicataPedido);
            } catch (NoQueryException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            for (DuplicataPedido duplicataPedido : getDuplicatas()) {
                // Removing the old id is needed because the earlier delete wiped the stored rows
                // and each parcel is inserted again as a new row.
                duplicataPedido.remove(Mdl_Col_apdupcompra.i_apd_ide_duplicata);
                duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_ide_pedido, codigo_pedido);
                duplicataPedido.put(Mdl_Col_apdupcompra.s_apd_num_pedido, numero_pedido);
                // Parcel number, value and due date keep what the list holds; only the order link,
                // type, company and registration fields are overwritten.
                duplicataPedido.put(Mdl_Col_apdupcompra.s_apd_tipo_duplicata, get(Mdl_Col_apedcompra.s_ape_tipo_nota));
                duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_empresa, Globais.getInteger(Glo.COD_EMPR));
                duplicataPedido.put(Mdl_Col_apdupcompra.d_apd_data_cadastro, DataWrapper.getDataAtualToString());
                duplicataPedido.put(Mdl_Col_apdupcompra.t_apd_hora_cadastro, Utilitarios.getHoraAtual());
                duplicataPedido.put(Mdl_Col_apdupcompra.i_apd_usuario_cad, Globais.getInteger(Glo.OPERADOR));
                duplicataPedido.remove(Mdl_Col_apdupcompra.d_apd_data_atualizacao);
                duplicataPedido.remove(Mdl_Col_apdupcompra.t_apd_hora_atualizacao);

                try {
                    Dao_Insert insertDuplicata = new Dao_Insert(Mdl_Tables.apdupcompra);
                    insertDuplicata.setPrimaryKey(Mdl_Col_apdupcompra.i_apd_ide_duplicata);
                    insertDuplicata.insert(duplicataPedido);
                } catch (NoQueryException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    private void carregarItensPedido(int ide_pedido) {
        Dao_Select select_verificaItens = new Dao_Select(Mdl_Tables.aphiscompra);
        select_verificaItens.addWhere(null, Mdl_Col_aphiscompra.i_aph_ide_pedido, Tipo_Operacao.IGUAL, ide_pedido);
        // Ascending i_aph_ide order lets a grade parent be listed before any child whose id is
        // higher, which the parent lookup below depends on.
        select_verificaItens.addOrderBy(Mdl_Col_aphiscompra.i_aph_ide, Tipo_Ordem.ORDEM_ASC);
        List<Model> listItensPedido;

        try {
            listItensPedido = select_verificaItens.select(
                    Mdl_Col_aphiscompra.i_aph_ide,
                    Mdl_Col_aphiscompra.i_aph_ide_pedido,
                    Mdl_Col_aphiscompra.i_aph_cod_produto,
                    Mdl_Col_aphiscompra.n_aph_qtd,
                    Mdl_Col_aphiscompra.n_aph_valor_total,
                    Mdl_Col_aphiscompra.s_apd_descricao,
                    Mdl_Col_aphiscompra.n_aph_vlr_unitario,
                    Mdl_Col_aphiscompra.n_aph_vlr_venda,
                    Mdl_Col_aphiscompra.n_aph_margem_lucro,
                    Mdl_Col_aphiscompra.i_aph_cod_ref_grade);
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex);
        }

        for (Model modelItemPedido : listItensPedido) {
            // An empty i_aph_cod_ref_grade marks a stand-alone item with no grade; the empty value
            // is replaced by null and the row becomes a top-level ItemPedidoFilho.
            if (modelItemPedido.get(Mdl_Col_aphiscompra.i_aph_cod_ref_grade).isEmpty()) {
                modelItemPedido.put(Mdl_Col_aphiscompra.i_aph_cod_ref_grade, null);
                add(new ItemPedidoFilho(modelItemPedido));
            } else if (modelItemPedido.getInteger(Mdl_Col_aphiscompra.i_aph_cod_ref_grade) == 0) {
                add(new ItemPedidoPai(modelItemPedido));
            } else {
                // Any other reference is the i_aph_ide of a parent, e.g. row 11 with reference 10
                // joins parent 10's children. If no loaded parent has that id, the row is left out
                // of the order entirely.
                for (int i = 0; i < getListaItens().size(); i++) {
                    if (getListaItens().get(i) instanceof ItemPedidoPai) {
                        ItemPedidoPai item = (ItemPedidoPai) getListaItens().get(i);
                        if (item.getInteger(Mdl_Col_aphiscompra.i_aph_ide) == modelItemPedido.getInteger(Mdl_Col_aphiscompra.i_aph_cod_ref_grade)) {
                            item.getListaFilhos().add(new ItemPedidoFilho(modelItemPedido));
                        }
                    }
                }
            }
        }
    }

    private void carregarDistribuicao() {
        // Distributions are attached to stand-alone items and to each child of a parent, never to
        // the parent itself; items of any other ItemPedido type get none.
        for (ItemPedido itemPedido : getListaItens()) {
            if (itemPedido instanceof ItemPedidoPai) {
                ItemPedidoPai itemPedidoPai = (ItemPedidoPai) itemPedido;
                for (ItemPedidoFilho itemPedidoFilho : itemPedidoPai.getListaFilhos()) {
                    carregarItensDistribuicao(itemPedidoFilho);
                }
            } else if (itemPedido instanceof ItemPedidoFilho) {
                ItemPedidoFilho itemPedidoFilho = (ItemPedidoFilho) itemPedido;
                carregarItensDistribuicao(itemPedidoFilho);
            }
        }
    }

    /**
     * Loads the distribution rows matching both the item's order id and its own i_aph_ide, and
     * appends them to the item's distribution list. Each row costs two extra lookups, one for the
     * destination company's name and one for the product description.
     */
    private void carregarItensDistribuicao(ItemPedido itemPedido) {
        Dao_Select selectDist = new Dao_Select(Mdl_Tables.distrib_ped_compra);
        selectDist.addWhere(null, Mdl_Col_distrib_ped_compra.i_dpc_cod_ped_compra, Tipo_Operacao.IGUAL, itemPedido.getInteger(Mdl_Col_aphiscompra.i_aph_ide_pedido));
        selectDist.addWhere(Tipo_Condicao.AND, Mdl_Col_distrib_ped_compra.i_dpc_cod_aphis, Tipo_Operacao.IGUAL, itemPedido.getInteger(Mdl_Col_aphiscompra.i_aph_ide));
        List<Model> listaDistribuicao;
        try {
            listaDistribuicao = selectDist.select(
                    Mdl_Col_distrib_ped_compra.i_dpc_codigo,
                    Mdl_Col_distrib_ped_compra.i_dpc_emp_destino,
                    Mdl_Col_distrib_ped_compra.i_dpc_cod_prod,
                    Mdl_Col_distrib_ped_compra.i_dpc_cod_ped_compra,
                    Mdl_Col_distrib_ped_compra.i_dpc_cod_aphis,
                    Mdl_Col_distrib_ped_compra.n_dpc_qtde_distrib,
                    Mdl_Col_distrib_ped_compra.n_dpc_perc_distrib);
        } catch (NoQueryException ex) {
            throw new RuntimeException(ex);
        }

        for (int i = 0; i < listaDistribuicao.size(); i++) {
            ItemDistribuicao itemDistribuicao = new ItemDistribuicao(listaDistribuicao.get(i));
            try {
                // Looks up the tempresa row whose ccodempresa equals the destination company and
                // keeps its cfanempresa as the display name.
                itemDistribuicao.setNomeEmpresa(SelectFactory.createSelect(
                        Mdl_Col_tempresa.ccodempresa,
                        itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_emp_destino),
                        Mdl_Col_tempresa.cfanempresa
                ).get(Mdl_Col_tempresa.cfanempresa));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            try {
                // Uses the same grade-or-base description rule as getDescricaoGrade, applied to
                // the distributed product.
                itemDistribuicao.setDescricaoProduto(getDescricaoGrade(itemDistribuicao.getInteger(Mdl_Col_distrib_ped_compra.i_dpc_cod_prod)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            itemPedido.getListaItemDistribuicao().add(itemDistribuicao);
        }
    }

    public void atualizarValores() {
        // Reset first, otherwise totals from an earlier call would pile up.
        propertyvalorTotalDuplicatas.setValue(0);
        for (DuplicataPedido item : getDuplicatas()) {
            // The running total is rounded to 2 decimals after every parcel, unlike the gross
            // value below, which sums item totals without rounding.
            propertyvalorTotalDuplicatas.setValue(Utilitarios.round(propertyvalorTotalDuplicatas.getValue() + item.getDouble(Mdl_Col_apdupcompra.n_apd_valor_duplicata), 2));
        }
        double valor = 0.0;
        for (ItemPedido itens : getListaItens()) {
            valor += itens.getValorTotal();
        }
        propertyValorBruto.setValue(valor);
    }

    public DoubleProperty getPropertyValorBruto() {
        return propertyValorBruto;
    }

    public DoubleProperty propertyvalorTotalDuplicatas() {
        return propertyvalorTotalDuplicatas;
    }

    /**
     * Returns the product's grade description when it is non-empty, otherwise falls back to its
     * base description cdesproduto. Both come from one lookup by ccodproduto, and a failed lookup
     * is rethrown unchecked.
     */
    public static String getDescricaoGrade(int codProduto) {
        Model produto;
        try {
            produto = SelectFactory.createSelect(Mdl_Col_aprodutos.ccodproduto, codProduto, Mdl_Col_aprodutos.cdesproduto,
                    Mdl_Col_aprodutos.s_apr_descricao_grades);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (produto.get(Mdl_Col_aprodutos.s_apr_descricao_grades).isEmpty()) {
            return produto.get(Mdl_Col_aprodutos.cdesproduto);
        } else {
            return produto.get(Mdl_Col_aprodutos.s_apr_descricao_grades);
        }
    }

    /**
     * Must be called before salvarDuplicatas when the note type is "V", since that parcel's due
     * date comes from here.
     */
    public void setDataPagamento(LocalDate dataPagamento) {
        this.dataPagamento = dataPagamento;
    }
}
