// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas.item;

import br.com.meldevia.ommegautil.NumeroPaleativo;
import java.io.Serializable;

/** Tax groups of an item and of the sale totals (rates in percent). */
public final class Impostos {

    private Impostos() {
    }

    public static class ICMS implements Serializable {
        public int Origem;
        public String CST_ICMS = "";
        public String CST_ICMS_Revenda = "";
        public String CST_ICMS_Consumo = "";
        public String CST_Fora_UF = "";
        public String CST_Fora_UF_Consumo = "";
    public NumeroPaleativo Aliquota_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_Fora = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_ST_Fora = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_red_BC_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_Red_BC_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_MVA = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_ICMS_deferimento = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_Isenta = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS_Deferido = new NumeroPaleativo(0);
    }

    public static class ICMS_SIMPLES implements Serializable {
        public int Origem;
        public String CSOSN = "";
        public String CSOSN_Revenda = "";
        public String CSOSN_Consumo = "";
        public String CSOSN_Fora_UF = "";
        public String CSOSN_Fora_UF_Consumo = "";
    public NumeroPaleativo Aliquota_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_Fora = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_ICMS_ST_Fora = new NumeroPaleativo(0);
    public NumeroPaleativo Aliquota_Cred_Simples = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_red_BC_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_Red_BC_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Percentual_MVA = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ICMS_ST = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ICMS_ST = new NumeroPaleativo(0);
    }

    public static class IPI implements Serializable {
        public String CST_IPI = "";
    public NumeroPaleativo Aliquota_IPI = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_IPI = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_IPI = new NumeroPaleativo(0);
    }

    public static class PIS implements Serializable {
        public String CST_PIS = "";
    public NumeroPaleativo Aliquota_PIS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_PIS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_PIS = new NumeroPaleativo(0);
    }

    public static class COFINS implements Serializable {
        public String CST_COFINS = "";
    public NumeroPaleativo Aliquota_COFINS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_COFINS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_COFINS = new NumeroPaleativo(0);
    }

    public static class ISSQN implements Serializable {
        public String CST_ISSQN = "";
    public NumeroPaleativo Aliquota_ISSQN = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_BC_ISSQN = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_ISSQN = new NumeroPaleativo(0);
    }

    /** Import tax (II). */
    public static class II implements Serializable {
    public NumeroPaleativo valor_bc_ii = new NumeroPaleativo(0);
    public NumeroPaleativo valor_ii = new NumeroPaleativo(0);
    }

    /** MVA percentages read from ncm/mvaestado. */
    public static class MVA implements Serializable {
        public double Percentual_MVA_NCM;
        public double Percentual_MVA_ESTADO;
        public double Percentual_MVA_Reduzido_NCM;
        public double Percentual_MVA_Reduzido_ESTADO;
    }

    public static class CSLL implements Serializable {
    public NumeroPaleativo Aliquota_CSLL = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_CSLL = new NumeroPaleativo(0);
    }

    public static class INSS implements Serializable {
    public NumeroPaleativo Aliquota_INSS = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_INSS = new NumeroPaleativo(0);
    }

    public static class IR implements Serializable {
    public NumeroPaleativo Aliquota_IR = new NumeroPaleativo(0);
    public NumeroPaleativo Valor_IR = new NumeroPaleativo(0);
    }
}
