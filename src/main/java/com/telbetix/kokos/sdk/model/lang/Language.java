package com.telbetix.kokos.sdk.model.lang;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of one language, from the resource bundle "messages": each message by its path, its
 * arguments put in at {0}, {1}...
 */
public class Language {

    private final Locale locale;
    private final ResourceBundle messages;

    public Language(Locale locale) {
        this.locale = locale;
        this.messages = ResourceBundle.getBundle("messages", locale);
    }

    public String translate(LanguageMessageProvider message, Object... args) {
        return new MessageFormat(messages.getString(message.getPath()), locale).format(args);
    }
}
