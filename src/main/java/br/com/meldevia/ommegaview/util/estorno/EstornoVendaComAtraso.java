/*
 * Records the release of a deferred-payment sale (LIBERACAO_VENDA_A_PRAZO) as an estornos row,
 * reading client data from a Classe_Venda. The base criar() stores this text with the LIBERACAO
 * table and the reason set through setMotivo(), and salvar() inserts it. EstornoVendaComAtrasoNova
 * writes the same fields from a Venda2Global instead.
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

/**
 * Liberar venda a crediário com atraso.
 */
public class EstornoVendaComAtraso extends Estorno {
	
	//==============================================================================================

	private final Classe_Venda nota;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param nota venda a ser liberada.
	 */
	public EstornoVendaComAtraso(
		final Model usuario,
		final Classe_Venda nota
	) {
		super(usuario);
		this.nota = nota;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		// Shares the deferred-sale reason flag with EstornoVendaComAtrasoNova, so one parameter
		// governs both.
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_liberacao_a_prazo_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// With the next line, this gives "Liberação venda a prazo, cod: <code>, cliente: <code> -
		// <name>."
		builder.append("cod: ").append(nota.Get_Dados_Cliente().Codigo).append(", ");
		builder.append("cliente: ").append(nota.Get_Dados_Cliente().Codigo).append(" - ").append(nota.Get_Dados_Cliente().Nome).append(".");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.LIBERACAO_VENDA_A_PRAZO;
	}	
}
