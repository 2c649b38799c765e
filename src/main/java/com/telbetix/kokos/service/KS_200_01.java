package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KS_200_01 is a class that extends the KokosService and provides functionality related to error logging.
 * The class contains a set of input keys for error logging and methods to log these inputs.
 *
 * <p>The {@link #logInput(Fun, ExecutionContext)} method parses the input from a Fun object and logs the parsed input.
 *
 * <p>The {@link #printLogBase64(Fun, ExecutionContext)} method retrieves a message from the input of a Fun object, decodes it from Base64,
 * and logs the decoded message at a specified level (default is "debug").
 *
 * <p>The class uses the SLF4J logging framework for logging.
 */
@DocsService(name = "KS_200_01", description = "Error Logging")
public class KS_200_01 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_200_01.class.getName());

    private final Map<String, String> inputKeys = Map.of(
            "ENV", "Environment",
            "ERRTYP", "Error Type",
            "ERRMSG", "Error Message",
            "WJSINF", "WJS Info",
            "MODE", "Mode"
    );

    @ServiceMethod(value = "")
    @DocsServiceMethod(component = "FBK", function = "", input = {
            @DocsServiceParam(param = "KEY(VALUE)", optional = false)},
            description = "")
    public void logInput(Fun fun, ExecutionContext context) {
        String feedbackMsg = "";
        try {
            Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
            feedbackMsg = inputKeys.keySet().stream()
                    .sorted()
                    .map(key -> inputKeys.get(key) + ": " + args.getOrDefault(key, "-"))
                    .collect(Collectors.joining("\n"));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.error(feedbackMsg);
    }

    @ServiceMethod(value = "PRT")
    @DocsServiceMethod(component = "FBK", function = "PRT", input = {
            @DocsServiceParam(param = "MESSAGE", optional = false),
            @DocsServiceParam(param = "LVL", optional = true)},
            description = "")
    public void printLogBase64(Fun fun, ExecutionContext context) {
        Map<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
        String lvl = Optional.ofNullable(args.get("lvl")).orElse("debug");
        String messageBase64 = args.get("message");
        if (Optional.ofNullable(messageBase64).isEmpty()) {
            LOGGER.error("Message is empty in INPUT");
            return;
        }
        String message = new String(Base64.getDecoder().decode(messageBase64));
        try {
            Method printMethod = LOGGER.getClass().getMethod(lvl.toLowerCase(), String.class);
            printMethod.invoke(LOGGER, message);
        } catch (NoSuchMethodException methodException) {
            LOGGER.debug(message);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
