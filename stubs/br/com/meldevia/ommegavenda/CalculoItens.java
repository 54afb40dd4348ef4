// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda;

import static br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda.arredonda;

import br.com.meldevia.classevenda.funcoes.venda.Calculo_Impostos;
import br.com.meldevia.classevenda.funcoes.venda.Calculo_Venda;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Empresa;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Item;
import br.com.meldevia.classevenda.funcoes.venda.Grupo_Operacao;
import br.com.meldevia.ommegautil.NumeroPaleativo;
import br.com.meldevia.ommegavenda.venda.estruturas.TotaisVenda;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.Empresa;
import br.com.meldevia.ommegavenda.venda.estruturas.empresa.TipoEmpresaTributacao;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Impostos;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.estruturas.item.TipoProduto;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.FinalidadeOperacao;
import br.com.meldevia.ommegavenda.venda.estruturas.operacao.Operacao;
import java.util.ArrayList;
import java.util.List;

/**
 * Item values, taxes and totals of a Venda2Global, with the same rules as Classe_Venda: gross =
 * unit x quantity; subtotal = gross - discount + surcharge; the sale discount, surcharge,
 * expenses, freight, insurance and interest are pro-rated by subtotal; taxes by Calculo_Impostos;
 * item net = subtotal - discount share + the other shares + IPI + ICMS-ST.
 */
final class CalculoItens {

    private CalculoItens() {
    }

    /** Fills the items and the totals; returns the net of the items without interest. */
    static double calcula(Venda2Global venda, List<Item> itens, double desconto, double acrescimo, double despesas, double frete,
            double seguro, double juros, TotaisVenda t) {
        Grupo_Empresa empresa = empresa(venda.getEmpresa());
        Grupo_Operacao operacao = operacao(venda.getOperacao());
        boolean consumo = venda.getFinalidadeOperacao() == FinalidadeOperacao.CONSUMO;
        List<Item> ativos = new ArrayList<>();
        List<Grupo_Item> grupos = new ArrayList<>();
        for (Item i : itens) {
            double bruto = arredonda(d(i.Unitario) * d(i.Quantidade), 2);
            i.Total_Bruto = np(bruto);
            i.Subtotal_Item = np(bruto - d(i.Desconto) + d(i.Acrescimo));
            if (!i.Cancelado) {
                ativos.add(i);
            } else {
                i.Desconto_venda = i.Acrescimo_venda = i.Desp_Acessorias_Venda = i.Frete_Venda = i.Seguro_Venda = i.Juros_Venda = np(0);
            }
        }
        double[] pesos = new double[ativos.size()];
        for (int k = 0; k < pesos.length; k++) pesos[k] = d(ativos.get(k).Subtotal_Item);
        double[] desc = Calculo_Venda.rateia(desconto, pesos), acr = Calculo_Venda.rateia(acrescimo, pesos);
        double[] desp = Calculo_Venda.rateia(despesas, pesos), fre = Calculo_Venda.rateia(frete, pesos);
        double[] seg = Calculo_Venda.rateia(seguro, pesos), jur = Calculo_Venda.rateia(juros, pesos);
        boolean simples = empresa.Tipo == 1;
        double totalItens = 0;
        double[] s = new double[30];
        for (int k = 0; k < ativos.size(); k++) {
            Item i = ativos.get(k);
            Grupo_Item g = grupo(i);
            g.Desconto_venda = desc[k];
            g.Acrescimo_venda = acr[k];
            g.Desp_Acessorias_Venda = desp[k];
            g.Frete_Venda = fre[k];
            g.Seguro_Venda = seg[k];
            g.Juros_Venda = jur[k];
            Calculo_Impostos.calcula(g, empresa, operacao, venda.mesmaUf(), consumo);
            double st = simples ? g.ICMS_SIMPLES.Valor_ICMS_ST : g.ICMS.Valor_ICMS_ST;
            g.Total_Liquido_venda = arredonda(g.Subtotal_Item - g.Desconto_venda + g.Acrescimo_venda + g.Desp_Acessorias_Venda
                    + g.Frete_Venda + g.Seguro_Venda + g.Juros_Venda + g.IPI.Valor_IPI + st, 2);
            g.Total_Aprox_Impostos = arredonda(g.Total_Liquido_venda * empresa.Perc_aprox_impostos / 100, 2);
            devolve(g, i);
            grupos.add(g);
            totalItens += g.Total_Liquido_venda - g.Juros_Venda;
            boolean servico = g.Tipo_Produto == 2 || (g.Tipo_Produto == 3 && g.ISSQN.Aliquota_ISSQN != 0);
            s[0] += g.Total_Bruto;
            s[servico ? 1 : 2] += g.Total_Bruto;
            s[3] += g.Desconto;
            s[4] += g.Acrescimo + g.Acrescimo_venda + g.Juros_Venda;
            s[5] += g.Total_Liquido_venda;
            s[6] += g.Total_Aprox_Impostos;
            s[7] += g.ICMS.Valor_BC_ICMS;
            s[8] += g.ICMS.Valor_ICMS;
            s[9] += g.ICMS.Valor_BC_ICMS_ST;
            s[10] += g.ICMS.Valor_ICMS_ST;
            s[11] += g.ICMS_SIMPLES.Valor_BC_ICMS;
            s[12] += g.ICMS_SIMPLES.Valor_ICMS;
            s[13] += g.ICMS_SIMPLES.Valor_BC_ICMS_ST;
            s[14] += g.ICMS_SIMPLES.Valor_ICMS_ST;
            s[15] += g.IPI.Valor_BC_IPI;
            s[16] += g.IPI.Valor_IPI;
            s[17] += g.PIS.Valor_BC_PIS;
            s[18] += g.PIS.Valor_PIS;
            s[19] += g.COFINS.Valor_BC_COFINS;
            s[20] += g.COFINS.Valor_COFINS;
            s[21] += g.ISSQN.Valor_BC_ISSQN;
            s[22] += g.ISSQN.Valor_ISSQN;
            s[23] += g.Seguro_Venda;
            s[24] += g.ICMS.Valor_BC_Isenta;
        }
        t.Total_Bruto = np(s[0]);
        t.Total_Servicos = np(s[1]);
        t.Total_Mercadorias = np(s[2]);
        t.Total_Desconto_Item = np(s[3]);
        t.Total_Desconto_Venda = np(desconto);
        t.Total_Acrescimos = np(s[4]);
        t.Total_Liquido = np(s[5]);
        t.Valor_Total_Aprox_Impostos = np(s[6]);
        t.Total_Seguro = np(s[23]);
        t.ICMS.Valor_BC_ICMS = np(s[7]);
        t.ICMS.Valor_ICMS = np(s[8]);
        t.ICMS.Valor_BC_ICMS_ST = np(s[9]);
        t.ICMS.Valor_ICMS_ST = np(s[10]);
        t.ICMS.Valor_BC_Isenta = np(s[24]);
        t.ICMS_SIMPLES.Valor_BC_ICMS = np(s[11]);
        t.ICMS_SIMPLES.Valor_ICMS = np(s[12]);
        t.ICMS_SIMPLES.Valor_BC_ICMS_ST = np(s[13]);
        t.ICMS_SIMPLES.Valor_ICMS_ST = np(s[14]);
        t.IPI.Valor_BC_IPI = np(s[15]);
        t.IPI.Valor_IPI = np(s[16]);
        t.PIS.Valor_BC_PIS = np(s[17]);
        t.PIS.Valor_PIS = np(s[18]);
        t.COFINS.Valor_BC_COFINS = np(s[19]);
        t.COFINS.Valor_COFINS = np(s[20]);
        t.ISSQN.Valor_BC_ISSQN = np(s[21]);
        t.ISSQN.Valor_ISSQN = np(s[22]);
        t.Valor_BC_ICMS = simples ? t.ICMS_SIMPLES.Valor_BC_ICMS : t.ICMS.Valor_BC_ICMS;
        t.Valor_ICMS = simples ? t.ICMS_SIMPLES.Valor_ICMS : t.ICMS.Valor_ICMS;
        t.Valor_BC_ICMS_ST = simples ? t.ICMS_SIMPLES.Valor_BC_ICMS_ST : t.ICMS.Valor_BC_ICMS_ST;
        t.Valor_ICMS_ST = simples ? t.ICMS_SIMPLES.Valor_ICMS_ST : t.ICMS.Valor_ICMS_ST;
        return arredonda(totalItens, 2);
    }

    private static double d(NumeroPaleativo n) {
        return n == null ? 0 : n.toDouble();
    }

    private static NumeroPaleativo np(double v) {
        return new NumeroPaleativo(arredonda(v, 2));
    }

    private static NumeroPaleativo taxa(double v) {
        return new NumeroPaleativo(arredonda(v, 4));
    }

    static Grupo_Empresa empresa(Empresa e) {
        Grupo_Empresa g = new Grupo_Empresa();
        if (e == null) return g;
        g.Codigo = e.getCodigo();
        g.Tipo = e.getTipo() != null && e.getTipo().getTipoTributacao() == TipoEmpresaTributacao.SIMPLES ? 1 : 2;
        g.UF = e.getUf() == null ? "" : e.getUf().name();
        g.Ramo = e.getRamo();
        g.Utiliza_Ipi = e.isUtilizaIpi();
        g.Perc_aprox_impostos = e.getPercentualImpostosAproximados();
        g.Aliquota_Simples = e.getAliquotaSimples();
        return g;
    }

    static Grupo_Operacao operacao(Operacao o) {
        Grupo_Operacao g = new Grupo_Operacao();
        if (o == null) return g;
        g.Codigo = o.getCodigo();
        g.Descricao = o.getDescricao();
        g.Adiciona_ipi_base_icms = o.isAdicionaIpiBaseIcms() ? 1 : 0;
        String[] dn = o.getCfopDentro(), fo = o.getCfopFora();
        g.CFOP_Ind_dentro = dn[0];
        g.CFOP_Adquirido_dentro = dn[1];
        g.CFOP_Ind_ST_dentro = dn[2];
        g.CFOP_Adquirido_ST_dentro = dn[3];
        g.CFOP_servico_dentro = dn[4];
        g.CFOP_Ind_fora = fo[0];
        g.CFOP_Adquirido_fora = fo[1];
        g.CFOP_Ind_ST_fora = fo[2];
        g.CFOP_Adquirido_ST_fora = fo[3];
        g.CFOP_servico_fora = fo[4];
        return g;
    }

    /** The item's settings as a Grupo_Item for the shared tax rules. */
    private static Grupo_Item grupo(Item i) {
        Grupo_Item g = new Grupo_Item();
        g.Quantidade = d(i.Quantidade);
        g.Unitario = d(i.Unitario);
        g.Desconto = d(i.Desconto);
        g.Acrescimo = d(i.Acrescimo);
        g.Total_Bruto = d(i.Total_Bruto);
        g.Subtotal_Item = d(i.Subtotal_Item);
        TipoProduto tipo = i.tipoProduto == null ? TipoProduto.PRODUTO : i.tipoProduto;
        switch (tipo) {
            case SERVICO:
            case SERVICO_COMUNICACAO:
            case SERVICO_ENERGIA:
                g.Tipo_Produto = 2;
                break;
            case SERVICO_FRETE:
                g.Tipo_Produto = 3;
                break;
            default:
                g.Tipo_Produto = 1;
        }
        Impostos.ICMS a = i.ICMS;
        g.ICMS.Origem = a.Origem;
        g.ICMS.CST_ICMS = a.CST_ICMS;
        g.ICMS.CST_ICMS_Revenda = a.CST_ICMS_Revenda;
        g.ICMS.CST_ICMS_Consumo = a.CST_ICMS_Consumo;
        g.ICMS.CST_Fora_UF = a.CST_Fora_UF;
        g.ICMS.CST_Fora_UF_Consumo = a.CST_Fora_UF_Consumo;
        g.ICMS.Aliquota_ICMS = d(a.Aliquota_ICMS);
        g.ICMS.Aliquota_ICMS_Fora = d(a.Aliquota_ICMS_Fora);
        g.ICMS.Aliquota_ICMS_ST = d(a.Aliquota_ICMS_ST);
        g.ICMS.Aliquota_ICMS_ST_Fora = d(a.Aliquota_ICMS_ST_Fora);
        g.ICMS.Percentual_red_BC_ICMS = d(a.Percentual_red_BC_ICMS);
        g.ICMS.Percentual_Red_BC_ICMS_ST = d(a.Percentual_Red_BC_ICMS_ST);
        g.ICMS.Percentual_ICMS_deferimento = d(a.Percentual_ICMS_deferimento);
        Impostos.ICMS_SIMPLES b = i.ICMS_SIMPLES;
        g.ICMS_SIMPLES.Origem = b.Origem;
        g.ICMS_SIMPLES.CSOSN = b.CSOSN;
        g.ICMS_SIMPLES.CSOSN_Revenda = b.CSOSN_Revenda;
        g.ICMS_SIMPLES.CSOSN_Consumo = b.CSOSN_Consumo;
        g.ICMS_SIMPLES.CSOSN_Fora_UF = b.CSOSN_Fora_UF;
        g.ICMS_SIMPLES.CSOSN_Fora_UF_Consumo = b.CSOSN_Fora_UF_Consumo;
        g.ICMS_SIMPLES.Aliquota_ICMS = d(b.Aliquota_ICMS);
        g.ICMS_SIMPLES.Aliquota_ICMS_Fora = d(b.Aliquota_ICMS_Fora);
        g.ICMS_SIMPLES.Aliquota_ICMS_ST = d(b.Aliquota_ICMS_ST);
        g.ICMS_SIMPLES.Aliquota_ICMS_ST_Fora = d(b.Aliquota_ICMS_ST_Fora);
        g.ICMS_SIMPLES.Aliquota_Cred_Simples = d(b.Aliquota_Cred_Simples);
        g.ICMS_SIMPLES.Percentual_red_BC_ICMS = d(b.Percentual_red_BC_ICMS);
        g.ICMS_SIMPLES.Percentual_Red_BC_ICMS_ST = d(b.Percentual_Red_BC_ICMS_ST);
        g.IPI.CST_IPI = i.IPI.CST_IPI;
        g.IPI.Aliquota_IPI = d(i.IPI.Aliquota_IPI);
        g.PIS.CST_PIS = i.PIS.CST_PIS;
        g.PIS.Aliquota_PIS = d(i.PIS.Aliquota_PIS);
        g.COFINS.CST_COFINS = i.COFINS.CST_COFINS;
        g.COFINS.Aliquota_COFINS = d(i.COFINS.Aliquota_COFINS);
        g.ISSQN.CST_ISSQN = i.ISSQN.CST_ISSQN;
        g.ISSQN.Aliquota_ISSQN = d(i.ISSQN.Aliquota_ISSQN);
        g.MVA.Percentual_MVA_NCM = i.MVA.Percentual_MVA_NCM;
        g.MVA.Percentual_MVA_ESTADO = i.MVA.Percentual_MVA_ESTADO;
        return g;
    }

    /** Copies the computed shares, taxes and totals back to the item. */
    private static void devolve(Grupo_Item g, Item i) {
        i.Desconto_venda = np(g.Desconto_venda);
        i.Acrescimo_venda = np(g.Acrescimo_venda);
        i.Desp_Acessorias_Venda = np(g.Desp_Acessorias_Venda);
        i.Frete_Venda = np(g.Frete_Venda);
        i.Seguro_Venda = np(g.Seguro_Venda);
        i.Juros_Venda = np(g.Juros_Venda);
        i.Total_Liquido_venda = np(g.Total_Liquido_venda);
        i.Total_Aprox_Impostos = np(g.Total_Aprox_Impostos);
        i.CFOP = g.CFOP;
        i.Descricao_Tributacao = g.Descricao_Tributacao;
        i.ICMS.CST_ICMS = g.ICMS.CST_ICMS;
        i.ICMS.Percentual_MVA = taxa(g.ICMS.Percentual_MVA);
        i.ICMS.Valor_BC_ICMS = np(g.ICMS.Valor_BC_ICMS);
        i.ICMS.Valor_ICMS = np(g.ICMS.Valor_ICMS);
        i.ICMS.Valor_BC_ICMS_ST = np(g.ICMS.Valor_BC_ICMS_ST);
        i.ICMS.Valor_ICMS_ST = np(g.ICMS.Valor_ICMS_ST);
        i.ICMS.Valor_BC_Isenta = np(g.ICMS.Valor_BC_Isenta);
        i.ICMS.Valor_ICMS_Deferido = np(g.ICMS.Valor_ICMS_Deferido);
        i.ICMS_SIMPLES.CSOSN = g.ICMS_SIMPLES.CSOSN;
        i.ICMS_SIMPLES.Percentual_MVA = taxa(g.ICMS_SIMPLES.Percentual_MVA);
        i.ICMS_SIMPLES.Valor_BC_ICMS = np(g.ICMS_SIMPLES.Valor_BC_ICMS);
        i.ICMS_SIMPLES.Valor_ICMS = np(g.ICMS_SIMPLES.Valor_ICMS);
        i.ICMS_SIMPLES.Valor_BC_ICMS_ST = np(g.ICMS_SIMPLES.Valor_BC_ICMS_ST);
        i.ICMS_SIMPLES.Valor_ICMS_ST = np(g.ICMS_SIMPLES.Valor_ICMS_ST);
        i.IPI.Valor_BC_IPI = np(g.IPI.Valor_BC_IPI);
        i.IPI.Valor_IPI = np(g.IPI.Valor_IPI);
        i.PIS.Valor_BC_PIS = np(g.PIS.Valor_BC_PIS);
        i.PIS.Valor_PIS = np(g.PIS.Valor_PIS);
        i.COFINS.Valor_BC_COFINS = np(g.COFINS.Valor_BC_COFINS);
        i.COFINS.Valor_COFINS = np(g.COFINS.Valor_COFINS);
        i.ISSQN.Valor_BC_ISSQN = np(g.ISSQN.Valor_BC_ISSQN);
        i.ISSQN.Valor_ISSQN = np(g.ISSQN.Valor_ISSQN);
    }
}
