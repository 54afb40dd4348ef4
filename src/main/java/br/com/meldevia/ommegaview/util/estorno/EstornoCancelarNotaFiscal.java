/*
 * Records that an operator released the cancellation of a whole sale note (Classe_Venda), as a row
 * in the estornos table. The base criar() stores the LIBERACAO table description, the
 * CANCELAR_NOTA_FISCAL type and the text from getDescricao(), and salvar() inserts that row. Any
 * reason must be set with setMotivo() before salvar().
 */
package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.classevenda.funcoes.venda.Classe_Venda;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.noquery.modelo.Model;

/**
 * Cancelar nota fiscal.
 */
public class EstornoCancelarNotaFiscal extends Estorno {
	
	//==============================================================================================

	private final Classe_Venda nota;
	
	//==============================================================================================

	/**
	 * Construtor.
	 * @param usuario usuário que realiza o estorno.
	 * @param nota a ser cancelada.
	 */
	public EstornoCancelarNotaFiscal(
		final Model usuario,
		final Classe_Venda nota
	) {
		super(usuario);
		this.nota = nota;
	}
	
	//==============================================================================================

	@Override
	public int exigeMotivo(){
		// Uses the flag for cancelling a whole note, which is separate from the one for cancelling
		// a single item.
		return usuario.getInteger(Mdl_Col_parametros.i_par_exige_motivo_canc_cf);
	}

	@Override
	public TipoTabelaEstorno getTabelaEstorno(){
		return TipoTabelaEstorno.LIBERACAO;
	}

	@Override
	public String getDescricao(){
		StringBuilder builder = new StringBuilder();
		builder.append(this.getTipoEstorno().getDescricao()).append(", ");
		// Reads the client from the note once for the code and once for the name, giving "cliente:
		// <code> - <name>".
		builder.append("cliente: ").append(nota.Get_Dados_Cliente().Codigo).append(" - ").append(nota.Get_Dados_Cliente().Nome).append(", ");
		builder.append("emissor: ").append(nota.Get_Dados_Emissor().Codigo).append(", ");
		builder.append("total: ").append(nota.Get_Total_Liquido()).append(".");
		return builder.toString();
	}
	

	@Override
	public TipoEstorno getTipoEstorno(){
		return TipoEstorno.CANCELAR_NOTA_FISCAL;
	}	
	
}
