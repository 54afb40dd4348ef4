package br.com.meldevia.ommegaview.controller.vendas;

import br.com.meldevia.classevenda.exception.TrollException;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Auditoria;
import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Cliente;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Vendedor;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.venda.MetodosUteisVenda;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;
import java.util.List;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller for the consumer note screen. It copies the selected client and seller into the sale
 * object and handles the client's registered discount.
 */
public class NotaConsumidorController extends Controller {

	@FXML private Label lb_cliente;
	@FXML private Label lb_vendedor;
	
	@FXML private TextFieldValor<Double> tf_desconto;
	
	private double descontoCliente = 0.0;
	private String ufClienteClasse = "";
	private int codigoClienteClasse = 0;
	private boolean descontoAplicadoCliente = false;
	private int codigoTabelaPreco = 0;
	private double percMaxDescontoTransacao = 0;
	private double descontoUsuarioAutenticou = 0;
	
	private boolean cargaPedido;
	private boolean davCarregada;
	private boolean preVendaCarregada;
	private boolean osCarregada;
	
	private Grupo_Cliente Grupo_Cliente;
	private Grupo_Vendedor Grupo_Vendedor;
	private Classe_Venda Nota = new Classe_Venda();
	private Classe_Auditoria Auditor = new Classe_Auditoria();
	private DoubleProperty percDesconto_teste = new SimpleDoubleProperty(0);
	
	/**
	 * Loads client codigoCliente into the sale. Every failure shows a message and returns false,
	 * and any exception raised inside the try, such as the missing-CEP error, ends up in the catch
	 * below. On success it updates the client label and the stored UF and code.
	 */
	private boolean setDadosCliente(int codigoCliente) {
		if (codigoCliente <= 0) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Campo código do cliente inválido.\n"
					+ "Informe um código válido.");
			return false;
		}
		
		Dao_Select selectCliente = new Dao_Select(Mdl_Tables.aclientes);
		selectCliente.addWhere(null, Mdl_Col_aclientes.ccodigo, Tipo_Operacao.IGUAL, codigoCliente);
        try {
            List<Model> clienteSelect = selectCliente.select(Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente,
                    Mdl_Col_aclientes.s_acl_denominacao_social, Mdl_Col_aclientes.cpessoa, Mdl_Col_aclientes.i_acl_situacao_cliente,
                    Mdl_Col_aclientes.ccpf, Mdl_Col_aclientes.ccnpj, Mdl_Col_aclientes.cinsest, Mdl_Col_aclientes.cdocumento,
                    Mdl_Col_aclientes.s_acl_insc_municipal, Mdl_Col_aclientes.cendereco, Mdl_Col_aclientes.i_acl_endereco_numero,
                    Mdl_Col_aclientes.ccidade, Mdl_Col_aclientes.cuf, Mdl_Col_aclientes.cbairro, Mdl_Col_aclientes.cproximidade,
                    Mdl_Col_aclientes.cfoneresidencial, Mdl_Col_aclientes.cfonecomercial, Mdl_Col_aclientes.cfonecelular,
                    Mdl_Col_aclientes.fax_cliente, Mdl_Col_aclientes.s_acl_outro_fone, Mdl_Col_aclientes.s_acl_outro_fone2,
                    Mdl_Col_aclientes.cblovencliente, Mdl_Col_aclientes.cvencadcliente, Mdl_Col_aclientes.cceptabcliente,
                    Mdl_Col_aclientes.desconto_cliente, Mdl_Col_aclientes.i_acl_tab_preco, Mdl_Col_aclientes.i_acl_codigo_parceiro_prc,
                    Mdl_Col_aclientes.i_acl_tipo_cliente_juridico, Mdl_Col_aclientes.bloq_vendas_aprazo,
                    Mdl_Col_aclientes.i_acl_icms_diferido);
			if (clienteSelect.isEmpty()) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Cliente não encontrado. Código: %d".formatted(codigoCliente));
				return false;
			}
			
			Model cliente = clienteSelect.get(0);
			
			if (!verificaCliente(cliente)) {
				return false;
			}
			
			// Clears the group before filling it. Otherwise fields that only one person type sets,
			// such as CPF/RG or CNPJ/IM, would carry over from the previous client.
			Grupo_Cliente.clean();
			
            Dao_Select selectCep = new Dao_Select(Mdl_Tables.tcep);
            selectCep.addWhere(null, Mdl_Col_tcep.ccodcep, Tipo_Operacao.IGUAL, cliente.get(Mdl_Col_aclientes.cceptabcliente));
            List<Model> listaCep = selectCep.select(Mdl_Col_tcep.i_tce_codigo_cidade);
            // The city code comes from the client's CEP row. A CEP with no row aborts the load
            // with the group already cleared.
            if (listaCep.size() > 0) {
                Grupo_Cliente.Municipio = listaCep.get(0).getInteger(Mdl_Col_tcep.i_tce_codigo_cidade);
            } else {
                throw new TrollException(
                        "Erro ao buscar dados na tabela tcep.\n" 
                        + "Nenhum registro encontrado para o valor " + cliente.get(Mdl_Col_aclientes.cceptabcliente));
            }
			
			//Passa o nome do cliente para o EDIT e para a CLASSE.
			String nome = "";
			descontoCliente = cliente.getDouble(Mdl_Col_aclientes.desconto_cliente);
			Grupo_Cliente.Codigo = codigoCliente;
			
			
			// The type is 1 for "F". For "J" it is 2 when the legal-entity kind is 0 and 3 when it
			// is 1. Any other value leaves the type as it was after clean().
			if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("F")) {
				nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				Grupo_Cliente.Tipo = 1;
				Grupo_Cliente.Nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				Grupo_Cliente.CPF = cliente.get(Mdl_Col_aclientes.ccpf);
				Grupo_Cliente.Tipo_Pessoa = cliente.get(Mdl_Col_aclientes.cpessoa);
				Grupo_Cliente.RG = cliente.get(Mdl_Col_aclientes.cdocumento);
			} else if (cliente.get(Mdl_Col_aclientes.cpessoa).equals("J")) {
				// Legal entities show the corporate name and fall back to the client name when it
				// is empty.
				if (!cliente.get(Mdl_Col_aclientes.s_acl_denominacao_social).isEmpty()) {
					nome = cliente.get(Mdl_Col_aclientes.s_acl_denominacao_social);
				} else {
					nome = cliente.get(Mdl_Col_aclientes.cnomecliente);
				}
				
				Grupo_Cliente.CNPJ = cliente.get(Mdl_Col_aclientes.ccnpj);
				Grupo_Cliente.IM = cliente.get(Mdl_Col_aclientes.s_acl_insc_municipal);
				Grupo_Cliente.Tipo_Pessoa = cliente.get(Mdl_Col_aclientes.cpessoa);
				if (cliente.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico) == 0) {
					Grupo_Cliente.Tipo = 2;
				} else if (cliente.getInteger(Mdl_Col_aclientes.i_acl_tipo_cliente_juridico) == 1) {
					Grupo_Cliente.Tipo = 3;
				}
			}
			
			// An exempt state registration ("isento"/"isenta", in any case) is kept as trimmed
			// text. Any other value keeps only its digits, so "12.345-6" becomes "123456".
			String ie = cliente.get(Mdl_Col_aclientes.cinsest).toLowerCase().trim(); 
			Grupo_Cliente.IE = ((ie.equals("isento") || ie.equals("isenta")) 
								? cliente.get(Mdl_Col_aclientes.cinsest).trim() 
								: Utilitarios.somenteDigitos(cliente.get(Mdl_Col_aclientes.cinsest)));
			Grupo_Cliente.Nome = nome;

			Grupo_Cliente.Endereco = cliente.get(Mdl_Col_aclientes.cendereco);
			Grupo_Cliente.Cidade = cliente.get(Mdl_Col_aclientes.ccidade);
			Grupo_Cliente.CEP = cliente.get(Mdl_Col_aclientes.cceptabcliente);
			Grupo_Cliente.Proximidade = cliente.get(Mdl_Col_aclientes.cproximidade);
			Grupo_Cliente.UF = cliente.get(Mdl_Col_aclientes.cuf);
			Grupo_Cliente.Bairro = cliente.get(Mdl_Col_aclientes.cbairro);
			Grupo_Cliente.Numero = cliente.getInteger(Mdl_Col_aclientes.i_acl_endereco_numero);
			Grupo_Cliente.Icms_diferido = cliente.getInteger(Mdl_Col_aclientes.i_acl_icms_diferido);
			
			//altera o frete para 9 quando o cliente for consumidor
			if(Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")){
				setTipoFrete(9, 0);
			}
			
			//usa o primeiro telefone preenchido do cadastro
			if (!cliente.get(Mdl_Col_aclientes.cfoneresidencial).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfoneresidencial);
			} else if (!cliente.get(Mdl_Col_aclientes.cfonecomercial).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfonecomercial);
			} else if (!cliente.get(Mdl_Col_aclientes.cfonecelular).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.cfonecelular);
			} else if (!cliente.get(Mdl_Col_aclientes.fax_cliente).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.fax_cliente);
			} else if (!cliente.get(Mdl_Col_aclientes.s_acl_outro_fone).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.s_acl_outro_fone);
			} else if (!cliente.get(Mdl_Col_aclientes.s_acl_outro_fone2).isEmpty()) {
				Grupo_Cliente.Fone = cliente.get(Mdl_Col_aclientes.s_acl_outro_fone2);
			}
			
			Grupo_Cliente.Bloqueia_Vendas_APrazo = cliente.getInteger(Mdl_Col_aclientes.bloq_vendas_aprazo) == 1;
			
			//TABELA DE PREÇO
			codigoTabelaPreco = cliente.getInteger(Mdl_Col_aclientes.i_acl_tab_preco);
			
			carregaTabelaPrecoPadrao(codigoTabelaPreco);
			
			// The client's own seller always wins. The default seller is used only when no seller
			// has been set yet, so a seller chosen earlier is kept.
			if (cliente.getInteger(Mdl_Col_aclientes.cvencadcliente) > 0) {
				//procura o vendedor
				setDadosVendedor(cliente.getInteger(Mdl_Col_aclientes.cvencadcliente));
			} else if (Grupo_Vendedor.Codigo == 0) {
				setDadosVendedor(Globais.getInteger(Glo.VEN_PADRA));
			}
			
			// The generic consumer client is not audited. Every other client must pass the audit
			// before its data reaches the sale.
			if (!Grupo_Cliente.Nome.equalsIgnoreCase("CONSUMIDOR")) {
				if (!Auditor.Audita_Cliente(Grupo_Cliente)) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao auditar dados do cliente.\n"
							+ "Retorno: " + Auditor.Get_Error_Code() + "\n"
							+ "Erro: " + Auditor.Get_Error() + "\n"
							+ "Funçao: " + Auditor.Get_Error_Function());
					return false;
				}
			}
			if (!Nota.Set_Dados_Cliente(Grupo_Cliente)) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao setar dados do cliente.\n"
						+ "Retorno: " + Nota.Get_Error_Code() + "\n"
						+ "Erro: " + Nota.Get_Error() + "\n"
						+ "Função: " + Nota.Get_Error_Function());
				return false;
			}
            
			// The client discount is only touched when no order, DAV, pre-sale or service order
			// has been loaded, so a loaded document keeps its own discount.
			if (cargaPedido == false && davCarregada == false && preVendaCarregada == false && osCarregada == false) {
				if (descontoCliente > 0) {
					
					//desconto do cadastro do cliente
					boolean aplicaDesconto = false;
					// Parameter 0 asks the user, 1 applies the discount without asking, and any
					// other value never applies it.
					switch (Globais.getInteger(Glo.i_par_aplica_desconto_cliente)) {
					case 0:
						TipoBotao tipo = MensagemConfirmacaoController.criar(this.getStage())
													.showAndWait("O cliente selecionado possui desconto de " + Formatacao.VALOR.formata(descontoCliente) + "% configurado em seu cadastro.\n"
														+ "Deseja aplicar este desconto?", TipoBotao.SIM, TipoBotao.NAO);
						if (tipo == TipoBotao.SIM) {
							aplicaDesconto = true;
						}
						break;
					case 1: 
						aplicaDesconto = true;
						break;
					}
					
					if (aplicaDesconto) {
						// The limit is raised so that the client discount passes validation, for
						// example a client at 15% with a limit of 10% gives a limit of 15%. If the
						// previous client's discount was applied, the limit is replaced even when
						// the new discount is lower, so the earlier client's higher limit does not
						// carry over.
						if (descontoCliente > percMaxDescontoTransacao) {
							percMaxDescontoTransacao = descontoCliente;	
						} else if (descontoAplicadoCliente) {
							percMaxDescontoTransacao = descontoCliente;
						}
						// The percentage must be set before percDesconto() runs, because that
						// method applies it.
						percDesconto_teste.setValue(descontoCliente);
						percDesconto();
						// This flag marks that the current limit and discount came from a client,
						// so the next client can undo them.
						descontoAplicadoCliente = true;
					} else {
						// When the discount is refused, the limit goes back to the logged-in
						// user's limit if there is one, and otherwise to the global maximum.
						if (descontoUsuarioAutenticou > 0) {
							//devolve o desconto do usuário que acabou de logar.
							percMaxDescontoTransacao = descontoUsuarioAutenticou;
						} else {
							//devolve o valor máximo padrão
							percMaxDescontoTransacao = Globais.getDouble(Glo.MAX_DESC);
						}
						
						// A discount left from the previous client is replaced by the sale's
						// current discount value and recalculated through valorDesconto().
						if (percDesconto_teste.getValue() > 0) { //retira o desconto do cliente anterior
							tf_desconto.setText(Formatacao.VALOR.formata(2, Nota.Get_Desconto_Venda()));
							valorDesconto();
						}
					}
				} else if (descontoAplicadoCliente) {
					if (descontoUsuarioAutenticou > 0) {
						percMaxDescontoTransacao = descontoUsuarioAutenticou;
					} else {
						percMaxDescontoTransacao = Double.parseDouble(Globais.getString(Glo.MAX_DESC));
					}
					
					//se tiver desconto então remove para o próximo cliente
					if (percDesconto_teste.getValue() > 0) {
						tf_desconto.setText(Formatacao.VALOR.formata(2, Nota.Get_Desconto_Venda()));
						valorDesconto();
					}
					descontoAplicadoCliente = false;
				}
			}
			// These are stored only after every check has passed, so a failed load leaves the
			// previous values in place.
			ufClienteClasse = Grupo_Cliente.UF;
			codigoClienteClasse = Grupo_Cliente.Codigo;
			
			//informa o nome para o usuario.
			lb_cliente.setText(codigoCliente + "-" + cliente.get(Mdl_Col_aclientes.cnomecliente));
			
			return true;
			
		} catch (Exception ex) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao carregar dados do cliente", ex);
			return false;
		}
		
	}
	
	/**
	 * Loads seller codVendedor into the sale. An invalid code, a failed check or a refusal from
	 * the sale opens seller selection. A query error only shows a message, and the label and group
	 * stay unchanged.
	 */
	private void setDadosVendedor(int codVendedor) {
		//verifica se o código está preenchido
		if (codVendedor <= 0) {
			MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Campo código do vendedor inválido.\n"
					+ "Informe um código válido.");
			selecionaVendedor();
			return;
		} else {
			//busca o vendedor
			Dao_Select select = new Dao_Select(Mdl_Tables.tvendedores);
			select.addWhere(null, Mdl_Col_tvendedores.ccodvendedor, Tipo_Operacao.IGUAL, codVendedor);
			
			try {
				List<Model> vendedor = select.select(Mdl_Col_tvendedores.ccodvendedor, Mdl_Col_tvendedores.cnomvendedor,
						Mdl_Col_tvendedores.i_tve_situacao_vendedor, Mdl_Col_tvendedores.cempvendedor);
				
				if (!MetodosUteisVenda.verificaVendedor(vendedor.get(0))) {
					selecionaVendedor();
					return;
				}
			
				// The group is filled before Set_Dados_Vendedor, which reads it.
				Grupo_Vendedor.Codigo = codVendedor;
				Grupo_Vendedor.Nome = vendedor.get(0).get(Mdl_Col_tvendedores.cnomvendedor);

				if (!Nota.Set_Dados_Vendedor(Grupo_Vendedor)) {
					MensagemConfirmacaoController.criar(this.getStage()).showAndWait("Erro ao setar dados do vendedor.\n"
							+ "Retorno: " + Nota.Get_Error_Code() + "\n"
							+ "Erro: " + Nota.Get_Error() + "\n"
							+ "Função: " + Nota.Get_Error_Function());
					selecionaVendedor();
					return;
				}
				
				//informa o nome para o usuario
				lb_vendedor.setText(codVendedor + "-" + vendedor.get(0).get(Mdl_Col_tvendedores.cnomvendedor));
				return;
			
			} catch (NoQueryException ex) {
				MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
			}
			
		}
	}
	
	/**
	 * The checks run in this order: inactive, then blocked for sales ("1"), then the NFC-e
	 * consumer value check with value 0. The first one that fails shows its own message and stops
	 * the load.
	 */
	private boolean verificaCliente(Model cliente) {
		if (cliente.getInteger(Mdl_Col_aclientes.i_acl_situacao_cliente) == 0) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Cliente " + cliente.get(Mdl_Col_aclientes.ccodigo) + " - " + cliente.get(Mdl_Col_aclientes.cnomecliente)
                    + " está inativo e não pode ser utilizado na emissão da Nota.");
            return false;
        } else if (cliente.get(Mdl_Col_aclientes.cblovencliente).equals("1")) {
            MensagemConfirmacaoController.criar(this.getStage())
                    .showAndWait("Cliente " + cliente.get(Mdl_Col_aclientes.ccodigo) + " - " + cliente.get(Mdl_Col_aclientes.cnomecliente)
                    + " está bloqueado para as vendas. ");
            return false;
        }
		
		if (!verificaValorConsumidorNfce(cliente.get(Mdl_Col_aclientes.cnomecliente), 0)) {
			return false;
		}
		
		return true;
	}
	
}
