/*
 * Binds each lookup table in the application to the screen that lists it and to the two columns,
 * code and description, used to show a chosen row. Callers pick a constant and call one of the set
 * or setCustom overloads with a form's Controller, a value field and a button. Each overload
 * registers a button action that puts the field's current value into ParametroPesquisa, opens the
 * lookup screen modally and waits for a code. On a positive code it writes the result into the
 * field and calls the field's getChamaBanco. It also gives the field the code and description
 * columns through setChamaBanco.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.mkcode.models.Mdl_Col_acategoria;
import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_acontas;
import br.com.meldevia.mkcode.models.Mdl_Col_afavorecidos;
import br.com.meldevia.mkcode.models.Mdl_Col_afornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_aprodutos;
import br.com.meldevia.mkcode.models.Mdl_Col_atransportadora;
import br.com.meldevia.mkcode.models.Mdl_Col_chaves_pix;
import br.com.meldevia.mkcode.models.Mdl_Col_cnae;
import br.com.meldevia.mkcode.models.Mdl_Col_eventos;
import br.com.meldevia.mkcode.models.Mdl_Col_fonte_indicacao;
import br.com.meldevia.mkcode.models.Mdl_Col_lei116;
import br.com.meldevia.mkcode.models.Mdl_Col_municipios;
import br.com.meldevia.mkcode.models.Mdl_Col_ncm;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_exportacao;
import br.com.meldevia.mkcode.models.Mdl_Col_nfe_importacao;
import br.com.meldevia.mkcode.models.Mdl_Col_parametros;
import br.com.meldevia.mkcode.models.Mdl_Col_parcerias;
import br.com.meldevia.mkcode.models.Mdl_Col_pedido_status;
import br.com.meldevia.mkcode.models.Mdl_Col_tabela_csosn;
import br.com.meldevia.mkcode.models.Mdl_Col_tbanco;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Col_tclasse_cliente;
import br.com.meldevia.mkcode.models.Mdl_Col_tcliente;
import br.com.meldevia.mkcode.models.Mdl_Col_tconfcobrebem;
import br.com.meldevia.mkcode.models.Mdl_Col_tconvenios;
import br.com.meldevia.mkcode.models.Mdl_Col_tcor;
import br.com.meldevia.mkcode.models.Mdl_Col_tdepartamento;
import br.com.meldevia.mkcode.models.Mdl_Col_tempresa;
import br.com.meldevia.mkcode.models.Mdl_Col_testacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tformapagto;
import br.com.meldevia.mkcode.models.Mdl_Col_tfornecedor;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo;
import br.com.meldevia.mkcode.models.Mdl_Col_tgrupo_cliente;
import br.com.meldevia.mkcode.models.Mdl_Col_tlinha;
import br.com.meldevia.mkcode.models.Mdl_Col_tmarca;
import br.com.meldevia.mkcode.models.Mdl_Col_tmaterial;
import br.com.meldevia.mkcode.models.Mdl_Col_tmensagens;
import br.com.meldevia.mkcode.models.Mdl_Col_tnaturezaoperacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tprofissao;
import br.com.meldevia.mkcode.models.Mdl_Col_tregiao;
import br.com.meldevia.mkcode.models.Mdl_Col_tseriesnf;
import br.com.meldevia.mkcode.models.Mdl_Col_tsittributaria;
import br.com.meldevia.mkcode.models.Mdl_Col_ttipcobranca;
import br.com.meldevia.mkcode.models.Mdl_Col_ttributacao;
import br.com.meldevia.mkcode.models.Mdl_Col_tvendedores;
import br.com.meldevia.noquery.comunicacao.SelectFactory;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegautil.funcoes.Funcao;
import br.com.meldevia.ommegaview.controller.clientes.ListaClientesController;
import br.com.meldevia.ommegaview.controller.fornecedores.ListaFornecedorController;
import br.com.meldevia.ommegaview.controller.pedidos.TabelaTipoPedidoController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.produtos.ListaPrecoProdutosController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosController;
import br.com.meldevia.ommegaview.controller.produtos.ListaProdutosSimplificadaController;
import br.com.meldevia.ommegaview.controller.tabelas.boletos.TabelaCobrebemController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaCEPController;
import br.com.meldevia.ommegaview.controller.tabelas.cep.TabelaMunicipiosController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaClasseClienteController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaConvenioController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaGrupoClienteController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaIndicacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaParceriasController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaProfissaoController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaRegiaoController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.TabelaTipoClienteController;
import br.com.meldevia.ommegaview.controller.tabelas.clientes.duplicatas.TabelaTipoCobrancaController;
import br.com.meldevia.ommegaview.controller.tabelas.emissores.ConsultaEmissorController;
import br.com.meldevia.ommegaview.controller.tabelas.empresa.TabelaEmpresaController;
import br.com.meldevia.ommegaview.controller.tabelas.fornecedores.TabelaTipoFornecedoresController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.ConsultaSituacaoTributariaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCNAEController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCSOSNController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCodigoNCMController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaCorController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaDepartamentosController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaEstacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaGrupoController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaLei116Controller;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaLinhaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaMarcaController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaMaterialController;
import br.com.meldevia.ommegaview.controller.tabelas.produtos.TabelaTributacaoProdutosController;
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaUsuariosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaEventoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaExportacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaImportacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaMensagemNotaFiscalBoletoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaOperacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.TabelaTransportadoraController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaBancoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaCategoriaController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaChavesPixController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaCondicaoPagamentoController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaContasController;
import br.com.meldevia.ommegaview.controller.tabelas.vendas.pagamentos.TabelaFavorecidosController;
import br.com.meldevia.ommegaview.controller.tabelas.vendedores.TabelaVendedoresController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.Listavel;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.trollcomponent.util.AcaoExecutavel;
import br.com.meldevia.trollcomponent.util.ParametroPesquisa;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCombination;

/**
 * Each constant carries a Controller class that Controller.setTela can open and whose instance
 * must be a Listavel, plus the code and description columns that TextFieldValor.setChamaBanco
 * receives. Every constant here is built with the three-argument constructor, so each one's
 * parametros holds the single value 0.
 */
public enum TipoHandle {

    /**
     * Listed alphabetically by name; the order carries no behaviour, but ordinal() and values()
     * follow this declaration order, so reordering changes both.
     */
    BANCO(TabelaBancoController.class, Mdl_Col_tbanco.ccodbanco, Mdl_Col_tbanco.cnombanco),
    CATEGORIA(TabelaCategoriaController.class, Mdl_Col_acategoria.ccodigocategoria, Mdl_Col_acategoria.cnomecategoria),
    CEP(TabelaCEPController.class, Mdl_Col_tcep.ccodcep, Mdl_Col_tcep.ccidcep),
    CEDENTE(TabelaCobrebemController.class, Mdl_Col_tconfcobrebem.i_tco1_codigo, Mdl_Col_tconfcobrebem.s_tco1_identificacao),
    CHAVE_PIX(TabelaChavesPixController.class, Mdl_Col_chaves_pix.i_pix_codigo, Mdl_Col_chaves_pix.s_pix_chave),
    CIDADE(TabelaMunicipiosController.class, Mdl_Col_municipios.i_mun_codigo, Mdl_Col_municipios.s_mun_nome),
    CLASSE_CLIENTE(TabelaClasseClienteController.class, Mdl_Col_tclasse_cliente.i_tcc_codigo, Mdl_Col_tclasse_cliente.i_tcc_descricao),
    CLIENTE(ListaClientesController.class, Mdl_Col_aclientes.ccodigo, Mdl_Col_aclientes.cnomecliente),
    CNAE(TabelaCNAEController.class, Mdl_Col_cnae.i_cna_codigo, Mdl_Col_cnae.s_cna_descricao),
    CONDICAO_PAGAMENTO(TabelaCondicaoPagamentoController.class, Mdl_Col_tformapagto.ccodformapgto, Mdl_Col_tformapagto.cdesformapgto),
    CONTA(TabelaContasController.class, Mdl_Col_acontas.ccodigoconta, Mdl_Col_acontas.cnomeconta),
    CONVENIO(TabelaConvenioController.class, Mdl_Col_tconvenios.ccodconvenio, Mdl_Col_tconvenios.cnomconvenio),
    COR(TabelaCorController.class, Mdl_Col_tcor.i_tco2_codigo, Mdl_Col_tcor.s_tco2_descricao),
    CSOSN(TabelaCSOSNController.class, Mdl_Col_tabela_csosn.i_cso_codigo, Mdl_Col_tabela_csosn.s_cso_descricao),
    /**
     * The code column here is i_tsi_ide, while s_tsi_codigo is the column given as description, so
     * a returned code is matched against i_tsi_ide.
     */
    CST(ConsultaSituacaoTributariaController.class, Mdl_Col_tsittributaria.i_tsi_ide, Mdl_Col_tsittributaria.s_tsi_codigo),
    DEPARTAMENTO(TabelaDepartamentosController.class, Mdl_Col_tdepartamento.ccoddepartamento, Mdl_Col_tdepartamento.cdesdepartamento),
    EMISSOR(ConsultaEmissorController.class, Mdl_Col_tseriesnf.cserserie, Mdl_Col_tseriesnf.cdesserie),
    EMPRESA(TabelaEmpresaController.class, Mdl_Col_tempresa.ccodempresa, Mdl_Col_tempresa.cfanempresa),
    EVENTO(TabelaEventoController.class, Mdl_Col_eventos.i_eve_codigo, Mdl_Col_eventos.s_eve_descricao),
    ESTACAO(TabelaEstacaoController.class, Mdl_Col_testacao.i_tes_codigo, Mdl_Col_testacao.s_tes_descricao),
    EXPORTACAO(TabelaExportacaoController.class, Mdl_Col_nfe_exportacao.i_nfs_codigo, Mdl_Col_nfe_exportacao.s_nfs_local_embarque),
    FAVORECIDO(TabelaFavorecidosController.class, Mdl_Col_afavorecidos.ccodigofavorecido, Mdl_Col_afavorecidos.cnomefavorecido),
    FORNECEDOR(ListaFornecedorController.class, Mdl_Col_afornecedor.ccodfornecedor, Mdl_Col_afornecedor.cnomfornecedor),
    GRUPO(TabelaGrupoController.class, Mdl_Col_tgrupo.ccodgrupo, Mdl_Col_tgrupo.cdesgrupo),
    GRUPO_CLIENTE(TabelaGrupoClienteController.class, Mdl_Col_tgrupo_cliente.i_tgc_codigo, Mdl_Col_tgrupo_cliente.i_tgc_descricao),
    IMPORTACAO(TabelaImportacaoController.class, Mdl_Col_nfe_importacao.i_nfi_codigo, Mdl_Col_nfe_importacao.s_nfi_local_desembaraco),
    INDICACAO(TabelaIndicacaoController.class, Mdl_Col_fonte_indicacao.i_fon_codigo, Mdl_Col_fonte_indicacao.s_fon_descricao),
    LINHA(TabelaLinhaController.class, Mdl_Col_tlinha.ccodlinha, Mdl_Col_tlinha.cdeslinha),
    LEI116(TabelaLei116Controller.class, Mdl_Col_lei116.s_lei_codigo, Mdl_Col_lei116.s_lei_descricao),
    MARCA(TabelaMarcaController.class, Mdl_Col_tmarca.ccodmarca, Mdl_Col_tmarca.cdesmarca),
    MATERIAL(TabelaMaterialController.class, Mdl_Col_tmaterial.i_tmat_codigo, Mdl_Col_tmaterial.s_tmat_descricao),
    MENSAGEM_NOTA(TabelaMensagemNotaFiscalBoletoController.class, Mdl_Col_tmensagens.ccodmensagem, Mdl_Col_tmensagens.ctx1mensagem),
    NCM(TabelaCodigoNCMController.class, Mdl_Col_ncm.i_ncm_codigo, Mdl_Col_ncm.i_ncm_nome),
    OPERACAO(TabelaOperacaoController.class, Mdl_Col_tnaturezaoperacao.i_tna_codigo_operacao, Mdl_Col_tnaturezaoperacao.cdesnatureza),
    PARCERIA(TabelaParceriasController.class, Mdl_Col_parcerias.i_prc_codigo, Mdl_Col_parcerias.s_pcr_descricao_parceria),
    /**
     * PRECO, PRODUTO and PRODUTO_SIMPLIFICADO share the same product code and description columns
     * and differ only in the list screen that opens, so the value written back to the field is
     * read against the same columns in all three.
     */
    PRECO(ListaPrecoProdutosController.class, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto),
    PRODUTO(ListaProdutosController.class, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto),
    PRODUTO_SIMPLIFICADO(ListaProdutosSimplificadaController.class, Mdl_Col_aprodutos.ccodproduto, Mdl_Col_aprodutos.cdesproduto),
    PROFISSAO(TabelaProfissaoController.class, Mdl_Col_tprofissao.codprofissao, Mdl_Col_tprofissao.desprofissao),
    REGIAO(TabelaRegiaoController.class, Mdl_Col_tregiao.ccodregiao, Mdl_Col_tregiao.cdesregiao),
    TIPO_CLIENTE(TabelaTipoClienteController.class, Mdl_Col_tcliente.codtipocliente, Mdl_Col_tcliente.destipcliente),
    TIPO_COBRANCA(TabelaTipoCobrancaController.class, Mdl_Col_ttipcobranca.ccodcobranca, Mdl_Col_ttipcobranca.cdesccobranca),
    TIPO_FORNECEDOR(TabelaTipoFornecedoresController.class, Mdl_Col_tfornecedor.codtipofornecedor, Mdl_Col_tfornecedor.destipfornecedor),
    TIPO_PEDIDO(TabelaTipoPedidoController.class, Mdl_Col_pedido_status.i_pds_codigo, Mdl_Col_pedido_status.s_pds_descricao),
    TRANSPORTADORA(TabelaTransportadoraController.class, Mdl_Col_atransportadora.ccodtransportadora, Mdl_Col_atransportadora.cnomtransportadora),
    TRIBUTACAO(TabelaTributacaoProdutosController.class, Mdl_Col_ttributacao.ccodtributacao, Mdl_Col_ttributacao.cdestributacao),
    /**
     * The user lookup reads its code and name from the parametros model columns cusuariocod and
     * cnomope, not from a dedicated user table model.
     */
    USUARIO(TabelaUsuariosController.class, Mdl_Col_parametros.cusuariocod, Mdl_Col_parametros.cnomope),
    VENDEDOR(TabelaVendedoresController.class, Mdl_Col_tvendedores.ccodvendedor, Mdl_Col_tvendedores.cnomvendedor);

    /**
     * Screen opened by the button; Controller.setTela instantiates it and its result is cast to
     * Listavel, so any class placed here must implement that interface or the action fails with a
     * ClassCastException when clicked.
     */
    private final Class<? extends Controller> tabelaController;
    /**
     * Column that identifies a row; passed to setChamaBanco as the lookup key and, in
     * setCustomRefatorar, to SelectFactory.createSelect with the chosen code.
     */
    private final Mdl_Col codigo;
    /**
     * Column shown for a row; setChamaBanco receives it alongside the code, and setCustomRefatorar
     * copies its value into a String field.
     */
    private final Mdl_Col descricao;
    /**
     * Extra arguments handed to showAndWaitRetorno by setCustom; the six-argument set uses its own
     * parametros argument instead, which shadows this field.
     */
    private final Object[] parametros;

    /**
     * Used by all constants; no constant supplies its own parametros.
     */
    private TipoHandle(Class<? extends Controller> tabelaController, Mdl_Col codigo, Mdl_Col descricao) {
        // The literal 0 is boxed and wrapped by the varargs constructor, so parametros becomes an
        // array of length one holding Integer 0, never null or empty.
        this(tabelaController, codigo, descricao, 0);
    }

    /**
     * Stores the varargs array as given, without copying.
     */
    private TipoHandle(Class<? extends Controller> tabelaController, Mdl_Col codigo, Mdl_Col descricao, Object... parametros) {
        this.tabelaController = tabelaController;
        this.codigo = codigo;
        this.descricao = descricao;
        this.parametros = parametros;
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     */
    public void set(Controller controller, TextFieldValor<Integer> textField, MaterialButton button) {
        set(controller, textField, button, null);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     * @param label
     */
    public void set(Controller controller, TextFieldValor<Integer> textField, MaterialButton button, Label label) {
        set(null, controller, textField, button, label);
    }

    /**
     * Retorna o codigo e nome de uma tabela. Este método permite que uma <code>AcaoExecutavel</code> seja <i>injetada</i> para executar uma determinada situação.
     *
     * @param metodo
     * @param controller
     * @param textField
     * @param button
     */
    public void set(AcaoExecutavel metodo, Controller controller, TextFieldValor<Integer> textField, MaterialButton button) {
        set(metodo, controller, textField, button, null);
    }

    /**
     * Retorna o codigo e nome de uma tabela. Este método permite que uma <code>AcaoExecutavel</code> seja <i>injetada</i> para executar uma determinada situação.
     *
     * @param metodo
     * @param controller
     * @param textField
     * @param button
     * @param label
     */
    public void set(AcaoExecutavel metodo, Controller controller, TextFieldValor<Integer> textField, MaterialButton button, Label label) {
        set(metodo, controller, textField, button, label, new Object[]{null});
    }

    /**
     * Retorna o codigo e nome de uma tabela. Este método permite que sejam injetados <code>Object</code> para completar um <code>set()</code> específico.
     *
     * @param controller
     * @param textField
     * @param button
     * @param label
     * @param parametros
     */
    public void set(Controller controller, TextFieldValor<Integer> textField, MaterialButton button, Label label, Object... parametros) {
        set(null, controller, textField, button, label, parametros);
    }

    /**
     * Retorna o codigo e nome de uma tabela. Este método permite que sejam injetados <code>Object</code> e <code>AcaoExecutavel</code>
     * para completar um <code>set()</code> específico de uma determinada situação.
     *
     * @param metodo
     * @param controller
     * @param textField
     * @param button
     * @param label
     * @param parametros
     */
    @SuppressWarnings("unchecked")
    public void set(AcaoExecutavel metodo, Controller controller, TextFieldValor<Integer> textField, MaterialButton button, Label label, Object... parametros) {
        // The lambda is only built here; it runs each time the button fires, so it reads
        // textField's value at click time, not at setup time.
        Funcao funcionavel = () -> {
            // Hands the field's current code to the lookup screen through ParametroPesquisa,
            // before the screen is created, so it is available as that screen starts. Unlike
            // setCustom, this path does not clear ParametroPesquisa afterwards.
            ParametroPesquisa.set(textField.getValor());
            // Opens the list screen owned by the form's stage and blocks until it closes; the
            // returned int is the chosen code. The parametros here is the method argument: callers
            // of the five-argument overloads pass an array holding one null, the varargs overload
            // passes what it gets.
            int cod = ((Listavel) Controller.setTela(tabelaController, controller.getStage(), false)).showAndWaitRetorno(parametros);
            // Only a positive code counts as a choice; 0 or a negative value leaves the field and
            // its label untouched. For CLIENTE, picking client 57 returns 57, the field is set to
            // 57 and the lookup configured below runs for that code.
            if (cod > 0) {
                textField.setValor(cod);
                // Triggers the field's own handler, which works from the metodo, label and columns
                // registered by setChamaBanco below.
                textField.getChamaBanco();
            }
        };
        // Ties the action to the button through the form's Controller.
        controller.addButton(button, funcionavel);
        // Gives the field the optional extra action, optional label and the two columns; metodo
        // and label may be null, as the shorter overloads pass them.
        textField.setChamaBanco(metodo, label, codigo, descricao);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     *
     * @deprecated Utilize {@link TipoHandle#setCustom(Controller, TextFieldValor, MaterialButton) setCustom()}.
     */
    @Deprecated(forRemoval = true)
    public void setCustomRefatorar(Controller controller, TextFieldValor<String> textField, MaterialButton button) {
        // Same flow as set, but for a String field that ends up holding the description rather
        // than the code; showAndWaitRetorno is called with no arguments.
        Funcao funcionavel = () -> {
            ParametroPesquisa.set(textField.getValor());
            int cod = ((Listavel) Controller.setTela(tabelaController, controller.getStage(), false)).showAndWaitRetorno();
            if (cod > 0) {
                Model model;
                try {
                    // Loads the full row whose code column equals the chosen code, so the
                    // description can be read from it.
                    model = SelectFactory.createSelect(codigo, cod);
                } catch (Exception ex) {
                    // Any failure loading the row is shown as a dialog over the form's stage, and
                    // the return skips the update, leaving the field's previous text in place.
                    MensagemConfirmacaoController.criar(controller.getStage()).showAndWait(ex);
                    return;
                }
                // The field receives the description text, e.g. a chosen group's name, not its
                // number.
                textField.setValor(model.get(descricao));
                textField.getChamaBanco();
            }
        };
        controller.addButton(button, funcionavel);
        // Only the description column is registered, in the column position, with no action, label
        // or description column.
        textField.setChamaBanco(null, null, descricao, null);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     */
    public void setCustom(Controller controller, TextFieldValor<String> textField, MaterialButton button) {
        // Delegates with no label and no action.
        setCustom(controller, textField, button, null, null);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     * @param label
     */
    public void setCustom(Controller controller, TextFieldValor<String> textField, MaterialButton button, Label label) {
        // Delegates with no action.
        setCustom(controller, textField, button, label, null);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     * @param metodo
     */
    public void setCustom(Controller controller, TextFieldValor<String> textField, MaterialButton button, AcaoExecutavel metodo) {
        // Delegates with no label.
        setCustom(controller, textField, button, null, metodo);
    }

    /**
     * Retorna o codigo e nome de uma tabela.
     *
     * @param controller
     * @param textField
     * @param button
     * @param label
     * @param metodo
     */
    public void setCustom(Controller controller, TextFieldValor<String> textField, MaterialButton button, Label label, AcaoExecutavel metodo) {
        // Variant for String fields: the value written back comes from ParametroPesquisa, set by
        // the list screen, rather than from the returned code.
        Funcao funcionavel = () -> {
            ParametroPesquisa.set(textField.getValor());
            // Uses the constant's parametros field, which for every constant here is the
            // one-element array holding 0.
            int cod = ((Listavel) Controller.setTela(tabelaController, controller.getStage(), false)).showAndWaitRetorno(parametros);
            if (cod > 0) {
                // The returned code only signals that a row was chosen; the text written is
                // whatever the list screen left in ParametroPesquisa.
                textField.setValor(ParametroPesquisa.get());
                textField.getChamaBanco();
            }
            // Runs whether or not a row was chosen, so the value stored at the start of this
            // action is not seen by the next lookup.
            ParametroPesquisa.limpar();
        };
        controller.addButton(button, funcionavel);
        // Registers both columns, the optional label and the optional action, as in set.
        textField.setChamaBanco(metodo, label, codigo, descricao);
        // Right-aligns the field's text.
        textField.setAlignment(Pos.CENTER_RIGHT);
    }

}
