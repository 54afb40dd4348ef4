/*
 * Saves the values of a screen's JavaFX controls to a JSON file, restores them, and can move a
 * saved file to a timestamped folder. The constructor takes the TipoEstado from the class's
 * AnotacaoEstado and builds handlers keyed by control class simple name. On salvar each registered
 * control with an id is read through its handler into the componentes map of a new state object,
 * the save hook runs, then the object is written; carregar pushes values back the same way and
 * then runs the load hook. Paths come from the TipoEstado and nomeArquivo, so setNomeArquivo
 * belongs before salvar and moverFinalizado.
 */
package br.com.meldevia.ommegaview.util.estado;

import br.com.meldevia.dirpath.DirPath;
import br.com.meldevia.dirpath.ManipuladorJson;
import br.com.meldevia.ommegalog.OmmegaLog;
import br.com.meldevia.ommegautil.exceptions.OmmegaUtilRuntimeException;
import br.com.meldevia.ommegaview.controller.principal.MensagemConfirmacaoController;
import br.com.meldevia.ommegaview.core.mensagem.TipoBotao;
import br.com.meldevia.ommegaview.core.mensagem.TipoIcone;
import br.com.meldevia.ommegaview.exception.OmmegaViewException;
import br.com.meldevia.trollcomponent.CustomDatePicker;
import br.com.meldevia.trollcomponent.CustomTextfieldDecimal2;
import br.com.meldevia.trollcomponent.TextFieldValor;
import br.com.meldevia.utilformatavalida.Formatacao;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public final class Estado<T extends EstadoJson> {
    /**
     * Must have a public no-argument constructor, since salvar creates the state object through
     * it; carregar also hands it to ManipuladorJson as the target type.
     */
    private Class<T> classeJson;
    /**
     * Used as the file-name suffix until setNomeArquivo replaces it.
     */
    private String nomeArquivo = "sem_nome";
    private final TipoEstado tipoEstado;
    /**
     * A set, so adding the same control twice keeps one entry; its iteration order is not fixed.
     */
    private final Set<Control> controls = new HashSet<>();
    /**
     * Looked up by the exact simple class name, so a subclass of a listed control with a different
     * simple name gets no handler.
     */
    private final Map<String, ComportamentoComponente> mapComponentes = new HashMap<>();
    /**
     * No-op defaults let salvar and carregar call the hooks without a null check.
     */
    private FuncaoEstado<T> eventoAoCarregar = t -> {
    };
    private FuncaoEstado<T> eventoAoSalvar = t -> {
    };

    public Estado(Class<T> classe) {
        this.classeJson = classe;

        // getDeclaredAnnotation only sees an annotation placed directly on this class, not one
        // inherited from a superclass.
        final AnotacaoEstado anotacaoEstado = this.classeJson.getDeclaredAnnotation(AnotacaoEstado.class);
        if (anotacaoEstado == null)
            throw new OmmegaUtilRuntimeException("A classe '%s' deve usar usar a anotação '%s'."
                .formatted(this.classeJson.getSimpleName(), AnotacaoEstado.class.getSimpleName()));
        this.tipoEstado = anotacaoEstado.value();
        this.carregarMapComponentes();
    }

    public final void add(Control... controls) {
        for (Control control : controls)
            this.add(control);
    }

    public final void add(Control control) {
        this.controls.add(control);
    }

    /**
     * Replaces the previous hook rather than adding to it.
     */
    public final void addEventoCarregar(FuncaoEstado<T> funcao) {
        this.eventoAoCarregar = funcao;
    }

    public final void addEventoSalvar(FuncaoEstado<T> funcao) {
        this.eventoAoSalvar = funcao;
    }

    public final void salvar() throws OmmegaViewException {
        try {
            // Failures here, such as a missing public constructor, end up wrapped in
            // OmmegaViewException by the catch below.
            T instancia = this.classeJson.getConstructor().newInstance();
            this.salvarComponentes(instancia);
            // Runs after the control values are in place, so the hook can add to or overwrite
            // entries before the file is written.
            this.eventoAoSalvar.exec(instancia);

            ManipuladorJson manipulador = new ManipuladorJson(this.criarNomeArquivo(), instancia);
            if (manipulador.procuraArquivoExistente()) {
                TipoBotao sobreescrever = MensagemConfirmacaoController.criar(null).setIcone(TipoIcone.AVISO).showAndWait("Já existe um estado salvo deste arquivo XML, deseja sobrescreve-lo?", new TipoBotao[]{TipoBotao.SIM, TipoBotao.CANCELAR});
                // Any answer other than SIM returns without writing and without the success
                // message.
                if (sobreescrever != TipoBotao.SIM) return;
                manipulador.salvar();
            } else {
                manipulador.salvar();
            }
            MensagemConfirmacaoController.criar(null).setIcone(TipoIcone.SUCESSO).showAndWait("Estado da tela foi salvo.", new TipoBotao[]{});
        } catch (Exception ex) {
            throw new OmmegaViewException(ex);
        }
    }

    /**
     * Returns false when the rename fails, for example when no file was saved under the current
     * name.
     */
    public final boolean moverFinalizado() throws OmmegaViewException {
        try {
            File arquivoAntigo = new File(criarNomeArquivo());
            File arquivoNovo = new File(criarNomeArquivoFinalizado());
            // Creates the finalizado folder before the rename needs it.
            arquivoNovo.getParentFile().mkdirs();
            return arquivoAntigo.renameTo(arquivoNovo);
        } catch (Exception ex) {
            throw new OmmegaViewException(ex);
        }
    }

    /**
     * For IMPORTACAO and nomeArquivo "123" this gives the ESTADOS directory, then importacao, then
     * importacao_123.json.
     */
    private String criarNomeArquivo() {
        StringBuilder sb = new StringBuilder();
        sb.append(DirPath.ESTADOS.getCaminhoAbsoluto());
        sb.append(File.separator);
        sb.append(this.tipoEstado.getNome());
        sb.append(File.separator);
        sb.append(this.tipoEstado.getNome());
        sb.append("_");
        sb.append(nomeArquivo);
        sb.append(".json");
        return sb.toString();
    }

    /**
     * Same folder and prefix plus a finalizado subfolder and a suffix in the pattern
     * _yyyyMMdd_HHmmss, so two moves within the same second target the same name.
     */
    private String criarNomeArquivoFinalizado() {
        StringBuilder sb = new StringBuilder();
        sb.append(DirPath.ESTADOS.getCaminhoAbsoluto()).append(File.separator);
        sb.append(this.tipoEstado.getNome()).append(File.separator);
        sb.append("finalizado").append(File.separator);
        sb.append(this.tipoEstado.getNome());
        sb.append("_");
        sb.append(nomeArquivo);
        sb.append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("_yyyyMMdd_HHmmss")));
        sb.append(".json");
        return sb.toString();
    }

    /**
     * Reads whatever file it is given; nomeArquivo plays no part here.
     */
    public final void carregar(File caminho) throws OmmegaViewException {
        try {
            ManipuladorJson manipuladorJson = new ManipuladorJson(caminho.getAbsolutePath(), this.classeJson);

            T instancia = (T) manipuladorJson.carregar();
            this.carregarComponentes(instancia);
            this.eventoAoCarregar.exec(instancia);
        } catch (Exception ex) {
            // Only the cause's message is kept; the cause itself is not attached.
            throw new OmmegaViewException("Erro ao carregar arquivo.\n" + ex.getMessage());
        }
    }

    public final void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    private void salvarComponentes(T instancia) {
        for (Control control : controls) {
            // Keyed by control id, so controls sharing one overwrite each other's entries; a
            // control without an id has no key and is left out, here and on loading.
            if (control.getId() == null) continue;
            instancia.componentes.put(control.getId(), this.getValor(control));
        }
    }

    /**
     * A control type without a handler is logged and stored as an empty string.
     */
    private Object getValor(Control control) {
        final ComportamentoComponente aux = mapComponentes.get(control.getClass().getSimpleName());
        if (aux == null) {
            OmmegaLog.debug("getValor", control.getClass().getSimpleName());
            return "";
        }
        return aux.getValor(control);
    }

    private void carregarComponentes(T instancia) {
        for (Control control : this.controls) {
            if (control.getId() == null) continue;
            // An id absent from the file yields null, which is passed on to the handler.
            this.setValor(control, instancia.componentes.get(control.getId()));
        }
    }

    /**
     * A control type without a handler is logged and left unchanged.
     */
    private void setValor(Control control, Object valor) {
        final ComportamentoComponente aux = mapComponentes.get(control.getClass().getSimpleName());
        if (aux == null) {
            OmmegaLog.debug("setValor", control.getClass().getSimpleName(), valor);
        } else {
            aux.setValor(control, valor);
        }
    }

    /**
     * Each key is a control class's simple name, matching how getValor and setValor look handlers
     * up.
     */
    private void carregarMapComponentes() {
        this.mapComponentes.put(TextField.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                ((TextField) control).setText(String.valueOf(objeto));
            }

            @Override
            public Object getValor(Control control) {
                return ((TextField) control).getText();
            }
        });
        this.mapComponentes.put(CheckBox.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                ((CheckBox) control).setSelected(Boolean.valueOf(String.valueOf(objeto)));
            }

            @Override
            public Object getValor(Control control) {
                return ((CheckBox) control).isSelected();
            }
        });
        this.mapComponentes.put(CustomTextfieldDecimal2.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                ((CustomTextfieldDecimal2) control).setText(Formatacao.VALOR.formata(2, Double.valueOf("" + objeto)));
            }

            @Override
            public Object getValor(Control control) {
                // Empty or non-numeric text throws NumberFormatException, which salvar wraps.
                return Double.parseDouble(((CustomTextfieldDecimal2) control).getText());
            }
        });
        this.mapComponentes.put(CustomDatePicker.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                final String aux = String.valueOf(objeto);
                // An empty string, as written by getValor for no date, clears the picker.
                final LocalDate localDate = aux.isEmpty() ? null : LocalDate.parse(aux, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                ((CustomDatePicker) control).setValue(localDate);
            }

            @Override
            public Object getValor(Control control) {
                CustomDatePicker customDatePicker = (CustomDatePicker) control;
                LocalDate localDate = customDatePicker.getValue();
                // Stored as ISO text such as 2024-03-05, or an empty string when no date is
                // chosen.
                return localDate == null ? "" : localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
        });
        this.mapComponentes.put(ComboBox.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                ComboBox<Object> componente = (ComboBox<Object>) control;
                // The loaded object is set as is, without being matched against the list's items.
                componente.setValue(objeto);
            }

            @Override
            public Object getValor(Control control) {
                ComboBox<Object> componente = (ComboBox<Object>) control;
                // The selected item is stored as is, or null when nothing is selected.
                return componente.getSelectionModel().getSelectedItem();
            }
        });
        this.mapComponentes.put(TextFieldValor.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                TextFieldValor<Object> componente = (TextFieldValor<Object>) control;
                componente.setValor(objeto);
            }

            @Override
            public Object getValor(Control control) {
                TextFieldValor<Object> componente = (TextFieldValor<Object>) control;
                return componente.getValor();
            }
        });
        this.mapComponentes.put(TextArea.class.getSimpleName(), new ComportamentoComponente() {
            @Override
            public void setValor(Control control, Object objeto) {
                TextArea componente = (TextArea) control;
                componente.setText(String.valueOf(objeto));
            }

            @Override
            public Object getValor(Control control) {
                TextArea componente = (TextArea) control;
                return componente.getText();
            }
        });
    }
}
