package com.telbetix.kokos.sdk.model;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * What a fun runs with: the user, the user's app, the language of its texts and the caller of
 * nested funs.
 */
public class ExecutionContext {

    private final KokosUser user;
    private final App app;
    private final ServiceCaller serviceCaller = new ServiceCaller();
    private final Language language = new Language(Locale.ENGLISH);
    private boolean batch;

    public ExecutionContext(KokosUser user) throws KokosException {
        this.user = user;
        this.app = MicroExecutorBaseConfiguration.getInstance().getApps().get(user.getApp());
        if (app == null) {
            throw new KokosException("App not found: " + user.getApp());
        }
    }

    public KokosUser getUser() {
        return user;
    }

    public App getApp() {
        return app;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public Language getLanguage() {
        return language;
    }

    public ServiceCaller getServiceCaller() {
        return serviceCaller;
    }

    /**
     * Runs a fun in this process and reads its answer back as the asked class.
     */
    public <T> T executeFun(Fun fun, Class<T> answerClass) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serviceCaller.dispatch(fun, this, out, false);
        return ObjectMapperWrapper.getReader().readValue(out.toByteArray(), answerClass);
    }
}
