// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.io.Serializable;

/** Tax groups shared by the items and the sale totals (rates in percent). */
public final class Grupo_Impostos {

    private Grupo_Impostos() {
    }

    public static class ICMS implements Serializable {
        public int Origem;
        public String CST_ICMS = "";
        public String CST_ICMS_Revenda = "";
        public String CST_ICMS_Consumo = "";
        public String CST_Fora_UF = "";
        public String CST_Fora_UF_Consumo = "";
        public double Aliquota_ICMS;
        public double Aliquota_ICMS_Fora;
        public double Aliquota_ICMS_ST;
        public double Aliquota_ICMS_ST_Fora;
        public double Percentual_red_BC_ICMS;
        public double Percentual_Red_BC_ICMS_ST;
        public double Percentual_MVA;
        public double Percentual_ICMS_deferimento;
        public double Valor_BC_ICMS;
        public double Valor_ICMS;
        public double Valor_BC_ICMS_ST;
        public double Valor_ICMS_ST;
        public double Valor_BC_Isenta;
        public double Valor_ICMS_Deferido;
    }

    public static class ICMS_SIMPLES implements Serializable {
        public int Origem;
        public String CSOSN = "";
        public String CSOSN_Revenda = "";
        public String CSOSN_Consumo = "";
        public String CSOSN_Fora_UF = "";
        public String CSOSN_Fora_UF_Consumo = "";
        public double Aliquota_ICMS;
        public double Aliquota_ICMS_Fora;
        public double Aliquota_ICMS_ST;
        public double Aliquota_ICMS_ST_Fora;
        public double Aliquota_Cred_Simples;
        public double Percentual_red_BC_ICMS;
        public double Percentual_Red_BC_ICMS_ST;
        public double Percentual_MVA;
        public double Valor_BC_ICMS;
        public double Valor_ICMS;
        public double Valor_BC_ICMS_ST;
        public double Valor_ICMS_ST;
        public double Valor_Credito_Simples;
    }

    public static class IPI implements Serializable {
        public String CST_IPI = "";
        public double Aliquota_IPI;
        public double Valor_BC_IPI;
        public double Valor_IPI;
    }

    public static class PIS implements Serializable {
        public String CST_PIS = "";
        public double Aliquota_PIS;
        public double Valor_BC_PIS;
        public double Valor_PIS;
    }

    public static class COFINS implements Serializable {
        public String CST_COFINS = "";
        public double Aliquota_COFINS;
        public double Valor_BC_COFINS;
        public double Valor_COFINS;
    }

    public static class ISSQN implements Serializable {
        public String CST_ISSQN = "";
        public double Aliquota_ISSQN;
        public double Valor_BC_ISSQN;
        public double Valor_ISSQN;
    }

    /** MVA percentages read from ncm/mvaestado. */
    public static class MVA implements Serializable {
        public double Percentual_MVA_NCM;
        public double Percentual_MVA_ESTADO;
        public double Percentual_MVA_Reduzido_NCM;
        public double Percentual_MVA_Reduzido_ESTADO;
    }

    public static class CSLL implements Serializable {
        public double Aliquota_CSLL;
        public double Valor_CSLL;
    }

    public static class INSS implements Serializable {
        public double Aliquota_INSS;
        public double Valor_INSS;
    }

    public static class IR implements Serializable {
        public double Aliquota_IR;
        public double Valor_IR;
    }
}
