/*
 * Deprecated base class that turns text fields into lookup fields. setValues pairs each control
 * with a database column. When a field's text changes and its action fires, a select on the first
 * column fills every paired control from the first returned row. Leaving the field fires that
 * action, and gaining focus or a click selects the text. After each lookup the subclass's attLista
 * is called.
 */
package br.com.meldevia.ommegaview.util;

import br.com.meldevia.noquery.comunicacao.Dao_Select;
import br.com.meldevia.noquery.comunicacao.Tipo_Operacao;
import br.com.meldevia.noquery.comunicacao.Tipo_Ordem;
import br.com.meldevia.noquery.exception.NoQueryException;
import br.com.meldevia.noquery.modelo.Mdl_Col;
import br.com.meldevia.noquery.modelo.Model;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

@Deprecated
public abstract class CallBanco {

    /**
     * Optional table whose focused row index is saved and restored around each lookup. It is null
     * when built with the no-argument constructor.
     */
    private final TableView tabela;

    public CallBanco() {
        tabela = null;
    }

    public CallBanco(TableView tabela) {
        this.tabela = tabela;
    }
    
    public void setValues(CallValue... values) {
        int size = values.length;
        Mdl_Col[] mdl_cols = new Mdl_Col[size];
        Control[] controls = new Control[size];
        
        for (int i = 0; i < values.length; i++) {

            mdl_cols[i] = values[i].getMdl_Col();
            controls[i] = values[i].getControl();

            if (controls[i] instanceof TextField) {

            	TextField j_txt = (TextField) controls[i];

                // Single-element list holding the last text looked up. The action compares against
                // it, and the lambda can replace the value because the list reference itself never
                // changes.
                List temp = new ArrayList();
                temp.add(j_txt.getText());
                j_txt.setOnMouseClicked(e -> j_txt.selectAll() );

                //faz a pesquisa e preenche o box
                j_txt.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        j_txt.selectAll();
                    } else {
                        // On focus loss the action handler is called directly, so typed text is
                        // looked up without pressing Enter. The table's focused row is re-selected
                        // afterwards because attLista runs inside the lookup.
                        int j = 0;
                        if (tabela != null) {
                            j = tabela.getSelectionModel().getFocusedIndex();
                        }
                        try {
                            // Any exception from the handler, including the RuntimeExceptions
                            // thrown below, is only printed to standard output here.
                            j_txt.getOnAction().handle(null);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                        if (tabela != null) {
                            tabela.getSelectionModel().select(j);
                        }
                    }
                });
                j_txt.setOnAction(e -> {
                    // A select runs only when the text differs from the last value looked up. For
                    // example, leaving a field twice with 15 unchanged queries once.
                    if (!temp.get(0).equals(j_txt.getText())) {
                        temp.clear();
                        temp.add(j_txt.getText());

                        Dao_Select ds = new Dao_Select(mdl_cols[0].getTable());
                        ds.addOrderBy(mdl_cols[0], Tipo_Ordem.ORDEM_ASC);

                        // The filter value depends on the column type. INTEGER text is parsed, and
                        // unparsable text such as "abc" filters on 0. STRING text is used as is.
                        // Any other type, or null, throws.
                        if (null != mdl_cols[0].getTipo()) {
                            switch (mdl_cols[0].getTipo()) {
                                case INTEGER:
                                    {
                                        try {
                                            ds.addWhere(null, mdl_cols[0], Tipo_Operacao.IGUAL, Integer.parseInt(((TextField) controls[0]).getText()));
                                        } catch (NumberFormatException error) {
                                            ds.addWhere(null, mdl_cols[0], Tipo_Operacao.IGUAL, 0);
                                        }   break;
                                    }
                                case STRING:
                                    ds.addWhere(null, mdl_cols[0], Tipo_Operacao.IGUAL,
                                            ((TextField) controls[0]).getText());
                                    break;
                                default:
                                    throw new RuntimeException("TIPO INVALIDO '" + mdl_cols[0].getTipo() + "'");
                            }
                        } else {
                            throw new RuntimeException("TIPO INVALIDO '" + mdl_cols[0].getTipo() + "'");
                        }

                        try {
                            // Only the first row is used. An empty result throws
                            // IndexOutOfBoundsException, which is handled below by resetting the
                            // controls.
                            Model m = ds.select(mdl_cols).get(0);
                            for (int j = 0; j < size; j++) {
                                if (controls[j] != null) {
                                    if (controls[j] instanceof TextField) {
                                        ((TextField) controls[j]).setText(m.get(mdl_cols[j]));
                                    } else if (controls[j] instanceof Label) {
                                        ((Label) controls[j]).setText(m.get(mdl_cols[j]));
                                    } else {
                                        throw new RuntimeException("componente invalido: '"
                                                + controls[j].getClass() + "'");
                                    }
                                }
                            }
                        } catch (NoQueryException ex) {
                            throw new RuntimeException(ex.getMessage());
                        } catch (IndexOutOfBoundsException ex) {
                            // With no matching row, text fields get "0" and labels are cleared.
                            // Any other non-null control type throws.
                            for (int j = 0; j < size; j++) {
                                if (controls[j] != null) {
                                    if (controls[j] instanceof TextField) {
                                        ((TextField) controls[j]).setText("0");
                                    } else if (controls[j] instanceof Label) {
                                        ((Label) controls[j]).setText("");
                                    } else {
                                        throw new RuntimeException("componente invalido: '"
                                                + controls[j].getClass() + "'");
                                    }
                                }
                            }
                        }

                        attLista(0);//quando atualisar sempre vai saltar para a primeira

                        j_txt.selectAll();

                    }
                });
            }
        }
    }

    public abstract void attLista(int posicao);
 

    /**
     * Pairs a column with the control that shows its value. As a non-static inner class it can
     * only be created through an enclosing CallBanco instance.
     */
    public class CallValue {
        private final Mdl_Col mdl_col;
        private final Control control;

        public CallValue(Mdl_Col mdl_col, Control control) {
            this.mdl_col = mdl_col;
            this.control = control;
        }

        public Mdl_Col getMdl_Col() {
            return mdl_col;
        }

        public Control getControl() {
            return control;
        }
    }
}
