/*
 * Lists receivable installments (asduplicatas rows joined to their customer in aclientes) for a
 * due-date range, a customer and a set of companies. The user can tick rows and send them to the
 * SPC credit registry, either to include them or to cancel them ("baixa"). This runs through the
 * web-service dialogs or manually with a chosen date. Every filter change resets the page offset
 * of funcaoScroll and calls attLista, which builds the query through metodoListaDuplicatas and
 * setWhere and, on the first page, refreshes the count and the two value totals. Ticked rows are
 * tracked by installment id in listaIdsSelecionados, which the checkbox listener fills, attLista
 * empties and the F2 and F3 actions read before reloading the table.
 */
package br.com.meldevia.ommegaview.controller.clientes.spc.inclusao;

import br.com.meldevia.mkcode.models.Mdl_Col_aclientes;
import br.com.meldevia.mkcode.models.Mdl_Col_asduplicatas;
import br.com.meldevia.mkcode.models.Mdl_Col_estornos;
import br.com.meldevia.mkcode.models.Mdl_Tables;
import br.com.meldevia.noquery.auxiliar.Mdl_Col_Alteracao;
import br.com.meldevia.noquery.comunicacao.Conexao;
import br.com.meldevia.noquery.comunicacao.ControleValor;
import br.com.meldevia.noquery.comunicacao.Dao_Insert;
import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Coluna;
import br.com.meldevia.noquery.comunicacao.Tipo_Condicao;
import br.com.meldevia.noquery.comunicacao.Tipo_Funcao;
import br.com.meldevia.noquery.comunicacao.Tipo_Join;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.datawrapper.DataWrapper;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Coalesce;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;
import br.com.meldevia.ommegaview.controller.clientes.spc.LoginSPCController;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.controller.tabelas.usuarios.TabelaSelecionaMultiplasEmpresasController;
import br.com.meldevia.ommegaview.core.Controller;
import br.com.meldevia.ommegaview.core.globais.Glo;
import br.com.meldevia.ommegaview.core.globais.Globais;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.util.TipoHandle;
import br.com.meldevia.ommegaview.util.combobox.ItemComboboxFiltroDuplicatasSpc;
import br.com.meldevia.ommegaview.util.tableview.FuncaoScroll;
import br.com.meldevia.registrospcsc.metodos.MetodosRegistro;
import br.com.meldevia.trollcomponent.ComboBoxValor;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.MaterialButton;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formata;
import br.com.meldevia.utilformatavalida.Formatacao;
import br.com.meldevia.utilformatavalida.Utilitarios;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyCode;

/**
 * Each table row is a two-element list: index 0 is the asduplicatas Model and index 1 is the
 * aclientes Model of its customer, in the order the two tables are passed to Dao_Select.select.
 */
public class ConsultaDuplicatasSpcClienteController extends Controller{

    @FXML 
    private CustomDatePicker dp_dataDe;
    @FXML 
    private CustomDatePicker dp_dataAte;
    
    @FXML 
    private TextField tf_empresasSelecionadas;
    @FXML 
    private MaterialButton btn_selecionaEmpresas;
    
    @FXML
    private TextFieldValor<Integer> tf_codCliente;
    @FXML
    private MaterialButton btn_selecionaCliente;
    @FXML
    private Label lb_descCliente;
    
    @FXML 
    private Label lb_pesquisa;
    @FXML 
    private TextField tf_pesquisa;
    @FXML 
    private ComboBoxValor<String, Integer> cb_filtroSpc;
    
    @FXML 
    private TableView<List<Model>> tb_asduplicatas;
    @FXML 
    private TableColumn<List<Model>, Boolean> tb_asduplicatas_col_selecao;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cnomecliente;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cclidupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cempdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cvendupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cnprdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cserdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cnotdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cvprdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cdpadupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cdtspcdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cbaispcdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_copcdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cuscdupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_obs_dupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_s_acl_denominacao_social;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cidedupli;
    @FXML 
    private TableColumn<List<Model>, String> tb_asduplicatas_col_cisadupli;
    
    @FXML 
    private Label lb_totDuplicatas;
    @FXML 
    private MaterialButton btn_sair;
    @FXML 
    private MaterialButton btn_spc;
    @FXML
    private Label lb_totValorAtraso;
    @FXML 
    private Label lb_totValorPago;
    @FXML 
    private MaterialButton btn_spcManual;
    
    /**
     * Rebuilt from the comma-separated company field on every setWhere call; for example, "1,3"
     * becomes ["1", "3"] for an IN filter.
     */
    private ArrayList<String> listaFiltroEmpresas;
    /**
     * Installment ids (cidedupli) of the ticked rows. The checkbox listener adds and removes them,
     * attLista and the filter combo empty the list, and both SPC actions send it as the set of
     * rows to process.
     */
    private ArrayList<Integer> listaIdsSelecionados;
    
    /**
     * Table and column descriptors shared by the list query, the count and the sums.
     * setControleValor registers asduplicatas first and aclientes second, and setWhere addresses
     * columns by their positions in those arrays.
     */
    private ControleValor controleValor = new ControleValor();
    /**
     * Paging, search and sort helper for the table. It is created in iniciarTabelas, and attLista
     * returns without querying while it is still null.
     */
    private FuncaoScroll<List<Model>> funcaoScroll;

    /**
     * Sets the window title and registers the customer code field, its lookup button and its
     * description label with TipoHandle.CLIENTE.
     */
    @Override
    public void init() {
        setTitulo("Consulta Duplicatas SPC");
        TipoHandle.CLIENTE.set(this, tf_codCliente, btn_selecionaCliente, lb_descCliente);
    }

    /**
     * F2 runs the web-service SPC flow and F3 the manual one, while F12 or Escape closes the
     * window; the company picker button gets no shortcut.
     */
    @Override
    protected void iniciarBotoes() {
        addButton(btn_spc, this::registraClientesSpc, new KeyCode[]{KeyCode.F2});
        addButton(btn_spcManual, this::registraClientesSpcManual, new KeyCode[]{KeyCode.F3});
        addButton(btn_sair, this::handleSair, new KeyCode[]{KeyCode.F12, KeyCode.ESCAPE});
        addButton(btn_selecionaEmpresas, this::selecionaEmpresas);
    }
    
    /**
     * Opens the multi-company picker modally. Only a non-blank selection is written to the company
     * field and triggers a reload from the first page; an empty result keeps the current filter.
     */
    private void selecionaEmpresas(){
        TabelaSelecionaMultiplasEmpresasController selecionaEmpresas = 
                setTela(TabelaSelecionaMultiplasEmpresasController.class, stage, false);
        selecionaEmpresas.getStage().showAndWait();
        
        if (!selecionaEmpresas.getEmpresasSelecionadas().isBlank()){
            tf_empresasSelecionadas.setText(selecionaEmpresas.getEmpresasSelecionadas());
            funcaoScroll.setOffset(0);
            attLista();
        }
    }

    @Override
    protected void iniciarComponentes() {
        // Both dates start at the current date, so the first list covers installments due today.
        dp_dataDe.setValue(DataWrapper.get().dataAtual);
        dp_dataAte.setValue(DataWrapper.get().dataAtual);
        
        // The second entry is selected by default; each entry's numeric value drives the status
        // switch in setWhere.
        cb_filtroSpc.getItems().addAll(ItemComboboxFiltroDuplicatasSpc.values());
        cb_filtroSpc.getSelectionModel().select(1);
        
        // Leaving the company field normalizes its text with Formata.formataCampoNumericoIn and
        // reloads from the first page.
        tf_empresasSelecionadas.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                Formata.formataCampoNumericoIn(tf_empresasSelecionadas);
                funcaoScroll.setOffset(0);
                attLista();
            }
        });
        
        // A non-zero GCEMP global fixes the company: the field shows that code and both the field
        // and its picker are disabled, so the IN filter in setWhere always uses it.
        if (Globais.getInteger(Glo.GCEMP) != 0){
            tf_empresasSelecionadas.setDisable(true);
            btn_selecionaEmpresas.setDisable(true);
            tf_empresasSelecionadas.setText(Globais.getString(Glo.GCEMP));
        }
        
        // The filter decides what F2 and F3 do. Open installments are offered for inclusion, and
        // open registrations (paid or not) for cancellation. Cancelled registrations disable both
        // buttons, and any other value leaves the labels and enablement as they were.
        cb_filtroSpc.setOnAction((event) -> {
            funcaoScroll.setOffset(0);
            
            if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.DuplicatasEmAberto){
                btn_spc.setText("Incluir SPC (F2)");
                btn_spcManual.setText("Incluir SPC Manual (F3)");
                btn_spc.setDisable(false);
                btn_spcManual.setDisable(false);
            } else if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAberto || 
                    cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAbertoPagos){
                btn_spc.setText("Baixa SPC (F2)");
                btn_spcManual.setText("Baixa SPC Manual (F3)");
                btn_spc.setDisable(false);
                btn_spcManual.setDisable(false);
            } else if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosBaixados){
                btn_spc.setDisable(true);
                btn_spcManual.setDisable(true);
            }
            
            // Ticks made under an inclusion filter must not carry over into a cancellation filter
            // (or the reverse), so they are dropped before the reload.
            listaIdsSelecionados.clear();
            attLista();
        });
        
        // Start-date confirm: when both dates are set and the start is later than the end (for
        // example 10/05 to 01/05), it shows a message and skips the reload; otherwise it reloads
        // from the first page.
        dp_dataDe.addEventHandler(ActionEvent.ACTION, (event) -> {
            if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null && dp_dataDe.getValue().compareTo(dp_dataAte.getValue())> 0){
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Data inicial deve ser menor ou igual a data final.");
                dp_dataDe.requestFocus();
            }else{
                funcaoScroll.setOffset(0);
                attLista();
            }
            
            // Runs after either branch, so focus ends on the end-date picker even after the error
            // message.
            dp_dataAte.requestFocus();
        });
        
        // End-date confirm uses the same range check. On error, focus stays on the end date and
        // the list is not reloaded.
        dp_dataAte.addEventHandler(ActionEvent.ACTION, (event) -> {
            // Both dates are checked for null before comparing, as in the start-date handler.
            if (dp_dataAte.getValue() != null && dp_dataDe.getValue() != null && dp_dataDe.getValue().compareTo(dp_dataAte.getValue())> 0){
                MensagemConfirmacaoController.criar(getStage()).showAndWait("Data final deve ser maior ou igual a data inicial.");
                dp_dataAte.requestFocus();
            }else{
                funcaoScroll.setOffset(0);
                attLista();
            }
        });
        
        // Leaving the customer code field reloads from the first page with the new customer
        // filter.
        tf_codCliente.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                funcaoScroll.setOffset(0);
                attLista();
            }
        });
    }

    @Override
    protected void iniciarTabelas() {
        //Dados tabela
        tb_asduplicatas_col_cnomecliente.setSortType(TableColumn.SortType.ASCENDING);
        // Cell factories read from the row's two Models: customer name and company name from index
        // 1, everything else from index 0. Dates are shown as dd/mm/yyyy and the installment value
        // through Formatacao.VALOR.
        tb_asduplicatas_col_cnomecliente.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(1).get(Mdl_Col_aclientes.cnomecliente));
        });
        tb_asduplicatas_col_cclidupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cclidupli));
        });
        tb_asduplicatas_col_cempdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cempdupli));
        });
        tb_asduplicatas_col_cvendupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(
                    Formatacao.DATA_PARA_DD_MM_AAAA.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.cvendupli)));
        });
        tb_asduplicatas_col_cnprdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cnprdupli));
        });
        tb_asduplicatas_col_cserdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cserdupli));
        });
        tb_asduplicatas_col_cnotdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cnotdupli));
        });
        tb_asduplicatas_col_cvprdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(Formatacao.VALOR.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.cvprdupli)));
        });
        tb_asduplicatas_col_cdpadupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(
                    Formatacao.DATA_PARA_DD_MM_AAAA.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.cdpadupli)));
        });
        tb_asduplicatas_col_cdtspcdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(
                    Formatacao.DATA_PARA_DD_MM_AAAA.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.cdtspcdupli)));
        });
        tb_asduplicatas_col_cbaispcdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(
                    Formatacao.DATA_PARA_DD_MM_AAAA.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.cbaispcdupli)));
        });
        tb_asduplicatas_col_copcdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.copcdupli));
        });
        tb_asduplicatas_col_cuscdupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cuscdupli));
        });
        // Line breaks are removed from the note so it stays on one table line.
        tb_asduplicatas_col_obs_dupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(
                    Formatacao.RETIRA_QUEBRA_LINHA.formata(p.getValue().get(0).get(Mdl_Col_asduplicatas.obs_dupli)));
        });
        tb_asduplicatas_col_s_acl_denominacao_social.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(1).get(Mdl_Col_aclientes.s_acl_denominacao_social));
        });
        tb_asduplicatas_col_cidedupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cidedupli));
        });
        tb_asduplicatas_col_cisadupli.setCellValueFactory((p)->{
            return new SimpleObjectProperty<>(p.getValue().get(0).get(Mdl_Col_asduplicatas.cisadupli));
        });
        
        
        //propriedades de cada coluna
        tb_asduplicatas_col_selecao.getProperties().put("PROPERTIE_NOME", "cidedupli");
        // Each column carries its database column name under PROPERTIE_NOME and its type under
        // PROPERTIE_TIPO; the checkbox column is tagged as the integer cidedupli column.
        tb_asduplicatas_col_cnomecliente.getProperties().put("PROPERTIE_NOME", "cnomecliente");
        tb_asduplicatas_col_cclidupli.getProperties().put("PROPERTIE_NOME", "cclidupli");
        tb_asduplicatas_col_cempdupli.getProperties().put("PROPERTIE_NOME", "cempdupli");
        tb_asduplicatas_col_cvendupli.getProperties().put("PROPERTIE_NOME", "cvendupli");
        tb_asduplicatas_col_cnprdupli.getProperties().put("PROPERTIE_NOME", "cnprdupli");
        tb_asduplicatas_col_cserdupli.getProperties().put("PROPERTIE_NOME", "cserdupli");
        tb_asduplicatas_col_cnotdupli.getProperties().put("PROPERTIE_NOME", "cnotdupli");
        tb_asduplicatas_col_cvprdupli.getProperties().put("PROPERTIE_NOME", "cvprdupli");
        tb_asduplicatas_col_cdpadupli.getProperties().put("PROPERTIE_NOME", "cdpadupli");
        tb_asduplicatas_col_cdtspcdupli.getProperties().put("PROPERTIE_NOME", "cdtspcdupli");
        tb_asduplicatas_col_cbaispcdupli.getProperties().put("PROPERTIE_NOME", "cbaispcdupli");
        tb_asduplicatas_col_copcdupli.getProperties().put("PROPERTIE_NOME", "copcdupli");
        tb_asduplicatas_col_cuscdupli.getProperties().put("PROPERTIE_NOME", "cuscdupli");
        tb_asduplicatas_col_obs_dupli.getProperties().put("PROPERTIE_NOME", "obs_dupli");
        tb_asduplicatas_col_s_acl_denominacao_social.getProperties().put("PROPERTIE_NOME", "s_acl_denominacao_social");
        tb_asduplicatas_col_cisadupli.getProperties().put("PROPERTIE_NOME", "cisadupli");
        tb_asduplicatas_col_cidedupli.getProperties().put("PROPERTIE_NOME", "cidedupli");

        tb_asduplicatas_col_selecao.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cnomecliente.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cclidupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cempdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cvendupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cnprdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cserdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cnotdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cvprdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.NUMERIC);
        tb_asduplicatas_col_cdpadupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cdtspcdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cbaispcdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_copcdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cuscdupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_obs_dupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_s_acl_denominacao_social.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.STRING);
        tb_asduplicatas_col_cidedupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        tb_asduplicatas_col_cisadupli.getProperties().put("PROPERTIE_TIPO", Tipo_Coluna.INTEGER);
        
        // The checkbox column cannot be sorted, because its state is held only in the row Models
        // and listaIdsSelecionados, not in the database.
        tb_asduplicatas_col_selecao.setSortable(false);
        
        // Created here, before any cell value factory or attLista touches it.
        listaIdsSelecionados = new ArrayList<>();
        
        // The table must be editable for the CheckBoxTableCell to toggle the property below.
        tb_asduplicatas.setEditable(true);
                
        // Builds a fresh property each time the cell value is requested. A row counts as ticked
        // when its Model has the alterado flag set or its id is already in listaIdsSelecionados.
        tb_asduplicatas_col_selecao.setCellValueFactory((p) -> {
            List<Model> item = p.getValue();
            Boolean selecionado = item.get(0).getInteger(Mdl_Col_Alteracao.alterado) != 0;

            if (listaIdsSelecionados.size() > 0 && !selecionado && 
                    listaIdsSelecionados.contains(item.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli))){
                selecionado = true;
            }
            
            SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(selecionado);

            // Ticking checks three things in order. The customer needs a CPF or a CNPJ. Under the
            // open-installments filter, the row must not already have an SPC inclusion date. Under
            // the cancelled-registrations filter, nothing can be ticked. Any failure shows a
            // message and sets the property back to false.
            booleanProp.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue){
                        if (item.get(1).get(Mdl_Col_aclientes.ccpf).isBlank() && item.get(1).get(Mdl_Col_aclientes.ccnpj).isBlank()){
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("CPF/CNPJ do cliente não preenchido.\n\n"
                                            + "Não é possível selecionar a duplicata. Por favor, verifique o cadastro.\n");
                            // Setting false re-enters this listener through the else branch, which
                            // clears alterado and finds no id to remove, so the rejected row
                            // leaves no state behind.
                            booleanProp.set(false);
                        } else if (!item.get(0).get(Mdl_Col_asduplicatas.cdtspcdupli).isBlank() && 
                                cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.DuplicatasEmAberto) {
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Não é possível selecionar a duplicata.\n\n"
                                            + "Registro já foi incluso no SPC.\n");
                            booleanProp.set(false);
                        } else if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosBaixados){
                            MensagemConfirmacaoController.criar(getStage())
                                    .showAndWait("Não é possível selecionar registros que ja foram baixados do SPC.");
                            booleanProp.set(false);
                        } else {
                            // The Model flag and the id in the list are set together, so the tick
                            // survives the refresh below, which rebuilds the property from them.
                            item.get(0).put(Mdl_Col_Alteracao.alterado, 1);
                            listaIdsSelecionados.add(item.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli));
                        }
                    } else {
                        // Unticking clears the flag and removes the id; indexOf finds the first
                        // matching entry and remove(int) deletes it by position.
                        item.get(0).put(Mdl_Col_Alteracao.alterado, 0);
                        if (listaIdsSelecionados.contains(item.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli))){
                            int index = listaIdsSelecionados.indexOf(item.get(0).getInteger(Mdl_Col_asduplicatas.cidedupli));
                            listaIdsSelecionados.remove(index);
                        }
                    }
                    // Redraws the table so every checkbox is rebuilt from the flags and the list.
                    tb_asduplicatas.refresh();
                }
            });
            
            return booleanProp;
        });
        
        // Centered checkbox cells bound to the property returned by the value factory.
        tb_asduplicatas_col_selecao.setCellFactory((param) -> {
            CheckBoxTableCell<List<Model>, Boolean> cell = new CheckBoxTableCell<>();
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        
        // Double click does nothing; attList is the helper's reload callback and is routed to
        // attLista.
        funcaoScroll = new FuncaoScroll<List<Model>>(tb_asduplicatas, lb_pesquisa, tf_pesquisa, this) {
            @Override
            public void doubleClick() {
                //Duplo Click
            }
            
            @Override
            public void attList() {
                attLista();
            }
            
        };
        
        // Default sort on customer name, ascending as set at the top of this method.
        funcaoScroll.setSort(tb_asduplicatas_col_cnomecliente);
    }
    
    /**
     * Runs the page query and, only when funcaoScroll is at offset 0, the total queries. Each
     * total is read back through toString and parsed, and a null result counts as zero.
     */
    private List<List<Model>> metodoListaDuplicatas() throws NoQueryException {
        // Registers the asduplicatas and aclientes columns before the Dao_Select is built from
        // controleValor.get(0).
        setControleValor();

        Dao_Select dao_Select = new Dao_Select(controleValor.get(0).getNome());
        dao_Select = setWhere(dao_Select, controleValor, null);
        // Search text, sort, limit and offset come from funcaoScroll, so only one page of rows is
        // fetched.
        funcaoScroll.addWhere(dao_Select);
        funcaoScroll.addOrderBy(dao_Select);
        dao_Select.setLimit(funcaoScroll.getLimit());
        dao_Select.setOffset(funcaoScroll.getOffset());
        
        List<List<Model>> retorno = dao_Select.select(controleValor.get(0), controleValor.get(1));
        
        // Totals cover all matching rows, not just this page, so they are recalculated only when
        // the first page is loaded.
        if (funcaoScroll.getOffset() == 0){
            // The count reuses the page query object, so it carries the funcaoScroll search filter
            // as well as setWhere's filters.
            dao_Select.setFuncaoSelect(Tipo_Funcao.COUNT, controleValor.get(0).getNome());
            Object objTotDuplicata = dao_Select.selectFuncao(Mdl_Col_asduplicatas.cidedupli);
            
            int totDuplicata = 0;
            if (objTotDuplicata != null){
                totDuplicata = Integer.parseInt(objTotDuplicata.toString());
            }
            
            lb_totDuplicatas.setText(String.valueOf(totDuplicata));
            
            // Each sum starts a fresh Dao_Select with only setWhere's filters, and passing the
            // label adds the payment-date condition. For example, with one unpaid row of 100.00
            // and one paid row of 50.00, the labels show 100.00 and 50.00, formatted by "%.2f" in
            // the default locale.
            dao_Select = new Dao_Select(controleValor.get(0).getNome());
            dao_Select.setFuncaoSelect(Tipo_Funcao.SUM, controleValor.get(0).getNome());
            dao_Select = setWhere(dao_Select, controleValor, lb_totValorAtraso);
            Object objValorAtraso = dao_Select.selectFuncao(Mdl_Col_asduplicatas.cvprdupli);
            
            double valorAtraso = 0;
            if (objValorAtraso != null){
                valorAtraso = Double.parseDouble(objValorAtraso.toString());
            }
            lb_totValorAtraso.setText(String.format("%.2f", valorAtraso));
            
            dao_Select = new Dao_Select(controleValor.get(0).getNome());
            dao_Select.setFuncaoSelect(Tipo_Funcao.SUM, controleValor.get(0).getNome());
            dao_Select = setWhere(dao_Select, controleValor, lb_totValorPago);
            Object objTotalPago = dao_Select.selectFuncao(Mdl_Col_asduplicatas.cvprdupli);
            
            double totalPago = 0;
            if (objTotalPago != null){
                totalPago = Double.parseDouble(objTotalPago.toString());
            }
            
            lb_totValorPago.setText(String.format("%.2f", totalPago));
        }
        
        return retorno;
    }
    
    /**
     * Column order matters. The join and setWhere use positions 0 cclidupli, 1 cempdupli, 2
     * cvendupli, 7 cdpadupli, 8 cdtspcdupli, 13 cbaispcdupli, 16 ctipdupli and 17 i_asd_tipo_spc
     * of the first table, and position 2 ccodigo of the second.
     */
    private void setControleValor() {
        controleValor.addValue(Mdl_Tables.asduplicatas, new Mdl_Col[]{
            Mdl_Col_asduplicatas.cclidupli,
            Mdl_Col_asduplicatas.cempdupli,
            Mdl_Col_asduplicatas.cvendupli,
            Mdl_Col_asduplicatas.cnprdupli,
            Mdl_Col_asduplicatas.cserdupli,
            Mdl_Col_asduplicatas.cnotdupli,
            Mdl_Col_asduplicatas.cvprdupli,
            Mdl_Col_asduplicatas.cdpadupli,
            Mdl_Col_asduplicatas.cdtspcdupli,
            Mdl_Col_asduplicatas.cbaispcdupli,
            Mdl_Col_asduplicatas.copcdupli,
            Mdl_Col_asduplicatas.cuscdupli,
            Mdl_Col_asduplicatas.obs_dupli,
            Mdl_Col_asduplicatas.cbaispcdupli,
            Mdl_Col_asduplicatas.cidedupli,
            Mdl_Col_asduplicatas.cisadupli,
            Mdl_Col_asduplicatas.ctipdupli,
            Mdl_Col_asduplicatas.i_asd_tipo_spc
        });
        
        // Customer CPF and CNPJ are fetched so the checkbox listener can refuse customers that
        // have neither.
        controleValor.addValue(Mdl_Tables.aclientes, new Mdl_Col[]{
            Mdl_Col_aclientes.cnomecliente,
            Mdl_Col_aclientes.s_acl_denominacao_social,
            Mdl_Col_aclientes.ccodigo,
            Mdl_Col_aclientes.ccpf,
            Mdl_Col_aclientes.ccnpj
        });
    }
    
    /**
     * Joins and filters shared by the page query and the totals. labelTotal is null for the list
     * and the count, or one of the two total labels for that label's sum.
     */
    private Dao_Select setWhere(Dao_Select dao_Select, ControleValor controleValor, Label labelTotal){
        // Inner join of each installment to its customer on cclidupli = ccodigo.
        dao_Select.addJoin(Tipo_Join.INNER, controleValor.get(1).getNome(),  
                            new Tipo_Condicao[]{null}, new Object[]{controleValor.get(0, 0)}, 
                            new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValor.get(1, 2)}
            );
        // Only rows whose ctipdupli is "S" are listed.
        dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 16), Tipo_Operacao.IGUAL, "S");
        
        // Date range on the due date cvendupli, inclusive at both ends, compared as ISO strings
        // from LocalDate.toString(). The status switch sits inside this block, so the status
        // filter applies only when both dates are set.
        if (dp_dataDe.getValue() != null && dp_dataAte.getValue() != null){
            dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 2), Tipo_Operacao.MAIOR_IGUAL, dp_dataDe.getValue().toString());
            dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 2), Tipo_Operacao.MENOR_IGUAL, dp_dataAte.getValue().toString());
            dao_Select.addFechaParanteses();
            
            switch (cb_filtroSpc.getValue().getValue()){
                case 0://Incluídas no SPC e ainda não baixadas
                    // Registered (inclusion date present) and not cancelled (no cancellation
                    // date).
                    dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 8), Tipo_Operacao.IS_NOT, "null");
                    dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 13), Tipo_Operacao.IS, "null");
                    dao_Select.addFechaParanteses();
                    break;
                case 1://Não pagas e vencidas
                    // Unpaid (no payment date) and due strictly before today's date string.
                    dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 7), Tipo_Operacao.IS, "null");
                    dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 2), Tipo_Operacao.MENOR, DataWrapper.getDataAtualToString());
                    dao_Select.addFechaParanteses();
                    break;
                case 2://Pagas, incluídas e baixadas no SPC
                    dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 7), Tipo_Operacao.IS_NOT, "null");
                    dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 8), Tipo_Operacao.IS_NOT, "null");
                    dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 13), Tipo_Operacao.IS_NOT, "null");
                    // Coalesce turns a null i_asd_tipo_spc into 0, so the nested group accepts
                    // null, 0 or 1. The first close below ends that OR group and the second ends
                    // the group opened by the payment-date condition.
                    dao_Select.addWhere(Tipo_Condicao.AND_P, Coalesce.get(controleValor.get(0, 17), 0), Tipo_Operacao.IGUAL, 0);
                    dao_Select.addWhere(Tipo_Condicao.OR, Coalesce.get(controleValor.get(0, 17), 0), Tipo_Operacao.IGUAL, 1);
                    dao_Select.addFechaParanteses();
                    dao_Select.addFechaParanteses();
                    break;
                case 3://Incluídas e baixadas no SPC
                    dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 8), Tipo_Operacao.IS_NOT, "null");
                    dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 13), Tipo_Operacao.IS_NOT, "null");
                    dao_Select.addFechaParanteses();
                    break;
            }
        }
        
        // Customer filter of the form "0 = code OR cclidupli = code". Code 0 makes the first test
        // true and lists every customer, while 25, for example, lists only customer 25. The field
        // text must parse as an integer.
        dao_Select.addWhere(Tipo_Condicao.AND_P, 0, Tipo_Operacao.IGUAL, Integer.parseInt(tf_codCliente.getText()));
        dao_Select.addWhere(Tipo_Condicao.OR, controleValor.get(0, 0), Tipo_Operacao.IGUAL, Integer.parseInt(tf_codCliente.getText()));
        dao_Select.addFechaParanteses();
        
        // The company filter applies only when the field has text; splitting on commas gives the
        // IN list, so "2" filters company 2 alone.
        if (!tf_empresasSelecionadas.getText().trim().isBlank()){
            listaFiltroEmpresas = new ArrayList<>(Arrays.asList(tf_empresasSelecionadas.getText().trim().split(",")));
            if (listaFiltroEmpresas.size() > 0){
                dao_Select.addWhere(Tipo_Condicao.AND_P, controleValor.get(0, 1), Tipo_Operacao.IN, listaFiltroEmpresas);
                dao_Select.addFechaParanteses();
            }
        }
        
        // The two labels are told apart by id. The overdue-value label adds "cdpadupli IS NULL"
        // (no payment date) and the paid-value label adds "cdpadupli IS NOT NULL".
        if (labelTotal != null){
            if (labelTotal.getId().equals(lb_totValorAtraso.getId())){
                dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 7), Tipo_Operacao.IS, "null");
            } else if (labelTotal.getId().equals(lb_totValorPago.getId())){
                dao_Select.addWhere(Tipo_Condicao.AND, controleValor.get(0, 7), Tipo_Operacao.IS_NOT, "null");
            }
        }
        
        return dao_Select;
    }
    
    /**
     * Reloads the current page, returning early until controleValor and funcaoScroll exist. Each
     * reload clears listaIdsSelecionados, so ticks never survive it.
     */
    private void attLista(){
        if (controleValor == null || funcaoScroll == null) {
            return;
        }
        
        tb_asduplicatas.getItems().clear();
        listaIdsSelecionados.clear();
        try {
            for (List<Model> model : metodoListaDuplicatas()) {
                tb_asduplicatas.getItems().add(model);
            }
            funcaoScroll.select();
            
        } catch (NoQueryException ex) {
            // A query error is shown in a message and the table stays empty, since it was cleared
            // before the query.
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro: ", ex);
        }
    }
    
    /**
     * Bound to btn_sair and to F12 or Escape.
     */
    private void handleSair() {
        getStage().close();
    }
    
    /**
     * Web-service flow for F2. It does nothing under the cancelled-registrations filter and only
     * warns when no row is ticked.
     */
    private void registraClientesSpc(){
        if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosBaixados) return;
        
        if (listaIdsSelecionados.size() <= 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma duplicata selecionada.");
            return;
        }
        
        // Inclusion path: after a yes, the SPC login dialog supplies the entity, login, password
        // and environment to RegistrosSpcWsController, which includes the ticked ids. Each step
        // continues only when the previous dialog reports no exception.
        if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.DuplicatasEmAberto){
            String mensagemInclusao;
            
            if (listaIdsSelecionados.size() == 1){
                mensagemInclusao = "Deseja realmente incluir a duplicata no SPC?";
            }else{
                mensagemInclusao = "Deseja realmente incluir as "+listaIdsSelecionados.size()+" duplicatas no SPC?";
            }
                        
            if(MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemInclusao, 
                    TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM){
        
                LoginSPCController loginController = setTela(LoginSPCController.class, stage, false);
                loginController.showAndWait();
                
                if (!loginController.excecoes()){
                    RegistrosSpcWsController registroController = 
                            setTela(RegistrosSpcWsController.class, stage, false);
                    registroController.setCredenciais(loginController.getEntidadeSpc(), loginController.getLogin(), loginController.getSenha(), 
                        loginController.getAmbienteProducao());
                    registroController.incluiRegistrosSpc(listaIdsSelecionados);
                    registroController.showAndWait();
                    
                    if (!registroController.excecoes()){
                    
                        // Ids that the service confirmed without error leave the selection. After
                        // the result dialog, attLista reloads the table and clears the remaining
                        // ids.
                        for (MetodosRegistro.ConfirmacaoRegistro confirmacaoRegistro : registroController.getConfirmacoesRegistro()){
                            if (!confirmacaoRegistro.isErro() && 
                                    listaIdsSelecionados.contains(confirmacaoRegistro.getIdDuplicata())){
                                int index = listaIdsSelecionados.indexOf(confirmacaoRegistro.getIdDuplicata());
                                listaIdsSelecionados.remove(index);
                            }
                        }

                        RetornoSpcInclusaoController retornoInclusao = setTela(RetornoSpcInclusaoController.class, stage, false);
                        retornoInclusao.setInformacoes(registroController.getConfirmacoesRegistro());
                        retornoInclusao.showAndWait();
                        attLista();
                    }
                }
            }
        } else if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAberto || 
                cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAbertoPagos){
            // Cancellation path for open registrations, paid or not. It uses the same dialogs, but
            // calls cancelaRegistrosSpc and shows the result screen in cancellation mode.
            String mensagemBaixa;
            
            if (listaIdsSelecionados.size() == 1){
                mensagemBaixa = "Deseja realmente dar baixa da duplicata no SPC?";
            }else{
                mensagemBaixa = "Deseja realmente dar baixa das "+listaIdsSelecionados.size()+" duplicatas no SPC?";
            }
            
            if(MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemBaixa, 
                    TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM){
            
                LoginSPCController loginController = setTela(LoginSPCController.class, stage, false);
                loginController.showAndWait();

                if (!loginController.excecoes()){
                    RegistrosSpcWsController registroController = 
                            setTela(RegistrosSpcWsController.class, stage, false);
                    registroController.setCredenciais(loginController.getEntidadeSpc(), loginController.getLogin(), loginController.getSenha(), 
                        loginController.getAmbienteProducao());
                    registroController.cancelaRegistrosSpc(listaIdsSelecionados);
                    registroController.showAndWait();
                    
                    if (!registroController.excecoes()){

                        for (MetodosRegistro.ConfirmacaoRegistro confirmacaoRegistro : registroController.getConfirmacoesRegistro()){
                            if (!confirmacaoRegistro.isErro() && 
                                    listaIdsSelecionados.contains(confirmacaoRegistro.getIdDuplicata())){
                                int index = listaIdsSelecionados.indexOf(confirmacaoRegistro.getIdDuplicata());
                                listaIdsSelecionados.remove(index);
                            }
                        }

                        RetornoSpcInclusaoController retornoInclusao = setTela(RetornoSpcInclusaoController.class, stage, false);
                        retornoInclusao.setInformacoes(registroController.getConfirmacoesRegistro());
                        // Puts the shared result screen into cancellation mode before it is shown.
                        retornoInclusao.setTelaCancelamento();
                        retornoInclusao.showAndWait();
                        attLista();
                    }
                }
            }
        }
    }
    
    /**
     * Manual flow for F3, with the same guards as registraClientesSpc. It asks for confirmation
     * and then a date, and updates the rows only when the date dialog's setarValor returns true.
     */
    private void registraClientesSpcManual(){
        if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosBaixados) return;
        
        if (listaIdsSelecionados.size() <= 0){
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Nenhuma duplicata selecionada.");
            return;
        } 
        
        if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.DuplicatasEmAberto){
            String mensagem;
            
            if (listaIdsSelecionados.size() == 1){
                mensagem = "Deseja realmente incluir manualmente a duplicata no SPC?";
            } else{
                mensagem = "Deseja realmente incluir manualmente as "+listaIdsSelecionados.size()+" duplicatas no SPC?";
            }
            
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagem, 
                    TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM){
                DataAlteracaoController dataController = setTela(DataAlteracaoController.class, stage, false);
                dataController.setLabelTitulo("Informe a data de inclusão dos registros no SPC:");
                dataController.showAndWait();
                
                if (dataController.setarValor()){
                    // true selects inclusion, with the chosen date stored as the SPC inclusion
                    // date.
                    atualizaDuplicatasSpcManual(true, dataController.getData());
                }
            }
        } else if (cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAberto || 
                cb_filtroSpc.getValue() == ItemComboboxFiltroDuplicatasSpc.RegistrosEmAbertoPagos){
            String mensagemBaixa;
            
            if (listaIdsSelecionados.size() == 1){
                mensagemBaixa = "Deseja realmente dar baixa manual da duplicata no SPC?";
            } else{
                mensagemBaixa = "Deseja realmente dar baixa manual das "+listaIdsSelecionados.size()+" duplicatas no SPC?";
            }
            
            if (MensagemConfirmacaoController.criar(getStage()).showAndWait(mensagemBaixa, 
                    TipoBotao.SIM, TipoBotao.NAO) == TipoBotao.SIM){
                DataAlteracaoController dataController = setTela(DataAlteracaoController.class, stage, false);
                dataController.setLabelTitulo("Informe a data da baixa dos registros no SPC:");
                dataController.showAndWait();
                
                if (dataController.setarValor()){
                    // false selects cancellation, with the chosen date stored as the cancellation
                    // date.
                    atualizaDuplicatasSpcManual(false, dataController.getData());
                }
            }
        }
    }
    
    /**
     * Marks every ticked installment as included in or cancelled from SPC on dataSpc and writes
     * one estornos audit row per installment. The update, the inserts and the commit all run
     * between Conexao.begin and Conexao.commit.
     */
    private void atualizaDuplicatasSpcManual(boolean inclusao, LocalDate dataSpc){
        ControleValor controleValorManual = new ControleValor();
        
        controleValorManual.addValue(Mdl_Tables.asduplicatas, new Mdl_Col[]{
            Mdl_Col_asduplicatas.cidedupli,
            Mdl_Col_asduplicatas.cclidupli,
            Mdl_Col_asduplicatas.cvendupli,
            Mdl_Col_asduplicatas.cempdupli
        });
              
        controleValorManual.addValue(Mdl_Tables.aclientes, new Mdl_Col[]{
            Mdl_Col_aclientes.ccodigo,
            Mdl_Col_aclientes.cnomecliente
        });
        
        // Reads the id, due date, company and customer name of the ticked rows for the audit
        // descriptions; this read runs before the transaction begins.
        Dao_Select dao_Select = new Dao_Select(controleValorManual.get(0).getNome());
        dao_Select.addJoin(Tipo_Join.INNER, controleValorManual.get(1).getNome(), 
            new Tipo_Condicao[]{null}, new Object[]{controleValorManual.get(0, 1)}, 
            new Tipo_Operacao[]{Tipo_Operacao.IGUAL}, new Object[]{controleValorManual.get(1, 0)});
        
        dao_Select.addWhere(null, controleValorManual.get(0, 0), Tipo_Operacao.IN, listaIdsSelecionados);
        
        try{
            List<List<Model>> select = dao_Select.select(controleValorManual.get(0), controleValorManual.get(1));
            String campoData = "";
            int cspcdupli;
            
            // Inclusion sets cspcdupli to 1 and fills the inclusion date cdtspcdupli; cancellation
            // sets cspcdupli to 0 and fills the cancellation date cbaispcdupli.
            if (inclusao){
                cspcdupli = 1;
                campoData = "cdtspcdupli";
            } else {
                cspcdupli = 0;
                campoData = "cbaispcdupli";
            }

            Conexao.begin();
            
            String query = "update asduplicatas set cspcdupli = "+cspcdupli+", "+campoData+" = '"+dataSpc.toString()+"'";
            
            // On cancellation, i_asd_tipo_spc moves from null or 0 to 2, and from 1 to 3.
            if (!inclusao) query += ", i_asd_tipo_spc = "
                    + "(case when coalesce(i_asd_tipo_spc, 0) = 0 then 2 "
                    + "when coalesce(i_asd_tipo_spc, 0) = 1 then 3 end) ";
            
            // The id list's toString becomes the IN list; for example, [12, 40] gives "(12, 40)".
            query += " where cidedupli in "+listaIdsSelecionados.toString().replace("[", "(").replace("]", ")");
            
            Conexao.conectar();
            PreparedStatement statement = Conexao.getConnection().prepareStatement(query);
            statement.execute();
            
            // One audit row per fetched installment, recording today's date and time, the current
            // operator and user, table ASDUPLICATAS, mode R, the installment id and its company.
            // The description names the customer, the due date and the id.
            for (List<Model> registro : select) {
                Dao_Insert insertEstorno = new Dao_Insert(Mdl_Tables.estornos);
                insertEstorno.setPrimaryKey(Mdl_Col_estornos.ide_estornos);
                Model estorno = new Model(Mdl_Tables.estornos);
                estorno.put(Mdl_Col_estornos.data_estorno, DataWrapper.getDataAtualToString());
                estorno.put(Mdl_Col_estornos.hora_estorno, Utilitarios.getHoraAtual());
                estorno.put(Mdl_Col_estornos.ope_estorno, Globais.getInteger(Glo.OPERADOR));
                estorno.put(Mdl_Col_estornos.usu_estorno, Globais.getString(Glo.USUARIO));
                estorno.put(Mdl_Col_estornos.tab_estorno,"ASDUPLICATAS"); 
                estorno.put(Mdl_Col_estornos.mod_estorno,"R");
                
                if (inclusao){
                    estorno.put(Mdl_Col_estornos.s_est_tipo_estorno, "Registro SPC");
                    estorno.put(Mdl_Col_estornos.des_estorno,
                        "Registro de duplicata no SPC: "+registro.get(1).get(Mdl_Col_aclientes.cnomecliente)+
                        " - Vencto: "+Formatacao.DATA_PARA_DD_MM_AAAA.formata(registro.get(0).get(Mdl_Col_asduplicatas.cvendupli))+
                        " - IDE: "+registro.get(0).get(Mdl_Col_asduplicatas.cidedupli)
                    );    
                } else{
                    estorno.put(Mdl_Col_estornos.s_est_tipo_estorno, "Baixa SPC");
                    estorno.put(Mdl_Col_estornos.des_estorno,
                        "Baixa de duplicata no SPC: "+registro.get(1).get(Mdl_Col_aclientes.cnomecliente)+
                        " - Vencto: "+Formatacao.DATA_PARA_DD_MM_AAAA.formata(registro.get(0).get(Mdl_Col_asduplicatas.cvendupli))+
                        " - IDE: "+registro.get(0).get(Mdl_Col_asduplicatas.cidedupli)
                    );    
                }

                // Principal code 0 and an empty reason are stored for these entries.
                estorno.put(Mdl_Col_estornos.i_est_codigo_principal , 0);
                estorno.put(Mdl_Col_estornos.s_est_motivo_estorno , "");
                estorno.put(Mdl_Col_estornos.ide_tab_estorno, registro.get(0).get(Mdl_Col_asduplicatas.cidedupli));
                estorno.put(Mdl_Col_estornos.emp_estorno, registro.get(0).get(Mdl_Col_asduplicatas.cempdupli)); 

                insertEstorno.insert(estorno);
            }
            
            // Commits only after the update and every insert succeed, then clears the selection
            // and reloads the list.
            Conexao.commit();
            listaIdsSelecionados.clear();
            attLista();
            
        } catch (NoQueryException | SQLException ex){
            // A query, update or insert failure rolls the transaction back and shows the error;
            // the selection is kept.
            Conexao.rollback();
            MensagemConfirmacaoController.criar(getStage()).showAndWait("Erro ao atualizar duplicatas: ", ex);
        }
    }
}
