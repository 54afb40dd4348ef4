/*
 * Lists the application's built-in images. Each constant gives its own name as the file name and a
 * fixed JPG or PNG extension, so the loader finds it as the lowercased constant name plus that
 * extension.
 */
package br.com.meldevia.ommegaview.util.imagem;

public enum ImagemPadrao implements ImagemCarregavel {
	
	LOGO(Tipo.PNG),
	LOGO_DEVOK(Tipo.PNG),
	LOGO_PAF(Tipo.PNG),
	LOGO_SPC(Tipo.JPG),
	IMAGEM_MELDEVIA(Tipo.JPG),
	IMAGEM_MARCA_DAGUA(Tipo.PNG),
	MARCA_PAF(Tipo.PNG),
	
	FUNDO_PADRAO(Tipo.JPG),
	FUNDO_NFCE(Tipo.JPG),
	FUNDO_PAF(Tipo.PNG),
	FUNDO_PERSONALIZADO(Tipo.JPG),
	FUNDO_AGROPECUARIA(Tipo.JPG),
	FUNDO_AUTOPECA(Tipo.JPG),
	FUNDO_CONFCALCADOS(Tipo.JPG),
	FUNDO_FOTO(Tipo.JPG),
	FUNDO_MATERIAL(Tipo.JPG),
	FUNDO_MERCAPADARIA(Tipo.JPG),
	FUNDO_MOVEISELETRO(Tipo.JPG),
	FUNDO_OTICA(Tipo.JPG),
	FUNDO_SERVICO(Tipo.JPG),
	
	ICONE_BACKUP(Tipo.PNG),
	ICONE_CADASTRO_PRODUTOS_XML(Tipo.PNG),
	ICONE_COMPRAS(Tipo.PNG),
	ICONE_DUPLICATAS_SPC(Tipo.PNG),
	ICONE_FLUXO_CAIXA(Tipo.PNG),
	ICONE_FORNECEDORES(Tipo.PNG),
	ICONE_LISTA_CLIENTE(Tipo.PNG),
	ICONE_LISTA_PEDIDOS(Tipo.PNG),
	ICONE_LISTA_PRODUTOS(Tipo.PNG),
	ICONE_NOTAS_VENDAS(Tipo.PNG),
	ICONE_RECEBIMENTO(Tipo.PNG),
	ICONE_RELATORIOS(Tipo.PNG),
	ICONE_TRANSACOES(Tipo.PNG),
	ICONE_VENDA(Tipo.PNG),
		
	MENSAGEM_AVISO(Tipo.PNG),
	MENSAGEM_ERRO(Tipo.PNG),
	MENSAGEM_INTERROGACAO(Tipo.PNG),
	MENSAGEM_SUCESSO(Tipo.PNG),
	MENSAGEM_PESQUISA(Tipo.PNG);	
	
	private final Tipo tipo;	
	
	private ImagemPadrao(Tipo tipo) {
		this.tipo = tipo;
	}
	
	@Override
	public String getNome() {
		// The loader lowercases this name, so FUNDO_PAF resolves to fundo_paf.png.
		return name();
	}	

	@Override
	public String getTipo() {		
		return tipo.toString();
	}
	
	@Override
	public String toString() {
		// Keeps the name in its original case, so LOGO_SPC gives LOGO_SPC.jpg, which differs from
		// the path the loader builds.
		return getNome() + "." + getTipo();
	}
	
	public enum Tipo {		
		JPG,
		PNG;
		
		@Override
		public String toString() {			
			// Lowercase makes the extension match file names such as .jpg.
			return name().toLowerCase();
		}
	}			

}
