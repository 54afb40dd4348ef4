package br.com.meldevia.ommegaview.controller.notafiscal;

import br.com.meldevia.devoktef.GerenciadorTEF;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.Grupo_Pagamentos;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresa;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegaview.controller.configuracoes.EnviaEmailController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.relatorio.FuncaoRelatorio;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.util.SefazUtil;
import br.com.meldevia.trollcomponent.CustomTableViewOffline;
import br.com.meldevia.trollcomponent.LabelValor;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

public class NotaFiscalController extends Controller {

    @FXML
    private TextFieldValor<Double> tf_desconto;
    @FXML
    private TextFieldValor<Double> tf_descontoPorcentagem;
    @FXML
    private LabelValor<Double> lb_subtotal;

    private Venda2Global Venda;
    private Model licenca;

    private ArrayList<String> listaBuffer = null;
    private ArrayList<Mdl_Col_aprodutos> camposEstoque = null;
    private ArrayList<Model> listaTabelaPrecosPermitidas = null;
    private HashMap<Integer, String> pedidosCargaMultipla = null;

    private Map<Grupo_Pagamentos, Integer> numerosValeCompra = new HashMap<>();
    private List<Integer> codPedidosCarregados = new ArrayList<>();
    private String ufClienteClasse = "";
    private String descricaoTabelaPrecoAntiga = "";
    
    private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
    
    private double percDespesas = 0.0;
    private boolean acaoFinalidade = true;
    private boolean cargaAlterada;
    private boolean cargaPedido;
    private boolean validaDados = true;
    private boolean carregandoKit = false;
    private boolean cargaTotalPedido = false;
    private boolean carregandoPedido = false;
    private boolean descontoAplicadoCliente = false;
    private boolean calculaImpAproxOperacao = true;
    private boolean transacaoValidaFaturamento = true;
    private int codPedido;
    private int seqTransacaoFin = 0;
    private int numeroPedido = 0;
    private int codigoClienteClasse = 0;
    private double percentualJurosPedido = 0;
    private int baixaEstoqueOperacao;
    private int tipoPrecoOperacao = 0;
    private int contItem = 0;
    private int codigoTabelaPreco = 0;
    private int baixaEstoqueSerie;

    private NumeroPaleativo descontoUsuarioAutenticou = new NumeroPaleativo(0.00);
    private NumeroPaleativo valorMaxDescontoTransacao = new NumeroPaleativo(0.00);
    private NumeroPaleativo percMaxDescontoTransacao = new NumeroPaleativo(0.00);
    private NumeroPaleativo descontoCliente = new NumeroPaleativo(0.00);
    private NumeroPaleativo descontoKit = new NumeroPaleativo(0.00);
    private NumeroPaleativo custoNota = new NumeroPaleativo(0.00);
    private NumeroPaleativo totalNacional = new NumeroPaleativo(0.00);
    private NumeroPaleativo totalImportadoDireto = new NumeroPaleativo(0.00);
    private NumeroPaleativo totalImportado = new NumeroPaleativo(0.00);
    private NumeroPaleativo baseIsenta = new NumeroPaleativo(0.00);
    private NumeroPaleativo baseIcmsDestaque = new NumeroPaleativo(0.00);
    private NumeroPaleativo icmsDestaque = new NumeroPaleativo(0.00);
    private NumeroPaleativo baseStDestaque = new NumeroPaleativo(0.00);
    private NumeroPaleativo stDestaque = new NumeroPaleativo(0.00);
    private NumeroPaleativo valorIITotal = new NumeroPaleativo(0.00);
    private NumeroPaleativo valorBaseIITotal = new NumeroPaleativo(0.00);
    private NumeroPaleativo valorFunRuralTotal = new NumeroPaleativo(0.00);
  
    private Model asaidas = new Model();
    

    private boolean imprimirRelatorioCompraParaPresente = false;
    private List<String> caminhoDosBoletos = new ArrayList<>();

    private void calcularPercDesconto() {

      // A discount equal to or above the sale's net total is rejected, and the field is reset to 0
      // before the message is shown. The sale's discount is left as it was.
      if((Double) tf_desconto.getValor() >= Venda.Get_Total_Liquido().toDouble()){

        tf_desconto.setValor(0.0);
        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens", new TipoBotao[0]);
        return ;

      }
        
      try {

        // The sale's discount is set first, so the percentage and subtotal below read the updated
        // totals.
        Venda.Set_Desconto_Venda(new NumeroPaleativo(((Double) tf_desconto.getValor()).doubleValue()));
        // The percentage is taken against the item total, not the net total. For example, a
        // discount of 10 on items totalling 200 shows 5%. An item total of zero gives a non-finite
        // result here.
        tf_descontoPorcentagem.setValor((Venda.Get_Desconto_Venda().toDouble() * 100) / Venda.Get_Total_Liquido_Itens().toDouble());
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }
    }

    private void calcularValorDesconto() {

      // This is the reverse of calcularPercDesconto. For example, 5% of items totalling 200 gives
      // a discount of 10.
      double valorDesconto = ((Double) tf_descontoPorcentagem.getValor() / 100) * Venda.Get_Total_Liquido_Itens().toDouble();

      // This uses the same limit as the value field. The percentage field is reset to 0, and the
      // sale's discount is not changed.
      if(valorDesconto >= Venda.Get_Total_Liquido().toDouble()){

        tf_descontoPorcentagem.setValor(0.0);
        MensagemConfirmacaoController.criar(getStage()).showAndWait("O valor de desconto não pode ser igual ou maior que o valor total dos itens", new TipoBotao[0]);
        return ;

      }
      try {

        Venda.Set_Desconto_Venda(new NumeroPaleativo(valorDesconto));
        // The value field is written only after the sale accepted the discount, so both fields
        // show the same discount.
        tf_desconto.setValor(valorDesconto);
        lb_subtotal.setValor(Venda.Get_Total_Liquido().toDouble());
        
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }
    }

    private void enviaEmail(RetornoJson retornoJson, int codCliente, String caminho) {

      // A blank note number from the response is shown as 0 in the subject and message, instead of
      // failing to parse.
      int numeroNota = retornoJson.getNumero().isBlank() ? 0 : Integer.parseInt(retornoJson.getNumero()); 
      String xmlDanfe = SefazUtil.decode(retornoJson.getXml());

      try {
  
        FuncaoRelatorio funcaoRelatorio = new FuncaoRelatorio("DANFE-NFE", xmlDanfe, getStage());
        System.out.println(caminho);

        // Both attachment names come from the same base path: "<caminho>.pdf" for the DANFE and
        // "<caminho>-nfe.xml" for the XML.
        String caminhoDanfe = caminho+".pdf";
        String caminhoXml = caminho+"-nfe.xml";
  
        // The PDF is written before the attachment list is built. If this throws, no email screen
        // opens and only the error message is shown.
        funcaoRelatorio.criarPDF(caminhoDanfe);
        
        List<String> listaArquivos = new ArrayList<>();
        String mensagem = "Danfe e XML da Nota Fiscal Eletrônica N°"+numeroNota+" encaminhadas via Sistema Alfa - Acme Software Ltda.";
    
        // When there are boletos, the list used is caminhoDosBoletos itself. The XML and DANFE
        // paths are then appended to that same list, after the boletos.
        if(!caminhoDosBoletos.isEmpty() ){
            listaArquivos = caminhoDosBoletos;
            mensagem = "Boletos, "+mensagem;
        }
        listaArquivos.add(caminhoXml);
        listaArquivos.add(caminhoDanfe);
        String assunto = "Nota Fiscal Eletrônica N°"+numeroNota;
    
        System.out.println("codCliente: "+codCliente);
        // Only the client's email column is selected. The value is passed to the email screen as
        // the recipient.
        Model model = SelectFactory.createSelect(Mdl_Col_aclientes.ccodigo, codCliente, new Mdl_Col[]{Mdl_Col_aclientes.cemail});
        System.out.println("model Cliente: "+model);
        
        EnviaEmailController controller = setTela(EnviaEmailController.class, stage, Boolean.valueOf(false));
        // The attachment order is boletos first, then the XML, then the DANFE.
        controller.showAndWait(assunto,mensagem, model.get(Mdl_Col_aclientes.cemail), listaArquivos);
  
      } catch (Exception ex) {
        // Any failure here, including the select or the email screen, ends up only as a message
        // with the exception text.
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage(), new TipoBotao[0]);
      }
      
    }

    /**
     * Each field is reset to its declared starting value. Numbers, lists, maps and models get new
     * instances instead of being cleared in place. Anything still holding an old instance keeps
     * the old values.
     */
    private void limpaVariaveisLocais(){

      descontoUsuarioAutenticou = new NumeroPaleativo(0.00);
      valorMaxDescontoTransacao = new NumeroPaleativo(0.00);
      percMaxDescontoTransacao = new NumeroPaleativo(0.00);
      descontoCliente = new NumeroPaleativo(0.00);
      descontoKit = new NumeroPaleativo(0.00);
      custoNota = new NumeroPaleativo(0.00);
      totalNacional = new NumeroPaleativo(0.00);
      totalImportadoDireto = new NumeroPaleativo(0.00);
      totalImportado = new NumeroPaleativo(0.00);
      baseIsenta = new NumeroPaleativo(0.00);
      baseIcmsDestaque = new NumeroPaleativo(0.00);
      icmsDestaque = new NumeroPaleativo(0.00);
      baseStDestaque = new NumeroPaleativo(0.00);
      stDestaque = new NumeroPaleativo(0.00);
      valorIITotal = new NumeroPaleativo(0.00);
      valorBaseIITotal = new NumeroPaleativo(0.00);
      valorFunRuralTotal = new NumeroPaleativo(0.00);

      GerenciadorTEF gerenciador = null;
      licenca = new Model();
      asaidas = new Model();

      listaBuffer = null;
      camposEstoque = null;
      listaTabelaPrecosPermitidas = null;
      pedidosCargaMultipla = null;

      numerosValeCompra = new HashMap<>();
      codPedidosCarregados = new ArrayList<>();
      ufClienteClasse = "";
      descricaoTabelaPrecoAntiga = "";
      // This is a new property object, so listeners registered on the previous percDesconto_teste
      // are not carried over to it.
      percDesconto_teste = new SimpleDoubleProperty(0.00);

      percDespesas = 0.0;
      acaoFinalidade = true;
      cargaAlterada = false;
      cargaPedido = false;
      validaDados = true;
      carregandoKit = false;
      cargaTotalPedido = false;
      carregandoPedido = false;
      descontoAplicadoCliente = false;
      calculaImpAproxOperacao = true;
      transacaoValidaFaturamento = true;
      imprimirRelatorioCompraParaPresente = false;
  
      codPedido = 0;
      seqTransacaoFin = 0;
      numeroPedido = 0;
      codigoClienteClasse = 0;
      percentualJurosPedido = 0.0;
      baixaEstoqueOperacao = 0;
      tipoPrecoOperacao = 0;
      contItem = 0;
      codigoTabelaPreco = 0;
      baixaEstoqueSerie = 0;
      // The boleto paths are dropped here, so a later email carries no boletos unless they are
      // added again.
      caminhoDosBoletos = new ArrayList<>();

      
    }

    /**
     * The order matters. The current sale is cleared while it still exists, then local state is
     * reset, then the screen is refreshed. Only after that is the reference dropped and a new sale
     * created.
     */
    private void reiniciarTela() {
      try {
    
        // If clearing the sale fails, the error is shown, but the reset still goes on.
        Venda.Limpa_Venda();
      } catch (Exception ex) {
        MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
      }

      limpaVariaveisLocais();

      atualizarTabela();
      ajustesFinais();
      // The reference is nulled before criarVenda, so nothing in between can use the sale that was
      // just cleared.
      Venda = null;
      criarVenda();
    }
    

    // Highlights the whole row in red when the item is cancelled
    private TableCell criarCelulaCancelado(TableColumn param) {

      return new TableCell<Item, Boolean>() {
          @Override
          protected void updateItem(Boolean item, boolean empty) {
              super.updateItem(item, empty);
              // Empty cells show "false". Filled cells show the Boolean value as text.
              setText(empty ? "false": "" + getItem());
              if (!isEmpty()) {
                  if (item) {
                      this.getTableRow().setStyle("-fx-background-color:#E95050;");
                  } else {
                      this.getTableRow().setStyle("");
                  }
              } else {
                  this.getTableRow().setStyle("");
              }
          }

      };
  }

    private static ObservableValue valorCancelado(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(((Item) cellData.getValue()).Cancelado);
    }

    private ObservableValue valorPercentualMvaIcms(TableColumn.CellDataFeatures cellData) {
      // Companies under LUCRO_PRESUMIDO read the MVA from the ICMS group. Every other company type
      // reads it from ICMS_SIMPLES.
      return new SimpleObjectProperty((Venda.getEmpresa().getTipo() == TipoEmpresa.LUCRO_PRESUMIDO) ? Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Percentual_MVA.toString()) : Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Percentual_MVA.toString()));
    }

    private static ObservableValue valorCofins(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Valor_COFINS.toString()));
    }

    private static ObservableValue baseAliquotaCofins(TableColumn.CellDataFeatures cellData) {
      // This cell has two lines: the calculation base on top and the rate below, each with 4
      // decimals. The other base/rate cells below follow the same layout.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Valor_BC_COFINS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).COFINS.Aliquota_COFINS.toString()));
    }

    private static ObservableValue valorPis(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Valor_PIS.toString()));
    }

    private static ObservableValue baseAliquotaPis(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Valor_BC_PIS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).PIS.Aliquota_PIS.toString()));
    }

    private static ObservableValue valorIpi(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Valor_IPI.toString()));
    }

    private static ObservableValue baseAliquotaIpi(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Valor_BC_IPI.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).IPI.Aliquota_IPI.toString()));
    }

    private static ObservableValue aliquotaForaSimples(TableColumn.CellDataFeatures cellData) {
      // This cell shows the ICMS rate for outside the state on top and the ST rate below, both
      // taken from ICMS_SIMPLES.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_Fora.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_ST_Fora.toString()));
    }

    private static ObservableValue aliquotaForaIcms(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_Fora.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_ST_Fora.toString()));
    }

    private static ObservableValue valorIcmsStSimples(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_ICMS_ST.toString()));
    }

    private static ObservableValue baseAliquotaIcmsStSimples(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_BC_ICMS_ST.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS_ST.toString()));
    }

    private static ObservableValue valorIcmsSt(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_ICMS_ST.toString()));
    }

    private static ObservableValue baseAliquotaIcmsSt(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_BC_ICMS_ST.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS_ST.toString()));
    }

    private static ObservableValue valorIcmsSimples(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_ICMS.toString()));
    }

    private static ObservableValue baseAliquotaIcmsSimples(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Valor_BC_ICMS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS_SIMPLES.Aliquota_ICMS.toString()));
    }

    private static ObservableValue valorIcms(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_ICMS.toString()));
   
    }

    private static ObservableValue baseAliquotaIcms(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Valor_BC_ICMS.toString()), Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).ICMS.Aliquota_ICMS.toString()));
      
    }

    private static ObservableValue cstCsosn(TableColumn.CellDataFeatures cellData) {
      // The first line is the regime-normal CST and the second line is the Simples CSOSN, so both
      // show whatever the item's regime.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(((Item) cellData.getValue()).ICMS.CST_ICMS.toString(), ((Item) cellData.getValue()).ICMS_SIMPLES.CSOSN);
            
    }

    private static ObservableValue valorTotalLiquido(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Total_Liquido_venda.toString()));
    }

    private static ObservableValue valorSubtotal(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Subtotal_Item.toString()));
    }

    private static ObservableValue totalBrutoCfop(TableColumn.CellDataFeatures cellData) {
      // The total has 4 decimals. The CFOP goes through formataReais with 3 decimals, as shown.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Total_Bruto.toString()),
              Formatacao.formataReais(3, ((Item) cellData.getValue()).CFOP)
      );
    }

    private static ObservableValue descontoAcrescimo(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Desconto.toString()),
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Acrescimo.toString())
      );
    }

    private static ObservableValue quantidadeUnitario(TableColumn.CellDataFeatures cellData) {
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(
              Formatacao.VALOR.formata(4, ((Item) cellData.getValue()).Quantidade.toString()),
              Formatacao.formataReais(4, ((Item) cellData.getValue()).Unitario.toString())
      );
    }

    private static ObservableValue codigoDescricao(TableColumn.CellDataFeatures cellData) {
      // Descriptions longer than 20 characters are cut to 18 and followed by "...". For example, a
      // 25-character description is shown as 21 characters.
      return CustomTableViewOffline.formatarLinhaDuplaTableCell(((Item) cellData.getValue()).Codigo,
              ((Item) cellData.getValue()).Descricao.length() > 20 ? ((Item) cellData.getValue()).Descricao.substring(0, 18) + "..." : ((Item) cellData.getValue()).Descricao
      );
    }

    private static ObservableValue valorNumero(TableColumn.CellDataFeatures cellData) {
      return new SimpleObjectProperty(((Item) cellData.getValue()).numero);
    }

    /**
     * The text comes from percDesconto_teste with 2 decimals, not from newValue. Both parameters
     * are ignored.
     */
    private void aoAlterarPercDesconto(ObservableValue obs, Number oldValue, Number newValue){

      tf_descontoPorcentagem.setText(Formatacao.VALOR.formata(2, percDesconto_teste.getValue()));
    }
}
