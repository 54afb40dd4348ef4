package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.NotaFiscalInformacoesController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class NotaConsumidorController extends Controller
{

	@FXML
	private TableView<ObjetoTabela> tv_produtos;
	@FXML
	private TextFieldValor<Double> tf_desconto;
	@FXML
	private TextFieldValor<Double> tf_despesas;
	@FXML
	private Label lb_subTotal;
	
	private double percDespesas = 0;
	
	private Classe_Venda Nota =  new Classe_Venda();
	
	//Janela para inserir informações adicionais da nota fiscal ao consumidor
	private NotaFiscalInformacoesController notaFiscalInformacoes;
	
	private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
	
	
	/**
	 * Returns false and warns when the current net total plus the value about to be added exceeds
	 * 200,000.00. Equal to the limit is accepted.
	 */
	private boolean verificaValorMaxNfce(double valorFuturo){
		
		double valorTotalPrevisto = Nota.Get_Total_Liquido() + valorFuturo;
		
        if(valorTotalPrevisto > 200000) {
            MensagemConfirmacaoController.criar(getStage())
            .showAndWait("Nota fiscal ao consumidor não deve possuir valor superior a R$ 200.000,00.", new TipoBotao[0]);
            return false;
        }
        
        return true;
	}
	
	/**
	 * Null or empty text counts as zero. Any other non-numeric text throws NumberFormatException.
	 */
	private double getValor(TextField textField){
		
		if(textField.getText() != null && !textField.getText().isEmpty()){
			return Double.parseDouble(textField.getText());
		}
		return 0;
	}
	
	private void calcularSubTotal()
	{
		
		// Aplica primeiro o desconto do cliente, depois recalcula despesas e desconto da venda
		aplicaDescontoCliente();
		
		// Zeroing sale-level expenses first means the item net total read next carries no old
		// expenses, so each recalculation starts from the same base.
		if(Nota.Set_Desp_Acessorias_Venda(0) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar despesas acessórias.\nErro: "+ Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		
		// The percentage applies to the items' net total, rounded to two places. Example: items
		// 1000.00 at 2.5% give 25.00.
		Double despesas = Utilitarios.round(Nota.Get_Total_Liquido_Itens() * percDespesas / 100, 2);
		
		if(Nota.Set_Desp_Acessorias_Venda(despesas) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar despesas acessórias.\nErro: "+ Nota.Get_Error()+"\nFunção: "+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		else{			tf_despesas.setText(Formatacao.VALOR.formata(2, despesas.toString()));		}
		
		// Zeroing the discount before reading the base keeps a discount from an earlier pass out
		// of the new one.
		if(Nota.Set_Desconto_Venda(0) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao zerar desconto."+"\n"+ Nota.Get_Error()+"\n"+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		
		// The discount percentage also applies to the items' net total. Example: 5% of 1000.00
		// gives 50.00.
		Double desconto = (Utilitarios.round(percDesconto_teste.getValue() * Nota.Get_Total_Liquido_Itens()/100, 2));
		if(Nota.Set_Desconto_Venda(desconto) == false){			MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao setar desconto."+"\n"+ Nota.Get_Error()+"\n"+Nota.Get_Error_Function(), new TipoBotao[0]);		}
		else{			tf_desconto.setText(Formatacao.VALOR.formata(2, desconto.toString()));		}
		
		lb_subTotal.setText(Formatacao.REAIS.formata(2, Nota.Get_Total_Liquido()));
		
		// Pushes the totals to the additional-information window, so it must already exist before
		// the subtotal is first calculated.
		notaFiscalInformacoes.setValorProds( Nota.Get_Total_Bruto() );
		notaFiscalInformacoes.setSubtotal( Nota.Get_Total_Liquido_Itens() );
		
		notaFiscalInformacoes.setBaseIcms( Nota.Get_Total_Base_ICMS() );
		notaFiscalInformacoes.setValorIcms( Nota.Get_Total_Valor_ICMS() );
		
		notaFiscalInformacoes.setBaseIcmsST( Nota.Get_Total_Base_ICMS_ST() );
		notaFiscalInformacoes.setValorIcmsST( Nota.Get_Total_Valor_ICMS_ST() );
		
		notaFiscalInformacoes.setValorPis( Nota.Get_Total_Valor_PIS() );
		
		notaFiscalInformacoes.setValorCofins( Nota.Get_Total_Valor_COFINS() );
		
		// Table row i maps to sale item i+1, so the table order must match the order the items
		// were added to the sale.
		for(int i=0; i<tv_produtos.getItems().size(); i++)
		{
			tv_produtos.getItems().get(i).setColuna5(Formatacao.VALOR.formata(2, Nota.Get_Dados_Item(i+1).Total_Liquido_venda));
		}
		
		tv_produtos.refresh();
		
	}
	

}
