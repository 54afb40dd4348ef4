// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

import br.com.meldevia.classevenda.funcoes.util.Valida;
import java.util.Set;

/**
 * Checks the groups a screen fills before they go into a sale. Each Audita_* returns false at the
 * first missing or wrong field and leaves the code, message and function in Get_Error*().
 */
public class Classe_Auditoria extends Retorno_Erro {

    static final Set<String> UFS = Set.of("AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA", "MG", "MS", "MT", "PA",
            "PB", "PE", "PI", "PR", "RJ", "RN", "RO", "RR", "RS", "SC", "SE", "SP", "TO", "EX");

    public boolean Audita_Empresa(Grupo_Empresa empresa) {
        limpaErro();
        String f = "Audita_Empresa";
        if (empresa == null) return erro(100, "Dados da empresa não informados.", f);
        if (empresa.Codigo <= 0) return erro(101, "Código da empresa não informado.", f);
        if (vazio(empresa.Razao_Social)) return erro(102, "Razão social da empresa não informada.", f);
        if (!Valida.validaCNPJ(empresa.CNPJ) && !Valida.validaCPF(empresa.CNPJ))
            return erro(103, "CNPJ da empresa inválido: " + texto(empresa.CNPJ), f);
        if (vazio(empresa.IE)) return erro(104, "Inscrição estadual da empresa não informada.", f);
        if (vazio(empresa.Endereco)) return erro(105, "Endereço da empresa não informado.", f);
        if (vazio(empresa.Numero)) return erro(106, "Número do endereço da empresa não informado.", f);
        if (vazio(empresa.Bairro)) return erro(107, "Bairro da empresa não informado.", f);
        if (digitos(empresa.CEP).length() != 8) return erro(108, "CEP da empresa inválido: " + texto(empresa.CEP), f);
        if (!municipioValido(empresa.Municipio)) return erro(109, "Código IBGE do município da empresa inválido: " + empresa.Municipio, f);
        if (vazio(empresa.Nome_Municipio)) return erro(110, "Nome do município da empresa não informado.", f);
        if (!ufValida(empresa.UF)) return erro(111, "UF da empresa inválida: " + texto(empresa.UF), f);
        return true;
    }

    public boolean Audita_Cliente(Grupo_Cliente cliente) {
        limpaErro();
        String f = "Audita_Cliente";
        if (cliente == null) return erro(200, "Dados do cliente não informados.", f);
        if (cliente.Codigo <= 0) return erro(201, "Código do cliente não informado.", f);
        if (vazio(cliente.Nome)) return erro(202, "Nome do cliente não informado.", f);
        if ("F".equals(cliente.Tipo_Pessoa)) {
            if (!vazio(digitos(cliente.CPF)) && !Valida.validaCPF(cliente.CPF))
                return erro(203, "CPF do cliente inválido: " + texto(cliente.CPF), f);
        } else if ("J".equals(cliente.Tipo_Pessoa)) {
            if (!Valida.validaCNPJ(cliente.CNPJ)) return erro(204, "CNPJ do cliente inválido: " + texto(cliente.CNPJ), f);
        } else {
            return erro(205, "Tipo de pessoa do cliente inválido: " + texto(cliente.Tipo_Pessoa), f);
        }
        if (!ufValida(cliente.UF)) return erro(206, "UF do cliente inválida: " + texto(cliente.UF), f);
        if (!municipioValido(cliente.Municipio)) return erro(207, "Código IBGE do município do cliente inválido: " + cliente.Municipio, f);
        if (vazio(cliente.Cidade)) return erro(208, "Cidade do cliente não informada.", f);
        return true;
    }

    public boolean Audita_Emissor(Grupo_Emissor emissor) {
        limpaErro();
        String f = "Audita_Emissor";
        if (emissor == null) return erro(300, "Dados do emissor não informados.", f);
        if (emissor.Codigo <= 0) return erro(301, "Código do emissor não informado.", f);
        if (emissor.Tipo <= 0) return erro(302, "Tipo do emissor não informado.", f);
        return true;
    }

    public boolean Audita_Operacao(Grupo_Operacao operacao) {
        limpaErro();
        String f = "Audita_Operacao";
        if (operacao == null) return erro(400, "Dados da operação não informados.", f);
        if (operacao.Codigo <= 0) return erro(401, "Código da operação não informado.", f);
        if (vazio(operacao.Descricao)) return erro(402, "Descrição da operação não informada.", f);
        if (!cfop(operacao.CFOP_Adquirido_dentro) && !cfop(operacao.CFOP_Ind_dentro) && !cfop(operacao.CFOP_servico_dentro))
            return erro(403, "A operação " + operacao.Codigo + " não possui CFOP dentro do estado.", f);
        for (String c : new String[]{operacao.CFOP_Adquirido_dentro, operacao.CFOP_Adquirido_fora, operacao.CFOP_Ind_dentro,
            operacao.CFOP_Ind_fora, operacao.CFOP_Adquirido_ST_dentro, operacao.CFOP_Adquirido_ST_fora, operacao.CFOP_Ind_ST_dentro,
            operacao.CFOP_Ind_ST_fora, operacao.CFOP_servico_dentro, operacao.CFOP_servico_fora}) {
            if (!vazio(c) && !cfop(c)) return erro(404, "CFOP inválido na operação " + operacao.Codigo + ": " + c, f);
        }
        return true;
    }

    public boolean Audita_Transportadora(Grupo_Dados_Transportadora transportadora) {
        limpaErro();
        String f = "Audita_Transportadora";
        if (transportadora == null) return erro(500, "Dados da transportadora não informados.", f);
        if (transportadora.Codigo_Transportadora <= 0) return erro(501, "Código da transportadora não informado.", f);
        if (vazio(transportadora.Razao_Social)) return erro(502, "Razão social da transportadora não informada.", f);
        if (!vazio(digitos(transportadora.CNPJ)) && !Valida.validaCNPJ(transportadora.CNPJ))
            return erro(503, "CNPJ da transportadora inválido: " + transportadora.CNPJ, f);
        if (!vazio(digitos(transportadora.CPF)) && !Valida.validaCPF(transportadora.CPF))
            return erro(504, "CPF da transportadora inválido: " + transportadora.CPF, f);
        if (!vazio(transportadora.UF) && !ufValida(transportadora.UF))
            return erro(505, "UF da transportadora inválida: " + transportadora.UF, f);
        return true;
    }

    public boolean Audita_Item(Grupo_Item item) {
        limpaErro();
        String f = "Audita_Item";
        if (item == null) return erro(600, "Dados do item não informados.", f);
        if (vazio(item.Codigo)) return erro(601, "Código do item não informado.", f);
        if (item.ID_Produto <= 0) return erro(602, "Produto do item não informado.", f);
        if (vazio(item.Descricao)) return erro(603, "Descrição do item não informada.", f);
        if (vazio(item.Unidade)) return erro(604, "Unidade do item não informada.", f);
        if (!(item.Quantidade > 0)) return erro(605, "Quantidade do item inválida: " + item.Quantidade, f);
        if (item.Unitario < 0) return erro(606, "Valor unitário do item inválido: " + item.Unitario, f);
        if (item.Desconto < 0 || item.Acrescimo < 0) return erro(607, "Desconto e acréscimo do item não podem ser negativos.", f);
        if (item.Tipo_Produto < 1 || item.Tipo_Produto > 3) return erro(608, "Tipo do produto inválido: " + item.Tipo_Produto, f);
        if (item.Tipo_Produto != 2) {
            if (digitos(item.NCM).length() != 8) return erro(609, "NCM do item inválido: " + texto(item.NCM), f);
            if (vazio(item.ICMS.CST_ICMS_Revenda) && vazio(item.ICMS_SIMPLES.CSOSN_Revenda))
                return erro(610, "Situação tributária (CST/CSOSN) do item não informada.", f);
            if (item.ICMS.Origem < 0 || item.ICMS.Origem > 8 || item.ICMS_SIMPLES.Origem < 0 || item.ICMS_SIMPLES.Origem > 8)
                return erro(611, "Origem da mercadoria inválida.", f);
        }
        if (digitos(item.PIS.CST_PIS).length() != 2) return erro(612, "CST de PIS do item inválido: " + texto(item.PIS.CST_PIS), f);
        if (digitos(item.COFINS.CST_COFINS).length() != 2)
            return erro(613, "CST de COFINS do item inválido: " + texto(item.COFINS.CST_COFINS), f);
        return true;
    }

    private static boolean cfop(String c) {
        return digitos(c).matches("[1-7]\\d{3}");
    }

    static boolean vazio(String s) {
        return s == null || s.isBlank();
    }

    static String texto(String s) {
        return s == null ? "" : s;
    }

    static String digitos(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static boolean ufValida(String uf) {
        return uf != null && UFS.contains(uf.trim().toUpperCase());
    }

    static boolean municipioValido(int codigo) {
        return codigo >= 1000000 && codigo <= 9999999;
    }
}
