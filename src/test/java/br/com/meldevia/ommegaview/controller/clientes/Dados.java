/*
 * Creates and removes the test rows for the Clientes screen tests: clients, sales of company 1 and
 * their open instalments, all with codes chosen by the caller. Each create deletes its row first,
 * so a test can seed again after a failed run. limpar removes a range of codes, starting with the
 * instalments and ending with the shared sale nature once no sale uses it.
 */
package br.com.meldevia.ommegaview.controller.clientes;

import static br.com.meldevia.ommegaview.TesteTela.sql;

import java.time.LocalDate;

/** Test rows of the Clientes jobs (codes 6000-6999): clients, sales and their instalments. */
public final class Dados {

    private Dados() {
    }

    public static void cliente(int codigo, String nome) throws Exception {
        // Deleting first means a row left by an earlier failed run does not cause a duplicate-key
        // error.
        sql("DELETE FROM aclientes WHERE ccodigo = ?", codigo);
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, ccpf, cuf, ccidade, cbairro, cendereco, ccep,"
                + " cceptabcliente, i_acl_situacao_cliente, empresa_cadastro)"
                + " VALUES (?, ?, 'F', '52998224725', 'SC', 'FLORIANOPOLIS', 'CENTRO', 'RUA A', '88010000', '88010000', 1, 1)",
                codigo, nome);
    }

    /** A sale (ctessaidas 'S') of company 1 under the sale nature 6000. */
    public static void saida(int id, int cliente, LocalDate emissao, double total, String avistaPrazo) throws Exception {
        // Every sale uses nature 6000, so it is inserted once, and later calls skip it through ON
        // CONFLICT DO NOTHING.
        sql("INSERT INTO tnaturezaoperacao (i_tna_codigo_operacao, cdesnatureza, ctpvnatureza, ctranatureza)"
                + " VALUES (6000, 'G6 VENDA', 'S', 'SIM') ON CONFLICT DO NOTHING");
        sql("DELETE FROM asaidas WHERE cidesaidas = ?", id);
        // The note number is set to the sale id. csrisaidas is not set, so tests that need a
        // series update it afterwards.
        sql("INSERT INTO asaidas (cidesaidas, cnotsaidas, cemisaidas, cclisaidas, nome_saidas, ctotsaidas, caviaprsaidas,"
                + " ctessaidas, cempresasaidas, i_asa_codigo_tna, cvensaidas) VALUES (?, ?, ?, ?, 'G6', ?, ?, 'S', 1, 6000, 1)",
                id, id, emissao, cliente, total, avistaPrazo);
    }

    /** An open instalment of a sale. */
    public static void duplicata(int id, int saida, int cliente, int parcela, LocalDate vencimento, double valor) throws Exception {
        sql("DELETE FROM asduplicatas WHERE cidedupli = ?", id);
        // The duplicata's note number is the sale id, the original due date equals the due date,
        // and cdtcdupli is one month earlier. For example, a due date of the 15th gives cdtcdupli
        // on the 15th of the month before.
        sql("INSERT INTO asduplicatas (cidedupli, cisadupli, cclidupli, cnotdupli, cnprdupli, cvendupli, venc_original_dup,"
                + " cvprdupli, cempdupli, cdtcdupli, ctipdupli) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, 'S')",
                id, saida, cliente, saida, parcela, vencimento, vencimento, valor, vencimento.minusMonths(1));
    }

    /** Removes the rows of a range of codes made by the methods above. */
    public static void limpar(int de, int ate) throws Exception {
        // Matching by client as well as by id also removes instalments that a screen created with
        // its own ids for a client in the range.
        sql("DELETE FROM asduplicatas WHERE cidedupli BETWEEN ? AND ? OR cclidupli BETWEEN ? AND ?", de, ate, de, ate);
        sql("DELETE FROM asaidas WHERE cidesaidas BETWEEN ? AND ?", de, ate);
        sql("DELETE FROM aclientes WHERE ccodigo BETWEEN ? AND ?", de, ate);
        // The nature is kept while any sale still uses it, so cleaning one range does not remove
        // it from under another test's sales.
        sql("DELETE FROM tnaturezaoperacao WHERE i_tna_codigo_operacao = 6000"
                + " AND NOT EXISTS (SELECT 1 FROM asaidas WHERE i_asa_codigo_tna = 6000)");
    }
}
