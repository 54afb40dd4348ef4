/*
 * Catalogs fixed user-facing message texts, each paired with a TipoIcone, so a caller can get both
 * the text and the icon from one constant. Each constant is built through one of two constructors.
 * The one-argument form delegates to the two-argument one with AVISO, so no constant is left
 * without an icon. Callers read both values through the two getters.
 */
package br.com.meldevia.ommegaview.core.mensagem;

import static br.com.meldevia.ommegaview.core.mensagem.TipoIcone.AVISO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoIcone.ERRO;
import static br.com.meldevia.ommegaview.core.mensagem.TipoIcone.INTERROGACAO;

public enum TipoMensagem {

    ACESSO_NEGADO("Usuário não tem permissão para baixar pagamento.", ERRO),
    ACESSO_NEGADO_ESTORNO("Usuário não tem permissão para estornar baixa.", ERRO),

    CANCELAR("Deseja realmente cancelar?", INTERROGACAO),

    ERRO_ACESSAR_RECURSO("Erro ao acessar recurso.", ERRO),
    ERRO_ATUALIZAR_RECURSO("Erro ao atualizar recurso.", ERRO),
    ERRO_CALCULAR_TOTAIS("Erro ao calcular totais.", ERRO),
    ERRO_CHAVE_ESTRANGEIRA_INCLUIR_ALTERAR("Não é possível incluir ou alterar porque não há movimentação associada.", ERRO),
    ERRO_CHAVE_ESTRANGEIRA_EXCLUIR("Não é possível excluir porque há movimentação associada.", ERRO),
    ERRO_GERAR_RELATORIO("Erro ao gerar relatório.", ERRO),
    ERRO_INSERIR_RECURSO("Erro ao inserir recurso.", ERRO),
    ERRO_REMOVER_RECURSO("Erro ao remover recurso.", ERRO),
    ERRO_SALVAR_RECURSO("Erro ao salvar recurso.", ERRO),
    EXCLUIR("Deseja realmente excluir?", INTERROGACAO),

    /**
     * No icon is given here, so the one-argument constructor assigns AVISO.
     */
    INVALIDO("Valor inválido."),

    NADA_SELECIONADO("Selecione um registro da lista.", AVISO),
    NAO_PODE_EXCLUIR("Não é possível excluir.", ERRO),
    NAO_IMPLEMENTADO("Não Implementado.", AVISO),

    OBRIGATORIA("Obrigatória.", AVISO),
    OBRIGATORIO("Obrigatório.", AVISO),
    OBRIGATORIO_MAIOR_QUE_ZERO("Deve ser maior que zero.", AVISO),

    PREENCHER_CAMPOS("Preencha todos os campos corretamente.", AVISO),

    /**
     * TipoIcone.SUCESSO must be qualified, because inside this enum the bare name SUCESSO refers
     * to this enum's own constant being declared.
     */
    SUCESSO("Sucesso.", TipoIcone.SUCESSO),
    SUCESSO_REINICIAR("Sucesso ao reiniciar o sistema.", TipoIcone.SUCESSO),
    SUCESSO_SALVAR("Sucesso ao salvar registro.", TipoIcone.SUCESSO),
    SUCESSO_INCLUIR("Sucesso ao incluir registro.", TipoIcone.SUCESSO),
    SUCESSO_ALTERAR("Sucesso ao alterar registro.", TipoIcone.SUCESSO),
    SUCESSO_EXCLUIR("Sucesso ao excluir registro.", TipoIcone.SUCESSO),

    /**
     * Differs from INVALIDO only in the capitalization of its text, and it also falls back to
     * AVISO.
     */
    VALOR_INVALIDO("Valor Inválido."),
    /**
     * The concatenated text carries \n breaks, one cause or remedy per line, and its icon defaults
     * to AVISO.
     */
    ERRO_CONEXAO("Não foi possível conectar-se ao servidor. Cheque as possíveis causas:\n" +
            "- O cabo de rede pode estar desconectado;\n" +
            "- Sua conexão de internet pode estar ociosa;\n" +
            "- O serviço do banco de dados parou de funcionar;\n" +
            "\n" +
            "Soluções:\n" +
            "- Verifique o cabo de rede desconectado e/ou compartilhamentos de rede;\n" +
            "- Verifique se o serviço do banco de dados esta ativo;\n" +
            "- Faça um novo login no sistema;\n" +
            "- Verifique a conexão junto ao seu provedor;"),

    TAMANHO_DO_CAMPO_EXCEDIDO("Valor digitado maior que valor permitido", AVISO);

    /**
     * Set only by the constructor and never by a setter, so each constant's text and icon stay
     * fixed.
     */
    private String mensagem;
    private TipoIcone tipoIcone;

    /**
     * Fallback for INVALIDO, VALOR_INVALIDO and ERRO_CONEXAO, the constants declared without an
     * icon.
     */
    TipoMensagem(String mensagem) {
        this(mensagem, AVISO);
    }

    TipoMensagem(String mensagem, TipoIcone tipoIcone) {
        this.mensagem = mensagem;
        this.tipoIcone = tipoIcone;
    }

    /**
     * Returns the stored text as written, including any embedded line breaks.
     */
    public String getMensagem() {
        return mensagem;
    }

    public TipoIcone getTipoIcone() {
        return tipoIcone;
    }
}
