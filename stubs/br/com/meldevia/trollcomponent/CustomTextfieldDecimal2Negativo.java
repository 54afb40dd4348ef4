// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

/**
 * CustomTextfieldDecimal2 that also takes a leading - or + sign (lens prescriptions: "+1.25").
 */
public class CustomTextfieldDecimal2Negativo extends CustomTextfieldDecimal2 {

    public CustomTextfieldDecimal2Negativo() {
        super(true);
    }
}
