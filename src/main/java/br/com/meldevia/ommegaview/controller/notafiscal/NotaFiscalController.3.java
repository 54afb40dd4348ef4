package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_tlicenca;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.core.menucontexto.MenuContextoTabelaPreco;
import br.com.meldevia.ommegaview.util.classes.Metodos;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.combobox.ItemCombobox;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.awt.MouseInfo;
import java.awt.Point;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;

public class NotaFiscalController extends Controller {

    @FXML private TextFieldValor<Integer> tf_cliente;
    @FXML private LabelValor<String> lb_cliente;
	@FXML private LabelValor<String> lb_cliente_endereco;
	@FXML private LabelValor<String> lb_cliente_numero;
    @FXML private LabelValor<String> lb_cliente_cidade;
    @FXML private LabelValor<String> lb_cliente_uf;
    @FXML private LabelValor<String> lb_cliente_cep;
	@FXML private LabelValor<String> lb_cliente_telefone;
	
	@FXML private ComboBoxValor<String, FinalidadeOperacao> cb_finalidade; 

    @FXML private TextFieldValor<Integer> tf_emissor;
    @FXML private MaterialButton btn_emissor;
    @FXML private LabelValor<String> lb_emissor;
    
    @FXML private TextFieldValor<Integer> tf_vendedor;
    @FXML private LabelValor<String> lb_vendedor;
	
    @FXML private LabelValor<String> lb_tabelaPreco; 

    @FXML private TextFieldValor<Double> tf_despAces;
    @FXML private TextFieldValor<Double> tf_valorFrete;

    @FXML private TextFieldValor<Double> tf_desconto;
    @FXML private TextFieldValor<Double> tf_descontoPorcentagem;
    @FXML private ComboBoxValor<String,Integer> cb_fretePorConta;

    @FXML private TextFieldValor<String> tf_produto;
	@FXML private CustomTableViewOffline<Item> tb_nfvenda;
    @FXML private LabelValor<Double> lb_subtotal;

	private Venda2Global Venda;
	private NotaFiscalInformacoesController notaFiscalInformacoes;
	private Model licenca;
	private MenuContextoTabelaPreco menuTabelaPreco;
	private String nomeAntCliente = "", nomeAntEmissor = "", nomeAntVendedor = "";
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0.D);
    private double percDespesas = 0.D;
    private FinalidadeOperacao finalidadeOperacaoAnt;
    private boolean cargaAlterada, cargaPedido;

	private int codAntCliente = 0, codAntVendedor = 0, codAntEmissor = 0;
	private NumeroPaleativo valorMaxDescontoTransacao = new NumeroPaleativo(0.D);
	private NumeroPaleativo percMaxDescontoTransacao = new NumeroPaleativo(0.D);


	private void licenca(){
		// The licença row is read only when the per-item discount parameter equals 1. Otherwise
		// licenca keeps its previous value.
		if (Globais.getInteger(Glo.i_par_utiliza_desc_item) == 1) {
			Dao_Select selectLicenca = new Dao_Select(Mdl_Tables.tlicenca);
			selectLicenca.setLimit(1);
			// licenca is cleared first so a failed select leaves it null rather than holding data
			// from an earlier read.
			licenca = null;
			try {
				licenca = (Model) selectLicenca.select(new Mdl_Col[]{Mdl_Col_tlicenca.ctipempresa, Mdl_Col_tlicenca.i_tli_libera_alteracao_venda}).get(0);
			} catch (Exception ex) {
				MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO.getMensagem() + " 11,", ex);
			}
		}
	}

	private void handleTabelaPreco() {
		Point ponteiroMouse = MouseInfo.getPointerInfo().getLocation();

		// Each call toggles the menu, opening it at the current mouse position.
		if (menuTabelaPreco.isShowing()) {
			menuTabelaPreco.hide();
		} else {
			menuTabelaPreco.show(stage, ponteiroMouse.getX(), ponteiroMouse.getY());
		}
		System.out.println("VendaCodigoTabelaPrecoHandle: " + Venda.codigoTabelaPreco);
	}

    private void procurarProduto(){
        int codProduto = setTela(ListaProdutosController.class, getStage()).showAndWaitRetorno();

        // A returned code of 0 means nothing was chosen in the product list.
        if (codProduto != 0) {
            tf_produto.setValor(String.valueOf(codProduto));
            passaProduto();
        }
    }

    private void controlaFinalidadeOperacao() {

        // Pessoa F is always consumo and locked. Pessoa J without a state registration, meaning
        // ISENTO, ISENTA or empty, is also consumo and locked.
        if (Venda.getCliente().getPessoa().getTipoPessoa().equalsIgnoreCase("F")) {

            cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
            cb_finalidade.setDisable(true);
            
        } else if (Venda.getCliente().getPessoa().getTipoPessoa().equalsIgnoreCase("J")) {

            if (Venda.getCliente().getInscricaoEstadual().toString().contains("ISENTO")
                    || Venda.getCliente().getInscricaoEstadual().toString().contains("ISENTA")
                    || Venda.getCliente().getInscricaoEstadual().toString().isEmpty()) {
            	
                cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
                cb_finalidade.setDisable(true);
            } else {
            	
                // For pessoa J with a registration, tipo code 0 defaults to consumo and any other
                // code to revenda. Both stay editable.
                if (Venda.getCliente().getTipo().getCodigo() == 0) {

                    cb_finalidade.selectValue(FinalidadeOperacao.CONSUMO);
                    cb_finalidade.setDisable(false);
                } else {
                    cb_finalidade.selectValue(FinalidadeOperacao.REVENDA);
                    cb_finalidade.setDisable(false);
                }
            }
        }
        try {
        	// The finalidade is read back from the combo, not from the branch above, so a type
        	// other than F or J keeps the current selection.
        	FinalidadeOperacao finalidadeOperacao = ((FinalidadeOperacao) ((ItemCombobox) cb_finalidade.getValue()).getValue());
            Venda.Set_Finalidade_Operacao(finalidadeOperacao);
            // This keeps the applied finalidade so a later change can be compared with it or
            // rolled back.
            finalidadeOperacaoAnt = ((FinalidadeOperacao) cb_finalidade.getSelectedValue());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), new TipoBotao[0]);
        }
    }

    private boolean setTipoFrete(int tipoFrete, double valorFrete) {
        try {
            Venda.Set_Tipo_Frete(tipoFrete);
            Venda.Set_Frete_Venda(new NumeroPaleativo(valorFrete));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no SetTipoFrete. %s", ex);
        }
        // The frete type shown is always set to 9, whatever tipoFrete was passed in. The method
        // always returns true, even after an error.
        cb_fretePorConta.selectValue(9);
        tf_valorFrete.setValor(valorFrete);
        verificaAlteracaoCarga();
        calcularSubTotal();
        return true;
    }

    private void verificaAlteracaoCarga() {
        // A change only counts as a carga alteration when the sale was loaded from a pedido.
        if (cargaPedido) {
            cargaAlterada = true;
        }
    }

    private void calcularSubTotal() {
        try {
        	// Despesas are reset to zero first so the percentage is applied to the item total
        	// alone, not to a total that still holds the previous despesas. Example: items of
        	// 200.00 at 2.5% give 5.00.
        	Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(0.D));
            Double despesas = Venda.Get_Total_Liquido_Itens().multiplicar(percDespesas).dividir(100.0).toDouble(2);
            Venda.Set_Desp_Acessorias_Venda(new NumeroPaleativo(despesas.doubleValue()));
            tf_despAces.setText(Formatacao.VALOR.formata(2, despesas.toString()));

            // Desconto is cleared before reading the item total so the old discount cannot feed
            // into the new one. Example: 1000.00 in items at 5% gives 50.00.
            Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));
            Double desconto = Venda.Get_Total_Liquido_Itens().multiplicar(percDesconto_teste.getValue().doubleValue()).dividir(100.0).toDouble(2);
            Venda.Set_Desconto_Venda(new NumeroPaleativo(desconto.doubleValue()));
            tf_desconto.setText(Formatacao.VALOR.formata(2, desconto.toString()));
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no Set_Desp_Acessorias_Venda: %s", ex);
        }
        // The subtotal label is refreshed even when the try block failed, so it then shows
        // whatever totals Venda already holds.
        lb_subtotal.setText(Formatacao.REAIS.formata(2, Venda.Get_Total_Liquido()));
        
		notaFiscalInformacoes.setValorProds(Venda.Get_Total_Bruto().toDouble());
		notaFiscalInformacoes.setSubtotal(Venda.Get_Total_Liquido_Itens().toDouble());

		notaFiscalInformacoes.setBaseIcms(Venda.Get_Total_Base_ICMS().toDouble());
		notaFiscalInformacoes.setValorIcms(Venda.Get_Total_Valor_ICMS().toDouble());
		notaFiscalInformacoes.setBaseIcmsST(Venda.Get_Total_Base_ICMS_ST().toDouble());
		notaFiscalInformacoes.setValorIcmsST(Venda.Get_Total_Valor_ICMS_ST().toDouble());

		notaFiscalInformacoes.setValorPis(Venda.Get_Total_Valor_PIS().toDouble());
		notaFiscalInformacoes.setValorCofins(Venda.Get_Total_Valor_COFINS().toDouble());

		for (int i = 0; i < tb_nfvenda.getItems().size(); i++) {
		}

		tb_nfvenda.refresh();
    }

    private void valorDesconto() {
        // A positive discount equal to or above the item total is refused. A zero discount passes
        // even when the item total is zero.
        if ((tf_desconto.getValor() >= Venda.Get_Total_Liquido_Itens().toDouble()) && (tf_desconto.getValor() > 0.D)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor do total dos itens.", new TipoBotao[0]);
            percDesconto_teste.setValue(0);
            tf_desconto.setText("0.00");
            tf_desconto.requestFocus();
            calcularSubTotal();
        } else {
			// The cap in reais is rebuilt from the current item total on every check, so adding or
			// removing items moves the limit. Example: 500.00 in items with a 10% cap allows at
			// most 50.00.
			valorMaxDescontoTransacao = Venda.Get_Total_Liquido_Itens().multiplicar(percMaxDescontoTransacao).dividir(100.0);
            if (tf_desconto.getValor() > valorMaxDescontoTransacao.toDouble()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Valor de desconto é maior que o máximo permitido para esta transação.\nValor máximo de desconto é R$ " + Formatacao.VALOR.formata(2, valorMaxDescontoTransacao) + ".", new TipoBotao[0]);
                percDesconto_teste.setValue(0);
                tf_desconto.setText("0.00");
                tf_desconto.requestFocus();
                calcularSubTotal();
            } else {
                try {
                    // The discount is zeroed before the percentage is worked out so the item total
                    // used as divisor does not already include the old discount.
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));
                    // The typed amount is turned back into a percentage so later recalculations in
                    // calcularSubTotal keep the same proportion. Example: 30.00 off 600.00 stores
                    // 5.0.
                    percDesconto_teste.setValue(new NumeroPaleativo(tf_desconto.getValor().doubleValue() * 100.0).dividir(Venda.Get_Total_Liquido_Itens()).toDouble());
                    verificaAlteracaoCarga();
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(tf_desconto.getValor().doubleValue()));
                    calcularSubTotal();
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro no s calculos de desconto. %s", ex);
                }
            }
        }
    }

    private void percDesconto() {
        // Any percentage of 100 or more is rejected and reset to zero before the per-transaction
        // limit is even checked.
        if (percDesconto_teste.getValue() >= 100.D) {
            percDesconto_teste.setValue(0);
            tf_desconto.setText("0.00");
            tf_descontoPorcentagem.requestFocus();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Percentual de desconto não pode ser igual ou maior que o valor do total dos itens.", new TipoBotao[0]);
        } else {
            valorMaxDescontoTransacao = Venda.Get_Total_Liquido_Itens().multiplicar(percMaxDescontoTransacao).dividir(100.0);
            // The percentage is compared directly with percMaxDescontoTransacao. The value in
            // reais computed just above is not used for this check.
            if (percDesconto_teste.getValue() > percMaxDescontoTransacao.toDouble()) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Percentual de desconto maior que o máximo permitido para esta transação.\nPercentual máximo de desconto é " + Formatacao.VALOR.formata(2, percMaxDescontoTransacao) + "%.", new TipoBotao[0]);
                percDesconto_teste.setValue(0);
                tf_desconto.setText("0.00");
                tf_descontoPorcentagem.requestFocus();
            } else {
                verificaAlteracaoCarga();
                try {
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(0.D));

                    // The amount is rounded to two decimals before it is stored, so the stored
                    // discount matches the value shown in tf_desconto.
                    Double desconto = Venda.Get_Total_Liquido_Itens().multiplicar(percDesconto_teste.getValue().doubleValue()).dividir(100.0).toDouble(2);
                    Venda.Set_Desconto_Venda(new NumeroPaleativo(desconto.doubleValue()));

                    tf_desconto.setText(desconto.toString());
                } catch (Exception ex) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait("", new TipoBotao[0]);
                }
            }
        }
        // This runs on every branch, including after a rejected percentage, so the totals always
        // reflect the percentage left in percDesconto_teste.
        calcularSubTotal();
    }

    private void atualizaEmissor() {
        if (Venda == null) {
            return;
        }
        try {
            // Once items exist the emissor is locked, because the items already carry values based
            // on the previous emissor.
            if (verificaSeExistemItensPassados()) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar a emissor após passar um produto.", new TipoBotao[0]);
                return;
            }
            // A code of zero means the field was cleared. The last accepted emissor is put back
            // instead of sending zero to Venda.
            if (tf_emissor.getValor() == 0) {
                tf_emissor.setValor(codAntEmissor);
                lb_emissor.setValor(nomeAntEmissor);
            }
            Venda.Set_Dados_Emissor(tf_emissor.getValor());
            lb_emissor.setValor(Venda.getEmissor().getDescricao());
            // These are saved only after Venda accepts the emissor, so they always hold the last
            // valid pair to roll back to.
            codAntEmissor = tf_emissor.getValor();
            nomeAntEmissor = lb_emissor.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            tratarEmissor();
        }
    }

    private void tratarEmissor() {
        // On failure a non-zero code is replaced by the last accepted one. If that is still zero,
        // the lookup button opens so the user can pick one.
        if (tf_emissor.getValor() > 0) {
            tf_emissor.setValor(codAntEmissor);
            lb_emissor.setValor(nomeAntEmissor);
        }
        if (tf_emissor.getValor() == 0) {
            btn_emissor.fire();
        }
        // Without a Venda yet, one is created. Otherwise the restored emissor is applied again.
        if (Venda == null) {
            criarVenda();
        } else {
            atualizaEmissor();
        }
    }

    private void atualizaCliente() {
        if (Venda == null) {
            return;
        }
        try {
            // The cliente is locked once items exist, just like the emissor.
            if (verificaSeExistemItensPassados()) {
                MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait("Não é possível alterar a cliente após passar um produto.", new TipoBotao[0]);
                return;
            }
            if (tf_cliente.getValor() == 0) {
                tf_cliente.setValor(codAntCliente);
                lb_cliente.setValor(nomeAntCliente);
            }

			System.out.println("CODIGO TABELA PRECO ANTES: " + Venda.codigoTabelaPreco);
            // Set_Dados_Cliente can change Venda.codigoTabelaPreco, so the price table label is
            // read only after it.
            Venda.Set_Dados_Cliente(tf_cliente.getValor().intValue());
			System.out.println("CODIGO TABELA PRECO DEPOIS: " + Venda.codigoTabelaPreco);
			lb_tabelaPreco.setValor(Metodos.getNomeTabelaPreco(Venda.codigoTabelaPreco));

			// This runs after Venda has taken the new cliente, because it reads the name from
			// Venda and then resets the finalidade.
			setarComponentesCliente();

            codAntCliente = tf_cliente.getValor();
            nomeAntCliente = lb_cliente.getValor();
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(ex.getMessage(), new TipoBotao[0]);
            tratarCliente();
        }
    }

	private void setarComponentesCliente() {
		Model cliente;
		try {
			cliente = SelectFactory.createSelect(
					Mdl_Col_aclientes.ccodigo,
					tf_cliente.getValor(),
					new Mdl_Col[]{
					Mdl_Col_aclientes.cendereco,
					Mdl_Col_aclientes.i_acl_endereco_numero,
					Mdl_Col_aclientes.ccidade,
					Mdl_Col_aclientes.cuf,
					Mdl_Col_aclientes.ccep,
					Mdl_Col_aclientes.cfoneresidencial,
					Mdl_Col_aclientes.cpessoa,
					Mdl_Col_aclientes.cinsest,
					Mdl_Col_aclientes.i_acl_tipo_cliente_juridico}
			);
		} catch (IndexOutOfBoundsException ex) {
			// An IndexOutOfBoundsException here is treated as no row found. An empty Model leaves
			// the address labels with whatever get returns for absent columns.
			cliente = new Model();
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
			// On any other failure the labels and finalidade are left unchanged.
			return;
		}
		lb_cliente.setValor(Venda.getCliente().getNome());
		lb_cliente_endereco.setValor(cliente.get(Mdl_Col_aclientes.cendereco));
		lb_cliente_numero.setValor(cliente.get(Mdl_Col_aclientes.i_acl_endereco_numero));
		lb_cliente_cidade.setValor(cliente.get(Mdl_Col_aclientes.ccidade));
		lb_cliente_uf.setValor(cliente.get(Mdl_Col_aclientes.cuf));
		lb_cliente_cep.setValor(cliente.get(Mdl_Col_aclientes.ccep));
		lb_cliente_telefone.setValor(cliente.get(Mdl_Col_aclientes.cfoneresidencial));

		controlaFinalidadeOperacao();
	}

    private void atualizaVendedor() {
        if (Venda == null) {
            return;
        }
        try {
            // A cleared vendedor code falls back to the last accepted vendedor, just as with
            // emissor and cliente. Unlike those, the vendedor can still change after items are
            // added.
            if (tf_vendedor.getValor() == 0) {
                tf_vendedor.setValor(codAntVendedor);
                lb_vendedor.setValor(nomeAntVendedor);
            }
            Venda.Set_Dados_Vendedor(tf_vendedor.getValor().intValue());
            lb_vendedor.setValor(Venda.getVendedor().getNome());
            codAntVendedor = tf_vendedor.getValor();
            nomeAntVendedor = lb_vendedor.getValor();
        } catch (VendaException ex) {
            MensagemConfirmacaoController.criar(getStage()).setIcone(TipoIcone.AVISO).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            tratarVendedor();
        }
    }

}
