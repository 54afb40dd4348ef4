/*
 * Corrects pending NFC-e notes through an NFCe client. The constructor reads the server address
 * and port from NfeIni, and reads the CNPJ and the note folder from the tempresa row for the
 * current company code. A query failure is wrapped in DevokException. corrigirNotasPendentes hands
 * the work to the client. getSelect lists the rows counted as pending.
 */
package br.com.meldevia.ommegaview.util.nfce;

import br.com.meldevia.metodos.NFCe;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.util.classes.DevokException;

public class CorretorBenefix extends CorretorDeNotas {

	private final NFCe nfce;

	public CorretorBenefix() throws DevokException {
		NfeIni nfeIni = new NfeIni();
		Dao_Select selectCnpj = new Dao_Select(Mdl_Tables.tempresa);
		selectCnpj.addWhere(null, Mdl_Col_tempresa.ccodempresa, Tipo_Operacao.IGUAL, Globais.getInteger(Glo.COD_EMPR));
		String cnpj = "";
		String caminho = "";
		try {
			Model empresa = selectCnpj.select(new Mdl_Col[]{Mdl_Col_tempresa.ccnpjempresa,
					Mdl_Col_tempresa.s_tem_caminho_pasta_nfce}).get(0);
			cnpj = empresa.get(Mdl_Col_tempresa.ccnpjempresa);
			// A backslash is appended, so the folder path ends in a Windows separator.
			caminho = empresa.get(Mdl_Col_tempresa.s_tem_caminho_pasta_nfce)+"\\";
		} catch (NoQueryException ex) {
			throw new DevokException(ex);
		}
		nfce = new NFCe(nfeIni.get(NfeIni.ConfigIni.ip_servidor), nfeIni.get(NfeIni.ConfigIni.porta_servidor), cnpj,
				caminho);
	}

	@Override
	public String corrigirNotasPendentes() throws Exception {
		if (nfce == null) {
			throw new RuntimeException("Erro ao iniciar a comunicação com o serviço da Benefix.");
		}
		return nfce.corrigirNotaEmContingencia();
	}

	@Override
	public String getSelect() {
		// A row is pending in two cases: its protocol is empty or null, i_asa_contigencia is 1 and
		// i_asa_oid_benefix is 0; or i_asa_benefix_canc is 1 on its own.
		return "SELECT cidesaidas, cnotsaidas, cclisaidas, ctotsaidas, "
				+ "nome_saidas, s_asa_chave_nfe, i_asa_benefix_canc, "
				+ "csrisaidas FROM asaidas WHERE (Coalesce(s_asa_protocolo_nfe, '') = '' "
				+ "AND i_asa_contigencia = 1 AND i_asa_oid_benefix = 0) OR "
				+ "i_asa_benefix_canc = 1 ";
	}

}
