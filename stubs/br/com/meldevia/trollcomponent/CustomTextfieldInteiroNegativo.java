// Stand-in for the maker's trollcomponent library (not served by any registry): written from this project's callers.
package br.com.meldevia.trollcomponent;

/**
 * CustomTextfieldInteiro that also takes a leading - or + sign.
 */
public class CustomTextfieldInteiroNegativo extends CustomTextfieldInteiro {

    public CustomTextfieldInteiroNegativo() {
        super(true);
    }
}
