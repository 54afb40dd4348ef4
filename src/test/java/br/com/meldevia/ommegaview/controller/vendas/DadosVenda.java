/*
 * Seeds the sales data that the sales screen tests rely on, and offers two screen helpers that run
 * their UI work through noFx on the JavaFX thread. criar builds the cashier's parameter row from
 * operator 1's row, then adds the series, operation, seller, client, accounts, payment conditions,
 * tax and products. These rows point at one another through the 2001 to 2003 codes. Every insert
 * is guarded by ON CONFLICT DO NOTHING or by a NOT EXISTS test. The tests can therefore call criar
 * again, in finally blocks, to bring back rows they deleted. digitar types into a field as the
 * operator would, and relatorioAberto polls the open windows for a report viewer.
 */
package br.com.meldevia.ommegaview.controller.vendas;

import static br.com.meldevia.ommegaview.TesteTela.noFx;
import static br.com.meldevia.ommegaview.TesteTela.sql;

import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Sales data of the tests in 2000-2999: cashier 2001 (operator 1's rights, NFC-e series 2001, sale
 * operation 2001, default client 2001, change account 2002, voucher account 2003, linked to the
 * company's order series), seller and client 2001, cash, change and voucher accounts, conditions 2001 (cash) and 2002
 * (3 x 30 days) of price tables 0 and 1, products 2001 (12.50) and 2002 (7.30) taxed at 17%.
 */
public final class DadosVenda {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private DadosVenda() {
    }

    public static void criar() throws Exception {
        // Turns operator 1's parametros row into JSON, overlays the cashier's keys with ||, and
        // rebuilds a typed row with jsonb_populate_record. Every column not named keeps operator
        // 1's value. For example, cusuariocod becomes 2001 and i_par_favorecido_troco becomes
        // 2002, while the remaining columns match user 1.
        sql("INSERT INTO parametros SELECT * FROM jsonb_populate_record(NULL::parametros, (SELECT to_jsonb(p) "
                + "|| jsonb_build_object('cusuariocod', 2001, 'cnomope', 'CAIXA2001', 'i_par_emissor_padrao_nfce', 2001, "
                + "'i_par_operacao_venda_tna', 2001, 'ccliusuario', 2001, 'i_par_favorecido_troco', 2002, "
                + "'i_par_favo_vale_compra', 2003) "
                + "FROM parametros p WHERE cusuariocod = 1)) ON CONFLICT DO NOTHING");
        // Ties price table 1 to parameter row 2001.
        sql("INSERT INTO usuario_forma_pagto (i_upf_codigo, i_ufp_codigo_tab_apr, i_ufp_codigo_par) VALUES (2001, 1, 2001) ON CONFLICT DO NOTHING");
        // Series 2001 has model '65'. The counter sale test checks for those two digits at
        // positions 21 and 22 of the 44-digit access key.
        sql("INSERT INTO tseriesnf (cserserie, cdesserie, cempserie, i_tse_nf_eletronica, i_tse_imprime_cupom_adicional, s_tse_modelo_nf, "
                + "s_tse_1report_manager, s_tse_2report_manager, s_tse_3report_manager, s_tse_imp_padrao_report1, s_tse_imp_padrao_report2, "
                + "s_tse_imp_padrao_report3) VALUES (2001, 'NFCE 2001', 1, 2, 1, '65', '', '', '', '', '', '') ON CONFLICT DO NOTHING");
        // Series 2002 has ctiposerie 4, the same type that the next insert looks for when it links
        // order series.
        sql("INSERT INTO tseriesnf (cserserie, cdesserie, cempserie, ctiposerie) VALUES (2002, 'PEDIDOS 2002', 1, 4) ON CONFLICT DO NOTHING");
        // Gives user 2001 both new series.
        sql("INSERT INTO tserieusuarios (ide_ser_usu, cod_ser_usu, cod_usu_usu) VALUES (2001, 2001, 2001), (2002, 2002, 2001) ON CONFLICT DO NOTHING");
        // the order screens take the company's first order series
        sql("INSERT INTO tserieusuarios (cod_ser_usu, cod_usu_usu) SELECT cserserie, 2001 FROM tseriesnf s WHERE ctiposerie = 4 "
                + "AND cempserie = 1 AND NOT EXISTS (SELECT 1 FROM tserieusuarios WHERE cod_ser_usu = s.cserserie AND cod_usu_usu = 2001)");
        sql("INSERT INTO tbanco (ccodbanco, cnombanco) VALUES ('2001', 'BANCO 2001') ON CONFLICT DO NOTHING");
        // The counter sale test expects the note's nature to be '5102', the value in the
        // s_tna_codigo_ter_dento_estado_cfop column, not '5101'.
        sql("INSERT INTO tnaturezaoperacao (i_tna_codigo_operacao, cdesnatureza, ctpvnatureza, cexsnatureza, ctranatureza, "
                + "s_tna_codigo_dento_estado_cfop, s_tna_codigo_fora_estado_cfop, s_tna_codigo_ter_dento_estado_cfop, "
                + "s_tna_codigo_ter_fora_estado_cfop) VALUES (2001, 'VENDA 2001', 'S', 'S', 'SIM', '5101', '6101', '5102', '6102') "
                + "ON CONFLICT DO NOTHING");
        // Links parameter row 2001 to sale operation 2001, which parametros also names in
        // i_par_operacao_venda_tna.
        sql("INSERT INTO toperacaousuario (i_top_codigo, i_top_codigo_par, i_top_codigo_operacao_tna) VALUES (2001, 2001, 2001) ON CONFLICT DO NOTHING");
        sql("INSERT INTO tvendedores (ccodvendedor, cnomvendedor, cempvendedor, i_tve_situacao_vendedor) VALUES (2001, 'VENDEDORA 2001', 1, 1) "
                + "ON CONFLICT DO NOTHING");
        // The screen shows this client as "2001-MARIA 2001", and its seller column points at
        // seller 2001.
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, ccpf, cuf, ccidade, cendereco, cbairro, ccep, cceptabcliente, "
                + "empresa_cadastro, i_acl_situacao_cliente, cvencadcliente) VALUES (2001, 'MARIA 2001', 'F', '52998224725', 'SC', "
                + "'FLORIANOPOLIS', 'RUA A', 'CENTRO', '88010000', '88010000', 1, 1, 2001) ON CONFLICT DO NOTHING");
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (2001, 'VENDAS 2001', 'C') ON CONFLICT DO NOTHING");
        // Account 2001 is the only one with the three flags set to 1. Accounts 2002 and 2003 are
        // the ones that parametros names for change and voucher.
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, cbrovenda, cbrocredito, cbrorece, ccodcatefavo) VALUES "
                + "(2001, 'DINHEIRO 2001', 1, 1, 1, 2001), (2002, 'TROCO 2002', 0, 0, 0, 2001), (2003, 'VALE COMPRA 2003', 0, 0, 0, 2001) "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO tabempfavorecido (i_tmf_codigo, i_tmf_codigo_emp, i_tmf_codigo_favo) VALUES (2001, 1, 2001) ON CONFLICT DO NOTHING");
        // Condition 2001 has one instalment and no days. Condition 2002 has 3 instalments, 30 days
        // apart, with the first due 30 days after issue, which the term sale test checks.
        sql("INSERT INTO tformapagto (ccodformapgto, cdesformapgto, ctipformapagto, i_tfor_num_prestacoes, i_tfor_dias_entre_prestacoes, "
                + "i_tfor_ndias_primeiro_vencto) VALUES (2001, 'A VISTA 2001', 0, 1, 0, 0), (2002, '30/60/90 2002', 1, 3, 30, 30) "
                + "ON CONFLICT DO NOTHING");
        // Offers both conditions on price tables 0 and 1. Deleting the table 0 rows is what makes
        // the screen report that no condition was found.
        sql("INSERT INTO preco_forma_pagto (i_pfp_codigo, i_pfp_codigo_tab_apr, i_pfp_codigo_tfo) VALUES (2001, 0, 2001), (2002, 0, 2002), "
                + "(2003, 1, 2001), (2004, 1, 2002) "
                + "ON CONFLICT DO NOTHING");
        // Worked figure: ICMS at 17 on the 32.30 sale is 5.491, which the test expects stored as
        // 5.4900.
        sql("INSERT INTO ttributacao (ccodtributacao, cdestributacao, csittributacao, s_atr_cst_consumo, cicmtributacao, i_atr_cst_pis, "
                + "i_atr_cst_cofins, i_atr_cst_ipi) VALUES (2001, 'TRIBUTADO 17', '000', '000', 17, 1, 1, 53) ON CONFLICT DO NOTHING");
        sql("INSERT INTO ncm (i_ncm_codigo, i_ncm_nome) VALUES (20021000, 'TOMATES') ON CONFLICT DO NOTHING");
        // Only product 2001 has a barcode, so the tests reach it either by barcode or by code, and
        // reach product 2002 by code. For example, 2 × 12.50 + 1 × 7.30 = 32.30.
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, ctriproduto, i_apr_codigo_cnm, cpveproduto, ctab1produto, "
                + "cbarproduto, s_apr_iat, s_apr_ippt) VALUES (2001, 'MOLHO 2001', 'UN', 2001, 20021000, 12.5, 12.5, '7890000020012', 'T', 'T'), "
                + "(2002, 'EXTRATO 2002', 'UN', 2001, 20021000, 7.3, 7.3, '', 'T', 'T') ON CONFLICT DO NOTHING");
    }

    /** Types texto into the field and presses Enter, as the operator does. */
    public static void digitar(TextField campo, String texto) throws Exception {
        // noFx needs a value back, hence the return null. The ActionEvent fires the field's action
        // handler, as Enter does.
        noFx(() -> {
            campo.setText(texto);
            campo.fireEvent(new ActionEvent());
            return null;
        });
    }

    /** Waits for the viewer of report nome (its window takes the report's name) and tells whether it opened. */
    public static boolean relatorioAberto(String nome) throws Exception {
        // Checks up to 150 times with 100 ms between checks, about 15 seconds, before giving up
        // with false.
        for (int i = 0; i < 150; i++) {
            // Counts only showing windows, so windows hidden by earlier tests do not match. The
            // title must equal nome exactly.
            if (noFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && nome.equals(((Stage) w).getTitle())))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
