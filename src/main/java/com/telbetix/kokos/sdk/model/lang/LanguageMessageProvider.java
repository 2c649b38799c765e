package com.telbetix.kokos.sdk.model.lang;

/**
 * A message with a text in the messages file, found by its path.
 */
public interface LanguageMessageProvider {

    String getPath();
}
