// Stand-in for the maker's sales engine (classevenda, not served by any registry): written from this project's callers.
package br.com.meldevia.classevenda.funcoes.venda;

/** Last error of a sales-engine object: a code (0 = none), a message and the function that set it. */
abstract class Retorno_Erro {

    private int codigoErro;
    private String erro = "";
    private String funcaoErro = "";

    /** Records an error and returns false, so a check can end with "return erro(...)". */
    protected boolean erro(int codigo, String mensagem, String funcao) {
        codigoErro = codigo;
        erro = mensagem;
        funcaoErro = funcao;
        return false;
    }

    protected void limpaErro() {
        codigoErro = 0;
        erro = "";
        funcaoErro = "";
    }

    public int Get_Error_Code() {
        return codigoErro;
    }

    public String Get_Error() {
        return erro;
    }

    public String Get_Error_Function() {
        return funcaoErro;
    }
}
