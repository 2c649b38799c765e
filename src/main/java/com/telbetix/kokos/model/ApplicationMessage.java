/*
 * Lists message keys, each holding the dotted path that getPath returns for language message
 * lookup.
 */
package com.telbetix.kokos.model;

import com.telbetix.kokos.sdk.model.lang.LanguageMessageProvider;

public enum ApplicationMessage implements LanguageMessageProvider {
    OBJECT("Generic.obj"), T("Generic.t"), P("Generic.p"), K("Generic.k"),

    KS_203_04_OBJ_FIELD_LABEL("KS_203_04.objFieldLabel"),
    KS_203_04_STR_FIELD_LABEL("KS_203_04.stringFieldLabel");

    private final String path;

    ApplicationMessage(String path) {
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }
}
