// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table ahcontas. */
public enum Mdl_Col_ahcontas implements Mdl_Col {
    cbanhis(STRING),
    ccodigocategoriahistorico(STRING),
    ccodigocontahistorico(STRING),
    ccodigoemprehistorico(STRING),
    ccodigofavorecidohistorico(INTEGER),
    cconferidohistorico(STRING),
    ccontroletransferenciahistorico(STRING),
    cdatahistorico(DATE),
    cdataprehistorico(STRING),
    cdescricaohistorico(STRING),
    cdocumentohistorico(STRING),
    cdtathis(DATE),
    cdtcahis(DATE),
    choathis(TIME),
    chocahis(TIME),
    chorahistorico(TIME),
    cideduphist(STRING),
    cidedupvenhist(STRING),
    cidesaivenhist(STRING),
    cobservacaohistorico(STRING),
    cod_cli_his(INTEGER),
    copathis(STRING),
    copcahis(STRING),
    corigemcadastro(STRING),
    cparticiparesumos(INTEGER),
    creferenciahistorico(STRING),
    ctipolanc(INTEGER),
    cusathis(STRING),
    cuscahis(STRING),
    cvalorcreditohistorico(NUMERIC),
    cvalordebitohistorico(NUMERIC),
    i_ahc_cod_dup_fat(INTEGER),
    i_ahc_codigo_ahc_original(INTEGER),
    i_ahc_codigo_ven(INTEGER),
    i_ahc_contr_vale_compra(INTEGER),
    i_ahc_controle_credito(INTEGER),
    i_ahc_id_antigo_asa(INTEGER),
    i_ahc_ide_dividido(INTEGER),
    i_ahc_ide_transacao_fin(INTEGER),
    i_ahc_imp_vale_troca(INTEGER),
    i_ahc_tip_lancto(INTEGER),
    i_ahc_transferido(INTEGER),
    idhistorico(INTEGER),
    s_ahc_agencia(STRING),
    s_ahc_numero_cheque(STRING),
    s_ahc_numero_conta_banco(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_ahcontas(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.ahcontas;
    }
}
