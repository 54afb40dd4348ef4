// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import static br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda.arredonda;

import java.util.Locale;
import java.util.Set;

/**
 * Taxes of one item from its settings, once its value shares are known. The taxable value is the
 * item subtotal minus the sale discount share plus the sale surcharge, freight, insurance and
 * expense shares (NF-e rule). Rates are percentages.
 */
public final class Calculo_Impostos {

    private static final Set<String> CST_ST = Set.of("10", "30", "70");
    private static final Set<String> CSOSN_ST = Set.of("201", "202", "203");

    private Calculo_Impostos() {
    }

    /**
     * @param simples company in Simples Nacional (Tipo 1)
     * @param mesmaUf client in the company's state
     * @param consumo final-consumer sale (finalidade 1)
     */
    public static void calcula(Grupo_Item item, Grupo_Empresa empresa, Grupo_Operacao operacao, boolean mesmaUf,
            boolean consumo) {
        boolean simples = empresa != null && empresa.Tipo == 1;
        double base = item.Subtotal_Item - item.Desconto_venda + item.Acrescimo_venda + item.Frete_Venda
                + item.Seguro_Venda + item.Desp_Acessorias_Venda;
        base = Math.max(0, arredonda(base, 2));
        boolean servico = item.Tipo_Produto == 2 || (item.Tipo_Produto == 3 && item.ISSQN.Aliquota_ISSQN != 0);

        // IPI: taxed CSTs 00/49/50/99 with a rate, when the company uses IPI
        item.IPI.Valor_BC_IPI = 0;
        item.IPI.Valor_IPI = 0;
        boolean usaIpi = empresa == null || empresa.Utiliza_Ipi || !simples;
        if (!servico && usaIpi && item.IPI.Aliquota_IPI > 0 && Set.of("00", "49", "50", "99").contains(item.IPI.CST_IPI)) {
            item.IPI.Valor_BC_IPI = base;
            item.IPI.Valor_IPI = arredonda(base * item.IPI.Aliquota_IPI / 100, 2);
        }
        double baseIcms = base + (operacao != null && operacao.Adiciona_ipi_base_icms == 1 ? item.IPI.Valor_IPI : 0);

        // ISSQN for services
        item.ISSQN.Valor_BC_ISSQN = servico ? base : 0;
        item.ISSQN.Valor_ISSQN = servico ? arredonda(base * item.ISSQN.Aliquota_ISSQN / 100, 2) : 0;

        double mva = item.MVA.Percentual_MVA_ESTADO > 0 ? item.MVA.Percentual_MVA_ESTADO : item.MVA.Percentual_MVA_NCM;
        if (simples) {
            icmsSimples(item.ICMS_SIMPLES, servico ? 0 : baseIcms, mesmaUf, consumo, mva, base + item.IPI.Valor_IPI);
        } else {
            icms(item.ICMS, servico ? 0 : baseIcms, mesmaUf, consumo, mva, base + item.IPI.Valor_IPI);
        }

        // PIS/COFINS: CST 01/02 taxed on the item value
        boolean pis = Set.of("01", "02").contains(item.PIS.CST_PIS);
        item.PIS.Valor_BC_PIS = pis ? base : 0;
        item.PIS.Valor_PIS = pis ? arredonda(base * item.PIS.Aliquota_PIS / 100, 2) : 0;
        boolean cofins = Set.of("01", "02").contains(item.COFINS.CST_COFINS);
        item.COFINS.Valor_BC_COFINS = cofins ? base : 0;
        item.COFINS.Valor_COFINS = cofins ? arredonda(base * item.COFINS.Aliquota_COFINS / 100, 2) : 0;

        item.CFOP = cfop(operacao, empresa, servico, mesmaUf, temSt(item, simples));
        item.Descricao_Tributacao = descricao(item, simples, servico, mesmaUf);
    }

    private static void icms(Grupo_Impostos.ICMS g, double base, boolean mesmaUf, boolean consumo, double mva, double baseSt) {
        String cst = mesmaUf ? (consumo && !g.CST_ICMS_Consumo.isEmpty() ? g.CST_ICMS_Consumo : g.CST_ICMS_Revenda)
                : (consumo && !g.CST_Fora_UF_Consumo.isEmpty() ? g.CST_Fora_UF_Consumo
                        : (g.CST_Fora_UF.isEmpty() ? g.CST_ICMS_Revenda : g.CST_Fora_UF));
        if (cst != null && !cst.isEmpty()) g.CST_ICMS = cst;
        double aliq = mesmaUf || g.Aliquota_ICMS_Fora == 0 ? g.Aliquota_ICMS : g.Aliquota_ICMS_Fora;
        double aliqSt = mesmaUf || g.Aliquota_ICMS_ST_Fora == 0 ? g.Aliquota_ICMS_ST : g.Aliquota_ICMS_ST_Fora;
        g.Valor_BC_ICMS = 0;
        g.Valor_ICMS = 0;
        g.Valor_BC_ICMS_ST = 0;
        g.Valor_ICMS_ST = 0;
        g.Valor_BC_Isenta = 0;
        g.Valor_ICMS_Deferido = 0;
        if (base <= 0) return;
        switch (g.CST_ICMS) {
            case "00":
            case "90":
                g.Valor_BC_ICMS = aliq > 0 ? base : 0;
                break;
            case "20":
            case "70":
                g.Valor_BC_ICMS = aliq > 0 ? arredonda(base * (1 - g.Percentual_red_BC_ICMS / 100), 2) : 0;
                break;
            case "10":
                g.Valor_BC_ICMS = aliq > 0 ? base : 0;
                break;
            case "51":
                g.Valor_BC_ICMS = aliq > 0 ? arredonda(base * (1 - g.Percentual_red_BC_ICMS / 100), 2) : 0;
                break;
            case "30":
            case "40":
            case "41":
            case "50":
                g.Valor_BC_Isenta = base;
                break;
            default:
                break;
        }
        g.Valor_ICMS = arredonda(g.Valor_BC_ICMS * aliq / 100, 2);
        if ("51".equals(g.CST_ICMS)) {
            g.Valor_ICMS_Deferido = arredonda(g.Valor_ICMS * g.Percentual_ICMS_deferimento / 100, 2);
            g.Valor_ICMS = arredonda(g.Valor_ICMS - g.Valor_ICMS_Deferido, 2);
        }
        if (CST_ST.contains(g.CST_ICMS) && aliqSt > 0) {
            g.Percentual_MVA = mva;
            g.Valor_BC_ICMS_ST = arredonda(baseSt * (1 + mva / 100) * (1 - g.Percentual_Red_BC_ICMS_ST / 100), 2);
            double proprio = arredonda(base * aliq / 100, 2);
            g.Valor_ICMS_ST = Math.max(0, arredonda(g.Valor_BC_ICMS_ST * aliqSt / 100 - proprio, 2));
        }
    }

    private static void icmsSimples(Grupo_Impostos.ICMS_SIMPLES g, double base, boolean mesmaUf, boolean consumo, double mva,
            double baseSt) {
        String csosn = mesmaUf ? (consumo && !g.CSOSN_Consumo.isEmpty() ? g.CSOSN_Consumo : g.CSOSN_Revenda)
                : (consumo && !g.CSOSN_Fora_UF_Consumo.isEmpty() ? g.CSOSN_Fora_UF_Consumo
                        : (g.CSOSN_Fora_UF.isEmpty() ? g.CSOSN_Revenda : g.CSOSN_Fora_UF));
        if (csosn != null && !csosn.isEmpty()) g.CSOSN = csosn;
        double aliq = mesmaUf || g.Aliquota_ICMS_Fora == 0 ? g.Aliquota_ICMS : g.Aliquota_ICMS_Fora;
        double aliqSt = mesmaUf || g.Aliquota_ICMS_ST_Fora == 0 ? g.Aliquota_ICMS_ST : g.Aliquota_ICMS_ST_Fora;
        g.Valor_BC_ICMS = 0;
        g.Valor_ICMS = 0;
        g.Valor_BC_ICMS_ST = 0;
        g.Valor_ICMS_ST = 0;
        g.Valor_Credito_Simples = 0;
        if (base <= 0) return;
        if ("101".equals(g.CSOSN) || "201".equals(g.CSOSN)) {
            g.Valor_Credito_Simples = arredonda(base * g.Aliquota_Cred_Simples / 100, 2);
        }
        if ("900".equals(g.CSOSN) && aliq > 0) {
            g.Valor_BC_ICMS = arredonda(base * (1 - g.Percentual_red_BC_ICMS / 100), 2);
            g.Valor_ICMS = arredonda(g.Valor_BC_ICMS * aliq / 100, 2);
        }
        if ((CSOSN_ST.contains(g.CSOSN) || "900".equals(g.CSOSN)) && aliqSt > 0) {
            g.Percentual_MVA = mva;
            g.Valor_BC_ICMS_ST = arredonda(baseSt * (1 + mva / 100) * (1 - g.Percentual_Red_BC_ICMS_ST / 100), 2);
            double proprio = arredonda(base * aliq / 100, 2);
            g.Valor_ICMS_ST = Math.max(0, arredonda(g.Valor_BC_ICMS_ST * aliqSt / 100 - proprio, 2));
        }
    }

    private static boolean temSt(Grupo_Item item, boolean simples) {
        if (simples) return CSOSN_ST.contains(item.ICMS_SIMPLES.CSOSN) || "500".equals(item.ICMS_SIMPLES.CSOSN);
        return CST_ST.contains(item.ICMS.CST_ICMS) || "60".equals(item.ICMS.CST_ICMS);
    }

    /** CFOP from the operation: service, own production (Ramo 1) or resale, with or without ST, in or out of the state. */
    static String cfop(Grupo_Operacao op, Grupo_Empresa empresa, boolean servico, boolean mesmaUf, boolean st) {
        if (op == null) return "";
        String cfop;
        if (servico) {
            cfop = mesmaUf ? op.CFOP_servico_dentro : op.CFOP_servico_fora;
        } else if (empresa != null && empresa.Ramo == 1) {
            cfop = st ? (mesmaUf ? op.CFOP_Ind_ST_dentro : op.CFOP_Ind_ST_fora) : (mesmaUf ? op.CFOP_Ind_dentro : op.CFOP_Ind_fora);
        } else {
            cfop = st ? (mesmaUf ? op.CFOP_Adquirido_ST_dentro : op.CFOP_Adquirido_ST_fora)
                    : (mesmaUf ? op.CFOP_Adquirido_dentro : op.CFOP_Adquirido_fora);
        }
        if (cfop == null || cfop.isBlank()) cfop = mesmaUf ? op.CFOP_Adquirido_dentro : op.CFOP_Adquirido_fora;
        return cfop == null ? "" : cfop.trim();
    }

    /** Printer code of the item's taxation: T/S with the rate, F (ST), I (exempt), N (not taxed). */
    private static String descricao(Grupo_Item item, boolean simples, boolean servico, boolean mesmaUf) {
        if (servico) return String.format(Locale.ROOT, "S%.2f", item.ISSQN.Aliquota_ISSQN);
        String codigo = simples ? item.ICMS_SIMPLES.CSOSN : item.ICMS.CST_ICMS;
        switch (codigo) {
            case "60":
            case "201":
            case "202":
            case "500":
                return "F";
            case "40":
            case "103":
            case "203":
                return "I";
            case "41":
            case "300":
            case "400":
                return "N";
            default:
                double aliq = simples ? item.ICMS_SIMPLES.Aliquota_ICMS : item.ICMS.Aliquota_ICMS;
                double fora = simples ? item.ICMS_SIMPLES.Aliquota_ICMS_Fora : item.ICMS.Aliquota_ICMS_Fora;
                if (!mesmaUf && fora != 0) aliq = fora;
                return String.format(Locale.ROOT, "T%.2f", aliq);
        }
    }
}
