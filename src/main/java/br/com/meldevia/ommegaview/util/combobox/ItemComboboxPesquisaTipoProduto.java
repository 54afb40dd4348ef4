package br.com.meldevia.ommegaview.util.combobox;

import br.com.meldevia.trollcomponent.combobox.ItemCombobox;

/**
 * Classe responsavel em preencher o Combobox com os tipos de produtos disponíveis para filtro da pesquisa
 */
public enum ItemComboboxPesquisaTipoProduto implements ItemCombobox<String, Integer> {

    TODOS("Todos", null),
    PRODUTO("Produto", 0),
    SERVICO("Serviço", 1),
    SERVICOFRETE("Serviço Frete", 2), 
    SERVICOCOMUNICACAO("Serviço Comunicação", 3),
    SERVICOENERGIA("Serviço Energia", 4),
    IMOBILIZADO("Imobilizado", 5),
    MATERIALDEUSOECONSUMO("Material de Uso e Consumo",6);

    private final String key;
    private final Integer value;

    private ItemComboboxPesquisaTipoProduto(final String key, final Integer value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Integer getValue() {
        return value;
    }

}
