/*
 * Seeds invoice data for the invoice tests and sends sales through the integrator. criar inserts
 * series, operation, tax rule, product, clients and payment rows, each with ON CONFLICT DO
 * NOTHING. venda calls criar and then rewrites one sale with its history line; nfe or nfce send
 * that sale, with sefazOnline rewriting the transmitter address in the settings file around the
 * call. All SQL goes through TesteTela's static helpers, and the integrator is built from values
 * in Globais, so those must be loaded before any send.
 */
package br.com.meldevia.ommegaview.controller.notafiscal;

import static br.com.meldevia.ommegaview.TesteTela.noFx;
import static br.com.meldevia.ommegaview.TesteTela.sql;
import static br.com.meldevia.ommegaview.TesteTela.valor;

import br.com.meldevia.ommegautil.documento.Cnpj;
import br.com.meldevia.ommegautil.documento.Uf;
import br.com.meldevia.ommegaview.core.NfeIni;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.sefazintegradorommega.main.SefazIntegradorOmmega;
import br.com.meldevia.sefazommega.json.RetornoJson;
import br.com.meldevia.sefazommega.util.SefazUtil;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Invoice data the seed lacks (codes 3000-3999): NF-e series 3000 and 3002, NFC-e series 3001, 3003-3005,
 * operation, product, clients (3001 with an invalid CPF), payment; and notes already sent to the
 * SEFAZ stand-in, as the invoice and counter-sale screens leave them.
 */
public final class NotaFiscalDados {

    private NotaFiscalDados() {
    }

    /**
     * Every insert ignores conflicts, so repeated calls are harmless, but rows already present
     * keep their columns even where these values differ.
     */
    public static void criar() throws Exception {
        sql("INSERT INTO tseriesnf (cserserie, cdesserie, cempserie, i_tse_nf_eletronica, s_tse_modelo_nf) VALUES "
                + "(3000, 'NF-E TESTE', 1, 1, '55'), (3001, 'NFC-E TESTE', 1, 2, '65'), (3002, 'NF-E INUTILIZAR', 1, 1, '55'), "
                + "(3003, 'NFC-E CONTINGENCIA', 1, 2, '65'), (3004, 'NFC-E PENDENTES', 1, 2, '65'), (3005, 'NFC-E FECHAMENTO', 1, 2, '65') "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO tserieusuarios (ide_ser_usu, cod_ser_usu, cod_usu_usu) VALUES (3000, 3000, 1), (3001, 3001, 1) "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO tnaturezaoperacao (i_tna_codigo_operacao, cdesnatureza, ctpvnatureza, cexsnatureza, ctranatureza, "
                + "baixa_estoque_natureza, s_tna_codigo_dento_estado_cfop, s_tna_codigo_fora_estado_cfop, s_tna_codigo_ter_dento_estado_cfop, "
                + "s_tna_codigo_ter_fora_estado_cfop) VALUES (3000, 'VENDA TESTE', 'V', 'S', 'SIM', 1, '5101', '6101', '5102', '6102') "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO ttributacao (ccodtributacao, cdestributacao, csittributacao, i_atr_csosn, i_atr_csosn_consumo, "
                + "i_atr_cst_pis, i_atr_cst_cofins) VALUES (3000, 'TRIB TESTE', '000', 102, 102, 49, 49) ON CONFLICT DO NOTHING");
        sql("INSERT INTO ncm (i_ncm_codigo, i_ncm_nome) VALUES (96081000, 'CANETAS') ON CONFLICT DO NOTHING");
        // Product 3000 refers to tax rule 3000 and NCM 96081000, which are inserted just above it.
        sql("INSERT INTO aprodutos (ccodproduto, cdesproduto, cuniproduto, cbarproduto, ctriproduto, i_apr_codigo_cnm, "
                + "cpveproduto, ctab1produto, cpcuproduto) VALUES (3000, 'CANETA NF TESTE', 'UN', '3000', 3000, 96081000, 25, 25, 10) "
                + "ON CONFLICT DO NOTHING");
        sql("INSERT INTO aclientes (ccodigo, cnomecliente, cpessoa, ccpf, cendereco, i_acl_endereco_numero, cbairro, ccidade, cuf, "
                + "ccep, cceptabcliente, i_acl_situacao_cliente, empresa_cadastro) VALUES (3000, 'CLIENTE NF TESTE', 'F', '52998224725', "
                + "'RUA FELIPE SCHMIDT', '10', 'CENTRO', 'FLORIANOPOLIS', 'SC', '88010000', '88010000', 1, 1), "
                + "(3001, 'CLIENTE CPF ERRADO', 'F', '11111111111', 'RUA FELIPE SCHMIDT', '20', 'CENTRO', 'FLORIANOPOLIS', 'SC', '88010000', "
                + "'88010000', 1, 1) ON CONFLICT DO NOTHING");
        sql("INSERT INTO tformapagto (ccodformapgto, cdesformapgto, ctipformapagto) VALUES (3000, 'A VISTA NF', 0) ON CONFLICT DO NOTHING");
        sql("INSERT INTO preco_forma_pagto (i_pfp_codigo, i_pfp_codigo_tab_apr, i_pfp_codigo_tfo) VALUES (3000, 0, 3000) ON CONFLICT DO NOTHING");
        sql("INSERT INTO acategoria (ccodigocategoria, cnomecategoria, ctipocategoria) VALUES (3000, 'VENDAS NF', 'C') ON CONFLICT DO NOTHING");
        sql("INSERT INTO afavorecidos (ccodigofavorecido, cnomefavorecido, cbrovenda, ccodcatefavo) VALUES (3000, 'DINHEIRO NF', 1, 3000) "
                + "ON CONFLICT DO NOTHING");
    }

    /** Names the SEFAZ transmitter in the NFC-e settings (devok_nfe.ini), or leaves it out of reach. */
    public static void sefazOnline(boolean online) {
        // Only the ip_servidor key is passed to salvarIni; true writes localhost there.
        HashMap<NfeIni.ConfigIni, String> valores = new HashMap<>();
        valores.put(NfeIni.ConfigIni.ip_servidor, online ? "localhost" : "");
        new NfeIni().salvarIni(valores);
    }

    /** Points a folder setting of company 1 (tempresa column) at pasta; returns the value it had, to restore. */
    public static Object pastaEmpresa(String coluna, Object pasta) throws Exception {
        // The column name is concatenated into both statements while the new value is bound; the
        // returned old value lets a test put the setting back afterwards.
        Object antes = valor("SELECT " + coluna + " FROM tempresa WHERE ccodempresa = 1");
        sql("UPDATE tempresa SET " + coluna + " = ? WHERE ccodempresa = 1", pasta);
        return antes;
    }

    /** A sale (asaidas id) of one product 3000 at 25.00, not sent yet; any earlier copy is removed. */
    public static void venda(int id, int cliente, int serie, int numero) throws Exception {
        // criar runs first, so the product, series and clients the sale refers to exist.
        criar();
        // Each entry is a table plus the column holding the sale id; the loop appends ' = ?' and
        // deletes the sale, its history, XML, cancelled copy and correction letters, so an id can
        // be reused across runs.
        for (String tabela : new String[]{"ahistorico WHERE cisahistorico", "xmlnfe WHERE i_nfe_codigo_asa", "asaidas WHERE cidesaidas",
            "asaidas_canc WHERE cidesaidas", "carta_correcao WHERE i_cce_codigo_asa"}) {
            sql("DELETE FROM " + tabela + " = ?", id);
        }
        // One sale dated today, with base and total 25, ctessaidas 'S' and i_asa_contigencia 0;
        // the history line below uses id both as its own key and as the link to the sale.
        sql("INSERT INTO asaidas (cidesaidas, cnotsaidas, csrisaidas, cclisaidas, cempresasaidas, cemisaidas, cvbrsaidas, ctotsaidas, "
                + "ctessaidas, i_asa_contigencia) VALUES (?, ?, ?, ?, 1, ?, 25, 25, 'S', 0)", id, numero, serie, cliente, LocalDate.now());
        sql("INSERT INTO ahistorico (cidehistorico, cisahistorico, cprohistorico, cdeshistorico, csaihisotorico, cvbrhistorico, "
                + "cvtothistorico, ccfohistorico, cemphistorico) VALUES (?, ?, 3000, 'CANETA NF TESTE', 1, 25, 25, '5102', 1)", id, id);
    }

    /**
     * Builds a new integrator on each call from the CNPJ, state and environment code held in
     * Globais, with synchronous lot processing.
     */
    private static SefazIntegradorOmmega integrador() {
        return new SefazIntegradorOmmega(new Cnpj(Globais.getString(Glo.CNPJ)), Uf.buscar(Globais.getString(Glo.s_tem_uf)),
                NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO, DFAmbiente.valueOfCodigo(Globais.getString(Glo.i_tem_tipo_ambiente)));
    }

    /** Sends the sale as NF-e and, when authorised, keeps key, protocol and XML as the invoice screen does. */
    public static RetornoJson nfe(int id) throws Exception {
        // Puts the transmitter online before sending, whatever state an earlier call left.
        sefazOnline(true);
        RetornoJson retorno = integrador().enviar(id, "1");
        // Only status 100 writes anything; any other answer is returned unchanged for the test to
        // inspect.
        if ("100".equals(retorno.getStatus())) {
            sql("UPDATE asaidas SET s_asa_chave_nfe = ?, s_asa_protocolo_nfe = ? WHERE cidesaidas = ?", retorno.getChave(),
                    retorno.getProtocolo(), id);
            // INSERT ... SELECT takes date, number, series, client, client name and total from the
            // stored sale joined to its client; the returned XML is decoded with SefazUtil.decode
            // and stored as UTF-8 bytes.
            sql("INSERT INTO xmlnfe (s_nfe_chave, b_nfe_xml, s_nfe_protocolo_autorizacao, d_nfe_emissao, i_nfe_numero_nf, i_nfe_serie_nf, "
                    + "i_nfe_codigo_cli, s_nfe_nome_cli, n_nfe_total, i_nfe_codigo_asa) SELECT ?, ?, ?, cemisaidas, cnotsaidas, csrisaidas, "
                    + "cclisaidas, cnomecliente, ctotsaidas, cidesaidas FROM asaidas JOIN aclientes ON ccodigo = cclisaidas WHERE cidesaidas = ?",
                    retorno.getChave(), SefazUtil.decode(retorno.getXml()).getBytes(StandardCharsets.UTF_8), retorno.getProtocolo(), id);
        }
        return retorno;
    }

    /** Sends the sale as NFC-e, offline (contingency, transmitted later) or online; the transmitter writes the sale. */
    public static RetornoJson nfce(int id, boolean online) throws Exception {
        sefazOnline(online);
        RetornoJson retorno = integrador().enviar(id, "CSC", 1, "1");
        // Switches back online after the send so later calls find the transmitter; if enviar
        // throws, this line is skipped and the requested state stays in the file.
        sefazOnline(true);
        return retorno;
    }

    /** Voids a number at the SEFAZ stand-in, as another installation would. */
    public static void inutilizar(String modelo, int serie, int numero) throws Exception {
        // The year argument is the current year modulo 100, i.e. its last two digits; series and
        // number go as strings.
        integrador().inutilizar(LocalDate.now().getYear() % 100, String.valueOf(serie), String.valueOf(numero),
                "Numeracao pulada no teste", modelo);
    }

    /** Waits up to 10 s for a window with that title (a report viewer bears the report's name). */
    public static boolean janela(String titulo) throws Exception {
        // Unlike esperarRelatorio, gives up after 100 tries at 100 ms and returns false instead of
        // throwing, so the caller decides how to fail.
        for (int i = 0; i < 100; i++) {
            if (noFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && titulo.equals(((Stage) w).getTitle())))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
