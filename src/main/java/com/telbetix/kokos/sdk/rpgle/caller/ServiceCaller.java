package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixFeedback;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a fun to the configured fallback service and writes its answer: the raw bytes the service
 * wrote itself, or else the JSON of what it printed.
 */
public class ServiceCaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCaller.class);

    /**
     * @param writeErrors when true, a failure is written as an error answer; when false, it is thrown
     */
    public void dispatch(Fun fun, ExecutionContext context, OutputStream out, boolean writeErrors) throws Exception {
        long start = System.currentTimeMillis();
        RawOutputStream raw = new RawOutputStream(out);
        TelbetixDataStructurePrinter printer = new TelbetixDataStructurePrinter();
        try {
            // An alias of the app's registry stands for its service, e.g. *SCO for KS_203_01.
            fun.setService(context.getApp().getRegistry().getAliases().getOrDefault(fun.getService(), fun.getService()));
            KokosFallbackService fallback = (KokosFallbackService) Class
                    .forName(MicroExecutorBaseConfiguration.getInstance().getFallbackService())
                    .getDeclaredConstructor().newInstance();
            fallback.init(new ProgramCaller(fun, context, raw, printer, null));
            fallback.execute(fun, context);
        } catch (Exception e) {
            Throwable cause = rootCause(e);
            LOGGER.error("Fun {} failed: {}", fun, cause.toString());
            LOGGER.debug("Fun {} failed", fun, cause);
            if (!writeErrors) {
                throw cause instanceof Exception exception ? exception : e;
            }
            writeError(out, cause.getMessage() == null ? cause.toString() : cause.getMessage());
            return;
        }
        if (!raw.written) {
            TelbetixDataStructure answer = printer.getDataStructure();
            answer.setDebugInfo(new TelbetixDataStructure.DebugInfo());
            answer.getDebugInfo().setExecutionTime_ms(System.currentTimeMillis() - start);
            out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(answer));
        }
    }

    /**
     * Writes a feedback that holds one error message.
     */
    public static void writeError(OutputStream out, String text) throws IOException {
        TelbetixMessage message = new TelbetixMessage();
        message.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
        message.setMessage(text);
        TelbetixFeedback feedback = new TelbetixFeedback();
        feedback.setMessages(List.of(message));
        out.write(ObjectMapperWrapper.getWriter().writeValueAsBytes(feedback));
    }

    /**
     * Takes off the wrappers that reflection, executors and lambdas put around a service's own
     * exception.
     */
    private static Throwable rootCause(Throwable e) {
        while (e.getCause() != null && (e instanceof InvocationTargetException || e instanceof ExecutionException
                || (e instanceof RuntimeException && e.getClass() == RuntimeException.class
                && String.valueOf(e.getMessage()).equals(e.getCause().toString())))) {
            e = e.getCause();
        }
        return e;
    }

    private static class RawOutputStream extends FilterOutputStream {

        private boolean written;

        RawOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            written = true;
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            written = true;
            out.write(b, off, len);
        }
    }
}
