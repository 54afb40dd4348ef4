package br.com.meldevia.ommegaview.util.estorno;

import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.utilformatavalida.Utilitarios;

/**
 * Classe estorno.
 */
public abstract class Estorno {
	
	//==============================================================================================
	
	protected final Model usuario;
	/**
	 * Null until setMotivo is called; criar stores whatever is here, so an unset reason is saved
	 * as null.
	 */
	private String motivo;

	//==============================================================================================

	/**
	 * Construtor da classe.
	 * @param usuario usuário que realiza o estorno.
	 */
	public Estorno(final Model usuario) {
		// The user model must carry the parametros columns cusuariocod and cnomope, and the
		// exige-motivo flags the subclasses read.
		this.usuario = usuario;
	}
	
	/**
	 * Cria um model com a estrutura do estorno.
	 * @return model
	 */
	public Model criar() {
		// Builds a fresh row on each call. Date and time are taken now, not when the object was
		// constructed.
		Model estorno = new Model(Mdl_Tables.estornos);
		estorno.put(Mdl_Col_estornos.data_estorno       , DataWrapper.getDataAtualToString());
		estorno.put(Mdl_Col_estornos.hora_estorno       , Utilitarios.getHoraAtual());
		estorno.put(Mdl_Col_estornos.ope_estorno        , usuario.getInteger(Mdl_Col_parametros.cusuariocod)); 
		estorno.put(Mdl_Col_estornos.usu_estorno        , usuario.get(Mdl_Col_parametros.cnomope)); 
		// The table, description and type come from the subclass. The subclass getters must not
		// rely on state set after construction.
		estorno.put(Mdl_Col_estornos.tab_estorno        , this.getTabelaEstorno().getDescricao()); 
		estorno.put(Mdl_Col_estornos.des_estorno        , this.getDescricao());
		estorno.put(Mdl_Col_estornos.emp_estorno        , Globais.getInteger(Glo.COD_EMPR));
		// Every reversal is saved with mode "T", whatever the subclass.
		estorno.put(Mdl_Col_estornos.mod_estorno        , "T");
		estorno.put(Mdl_Col_estornos.s_est_tipo_estorno , this.getTipoEstorno().getDescricao());
		// setMotivo must run before criar or salvar for the reason to be recorded.
		estorno.put(Mdl_Col_estornos.s_est_motivo_estorno, motivo);
		return estorno;
	}
	
	/**
	 * Indica se o estorno exige digitação do motivo.
	 * @return <b>1</b> para sim; <b>0</b> para não.
	 */
	public abstract int exigeMotivo();
	
	/**
	 * @return tipo da tabela de estorno.
	 * @see TipoTabelaEstorno
	 */
	public abstract TipoTabelaEstorno getTabelaEstorno();
	
	/**
	 * @return descrição do ocorrido.
	 */
	public abstract String getDescricao();
	
	/**
	 * @return tipo do estorno.
	 */
	public abstract TipoEstorno getTipoEstorno();
	
	//==============================================================================================
	
	/**
	 * Salva o estorno.
	 */
	public void salvar() {
		// A new insert per call, so calling salvar twice saves two reversal rows.
		Dao_Insert insert = new Dao_Insert(Mdl_Tables.estornos);
		insert.setPrimaryKey(Mdl_Col_estornos.ide_estornos);
		
		try {
			// A NoQueryException is shown to the user and swallowed. The caller cannot tell that
			// the row was not saved.
			insert.insert(this.criar());
		} catch (NoQueryException ex) {
			MensagemConfirmacaoController.criar(null).showAndWait(ex);
		}
	}
	
	//==============================================================================================

	/**
	 * @return motivo justificado que possibilitou o estorno.
	 */
	public String getMotivo() {
		return motivo;
	}

	/**
	 * @param motivo - justificativa que possibilitou o estorno.
	 */
	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}
	
}
