/*
 * Holds one shared language bundle, loaded for the default locale when the class initialises and
 * reused by every caller.
 */
package galvovan.language;

import java.util.ResourceBundle;

/**
 * The program's texts.
 */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle languageBundle = ResourceBundle.getBundle("galvovan.language.language");

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return languageBundle;
    }
}
