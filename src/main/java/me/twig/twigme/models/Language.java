/*
 * Immutable except for select. The constructor fixes the code and both names, and setSelect marks
 * or clears a row without building a new object.
 */
package me.twig.twigme.models;

/**
 * One row of the language list: the code, its name in itself and in the default locale.
 */
public class Language {

    private String languageCode;
    private String languageName;
    private String languageNameInDefaultLocale;
    /**
     * Any number of rows may have select set to true at once; nothing here clears the others when
     * one is set.
     */
    private boolean select;

    public Language(String languageCode, String languageName, String languageNameInDefaultLocale, boolean select) {
        this.languageCode = languageCode;
        this.languageName = languageName;
        this.languageNameInDefaultLocale = languageNameInDefaultLocale;
        this.select = select;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageNameInDefaultLocale() {
        return languageNameInDefaultLocale;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
