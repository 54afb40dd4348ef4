// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.banco;

import static br.com.meldevia.ommegavenda.banco.BancoSql.*;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresaTributacao;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.item.TipoProduto;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.util.Map;

/**
 * Builds a sale item from the database: the product (aprodutos) by code or barcode, following its
 * "sold as" product (i_apr_codigo_baixa_apr, quantity times i_apr_fator_conversao), its price for
 * the operation's price kind and the sale's price table, its taxation (ttributacao, cstestado for the
 * client's state, ncm/mvaestado, iss for services).
 */
public final class BancoItem {

    private static final String[] TABELAS = {"cpveproduto", "ctab1produto", "ctab2produto", "ctab3produto", "n_apr_tabela4",
        "n_apr_tabela5", "n_apr_tabela6", "n_apr_tabela7", "n_apr_tabela8", "n_apr_tabela9", "n_apr_tabela10", "cpcuproduto",
        "cpcoproduto", "preco_minimo", "preco_padrao"};
    private static final String[] PRECO_OPERACAO = {null, "cpcuproduto", "cpcoproduto", "preco_padrao", "preco_minimo",
        "n_apr_valor_lucro_zero"};

    private BancoItem() {
    }

    public static Item buscar(Venda2Global venda, String codigo, String quantidade) throws VendaException {
        String digitado = codigo == null ? "" : codigo.trim();
        double qtde;
        try {
            qtde = Double.parseDouble(quantidade.trim().replace(',', '.'));
        } catch (RuntimeException ex) {
            throw new VendaException("Quantidade inválida: " + quantidade);
        }
        Map<String, Object> achado = digitado.matches("\\d{1,9}")
                ? primeira("SELECT ccodproduto FROM aprodutos WHERE ccodproduto = ?", Integer.parseInt(digitado)) : null;
        if (achado == null) achado = primeira("SELECT ccodproduto FROM aprodutos WHERE cbarproduto = ?", digitado);
        if (achado == null) throw new VendaException("Produto não encontrado: " + digitado);
        int id = inteiro(achado, "ccodproduto");
        Map<String, Object> baixa = primeira("SELECT i_apr_codigo_baixa_apr, i_apr_fator_conversao FROM aprodutos WHERE ccodproduto = ?", id);
        if (baixa != null && inteiro(baixa, "i_apr_codigo_baixa_apr") > 0) {
            id = inteiro(baixa, "i_apr_codigo_baixa_apr");
            qtde = Math.round(qtde * decimal(baixa, "i_apr_fator_conversao") * 10000) / 10000.0;
        }
        Map<String, Object> p = primeira("SELECT * FROM aprodutos WHERE ccodproduto = ?", id);
        if (p == null) throw new VendaException("Produto não encontrado: " + id);
        if (inteiro(p, "csitproduto") == 1) throw new VendaException("Produto inativo: " + id + " - " + texto(p, "cdesproduto"));

        Item item = new Item();
        item.ID_Produto = id;
        item.Codigo = texto(p, "cbarproduto").isEmpty() ? digitado : texto(p, "cbarproduto");
        item.Descricao = texto(p, "cdesproduto");
        item.Unidade = texto(p, "cuniproduto");
        item.NCM = texto(p, "i_apr_codigo_cnm");
        item.Quantidade = new NumeroPaleativo(qtde);
        item.Unitario = new NumeroPaleativo(preco(venda, p));
        item.precoMinimo = new NumeroPaleativo(decimal(p, "preco_minimo"));
        item.valorCusto = new NumeroPaleativo(decimal(p, "cpcuproduto"));
        TipoProduto tipo = TipoProduto.buscar(inteiro(p, "ctipproduto"));
        item.tipoProduto = tipo == null ? TipoProduto.PRODUTO : tipo;
        item.permiteVendaFracionada = inteiro(p, "n_apr_permite_venda_fracionada") == 1;
        item.permiteAlterarValorDescricao = inteiro(p, "cperaltvenda");
        item.i_apr_kit = inteiro(p, "i_apr_kit");
        item.produtoKit = item.i_apr_kit == 1;
        item.ID_Vendedor = venda.getVendedor() == null ? 0 : venda.getVendedor().getCodigo();
        tributacao(venda, item, p);
        return item;
    }

    private static double preco(Venda2Global venda, Map<String, Object> p) {
        int tipoPreco = venda.getOperacao() == null ? 0 : venda.getOperacao().getTipoPreco();
        if (tipoPreco > 0) return tipoPreco < PRECO_OPERACAO.length ? decimal(p, PRECO_OPERACAO[tipoPreco]) : 0;
        int tabela = venda.codigoTabelaPreco;
        return tabela >= 0 && tabela < TABELAS.length ? decimal(p, TABELAS[tabela]) : 0;
    }

    private static void tributacao(Venda2Global venda, Item item, Map<String, Object> p) throws VendaException {
        Map<String, Object> t = primeira("SELECT * FROM ttributacao WHERE ccodtributacao = ?", inteiro(p, "ctriproduto"));
        if (t == null) throw new VendaException("Tributação " + inteiro(p, "ctriproduto") + " do produto " + item.ID_Produto + " não encontrada.");
        String ufCliente = venda.getCliente() == null || venda.getCliente().getUf() == null ? "" : venda.getCliente().getUf().name();
        Map<String, Object> cst = primeira("SELECT i_cst_csosn_revenda, s_cst_cst FROM cstestado WHERE i_cst_codigo_apr = ? AND s_cst_uf = ?",
                item.ID_Produto, ufCliente);

        item.PIS.CST_PIS = String.format("%02d", inteiro(t, "i_atr_cst_pis"));
        item.PIS.Aliquota_PIS = new NumeroPaleativo(decimal(t, "n_atr_perc_pis"));
        item.COFINS.CST_COFINS = String.format("%02d", inteiro(t, "i_atr_cst_cofins"));
        item.COFINS.Aliquota_COFINS = new NumeroPaleativo(decimal(t, "n_atr_perc_cofins"));
        item.IPI.CST_IPI = String.format("%02d", inteiro(t, "i_atr_cst_ipi"));
        item.IPI.Aliquota_IPI = new NumeroPaleativo(decimal(t, "cipitributacao"));

        // csittributacao: origin digit then the 2-digit CST, e.g. "060"
        String sit = texto(t, "csittributacao").replaceAll("\\D", "");
        int origem = sit.isEmpty() ? 0 : sit.charAt(0) - '0';
        String cstIcms = sit.length() >= 3 ? sit.substring(1, 3) : "00";
        String cstConsumo = texto(t, "s_atr_cst_consumo").replaceAll("\\D", "");
        boolean simples = venda.getEmpresa() != null && venda.getEmpresa().getTipo() != null
                && venda.getEmpresa().getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES;
        if (simples) {
            item.ICMS_SIMPLES.Origem = origem;
            item.ICMS_SIMPLES.CSOSN_Revenda = String.format("%03d", inteiro(t, "i_atr_csosn"));
            item.ICMS_SIMPLES.CSOSN_Consumo = String.format("%03d", inteiro(t, "i_atr_csosn_consumo"));
            item.ICMS_SIMPLES.CSOSN = item.ICMS_SIMPLES.CSOSN_Revenda;
            item.ICMS_SIMPLES.Aliquota_ICMS = new NumeroPaleativo(decimal(t, "cicmtributacao"));
            item.ICMS_SIMPLES.Percentual_red_BC_ICMS = new NumeroPaleativo(decimal(t, "crictributacao"));
            item.ICMS_SIMPLES.Aliquota_ICMS_ST = new NumeroPaleativo(decimal(t, "n_atr_aliq_subs_venda"));
            item.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = new NumeroPaleativo(decimal(t, "n_atr_red_base_icms_fora"));
            item.ICMS_SIMPLES.Aliquota_Cred_Simples = new NumeroPaleativo(venda.getEmpresa().getAliquotaSimples());
            item.ICMS_SIMPLES.CSOSN_Fora_UF = cst != null && inteiro(cst, "i_cst_csosn_revenda") != 0
                    ? String.format("%03d", inteiro(cst, "i_cst_csosn_revenda")) : item.ICMS_SIMPLES.CSOSN_Revenda;
            item.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = item.ICMS_SIMPLES.CSOSN_Consumo;
        } else {
            item.ICMS.Origem = origem;
            item.ICMS.CST_ICMS = cstIcms;
            item.ICMS.CST_ICMS_Revenda = cstIcms;
            item.ICMS.CST_ICMS_Consumo = cstConsumo.length() >= 3 ? cstConsumo.substring(1, 3) : cstIcms;
            item.ICMS.Aliquota_ICMS = new NumeroPaleativo(decimal(t, "cicmtributacao"));
            item.ICMS.Percentual_red_BC_ICMS = new NumeroPaleativo(decimal(t, "crictributacao"));
            item.ICMS.Aliquota_ICMS_ST = new NumeroPaleativo(decimal(t, "n_atr_aliq_subs_venda"));
            item.ICMS.Percentual_Red_BC_ICMS_ST = new NumeroPaleativo(decimal(t, "n_atr_red_base_icms_fora"));
            item.ICMS.Percentual_ICMS_deferimento = new NumeroPaleativo(decimal(t, "n_atr_perc_diferimento"));
            String cstFora = cst == null ? "" : texto(cst, "s_cst_cst").replaceAll("\\D", "");
            item.ICMS.CST_Fora_UF = cstFora.length() >= 3 && Integer.parseInt(cstFora) != 0 ? cstFora.substring(1, 3) : cstIcms;
            item.ICMS.CST_Fora_UF_Consumo = item.ICMS.CST_ICMS_Consumo;
        }

        // MVA of the NCM and of the destination state; a stored reduction r means 100 - r
        Map<String, Object> mva = primeira("SELECT coalesce(n_ncm_mva,0) AS n_ncm_mva, coalesce(n_mva_valor,0) AS n_mva_valor, "
                + "CASE WHEN coalesce(n_ncm_reducao_mva,0) <> 0 THEN 100 - coalesce(n_ncm_reducao_mva,0) ELSE 0 END AS reducao_ncm, "
                + "CASE WHEN coalesce(n_mva_reducao_mva,0) <> 0 THEN 100 - coalesce(n_mva_reducao_mva,0) ELSE 0 END AS reducao_estado "
                + "FROM ncm LEFT JOIN mvaestado ON s_mva_ncm = i_ncm_codigo AND s_mva_uf_destino = ? WHERE i_ncm_codigo = ?",
                ufCliente, item.NCM);
        if (mva == null && item.tipoProduto == TipoProduto.PRODUTO)
            throw new VendaException("NCM " + item.NCM + " do produto " + item.ID_Produto + " não encontrado na tabela ncm.");
        if (mva != null) {
            item.MVA.Percentual_MVA_NCM = decimal(mva, "n_ncm_mva");
            item.MVA.Percentual_MVA_ESTADO = decimal(mva, "n_mva_valor");
            item.MVA.Percentual_MVA_Reduzido_NCM = decimal(mva, "reducao_ncm");
            item.MVA.Percentual_MVA_Reduzido_ESTADO = decimal(mva, "reducao_estado");
        }

        if (item.tipoProduto != TipoProduto.PRODUTO && item.tipoProduto != TipoProduto.IMOBILIZADO
                && item.tipoProduto != TipoProduto.MATERIAL_USO_CONSUMO) {
            Map<String, Object> iss = primeira("SELECT n_iss_percentual FROM iss WHERE i_iss_codigo_atr = ? AND i_iss_codigo_tem = ?",
                    inteiro(t, "ccodtributacao"), venda.getEmpresa() == null ? 0 : venda.getEmpresa().getCodigo());
            if (iss == null && item.tipoProduto == TipoProduto.SERVICO)
                throw new VendaException("Alíquota de ISS da tributação " + inteiro(t, "ccodtributacao") + " não encontrada na tabela iss.");
            if (iss != null) {
                item.ISSQN.Aliquota_ISSQN = new NumeroPaleativo(decimal(iss, "n_iss_percentual"));
                item.ISSQN.CST_ISSQN = "N";
            }
        }
    }
}
