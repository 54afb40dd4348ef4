// Stand-in for the maker's devokboleto bank-slip library (not served by any registry): written from this project's callers.
package br.com.meldevia.devokboleto.banco;

/**
 * Collecting banks, by their FEBRABAN code.
 */
public enum TipoBanco {
    BANCO_DO_BRASIL("001", "Banco do Brasil"),
    AILOS("085", "Ailos"),
    CAIXA("104", "Caixa Econômica Federal"),
    BRADESCO("237", "Bradesco"),
    ITAU("341", "Itaú"),
    SICREDI("748", "Sicredi"),
    SICOOB("756", "Sicoob");

    private final String codigo;
    private final String descricao;

    TipoBanco(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Accepts the code with or without leading zeros ("1" or "001").
     */
    public static TipoBanco get(String codigo) throws Exception {
        String digitos = codigo == null ? "" : codigo.replaceAll("\\D", "");
        for (TipoBanco banco : values()) {
            if (!digitos.isEmpty() && Integer.parseInt(digitos) == Integer.parseInt(banco.codigo)) {
                return banco;
            }
        }
        throw new Exception("Banco de cobrança não suportado: " + codigo);
    }
}
