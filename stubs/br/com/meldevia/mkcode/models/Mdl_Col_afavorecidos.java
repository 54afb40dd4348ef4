// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table afavorecidos. */
public enum Mdl_Col_afavorecidos implements Mdl_Col {
    cbrocaixa(STRING),
    cbrocredito(STRING),
    cbrorece(STRING),
    cbrovenda(STRING),
    ccodcatefavo(INTEGER),
    ccodigofavorecido(INTEGER),
    cnomefavorecido(STRING),
    cparticiparesumos(INTEGER),
    csaldofavorecido(STRING),
    ctef_cheque(INTEGER),
    cvaltot(NUMERIC),
    i_afa_cod_cli(INTEGER),
    i_afa_codigo_pix(INTEGER),
    i_afa_detalha_forma_pgto(INTEGER),
    i_afa_dia_vencimento(INTEGER),
    i_afa_modalidade_cartao(INTEGER),
    i_afa_mostra_dup_pagar(INTEGER),
    i_afa_mostra_dup_receber_ret(INTEGER),
    i_afa_num_vezes(INTEGER),
    i_afa_valor_tef(INTEGER),
    n_afa_taxa_manutencao(NUMERIC),
    s_afa_codigo_entidade(STRING),
    s_afa_pasta_backup_tef(STRING),
    s_afa_pasta_tef(STRING);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_afavorecidos(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.afavorecidos;
    }
}
