package com.telbetix.kokos.sdk.fun;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * The SS part of a fun: what the client tells of itself, e.g. {@code SS(DEVICE(W))}.
 */
public class FunSS {

    private final Map<String, String> attributes;

    FunSS(String text) {
        this.attributes = RegexManager.parseKeyValueBetweenBrackets(text);
    }

    /**
     * The client's device, "W" for the web; null when the fun does not say.
     */
    public String getDevice() {
        return attributes.get("DEVICE");
    }
}
