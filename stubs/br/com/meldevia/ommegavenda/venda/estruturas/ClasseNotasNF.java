// Stand-in for the maker's sales engine (ommegavenda, not served by any registry): written from this project's callers.
package br.com.meldevia.ommegavenda.venda.estruturas;

import br.com.meldevia.ommegavenda.Venda2Global;
import br.com.meldevia.ommegavenda.venda.estruturas.item.Item;
import br.com.meldevia.ommegavenda.venda.exception.VendaException;
import java.time.LocalTime;

/** Builds the note header from a sale. */
public class ClasseNotasNF {

    private final Venda2Global venda;

    public ClasseNotasNF(Venda2Global venda) {
        this.venda = venda;
    }

    public GrupoDadosNF Get_Dados_NF() throws VendaException {
        if (venda.getEmpresa() == null || venda.getEmissor() == null || venda.getCliente() == null || venda.getOperacao() == null)
            throw new VendaException("Empresa, emissor, cliente e operação são obrigatórios na nota.");
        GrupoDadosNF nf = new GrupoDadosNF();
        nf.Codigo_Empresa = venda.getEmpresa().getCodigo();
        nf.Codigo_Emissor = venda.getEmissor().getCodigo();
        nf.Codigo_Cliente = venda.getCliente().getCodigo();
        nf.Codigo_Vendedor = venda.getVendedor() == null ? 0 : venda.getVendedor().getCodigo();
        nf.Codigo_Condicao = venda.Get_Condicao_Pagamento() == null ? 0 : venda.Get_Condicao_Pagamento().Codigo;
        nf.Natureza_Operacao = venda.getOperacao().getCodigo();
        // the note's CFOP is the first active item's
        for (Item i : venda.Get_Itens_Queue()) {
            if (!i.Cancelado && !i.CFOP.isEmpty()) {
                nf.CFOP = i.CFOP;
                break;
            }
        }
        nf.Data_Emissao = venda.getDataEmissao();
        nf.Data_Saida = venda.getDataEmissao();
        nf.Hora_Emissao = LocalTime.now().withNano(0);
        nf.Tipo_Frete = venda.Get_Tipo_Frete();
        nf.Valor_Frete = venda.Get_Frete_Venda();
        nf.Valor_Seguro = venda.Totais_Venda.Total_Seguro;
        nf.Valor_Despesas_Acessorias = venda.Get_Desp_Acessorias_Venda();
        nf.Valor_Entrada = venda.Get_Valor_Entrada();
        return nf;
    }
}
