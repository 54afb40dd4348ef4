// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import java.time.LocalTime;

/** Builds the note header from a sale. */
public class Classe_Notas {

    /** Returns null, with the reason in the sale's Get_Error*(), when a party of the note is missing. */
    public Grupo_Dados_NF Get_Dados_NF(Classe_Venda venda) {
        if (venda.Get_Dados_Empresa() == null) return falha(venda, 90, "Empresa não informada na venda.");
        if (venda.Get_Dados_Emissor() == null) return falha(venda, 91, "Emissor não informado na venda.");
        if (venda.Get_Dados_Cliente() == null) return falha(venda, 92, "Cliente não informado na venda.");
        if (venda.operacao() == null) return falha(venda, 93, "Operação não informada na venda.");
        if (venda.Get_Data_Emissao() == null) return falha(venda, 94, "Data de emissão não informada.");
        Grupo_Dados_NF nf = new Grupo_Dados_NF();
        nf.Codigo_Empresa = venda.Get_Dados_Empresa().Codigo;
        nf.Codigo_Emissor = venda.Get_Dados_Emissor().Codigo;
        nf.Codigo_Cliente = venda.Get_Dados_Cliente().Codigo;
        nf.Codigo_Vendedor = venda.Get_Dados_Vendedor().Codigo;
        nf.Codigo_Condicao = venda.Get_Condicao_Pagamento();
        nf.Natureza_Operacao = venda.operacao().Codigo;
        // the note's CFOP is the first active item's
        for (Grupo_Item i : venda.Get_Itens_Queue()) {
            if (!i.Cancelado && !i.CFOP.isEmpty()) {
                nf.CFOP = i.CFOP;
                break;
            }
        }
        nf.Data_Emissao = venda.Get_Data_Emissao();
        nf.Data_Saida = venda.Get_Data_Emissao();
        nf.Hora_Emissao = LocalTime.now().withNano(0);
        nf.Tipo_Frete = venda.Get_Tipo_Frete();
        nf.Valor_Frete = venda.freteVenda();
        nf.Valor_Seguro = venda.seguroVenda();
        nf.Valor_Despesas_Acessorias = venda.despesasVenda();
        nf.Valor_Entrada = venda.Get_Valor_Entrada();
        return nf;
    }

    private static Grupo_Dados_NF falha(Classe_Venda venda, int codigo, String mensagem) {
        venda.erroNota(codigo, mensagem);
        return null;
    }
}
