/*
 * Drives a JavaFX form that creates or edits one postal-code (CEP) record in the tcep table.
 * showAndWaitRetorno loads an existing record by code or starts a blank one, presets the controls,
 * blocks until the window closes and then returns codRetorno, which only the save button sets.
 * Saving runs salvar, then getModelFinal, then verificarCampos, which checks the fields against
 * the municipios and paises tables before a transaction inserts or updates the row.
 * controleCamposCategoriaCep and controleCamposCepUnico keep dependent fields in line with the
 * category combo and the single-CEP toggle, and viacep fills the form from a web lookup.
 */
package br.com.meldevia.ommegaview.controller.tabelas.cep;

import br.com.meldevia.mkcode.models.Mdl_Col_municipios;
import br.com.meldevia.mkcode.models.Mdl_Col_paises;
import br.com.meldevia.mkcode.models.Mdl_Col_tcep;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Dao_Update;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.Cadastravel;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.mensagem.TipoMensagem;
import br.com.meldevia.ommegaview.util.Efeito;
import br.com.meldevia.ommegaview.util.cep.CEP;
import br.com.meldevia.ommegaview.util.cep.ViaCep;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxCategoriaCep;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxUF;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomToggleSwitch;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.input.KeyCode;

public class CadastroCepController extends Controller implements Cadastravel {

    @FXML private TextFieldValor<String> tf_codigo;
    @FXML private MaterialButton btn_cepExterno;
    @FXML private ComboBoxValor<String, Integer> cb_categoriaCep;
    @FXML private TextFieldValor<String> tf_cidade;
    @FXML private TextFieldValor<String> tf_codCidade;
    @FXML private MaterialButton btn_cidade;
    @FXML private ComboBoxValor<String, String> cb_uf;
    @FXML private TextFieldValor<String> tf_codUf;
    @FXML private TextFieldValor<String> tf_nomePais;
    @FXML private TextFieldValor<Integer> tf_codPais;
    @FXML private MaterialButton btn_pais;
    @FXML private TextFieldValor<String> tf_bairro;
    @FXML private CustomToggleSwitch ts_cepUnico;
    @FXML private TextFieldValor<String> tf_logradouro;
    @FXML private MaterialButton btn_salvar;
    @FXML private MaterialButton btn_cancelar;

    /**
     * Holds the record loaded in showAndWaitRetorno, or an empty Model for a new CEP. salvar
     * compares its ccodcep with zero to choose between insert and update, and passes it as the old
     * values in the update.
     */
    private Model modelInicial;
    /**
     * Stays 0 unless the save button ran salvar, and an invalid or failed save also stores 0.
     * showAndWaitRetorno returns it after the window closes, so callers read 0 as nothing saved.
     */
    private int codRetorno = 0;

    // <editor-fold defaultstate="collapsed" desc="Inicializar">
    @Override
    public void init() {
        setTitulo("Cadastro de CEP");
    }

    @Override
    protected void iniciarBotoes() {
        // F5 triggers the same save as the button. Whatever salvar returns overwrites codRetorno,
        // including 0 after a rejected attempt.
        addButton(btn_salvar, () -> codRetorno = salvar(), KeyCode.F5);
        addButtonSair(btn_cancelar);
        addButton(btn_cepExterno, this::viacep);
        // Opens the country table as a modal child of this stage. A nonzero return means a row was
        // picked, so its code and name are copied in and the country field's error mark is
        // cleared.
        addButton(btn_pais, () -> {
            TabelaPaisesController paisController = setTela(TabelaPaisesController.class, stage, false);
            if (paisController.showAndWaitReturn() != 0) {
                Model pais = paisController.getReturnObj();
                tf_codPais.setValor(pais.getInteger(Mdl_Col_paises.i_pai_codigo));
                Efeito.validaCampo(tf_codPais, null);
                tf_nomePais.setValor(pais.get(Mdl_Col_paises.s_pai_nome));
            }
        });
        // The municipality table returns only a code, so the row is read again to get its name. If
        // the query fails, the fields are left untouched and no message is shown.
        addButton(btn_cidade, () -> {
            TabelaMunicipiosController municipiosController = setTela(TabelaMunicipiosController.class, stage, false);
            int codigo = municipiosController.showAndWaitRetorno();
            if (codigo != 0) {
                Model mdl_municipio;
                try {
                    Dao_Select select = new Dao_Select(Mdl_Tables.municipios);
                    select.addWhere(null, Mdl_Col_municipios.i_mun_codigo, Tipo_Operacao.IGUAL, codigo);
                    mdl_municipio = select.select(Mdl_Col_municipios.i_mun_codigo, Mdl_Col_municipios.s_mun_nome).get(0);
                } catch (NoQueryException ex) {
                    return;
                }
                tf_codCidade.setValor(mdl_municipio.get(Mdl_Col_municipios.i_mun_codigo));
                Efeito.validaCampo(tf_codCidade, null);
                tf_cidade.setValor(mdl_municipio.get(Mdl_Col_municipios.s_mun_nome));
                // The first two characters of the municipality code become the UF code, so
                // "4314902" gives "43". ufMunicipio maps that prefix to the UF value that is
                // selected in cb_uf.
                tf_codUf.setValor(mdl_municipio.get(Mdl_Col_municipios.i_mun_codigo).substring(0, 2));
                String uf = municipiosController.ufMunicipio(mdl_municipio.get(Mdl_Col_municipios.i_mun_codigo).substring(0, 2));
                cb_uf.selectValue(uf);
            }
        });

        //o botao do pais so e habilitado para a categoria estrangeira
        btn_pais.setDisable(true);
    }

    @Override
    protected void iniciarTextFields() {
        // Shows the code with the CEP mask; getModelFinal strips it back to digits before storing.
        tf_codigo.setFormatacao(Formatacao.CEP);
        // These fields are disabled because they are filled by the lookup buttons, the web lookup
        // or the category defaults rather than typed.
        tf_cidade.setDisable(true);
        tf_codUf.setDisable(true);
        tf_nomePais.setDisable(true);
        tf_codPais.setDisable(true);
    }

    @Override
    protected void iniciarComponentes() {
        cb_categoriaCep.getItems().addAll(ItemComboboxCategoriaCep.values());
        // Changing the category rewrites several fields through controleCamposCategoriaCep, so
        // picking a category discards values entered before.
        cb_categoriaCep.setAction(this::controleCamposCategoriaCep);
        cb_uf.getItems().addAll(ItemComboboxUF.values());
        cb_uf.setDisable(true);
        // Switching single-CEP on clears and locks bairro and logradouro through
        // controleCamposCepUnico.
        ts_cepUnico.setAction(this::controleCamposCepUnico);
        tf_codCidade.setDisable(true);
    }
    // </editor-fold>

    @Override
    public void close() {
        super.close(true);
    }

    @Override
    public Model getModelFinal() {
        // Returns null when any check fails, which salvar treats as "do not save". By then
        // verificarCampos may already have inserted a municipality.
        if (!verificarCampos()) {
            return null;
        }

        Model modelFinal = new Model(Mdl_Tables.tcep);
        // Only digits are stored, so "01.310-100" is saved as "01310100".
        modelFinal.put(Mdl_Col_tcep.ccodcep, Formatacao.somenteDigitos(tf_codigo.getValor()));
        modelFinal.put(Mdl_Col_tcep.ccidcep, tf_cidade.getValor());
        modelFinal.put(Mdl_Col_tcep.cufcep, cb_uf.getValue());
        modelFinal.put(Mdl_Col_tcep.s_tce_nome_pais, tf_nomePais.getValor());
        modelFinal.put(Mdl_Col_tcep.cbaicep, tf_bairro.getValor());
        modelFinal.put(Mdl_Col_tcep.s_tce_logradouro, tf_logradouro.getValor());
        // The category is stored as 0 for Nacional and 1 for anything else; showAndWaitRetorno
        // reverses this mapping when loading.
        if (cb_categoriaCep.getValue() == ItemComboboxCategoriaCep.Nacional) {
            modelFinal.put(Mdl_Col_tcep.i_tce_tipo_cep, 0);
        } else {
            modelFinal.put(Mdl_Col_tcep.i_tce_tipo_cep, 1);
        }
        modelFinal.put(Mdl_Col_tcep.i_tce_codigo_cidade, tf_codCidade.getValor());
        modelFinal.put(Mdl_Col_tcep.i_tce_codigo_uf, tf_codUf.getValor());
        modelFinal.put(Mdl_Col_tcep.i_tce_codigo_pais, tf_codPais.getValor());
        // Toggle on means single CEP and is stored as ctipcep 0, while off stores 1, matching the
        // test in showAndWaitRetorno.
        if (ts_cepUnico.isSelected()) {
            modelFinal.put(Mdl_Col_tcep.ctipcep, 0);
        } else {
            modelFinal.put(Mdl_Col_tcep.ctipcep, 1);
        }
        return modelFinal;
    }

    /**
     * Verifica se os campos são válidos e adequados ao banco de dados
     *
     * @return false caso haja algum erro ou true se tudo estiver ok
     */
    private boolean verificarCampos() {
        // Each failed check sets retorno to false but validation keeps going, so every invalid
        // field gets its error mark in one pass instead of only the first.
        boolean retorno = true;
        if (tf_codigo.getValor().isEmpty()) {
            Efeito.validaCampo(tf_codigo, TipoMensagem.OBRIGATORIO.getMensagem());
            retorno = false;
        }
        //VALIDACAO DE CODIGO MUNICIPIO
        if (tf_codCidade.getValor().isBlank()) {
            Efeito.validaCampo(tf_codCidade,"Utilize o botão \"Buscar Cep\" para preencher automaticamente o código da cidade.");
            retorno = false;
        } else {
            Efeito.validaCampo(tf_codCidade, null);
            // Looks up the city code in municipios. An empty result is not rejected by itself; it
            // leads to the prefix check below.
            Dao_Select dao = new Dao_Select(Mdl_Tables.municipios);
            dao.addWhere(null, Mdl_Col_municipios.i_mun_codigo, Tipo_Operacao.IGUAL, tf_codCidade.getValor());

            List<Model> lista;
            try {
                lista = dao.select(Mdl_Col_municipios.i_mun_codigo);
                if (lista.isEmpty()) {
                    // Reached only when the municipality code is absent from the municipios table.
                    // The first two digits of the city code must equal tf_codUf, so a code
                    // starting "43" passes only when tf_codUf is "43". On a match the city is
                    // inserted on the fly rather than rejected. A code shorter than two characters
                    // throws here before any check.
                    if (tf_codCidade.getValor().substring(0, 2).equals(tf_codUf.getValor())) {
                        insertTabelaMunicipios();
                        Efeito.validaCampo(tf_codCidade, null);
                    } else {
                        Efeito.validaCampo(tf_codCidade, "Código de Município Inválido.");
                        MensagemConfirmacaoController.criar(getStage()).showAndWait("Código do Município Inválido.");
                        retorno = false;
                    }
                }
            } catch (NoQueryException ex) {
                retorno = false;
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }
        //VALIDACAO DE CODIGO DE PAISES
        if (tf_codPais.getValor() <= 0) {
            Efeito.validaCampo(tf_codPais, TipoMensagem.OBRIGATORIO.getMensagem());
            retorno = false;
        } else {
            Dao_Select dao = new Dao_Select(Mdl_Tables.paises);
            dao.addWhere(null, Mdl_Col_paises.i_pai_codigo, Tipo_Operacao.IGUAL, tf_codPais.getValor());
            List<Model> lista;
            try {
                lista = dao.select(Mdl_Col_paises.i_pai_codigo);
                if (!lista.isEmpty()) {
                    Efeito.validaCampo(tf_codPais, null);
                } else {
                    Efeito.validaCampo(tf_codPais, "Código Inexistente");
                    retorno = false;
                }
            } catch (NoQueryException ex) {
                retorno = false;
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_ACESSAR_RECURSO, ex);
            }
        }

        //regras para caso seja escolhida categoria nacional
        if (cb_categoriaCep.getValue() == ItemComboboxCategoriaCep.Nacional) {
            if (Formatacao.somenteDigitos(tf_codigo.getValor()).equals("99999999")) {
                Efeito.validaCampo(tf_codigo, "CEP inválido para categoria nacional");
                retorno = false;
            }
            if (cb_uf.getValue().getValue().equals("EX")) {
                Efeito.validaCampo(cb_uf, "UF inválido para categoria nacional");
                retorno = false;
            }
        } else {
            if (!Formatacao.somenteDigitos(tf_codigo.getValor()).equals("99999999")) {
                Efeito.validaCampo(tf_codigo, "CEP inválido para categoria estrangeira");
                retorno = false;
            }
            if (!cb_uf.getValue().getValue().equals("EX")) {
                Efeito.validaCampo(cb_uf, "UF inválido para categoria estrangeira");
                retorno = false;
            }
            // 1058 is the code that the national branch of controleCamposCategoriaCep pairs with
            // the name BRASIL, so a foreign CEP may not use it.
            if (tf_codPais.getValor() == 1058) {
                Efeito.validaCampo(tf_codPais, "País inválido para categoria estrangeira");
                retorno = false;
            }
        }

        return retorno;
    }
    
    /**
     * Adds the current city code and name to municipios so the code passes later lookups. It runs
     * during validation, before salvar begins its transaction. A failure is only shown in a dialog
     * and is not returned to the caller. parseInt throws on a non-numeric code.
     */
    private void insertTabelaMunicipios(){
        Model municipios = new Model(Mdl_Tables.municipios);
        municipios.put(Mdl_Col_municipios.i_mun_codigo, Integer.parseInt(tf_codCidade.getValor()));
        municipios.put(Mdl_Col_municipios.s_mun_nome, tf_cidade.getValor());
        
        try {
            Dao_Insert insert = new Dao_Insert(Mdl_Tables.municipios);
            insert.insert(municipios);
        } catch (NoQueryException ex) {
            MensagemConfirmacaoController.criar(this.getStage()).showAndWait(ex);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="MostrarTela, ShowAndWait e showAndWaitRetorno">
    @Override
    @Deprecated
    public void show() {
        // Always throws; this form is opened through showAndWaitRetorno instead.
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.show()");
    }

    @Deprecated
    public void showAndWait(int codigo) {
        throw new RuntimeException("br.com.meldevia.ommegaview.controller.tabelas.imposto.CadastroAliquotasPorEstadoController.showAndWait()");
    }

    @Override
    public int showAndWaitRetorno(int codigo, Object... parametros) {
        // A nonpositive code means the caller passed the CEP as the first extra parameter. Its
        // digits are parsed, so "01.310-100" becomes 1310100.
        if (codigo <= 0) {
            codigo = Integer.parseInt(Formatacao.somenteDigitos(parametros[0]));
        }
        //carrega o CEP ja cadastrado
        if (codigo > 0) {
            Dao_Select ds = new Dao_Select(Mdl_Tables.tcep);
            // Stored codes are eight digits, so the number is zero-padded back: 1310100 is
            // searched as "01310100". A code that is still 0 after parsing goes to the new-record
            // branch instead.
            ds.addWhere(null, Mdl_Col_tcep.ccodcep, Tipo_Operacao.IGUAL, String.format("%08d", codigo));

            try {
                // When the query fails, the form is not opened.
                modelInicial = ds.select().get(0);
            } catch (NoQueryException ex) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(ex);
                return codRetorno;
            }
        } else { //novo CEP
            ts_cepUnico.setSelected(true);
            modelInicial = new Model();
        }

        //deixa caso for um cep unico, sem logradouro e bairro
        if (modelInicial.getInteger(Mdl_Col_tcep.ctipcep) == 0) {
            ts_cepUnico.setSelected(true);
        } else {
            ts_cepUnico.setSelected(false);
        }
        controleCamposCepUnico();

        //define a categoria conforme o tipo do CEP
        if (modelInicial.getInteger(Mdl_Col_tcep.i_tce_tipo_cep) == 0) {
            cb_categoriaCep.setValue(ItemComboboxCategoriaCep.Nacional);
        } else {
            cb_categoriaCep.setValue(ItemComboboxCategoriaCep.Estrangeiro);
        }
        controleCamposCategoriaCep();

        cb_uf.selectValue(modelInicial.get(Mdl_Col_tcep.cufcep));

        tf_codigo.setValor(modelInicial.get(Mdl_Col_tcep.ccodcep));
        tf_cidade.setValor(modelInicial.get(Mdl_Col_tcep.ccidcep));
        // The country name and code are written only when present; otherwise the BRASIL and 1058
        // defaults from the national branch stay.
        if (!modelInicial.get(Mdl_Col_tcep.s_tce_nome_pais).isEmpty()) {
            tf_nomePais.setValor(modelInicial.get(Mdl_Col_tcep.s_tce_nome_pais));
        }
        if (modelInicial.getInteger(Mdl_Col_tcep.i_tce_codigo_pais) > 0) {
            tf_codPais.setValor(modelInicial.getInteger(Mdl_Col_tcep.i_tce_codigo_pais));
        }
        tf_bairro.setValor(modelInicial.get(Mdl_Col_tcep.cbaicep));
        tf_logradouro.setValor(modelInicial.get(Mdl_Col_tcep.s_tce_logradouro));
        tf_codCidade.setValor(modelInicial.get(Mdl_Col_tcep.i_tce_codigo_cidade));
        tf_codUf.setValor(modelInicial.get(Mdl_Col_tcep.i_tce_codigo_uf));
        // Blocks until the window closes, after which codRetorno holds what the last save
        // returned.
        super.showAndWait();
        return codRetorno;
    }
    //</editor-fold>

    /**
     * Salva as alterações no banco de dados.
     *
     * @return o código do CEP alterado/inserido.
     */
    private int salvar() {
        Model modelFinal = getModelFinal();
        if (modelFinal == null) { // campos invalidos
            return 0;
        }
        int codigo = 0;
        try {
            // The insert or update and the commit run in one transaction, and any NoQueryException
            // rolls it back.
            Conexao.conectar();
            Conexao.begin();
            TipoMensagem tipoMensagem;
            if (modelInicial.getInteger(Mdl_Col_tcep.ccodcep) <= 0) { // INSERT
                Dao_Insert insert = new Dao_Insert(Mdl_Tables.tcep);

                // For a new CEP, the code returned by the insert is what the caller receives.
                codigo = insert.insert(modelFinal);
                tipoMensagem = TipoMensagem.SUCESSO_SALVAR;
            } else { // UPDATE
                tipoMensagem = TipoMensagem.SUCESSO_ALTERAR;
                codigo = modelInicial.getInteger(Mdl_Col_tcep.ccodcep);

                Dao_Update update = new Dao_Update(Mdl_Tables.tcep);
                // The row is matched by the code it was loaded with, so an edited CEP field still
                // targets that same row. update receives both the old and the new model.
                update.addWhere(null, Mdl_Col_tcep.ccodcep, Tipo_Operacao.IGUAL, modelInicial.get(Mdl_Col_tcep.ccodcep));
                update.update(modelInicial, modelFinal);
            }
            Conexao.commit();
            MensagemConfirmacaoController.criar(getStage()).showAndWait(tipoMensagem);
            // The window closes only after a committed save; after an error it stays open for
            // correction.
            close(false);

        } catch (NoQueryException ex) {
            Conexao.rollback();
            // A duplicate-key failure is recognised by the text "valor duplicado" in the message,
            // in any letter case, and shown as an already registered CEP. Other errors get the
            // generic insert-error dialog.
            if (ex.getMessage().toLowerCase().contains("valor duplicado")) {
                MensagemConfirmacaoController.criar(getStage()).showAndWait("CEP já cadastrado.");
            } else {
                MensagemConfirmacaoController.criar(getStage()).showAndWait(TipoMensagem.ERRO_INSERIR_RECURSO, ex);
            }
        }
        // Returns 0 when the fields were invalid or the transaction failed.
        return codigo;
    }

    /**
     * Controla os campos de tf_cidade, tf_codUf e tf_codPais caso o
     * cb_categoriaCep seja alterado
     */
    private void controleCamposCategoriaCep() {
        // The foreign category fills the fixed values that verificarCampos requires and locks the
        // city, leaving only the country choice open. The national category clears those fields
        // and presets country 1058 with the name BRASIL.
        if (cb_categoriaCep.getValue() == ItemComboboxCategoriaCep.Estrangeiro) {
            tf_codigo.setValor("99.999-999");
            tf_cidade.setValor("EXTERIOR");
            cb_uf.selectValue("EX");
            tf_codCidade.setValor("9999999");
            tf_codCidade.setDisable(true);
            btn_cidade.setDisable(true);
            tf_codUf.setValor("99");
            tf_codPais.setDisable(false);
            btn_pais.setDisable(false);
        } else {
            tf_codigo.setValor("");
            tf_cidade.setValor("");
            cb_uf.getSelectionModel().selectFirst();
            tf_codCidade.setValor("");
            tf_codCidade.setDisable(false);
            btn_cidade.setDisable(false);
            tf_codUf.setValor("");
            tf_codPais.setDisable(true);
            tf_codPais.setValor(1058);
            tf_nomePais.setValor("BRASIL");
            btn_pais.setDisable(true);
        }
    }

    /**
     * Controla os campos de tf_bairro e tf_logradouro caso o ts_cepUnico seja
     * alterado
     */
    private void controleCamposCepUnico() {
        // A single CEP has its bairro and logradouro cleared and locked, so getModelFinal stores
        // them empty.
        if (ts_cepUnico.isSelected()) {
            tf_bairro.setDisable(true);
            tf_logradouro.setDisable(true);
            tf_bairro.setValor("");
            tf_logradouro.setValor("");
        } else {
            tf_bairro.setDisable(false);
            tf_logradouro.setDisable(false);
        }
    }

    /**
     * Verifica se um CEP foi digitado
     *
     * @return false caso esteja vazio, true caso contrario
     */
    private boolean verificar() {
        // Used only by viacep as a guard: it marks the field, shows a dialog and moves focus back
        // to the CEP.
        if (tf_codigo.getValor().isEmpty()) {
            Efeito.validaCampo(tf_codigo, "Digite um CEP.");
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Digite um CEP.");
            tf_codigo.requestFocus();
            return false;
        }
        Efeito.validaCampo(tf_codigo, null);
        return true;
    }

    /**
     * Preenche todos os campos com os dados obtidos da busca do CEP
     */
    private void viacep() {
        if (!verificar()) {
            return;
        }

        ViaCep viaCep = new ViaCep();
        CEP objetoCep = new CEP();

        // recebe o CEP digitado, busca no WebService e recebe o objeto com todos os dados.
        try {
            // Any exception from the lookup is shown through its message, and the method returns
            // without changing any field.
            objetoCep = viaCep.buscarCep(tf_codigo.getValor());
        } catch (Exception ex) {
            MensagemConfirmacaoController.criar(getStage()).showAndWait(ex.getMessage());
            return;
        }

        // Preenche campos da tela com as informações recebidas
        if (objetoCep.getCep() != null) {
            tf_codigo.setValor(objetoCep.getCep());
            tf_cidade.setValor(objetoCep.getLocalidade());
            cb_uf.selectValue(objetoCep.getUf());
            tf_bairro.setValor(objetoCep.getBairro());
            // A non-empty complement is appended, so "Rua A" with "lado par" becomes "Rua A - lado
            // par".
            if (objetoCep.getComplemento().isEmpty()) {
                tf_logradouro.setValor(objetoCep.getLogradouro());
            } else {
                tf_logradouro.setValor(objetoCep.getLogradouro() + " - " + objetoCep.getComplemento());
            }
            tf_codCidade.setValor(objetoCep.getIbge());
            // The UF code is the first two digits of the IBGE city code, as with the city button.
            // With an empty code, tf_codUf keeps its previous value.
            if (!objetoCep.getIbge().isEmpty()) {
                tf_codUf.setValor(objetoCep.getIbge().substring(0, 2));
            }
            // Country 1058 is set here, but the category combo is not changed.
            tf_codPais.setValor(1058);
            // An empty logradouro switches to single CEP, and controleCamposCepUnico then clears
            // the bairro that was just filled.
            if (objetoCep.getLogradouro().equals("")) {
                ts_cepUnico.setSelected(true);
            } else {
                ts_cepUnico.setSelected(false);
            }
            controleCamposCepUnico();
        } else { // O CEP Procurado não existe ou não foi encontrado, revisar o campo.
            MensagemConfirmacaoController.criar(getStage()).showAndWait("O CEP digitado não existe.");
        }
    }
}
