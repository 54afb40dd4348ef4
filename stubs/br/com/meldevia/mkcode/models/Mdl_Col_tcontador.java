// Stand-in for the maker's generated table models (mkcode, not served by any registry): written from this project's callers.
package br.com.meldevia.mkcode.models;

import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Mdl_Table;

import static br.com.meldevia.noquery.comunicacao.Tipo_Coluna.*;

/** Columns of table tcontador. */
public enum Mdl_Col_tcontador implements Mdl_Col {
    d_tcon_data_alteracao(DATE),
    d_tcon_data_cadastro(DATE),
    i_tcon_alt_usuario(INTEGER),
    i_tcon_cad_usuario(INTEGER),
    i_tcon_codigo(INTEGER),
    s_tcon_bairro(STRING),
    s_tcon_cep(STRING),
    s_tcon_cnpj(STRING),
    s_tcon_cpf(STRING),
    s_tcon_crc(STRING),
    s_tcon_email(STRING),
    s_tcon_end_complementar(STRING),
    s_tcon_endereco(STRING),
    s_tcon_fax(STRING),
    s_tcon_nome(STRING),
    s_tcon_nome_usu_alt(STRING),
    s_tcon_nome_usu_cad(STRING),
    s_tcon_telefone(STRING),
    t_tcon_hora_alteracao(TIME),
    t_tcon_hora_cadastro(TIME);

    private final Tipo_Coluna tipoColuna;

    Mdl_Col_tcontador(Tipo_Coluna tipoColuna) {
        this.tipoColuna = tipoColuna;
    }

    @Override
    public Tipo_Coluna getTipo() {
        return tipoColuna;
    }

    @Override
    public Mdl_Table getTable() {
        return Mdl_Tables.tcontador;
    }
}
