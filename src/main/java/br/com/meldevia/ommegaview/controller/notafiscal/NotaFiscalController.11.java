package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.devoktef.transacao.StatusTransacao;
import br.com.meldevia.devoktef.transacao.ViaImpressao;
import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_tabempfavorecido;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.comunicacao.Value;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.VendaFactory;
import br.com.meldevia.ommegavenda.venda.estruturas.FormaPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoCartaoManual;
import br.com.meldevia.ommegavenda.venda.estruturas.TipoPagamento;
import br.com.meldevia.ommegavenda.venda.estruturas.Volume;
import br.com.meldevia.ommegavenda.venda.estruturas.emissor.TipoTela;
import br.com.meldevia.ommegavenda.venda.exception.ClienteException;
import br.com.meldevia.ommegavenda.venda.exception.EmissorException;
import br.com.meldevia.ommegavenda.venda.exception.OperacaoException;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegavenda.venda.exception.VendedorException;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.OpcoesVendaController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.menucontexto.MenuContextoTabelaPreco;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.ommegaview.util.venda.TipoTelaVenda;
import br.com.meldevia.ommegaview.util.venda.validacao.ValidacaoVendaTesteNova;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Integer> tf_cliente;
    @FXML
    private LabelValor<String> lb_cliente;
    @FXML
    private TextFieldValor<Integer> tf_operacao;
    @FXML
    private LabelValor<String> lb_operacao;
    @FXML
    private TextFieldValor<Integer> tf_emissor;
    @FXML
    private LabelValor<String> lb_emissor;
    @FXML
    private TextFieldValor<Integer> tf_vendedor;
    @FXML
    private LabelValor<String> lb_vendedor;
    @FXML
    private LabelValor<String> lb_tabelaPreco;
    @FXML
    private TextFieldValor<Double> tf_valorFrete;
    @FXML
    private TextFieldValor<Integer> tf_transportadora;
    @FXML
    private MaterialButton btn_transportadora;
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

    private Venda2Global Venda;
    private GerenciadorTEF gerenciador = null;

    private ValidacaoVendaTesteNova validacaoVendaTeste;
    private MenuContextoTabelaPreco menuTabelaPreco;

    private List<Integer> codPedidosCarregados = new ArrayList<>();

    private String nomeAntCliente = "";
    private String nomeAntEmissor = "";
    private String nomeAntVendedor = "";
    private String nomeAntOperacao = "";

    private boolean calculaImpAproxOperacao = true;

    private int codPedido;
    private int codAntCliente = 0;
    private int codAntVendedor = 0;
    private int codAntEmissor = 0;
    private int codAntOperacao = 0;

    private Volume Volume;

    private boolean setFormasPagto() {
        ControleValor controleValor = new ControleValor();
        controleValor.addValue(Mdl_Tables.afavorecidos, new Mdl_Col[]{
            Mdl_Col_afavorecidos.ccodigofavorecido,
            Mdl_Col_afavorecidos.cnomefavorecido,
            Mdl_Col_afavorecidos.ctef_cheque,
            Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto,
            Mdl_Col_afavorecidos.i_afa_modalidade_cartao,
            Mdl_Col_afavorecidos.i_afa_num_vezes,
            Mdl_Col_afavorecidos.i_afa_dia_vencimento,
            Mdl_Col_afavorecidos.n_afa_taxa_manutencao,
            Mdl_Col_afavorecidos.s_afa_codigo_entidade,
            Mdl_Col_afavorecidos.i_afa_valor_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_tef,
            Mdl_Col_afavorecidos.s_afa_pasta_backup_tef,
            Mdl_Col_afavorecidos.cbrovenda,
            Mdl_Col_afavorecidos.ccodcatefavo,
            Mdl_Col_afavorecidos.i_afa_codigo_pix});
        controleValor.addValue(Mdl_Tables.acategoria, new Mdl_Col[]{
            Mdl_Col_acategoria.ccodigocategoria,
            Mdl_Col_acategoria.ctipocategoria});
        controleValor.addValue(Mdl_Tables.tabempfavorecido, new Mdl_Col[]{
            Mdl_Col_tabempfavorecido.i_tmf_codigo_favo,
            Mdl_Col_tabempfavorecido.i_tmf_codigo_emp});

        // Loads the payment methods offered for this sale into Venda; returns false after showing
        // a message when the query fails, returns nothing, or a TEF manager cannot start. Indexes
        // into controleValor follow the column order given to addValue above: table 0 is
        // afavorecidos, 1 is acategoria, 2 is tabempfavorecido.
        Dao_Select selectFormasPagto = new Dao_Select(controleValor.get(0).getNome());
        // Column 12 of afavorecidos is cbrovenda, so only rows with cbrovenda = 1 are kept.
        selectFormasPagto.addWhere(null, controleValor.get(0, 12), Tipo_Operacao.IGUAL, 1);
        // Column 1 of acategoria is ctipocategoria; the inner join below ties the category through
        // ccodcatefavo (column 13).
        selectFormasPagto.addWhere(Tipo_Condicao.AND, controleValor.get(1, 1), Tipo_Operacao.IGUAL, "C");
        // Column 2 of afavorecidos is ctef_cheque; null is treated as 0 before comparing, so rows
        // without a value still pass. This condition opens a parenthesis that the next call
        // closes.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addWhere(Tipo_Condicao.AND, Coalesce.get(controleValor.get(0, 2), 0), Tipo_Operacao.DIFERENTE, 2);
        selectFormasPagto.addFechaParanteses();
        // A favorecido is kept when it is linked to the current company or has no company link at
        // all; the LEFT join makes a missing tabempfavorecido row read as 0 through the coalesce.
        selectFormasPagto.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
        selectFormasPagto.addWhere(Tipo_Condicao.OR, Coalesce.get(controleValor.get(2, 1), 0), Tipo_Operacao.IGUAL, 0);
        selectFormasPagto.addFechaParanteses();
        selectFormasPagto.addOrderBy(Mdl_Col_afavorecidos.ccodigofavorecido, Tipo_Ordem.ORDEM_ASC);
        selectFormasPagto.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(), new Tipo_Condicao[]{null},
                new Object[]{controleValor.get(1, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{controleValor.get(0, 13)});
        selectFormasPagto.addJoin(Tipo_Join.LEFT, controleValor.get(2).getNome(), new Tipo_Condicao[]{null},
                new Object[]{controleValor.get(2, 0)}, new Tipo_Operacao[]{Tipo_Operacao.IGUAL},
                new Object[]{controleValor.get(0, 1)});
        List<List<Model>> listaSelect = null;
        try {
            listaSelect = selectFormasPagto.select(new Value[]{controleValor.get(0), controleValor.get(1), controleValor.get(2)});
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
            return false;
        }
        // An empty result is treated as an error, because a sale with no payment method cannot be
        // closed.
        if (listaSelect.size() <= 0) {
            MensagemConfirmacaoController.criar(getStage()).
                    showAndWait("Erro ao carregar formas de pagamento."
                            + "\nNenhum registro retornou da busca na tabela afavorecidos.");
            return false;
        }
        for (List<Model> mdl_formaPagamento : listaSelect) {
            FormaPagamento formaPagamento = new FormaPagamento();
            formaPagamento.Codigo = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.ccodigofavorecido);
            formaPagamento.Descricao = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.cnomefavorecido);
            // Unmatched codes leave Tipo at whatever FormaPagamento starts with. An empty string
            // maps to normal, like "0".
            switch (((String) mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.ctef_cheque))) {
                case "":
                case "0":
                    formaPagamento.Tipo = TipoPagamento.normal;
                    break;
                case "1":
                    formaPagamento.Tipo = TipoPagamento.TEF;
                    break;
                case "2":
                    formaPagamento.Tipo = TipoPagamento.consulta_cheque;
                    break;
                case "3":
                    formaPagamento.Tipo = TipoPagamento.cheque;
                    break;
                case "4":
                    formaPagamento.Tipo = TipoPagamento.cartao;
                    break;
            }
            // Only the value 1 marks the method as composite; any other value means false.
            formaPagamento.composta = ((Integer) mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_detalha_forma_pgto)) == 1;
            formaPagamento.Descricao_ECF = "";
            // Modalidade codes are 0 for debit, 1 for credit and 2 for instalment credit; other
            // codes leave Tipo_Cartao_Manual unset.
            if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 0) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Debito;
            } else if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 1) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Credito;
            } else if (mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_modalidade_cartao) == 2) {
                formaPagamento.Tipo_Cartao_Manual = TipoCartaoManual.Credito_Parcelado;
            }
            formaPagamento.Vezes = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_num_vezes);
            formaPagamento.Dias = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_dia_vencimento);
            formaPagamento.Taxa = new NumeroPaleativo((Double) mdl_formaPagamento.get(0).getDouble(Mdl_Col_afavorecidos.n_afa_taxa_manutencao));
            formaPagamento.Codigo_Entidade = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.s_afa_codigo_entidade);
            // The stored code is shifted by one before it is handed to the sale, so a stored 0
            // becomes 1.
            formaPagamento.Tipo_acrescimo_tef = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_valor_tef) + 1;
            formaPagamento.Pasta_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_tef);
            formaPagamento.Pasta_Backup_TEF = mdl_formaPagamento.get(0).get(Mdl_Col_afavorecidos.s_afa_pasta_backup_tef);
            formaPagamento.codigoPix = mdl_formaPagamento.get(0).getInteger(Mdl_Col_afavorecidos.i_afa_codigo_pix);
            // A single GerenciadorTEF is shared by every TEF method. The request and response
            // folders are reset for each one, so the last TEF row read decides the folders
            // actually in use.
            if (formaPagamento.Tipo == TipoPagamento.TEF) {
                boolean flag = false;
                if (gerenciador == null) {
                    flag = true;
                    gerenciador = new GerenciadorTEF();
                }
                gerenciador.setDirReq(formaPagamento.Pasta_TEF + "\\Req");
                gerenciador.setDirResp(formaPagamento.Pasta_TEF + "\\Resp");
                // The initial check runs only when the manager was created in this call, on a
                // progress screen. If it fails, the errors are shown and loading stops before this
                // method is added.
                if (flag) {
                    if (!setTela(ExecutaMetodoThreadController.class, stage, true).
                            showAndWaitRetorno("Processando...", () -> gerenciador.verificacaoInicial())) {
                        MensagemConfirmacaoController.criar(getStage()).
                                showAndWait(gerenciador.getErros());
                        return false;
                    }
                }
            }
            try {
                // Methods added before a later failure stay in Venda, because nothing is rolled
                // back.
                Venda.Adiciona_Forma_Pagamento(formaPagamento);
            } catch (Exception ex) {
                MensagemConfirmacaoController.criar(getStage())
                        .showAndWait("Erro ao adicionar forma de pagamento: ", ex);
                return false;
            }
        }
        return true;
    }

    private void imprimirTEF(StatusTransacao status) {
        // Builds the TEF receipt text from the client and establishment copies chosen in Config,
        // separated by blank lines, then shows or prints it through the "TEF" report.
        Map<String, Object> parametros = new HashMap<>();
        String impressao = "";
        for (String via : gerenciador.imprimir(status, ViaImpressao.get(Config.getInt(TipoConfig.VIA_CLIENTE)),
                ViaImpressao.get(Config.getInt(TipoConfig.VIA_ESTABELECIMENTO)))) {
            impressao += via + "\n\n\n";
        }
        parametros.put("texto", impressao);
        try {
            // The emitter decides between a PDF preview and direct printing to the default printer
            // of its first form.
            if (Venda.getEmissor().comPreview()) {
                FuncaoRelatorio.visualizarPDF(getStage(), "TEF", parametros);
            } else {
                new FuncaoRelatorio("TEF", parametros, getStage()).imprime(Venda.getEmissor().getFormulario1().getImpressoraPadrao());
            }
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // Pending prints are cleared even when printing fails, so the same receipt is not emitted
        // twice.
        gerenciador.limparImpressoes();
    }

    /**
     * Runs estorna_pedido once for each order loaded into this note. An SQLException stops the
     * loop, which leaves any remaining orders unreversed.
     */
    private void estornarPedidosCarregados() throws SQLException {
        for (int codPedido : codPedidosCarregados) {
            try (PreparedStatement statement = Conexao.get("SELECT estorna_pedido(?);")) {
                statement.setInt(1, codPedido);
                OmmegaLog.sql(statement);
                statement.execute();
            }
        }
    }

    private void handleOpcoes() {
        // The options screen is told whether items already exist, so it can tailor what it offers.
        boolean temItem = false;
        if (verificaSeExistemItensPassados()) {
            temItem = true;
        }
        // Option codes returned by the options screen
        switch (setTela(OpcoesVendaController.class, stage).showAndWaitRetorno(temItem, TipoTelaVenda.NOTA_FISCAL)) {
            case 2:
                handleCancelaItem();
                break;
            case 8:
                cancelaNota();
                break;
            case 9:
                carregaVendaFutura();
                break;
            case 10:
                carregaPedido();
                break;
            case 11:
                comissoes();
                break;
            case 12:
                close();
                break;
        }
    }

    /**
     * Enables or disables the carrier and volume fields to match the freight type, and copies that
     * type into the sale when one exists.
     */
    private void handleTipoFrete() {
        // 9 = no freight
        boolean desabilitar = (((Integer) cb_fretePorConta.getSelectedValue())).equals(9);
        tf_transportadora.setDisable(desabilitar);
        btn_transportadora.setDisable(desabilitar);
        tf_volumesTransportadosQuantidade.setDisable(desabilitar);
        tf_volumesTransportadosPesoBruto.setDisable(desabilitar);
        tf_volumesTransportadosPesoLiquido.setDisable(desabilitar);
        tf_volumesTransportadosEspecie.setDisable(desabilitar);
        tf_volumesTransportadosMarca.setDisable(desabilitar);
        tf_volumesTransportadosNumeracao.setDisable(desabilitar);
        // Freight value is also locked when the type is 0, even though carrier fields stay
        // editable.
        tf_valorFrete.setDisable(desabilitar || ((Integer) cb_fretePorConta.getSelectedValue()).equals(0));

        // Clearing the fields when freight is disabled keeps old carrier and volume data out of
        // the note; getChamaBanco refreshes the carrier lookup after the code is reset to 0.
        if (desabilitar) {
            tf_transportadora.setValor(0);
            tf_transportadora.getChamaBanco();
            tf_volumesTransportadosQuantidade.setValor(0.0);
            tf_volumesTransportadosPesoBruto.setValor(0.0);
            tf_volumesTransportadosPesoLiquido.setValor(0.0);
            tf_volumesTransportadosEspecie.setValor("");
            tf_volumesTransportadosMarca.setValor("");
            tf_volumesTransportadosNumeracao.setValor("");
        }
        // This method also runs before a sale exists, so Venda may still be null here.
        if (Venda != null) {
            Venda.Set_Tipo_Frete((Integer) cb_fretePorConta.getSelectedValue());
        }
    }

    /**
     * Builds the sale from the codes in the screen fields, then records those codes and labels as
     * the last accepted values and fills the sale-dependent labels.
     */
    private void criarVenda() {
        System.out.println("Emissor Criar Venda: " + tf_emissor.getValor());
        try {
            Venda = VendaFactory.builder()
                .cod_operador(Globais.getInteger(Glo.OPERADOR))
                .cod_vendedor((Integer) tf_vendedor.getValor())
                .cod_cliente((Integer) tf_cliente.getValor())
                .cod_empresa(Globais.getInteger(Glo.COD_EMPR))
                .cod_emissor((Integer) tf_emissor.getValor())
                .cod_operacao((Integer) tf_operacao.getValor())
                .tipoTela(TipoTela.VENDA)
                .build()
                .notaFiscal();
        } catch (ClienteException e) {
            // Each specific error is shown as a warning and then handed to its matching handler,
            // which deals with the rejected field.
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarCliente();
        } catch (EmissorException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            System.out.println("Emissor Criar Venda: " + (Venda == null));
            tratarEmissor();
        } catch (VendedorException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarVendedor();
        } catch (OperacaoException e) {
            MensagemConfirmacaoController.criar(getStage())
                .setIcone(TipoIcone.AVISO)
                .showAndWait(e.getMessage());
            tratarOperacao();
        } catch (VendaException e) {
            // A generic sale error is only reported; execution still continues below.
            MensagemConfirmacaoController.criar(getStage()).showAndWait(e.getMessage());
        }
        try {
            // If the builder threw, Venda keeps its earlier value (possibly null), and the lines
            // below dereference it.
            this.validacaoVendaTeste = new ValidacaoVendaTesteNova(Venda);
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
        }
        // A setting of 0 on the operation turns on the approximate tax calculation.
        calculaImpAproxOperacao = Venda.getOperacao().getCalculaImpostoAProximado() == 0;

        // The "Ant" fields remember the last accepted values, so a later change can be compared
        // against them or rolled back.
        codAntEmissor = (Integer) tf_emissor.getValor();
        codAntCliente = (Integer) tf_cliente.getValor();
        codAntOperacao = (Integer) tf_operacao.getValor();
        codAntVendedor = (Integer) tf_vendedor.getValor();

        nomeAntEmissor = (String) lb_emissor.getValor();
        nomeAntCliente = (String) lb_cliente.getValor();
        nomeAntOperacao = (String) lb_operacao.getValor();
        nomeAntVendedor = (String) lb_vendedor.getValor();

        controlaImportacaoExportacao();

        // The volume is taken from the sale after import/export handling has run.
        Volume = Venda.getVolume();
        setarComponentesCliente();
        lb_operacao.setValor(Venda.getOperacao().getDescricao());
        lb_emissor.setValor(Venda.getEmissor().getDescricao());
        lb_vendedor.setValor(Venda.getVendedor().getNome());
        lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(Venda.codigoTabelaPreco));

        // The price table menu is rebuilt for each new sale, so a table change reprices the items
        // of this sale.
        this.menuTabelaPreco = new MenuContextoTabelaPreco(lb_tabelaPreco, this::alterarTabelaPrecoItensVendidos);

        atualizarTransportadora();
        System.out.println("TRANSPORTADORA_NA_VENDA: " + Venda.getTransportadora().getCodigo());

        // Runs last so that the freight type now in the combo is pushed into the newly built sale.
        handleTipoFrete();
    }

}
