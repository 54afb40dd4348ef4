package br.com.meldevia.ommegaview.controller.vendas;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Dados_Liberacao;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Formas_Pagamento;
import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaconfig.Config;
import br.com.meldevia.ommegaconfig.TipoConfig;
import br.com.meldevia.ommegaview.controller.misc.AutenticacaoController;
import br.com.meldevia.ommegaview.controller.misc.TelaMotivoEstorno2Controller;
import br.com.meldevia.ommegaview.controller.principal.ExecutaMetodoThreadController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.vendas.notaconsumidor.SetaValorPermissaoNotaConsumidorController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.ommegaview.util.estorno.EstornoDescontoNotaFiscal;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.util.Date;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;

public class NotaConsumidorController extends Controller {

    @FXML
    private TextFieldValor<String>  tf_buscaProduto;
    @FXML
    private TextFieldValor<Double>            tf_qtde;
    
    
    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_despesas;
    
    @FXML
    private TextFieldValor<Double> tf_percDesconto;
    @FXML
    private TextFieldValor<Double> tf_percDespesas;
    
    
    
    
    private boolean descontoAplicadoCliente = false;
    private double percMaxDescontoTransacao = 0.00;
    private double valorMaxDescontoTransacao = 0.00;
    private double descontoUsuarioAutenticou = 0.00;
    
    private Grupo_Cliente Grupo_Cliente;
    
    private double percDespesas      = 0.00;
    
    private Classe_Venda Nota = new Classe_Venda();
    
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
    
    
    private GerenciadorTEF gerenciador = null;
    /**
     * Returns false at once when TEF is turned off in the config. Otherwise it always returns
     * true, or throws if the first TEF check fails.
     */
    private boolean permiteTEF(Grupo_Formas_Pagamento formaPagamento) throws OmmegaViewException {
        if (Config.getInt(TipoConfig.PERMITE_TEF) == 0)
            return false;
        // The manager is created lazily and kept for the controller's life. `iniciando` records
        // that this call created it, so the initial check runs once only.
        boolean iniciando = false;
        if (gerenciador == null) {
            iniciando = true;
            gerenciador = new GerenciadorTEF();
        }
        // The request and response folders are set again on every call, so each payment form can
        // point to its own TEF folder.
        gerenciador.setDirReq(formaPagamento.Pasta_TEF + "\\Req");
        gerenciador.setDirResp(formaPagamento.Pasta_TEF + "\\Resp");

        // Na primeira criação do gerenciador executa a verificação inicial do TEF
        if (iniciando)
            if (!setTela(ExecutaMetodoThreadController.class, stage, true)
                      .showAndWaitRetorno("Processando...", gerenciador::verificacaoInicial))
                throw new OmmegaViewException(gerenciador.getErros());

                return true;
                
    }
    
    private void percDesconto(){
        
        // A percentage of 100 or more would use up the whole item total. The discount is reset and
        // focus goes back to the percentage field.
        if (percDesconto_teste.getValue() >= 100){
            percDesconto_teste.setValue(0);
            tf_desconto.setText("0.00");
            tf_percDesconto.requestFocus();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Percentual de desconto não pode ser igual ou maior que o valor do total dos itens.");
        } else {
            // The maximum value is recomputed from the current item total, so it follows item
            // changes. Example: 8% of 250.00 gives 20.00.
            valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            if (percDesconto_teste.getValue() > (percMaxDescontoTransacao)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Percentual de desconto maior que o máximo permitido para esta transação."
                    + "\nPercentual máximo de desconto é " + Formatacao.VALOR.formata(2, percMaxDescontoTransacao) + "%.");
                percDesconto_teste.setValue(0);
                tf_desconto.setText("0.00");
                tf_percDesconto.requestFocus();
            } else {
                verificaAlteracaoCarga();
                
                
                // The discount is cleared before the new one is set. If clearing fails, the
                // message is shown and the new value is still attempted.
                if (!Nota.Set_Desconto_Venda(0.00)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                    }
                // Example: 10% on 250.00 of items gives 25.00, rounded to two decimals.
                Double desconto = Utilitarios.round((percDesconto_teste.getValue() * Nota.Get_Total_Liquido_Itens()) / 100, 2);
                
                
                if (!Nota.Set_Desconto_Venda(desconto)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                } else {
                    tf_desconto.setText(desconto.toString());
                }
                
                
                
            }
        }
        
        // The subtotal is recalculated on every path, including after a rejected value.
        calcularSubTotal();
    }
    private void valorDesconto(){
        
        
        // The `> 0` test lets a zero discount through even when the item total is zero.
        if (getValor(tf_desconto) >= Nota.Get_Total_Liquido_Itens() && getValor(tf_desconto) > 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "O valor de desconto não pode ser igual ou maior que o valor do total dos itens.");
            percDesconto_teste.setValue(0);
            tf_desconto.setText("0.00");
            tf_desconto.requestFocus();
            calcularSubTotal();
        }else{
            // The value limit comes from the same percentage limit used in percDesconto, applied
            // to the current item total.
            valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            if (getValor(tf_desconto) > valorMaxDescontoTransacao) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Valor de desconto é maior que o máximo permitido para esta transação."
                    + "\nValor máximo de desconto é R$ " + Formatacao.VALOR.formata(2, valorMaxDescontoTransacao) + ".");
                percDesconto_teste.setValue(0);
                tf_desconto.setText("0.00");
                tf_desconto.requestFocus();
                calcularSubTotal();
            } else {
                
                
                if (!Nota.Set_Desconto_Venda(0.00)){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                    }
                
                // The typed value is turned back into a percentage, so a later item change can
                // recompute it. Example: 25.00 on 250.00 is 10%.
                percDesconto_teste.setValue(((getValor(tf_desconto)*100) / Nota.Get_Total_Liquido_Itens() ));
                verificaAlteracaoCarga();
                
                if (!Nota.Set_Desconto_Venda(getValor(tf_desconto))){
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                }
                   calcularSubTotal();
            
            }
        }
    }
    /**
     * A supervisor authenticates to raise this sale's discount limit. The new percentage cannot be
     * above that user's own cperdesvenda limit.
     */
    private void liberacaoDesconto(){
        Model usuarioLiberacao = setTela(AutenticacaoController.class, getStage(), false )
                .showAndWaitRetorno("Liberação para desconto na nota fiscal." );
               
        // A null result means authentication was cancelled, and nothing changes.
        if (usuarioLiberacao == null){
            return;
        }
               
        if (usuarioLiberacao.getDouble(Mdl_Col_parametros.cperdesvenda) <= 0){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Percentual máximo de desconto do usuário é 0.00%.");
            return;
        }
        
        double descontoLiberado = setTela(SetaValorPermissaoNotaConsumidorController.class, getStage(), false)
                .showAndWaitRetorno("Indique o percentual máximo de desconto no subtotal: ", usuarioLiberacao.getDouble(Mdl_Col_parametros.cperdesvenda));
        
        // Zero or less means no release was granted, so nothing is recorded.
        if (descontoLiberado > 0) {
            Grupo_Dados_Liberacao dadosLiberacao = new Grupo_Dados_Liberacao();
            dadosLiberacao.Data = new Date();
            dadosLiberacao.Hora = new Date();
            dadosLiberacao.Operador_Logado  = Globais.getInteger(Glo.OPERADOR);
            dadosLiberacao.Usuario_Logado = Globais.getString(Glo.USUARIO);
            dadosLiberacao.Operador_Liberacao = usuarioLiberacao.getInteger(Mdl_Col_parametros.cusuariocod);
            dadosLiberacao.Usuario_Liberacao = usuarioLiberacao.get(Mdl_Col_parametros.cnomope);
            dadosLiberacao.Codigo_Empresa = Globais.getInteger(Glo.COD_EMPR);
            dadosLiberacao.Tipo_Liberacao = "Desconto Nota Fiscal";
            dadosLiberacao.Motivo_Liberacao = "Percentual de desconto liberado: "
                    + Formatacao.VALOR.formata(2, descontoLiberado);
            
            // The release data is stored on the sale before the limit is raised. If storing fails,
            // the limit stays unchanged.
            if (!Nota.Seta_Dados_Liberacao_Desconto(dadosLiberacao)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao setar dados da liberação de desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                   return;
            }
            
            // The limit is only raised, never lowered, by a release.
            if (descontoLiberado > percMaxDescontoTransacao) {
                percMaxDescontoTransacao = descontoLiberado;
                descontoUsuarioAutenticou = descontoLiberado;
                valorMaxDescontoTransacao = Nota.Get_Total_Liquido_Itens() * percMaxDescontoTransacao / 100;
            }   
                // The reason dialog opens for every granted release, even one that did not raise
                // the limit.
                setTela(
                    TelaMotivoEstorno2Controller.class, getStage()
                ).showAndWaitRetorno(
                    new EstornoDescontoNotaFiscal(usuarioLiberacao , descontoLiberado)
                );
        }    
    }
    /**
     * Does nothing unless a client discount is active. It reapplies the stored percentage to the
     * current item total, so the value follows item changes.
     */
    private void aplicaDescontoCliente() {
        if (descontoAplicadoCliente) {

            
            if (!Nota.Set_Desconto_Venda(0.00)){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao zerar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                }
            Double desconto = Utilitarios.round((percDesconto_teste.getValue() * Nota.Get_Total_Liquido_Itens()) / 100, 2);
            
                
            if (!Nota.Set_Desconto_Venda(desconto)){
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                    "Erro ao setar desconto.\n" + Nota.Get_Error() + "\n" + Nota.Get_Error_Function());
                } else {
                    tf_desconto.setText(desconto.toString());
                }
                
            
        } 
    }
    /**
     * The amount is computed from the stored percDespesas. The field value is read into
     * percDespesas only after the second computation, so it takes effect on the next call.
     * Example: 5% on 200.00 is 10.00.
     */
    private void percDespesas() {
        Double despesas = Utilitarios.round((
            (percDespesas* Nota.Get_Total_Liquido_Itens()) / 100), 2);
        
        
                // When the consumer-NFC-e check fails, a client must be chosen. If CONSUMIDOR is
                // kept, the fields are zeroed, but the method goes on.
                if(!verificaValorConsumidorNfce(Grupo_Cliente.Nome,despesas)){
            selecionaCliente();
            if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Cliente CONSUMIDOR não alterado.");
                tf_despesas.setText("0.00");
                tf_percDespesas.setText("0.00");
                tf_percDespesas.requestFocus();
        
            }
            }
                // When the value is above the NFC-e maximum, the fields are zeroed. The computed
                // amount is still written back just below.
                if(!verificaValorMaxNfce(despesas)){
                    tf_despesas.setText("0.00");
                    tf_percDespesas.setText("0.00");
                    tf_percDespesas.requestFocus();
                }
            tf_despesas.setText(Formatacao.VALOR.formata(2, despesas));
        verificaAlteracaoCarga();
        
        // Expenses are cleared before the new value is set, the same way as the discount.
        if (!Nota.Set_Desp_Acessorias_Venda(0.00)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao zerar despesas acessórias.\nErro: " + Nota.Get_Error()
                + "\nFunção: " + Nota.Get_Error_Function());
        }

        despesas = Utilitarios.round((
                (percDespesas * Nota.Get_Total_Liquido_Itens()) / 100), 2);
        percDespesas = getValor(tf_percDespesas);
        
        if (!Nota.Set_Desp_Acessorias_Venda(despesas)) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(
                "Erro ao setar despesas acessórias.\nErro: " + Nota.Get_Error()
                + "\nFunção: " + Nota.Get_Error_Function());
        } else {
            tf_despesas.setText(despesas.toString());
        }
        
        calcularSubTotal();
    }
    
    
    /**
     * Runs only when the item total is above zero. The percentage below divides by that total.
     */
    private void valorDespesas() {
        if (Nota.Get_Total_Liquido_Itens() > 0) {
            if (!verificaValorConsumidorNfce(Grupo_Cliente.Nome, getValor(tf_despesas))) {
                selecionaCliente();
                if (Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
                    MensagemConfirmacaoController.criar(getStage()).showAndWait(
                            "Cliente CONSUMIDOR não alterado.");
                    tf_despesas.setText("0.00");
                    tf_percDespesas.setText("0.00");
                    tf_despesas.requestFocus();
                }
            }
            if (!verificaValorMaxNfce(getValor(tf_despesas))) {
                tf_despesas.setText("0.00");
                tf_percDespesas.setText("0.00");
                tf_despesas.requestFocus();
            }
                // The typed value is captured after the checks may have reset the field. It is
                // written back after the subtotal is recalculated.
                double valorDigitado = getValor(tf_despesas);
            
            if (!Nota.Set_Desp_Acessorias_Venda(0.00)) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao zerar despesas acessórias.\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());
            }
             
          
        calcularSubTotal();
        tf_despesas.setText(Formatacao.VALOR.formata(2 , valorDigitado));
        // Example: 10.00 of expenses on 200.00 of items is 5%.
        percDespesas = getValor(tf_despesas) * 100  / Nota.Get_Total_Liquido_Itens();
        tf_percDespesas.setText(Formatacao.VALOR.formata(2, percDespesas));
        verificaAlteracaoCarga();

            if (!Nota.Set_Desp_Acessorias_Venda(getValor(tf_despesas))) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(
                        "Erro ao setar despesas acessórias.\nErro: " + Nota.Get_Error()
                        + "\nFunção: " + Nota.Get_Error_Function());
            }
            calcularSubTotal();
        } else {
            tf_despesas.setText("0.00");
        }
    }

    /**
     * COD_QTD 0 focuses the product field. COD_QTD 1 focuses quantity unless
     * i_par_mostra_conclusao is 1. Any other value leaves focus unchanged.
     */
    private void focusCodigoQuantidadade() {
        if (Globais.getInteger(Glo.COD_QTD) == 0)
            tf_buscaProduto.requestFocus();
        else if (Globais.getInteger(Glo.COD_QTD) == 1)
            if (Globais.getInteger(Glo.i_par_mostra_conclusao) == 1) {
                tf_buscaProduto.requestFocus();
            } else {
                tf_qtde.requestFocus();
        }
    }

    /**
     * Same as the three-argument form, with null as the third argument.
     */
    private boolean passaProduto(String codProduto, String quantidadeDigitada) {
        return passaProduto(codProduto, quantidadeDigitada, null);
    }
  
}
