package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.banco.BancoItem;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.pedidos.ListaPedidosController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.venda.validacao.TipoValidacaoVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTesteNova;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.util.ArrayList;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private MaterialButton btn_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private TextFieldValor<Integer> tf_operacao;
    @FXML
    private MaterialButton btn_operacao;
    @FXML
    private LabelValor<String> lb_operacao;
    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private MaterialButton btn_vendedor;
    @FXML
    private LabelValor<String> lb_vendedor;
    @FXML
    private LabelValor<String> lb_tabelaPreco;
    @FXML
    private TextFieldValor<Integer> tf_mensagemNota;
    @FXML
    private TextFieldValor<Integer> tf_mensagemBoleto;
    @FXML
    private TextFieldValor<Double> tf_despAces;
    @FXML
    private TextFieldValor<Double> tf_despAcesPorcentagem;
    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_descontoPorcentagem;
    @FXML
    private TextFieldValor<Integer> tf_transportadora;
    @FXML
    private TextFieldValor<Double> tf_volumesTransportadosQuantidade;
    @FXML
    private TextFieldValor<Double> tf_volumesTransportadosPesoBruto;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosEspecie;
    @FXML
    private TextFieldValor<Double> tf_volumesTransportadosPesoLiquido;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosMarca;
    @FXML
    private TextFieldValor<String> tf_volumesTransportadosNumeracao;
    @FXML
    private ComboBoxValor<String, Integer> cb_fretePorConta;
    @FXML
    private CustomTableViewOffline<Item> tb_nfvenda;
    @FXML
    private LabelValor<Double> lb_subtotal;

    // Variaveis de controle
    private Venda2Global Venda;
    private ValidacaoVendaTesteNova validacaoVendaTeste;
    private ArrayList<String> listaBuffer = null;

    private String nomeAntCliente = "";
    private String nomeAntVendedor = "";
    private String nomeAntOperacao = "";
    private String descricaoTabelaPrecoAntiga = "";

    private int codAntCliente = 0;
    private int codAntVendedor = 0;
    private int codAntEmissor = 0;
    private int codAntOperacao = 0;


    /**
     * Altera a tabela de preço dos itens vendidos após a substituição da tabela de preço.
     */
    private void alterarTabelaPrecoItensVendidos() {
        // The new table code comes from the label, so lb_tabelaPreco must already show the chosen
        // table when this runs. An unchanged code returns at once and leaves the items and totals
        // as they are.
        var novaTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());

        if (novaTabelaPreco == Venda.codigoTabelaPreco) {
            return;
        }

        // The items are read before Limpa_Itens clears the sale. Both the reprice loop and the
        // rollback in the catch block resell from this list.
        var listaItensVendidos = Venda.Get_Itens_Queue();

        try {
            // The code is stored before any item is fetched, so BancoItem.buscar below prices each
            // item from the new table.
            Venda.codigoTabelaPreco = novaTabelaPreco;
            System.out.println("VendaCodigoTabelaPreco: " + Venda.codigoTabelaPreco);

            Venda.Item.Limpa_Itens();

            for (var itemVendido : listaItensVendidos) {
                var itemNovo = BancoItem.buscar(Venda, itemVendido.Codigo, itemVendido.Quantidade.toString());

                // The discount is kept as a share of the old unit price, rounded to 2 decimals,
                // and then applied to the new price. For example, a discount of 1.00 on a unit
                // price of 10.00 gives 0.10, so a new price of 12.00 gets a discount of 1.20. A
                // zero old unit price makes the division produce Infinity or NaN.
                var percDesc = Utilitarios.round(2, itemVendido.Desconto.toDouble() / itemVendido.Unitario.toDouble()); //percentual do desconto antigo
                itemNovo.Desconto = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percDesc);

                // The surcharge is carried over as a rounded share of the unit price, in the same
                // way as the discount.
                var percAcre = Utilitarios.round(2, itemVendido.Acrescimo.toDouble() / itemVendido.Unitario.toDouble());//percentual do acrescimo antigo
                itemNovo.Acrescimo = new NumeroPaleativo(itemNovo.Unitario.toDouble() * percAcre);

                Venda.Vende_Item(itemNovo);
                System.out.println("Venda.Vende_Item(itemNovo);");
            }

            lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(novaTabelaPreco));
            // Totals are recalculated before the percentage fields are applied, so the discount
            // and expenses are taken from the repriced total.
            Venda.Calcula_Total_Venda();

            // Recalcula o valor do desconto.
            if (tf_descontoPorcentagem.getValor() > 0)
                calcularValorDesconto();

            // Recalcula o valor do despesas.
            if (tf_despAcesPorcentagem.getValor() > 0)
                calcularValorDespAcess();

            atualizarTabela();
            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao alterar a tabela de preço.", ex);
            // On any failure the sale is rebuilt from the items read before the change, with their
            // old prices. The previous table name comes from descricaoTabelaPrecoAntiga, and the
            // code is derived from that name again.
            try {
                // retorna a tabela de preço antiga.
                Venda.Item.Limpa_Itens();
                lb_tabelaPreco.setValor(descricaoTabelaPrecoAntiga);
                Venda.codigoTabelaPreco = Metodos.getCodigoTabelaPreco(lb_tabelaPreco.getValor());

                // revende os itens.
                for (var itemVendido : listaItensVendidos) {
                    Venda.Vende_Item(itemVendido);
                }
            } catch (VendaException exe) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(exe.getMessage());
            }
        }
    }

    /**
     * Trata alteração da operação.
     */
    private void tratarOperacao() {
        // A positive code is replaced by the last accepted code and name. The search button below
        // opens only when the field ends up as 0.
        if (tf_operacao.getValor() > 0) {
            tf_operacao.setValor(codAntOperacao);
            lb_operacao.setValor(nomeAntOperacao);
        }

        if (tf_operacao.getValor() == 0) {
            btn_operacao.fire();
        }

        // The first of these handlers to run creates the sale. Later calls only push the new value
        // into the existing sale.
        if (Venda == null) {
            criarVenda();
        } else {
            atualizaOperacao();
        }
    }

    /**
     * Trata alteração do vendedor.
     */
    private void tratarVendedor() {
        if (tf_vendedor.getValor() > 0) {
            tf_vendedor.setValor(codAntVendedor);
            lb_vendedor.setValor(nomeAntVendedor);
        }

        if (tf_vendedor.getValor() == 0) {
            btn_vendedor.fire();
        }

        if (Venda == null) {
            criarVenda();
        } else {
            atualizaVendedor();
        }
    }

    /**
     * Trata alteração do cliente.
     */
    private void tratarCliente() {
        if (tf_cliente.getValor() > 0) {
            tf_cliente.setValor(codAntCliente);
            lb_cliente.setValor(nomeAntCliente);
        }

        if (tf_cliente.getValor() == 0) {
            btn_cliente.fire();
        }

        if (Venda == null) {
            criarVenda();
        } else {
            atualizaCliente();
        }
    }

    /**
     * Verifica se o emissor selecionado é válido para o operador.
     *
     * @param codEmissor código emissor
     * @throws OmmegaViewException
     */
    private void verificaGlobalValida(int codEmissor) throws OmmegaViewException {
        // The parameters are bound in order: company twice (0 means any company), operator,
        // emitter code, and then the literal 1. With that 1, electronic series are always
        // accepted.
        String query = """
                SELECT
                cserserie
                from TSeriesNF
                left join TSerieUsuarios on cod_ser_usu = cserserie
                where ( ?  = 0 or  ? = CEmpSerie) and cod_usu_usu =  ?
                and ctiposerie = 0 and cimpserie = 0 and i_tse_nota_servico = 0 and cserserie = ?
                and (? = 1 or ( i_tse_nf_eletronica <> 1))
                order by 1 limit 1
                """;

        try (var statement = Conexao.get(query)) {
            int i = 1;
            statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setObject(i++, Globais.getInteger(Glo.COD_EMPR));
            statement.setObject(i++, Globais.getInteger(Glo.OPERADOR));
            statement.setObject(i++, codEmissor);
            statement.setObject(i++, 1);

            try (var resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // codAntEmissor changes only when the series is found for this operator. If no
                    // row matches, nothing happens and no error is raised.
                    codAntEmissor = codEmissor;
                }
            }
        } catch (Exception ex) {
            throw new OmmegaViewException("Erro acessar recurso no emissor padrão do usuário.");
        }
    }

    /**
     * Ações após inicializar os componentes.
     */
    @Override
    protected void ajustesFinais() {
        listaBuffer = new ArrayList<>();

        // Carrega configurações de impressão/parâmetros de venda
        tf_mensagemNota.setValor(Globais.getInteger(Glo.MSG_BOLETO));
        tf_mensagemBoleto.setValor(Globais.getInteger(Glo.MSG_BOLETO));
        tf_emissor.setValor(Globais.getInteger(Glo.cseruusario));

        tf_operacao.setValor(Globais.getInteger(Glo.Nat_Padrao));
        tf_cliente.setValor(Globais.getInteger(Glo.CLI_PADRA));
        tf_vendedor.setValor(Globais.getInteger(Glo.VEN_PADRA));

        // Inicia o subtotal
        lb_subtotal.setValor(0.0);

        cb_fretePorConta.selectValue(Globais.getInteger(Glo.i_par_tipo_frete_padrao));

        // Frete type 9 is treated as no freight, so the carrier and all volume fields are cleared.
        // Any other type takes the default carrier.
        if (!cb_fretePorConta.getSelectedValue().equals(9)) {
            tf_transportadora.setValor(Globais.getInteger(Glo.TRANSP));
        } else {
            // Sem frete - Limpa tudo
            tf_transportadora.setValor(0);
            tf_volumesTransportadosQuantidade.setValor(0.0);
            tf_volumesTransportadosPesoBruto.setValor(0.0);
            tf_volumesTransportadosPesoLiquido.setValor(0.0);
            tf_volumesTransportadosEspecie.setValor("");
            tf_volumesTransportadosMarca.setValor("");
            tf_volumesTransportadosNumeracao.setValor("");
        }
        carregaCamposEstoque();
    }

    @Override
    public void show() {
        try {
            // If creating the sale fails, the screen closes without being shown.
            criarVenda();
            super.show();
        } catch (Exception e) {
            close(false);
        }
    }

    /**
     * Trata o cancelamento de um item da Nota Fiscal.
     */
    private void handleCancelaItem() {
        // With nothing selected, the warning is shown and execution still goes on to open the
        // cancel dialog.
        if (tb_nfvenda.getItem() == null) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nada Selecionado.");
        }

        // Exibe modal pedindo qual o item.
        var cancela_item = setTela(CancelaItemController.class, getStage());
        cancelarItem(cancela_item.showAndWaitRetorno());
    }

    /**
     * Cancela o item selecionado.
     */
    private void cancelarItem(int numero_item) {
        // A return of 0 or less from the dialog means nothing was chosen, so the sale is left
        // untouched.
        if (numero_item <= 0) {
            return;
        }

        try {
            Venda.Cancela_Item(numero_item);
            atualizarTabela();

            // Limpa os descontos, caso o valor da venda seja 0
            if (Venda.Get_Total_Liquido_Itens().toDouble() <= 0.00) {
                tf_desconto.setValor(0.00);
                tf_descontoPorcentagem.setValor(0.00);
                Venda.Set_Desconto_Venda(new NumeroPaleativo(0.00));
                tf_despAces.setValor(0.00);
                tf_despAcesPorcentagem.setValor(0.00);
                Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(0.00));
            }

            lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex);
        }
    }

    /**
     * Verifica se o parâmetro de permissão para cancelar item de uma nota vinda de pedido está marcada.
     *
     * @return marcada ou não marcada.
     */
    private boolean permiteCancelarItemPedido() {
        return verificarPermissao(Glo.i_par_permite_canc_item_pedido, Mdl_Col_parametros.i_par_permite_canc_item_pedido, "cancelar item do pedido");
    }

    /**
     * Verifica se o usuário tem permissão de acessar recurso.
     *
     * @param glo_parametro       parâmetro globais.
     * @param mdl_col_parametro   parâmetro usuário.
     * @param permissao           permissão necessária.
     * @return true ou false.
     */
    private boolean verificarPermissao(Glo glo_parametro, Mdl_Col mdl_col_parametro, String permissao) {
        boolean permite = false;

        // A parameter value of 1 means the action needs another user's authorization. Any other
        // value allows it directly.
        if (Globais.getInteger(glo_parametro) == 1) {
            var mensagem = "Usuário não possui permissão para %s.".formatted(permissao);
            var usuarioLiberacao = setTela(AutenticacaoController.class, getStage()).showAndWaitRetorno(mensagem);

            // If the authorization dialog is closed without a user, the result is false and no
            // message is shown. A user is allowed only when that user's column value is 0.
            if (usuarioLiberacao != null) {
                if (usuarioLiberacao.getInteger(mdl_col_parametro) == 0) {
                    permite = true;
                } else {
                    permite = false;
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem);
                }
            }
        } else {
            permite = true;
        }

        return permite;
    }

    /**
     * Cancela a nota fiscal.
     */
    private void cancelaNota() {
        if (MensagemConfirmacaoController.criar(getStage()).showAndWait("Deseja realmente cancelar a nota fiscal?", TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM) {
            // A true result from the cancel validation clears the screen. A false result only
            // shows the message.
            if (validacaoVendaTeste.validar(TipoValidacaoVenda.CANCELAR_VENDA)) {
                reiniciarTela();
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
            }
        }
    }

    /**
     * Não implementado!
     */
    private void carregaVendaFutura() {
        MensagemConfirmacaoController.criar(getStage()).showAndWait("Não Implementado.");
    }

    /**
     * Carrega o pedido.
     */
    private void carregaPedido() {
        var listaPedidos = setTela(ListaPedidosController.class, getStage(), false);
        var idPedidos = listaPedidos.showAndWaitRetorno(true);

        // An empty selection returns without changes. If loading the orders fails, the error is
        // shown and the screen is reset.
        if (!(idPedidos.size() > 0)) {
            return;
        }

        try {
            carregarPedido(idPedidos);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            reiniciarTela();
        }
    }

}
