// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** The operation (tnaturezaoperacao): its CFOPs inside/outside the state and its flags. */
public class Grupo_Operacao {

    public int Codigo;
    public String Descricao = "";
    public int Tipo;
    public int Tipo_Movimento;
    public int Adiciona_ipi_base_icms;
    public int Calcula_imposto_tranferencia;
    public int troca_cst_icms_transferencia;
    public int Operacao_Exportacao;
    public String CFOP_Ind_dentro = "";
    public String CFOP_Ind_fora = "";
    public String CFOP_Ind_ST_dentro = "";
    public String CFOP_Ind_ST_fora = "";
    public String CFOP_Adquirido_dentro = "";
    public String CFOP_Adquirido_fora = "";
    public String CFOP_Adquirido_ST_dentro = "";
    public String CFOP_Adquirido_ST_fora = "";
    public String CFOP_servico_dentro = "";
    public String CFOP_servico_fora = "";
}
