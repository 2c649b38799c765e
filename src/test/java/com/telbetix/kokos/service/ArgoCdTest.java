/*
 * Exercises the KS_205_01 service end to end against an in-process ArgoCdServer from the stubs
 * package that holds one application, shop, built from APP. Each test opens its own server through
 * argo inside try-with-resources, so the server is closed before the next test binds the same
 * port. Each test also starts from a fresh copy of APP, so added microlisteners or restarts do not
 * carry over. send, inherited from FunTestSupport, issues a fun and returns its JSON answer, which
 * k, info and errorOf pick apart.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.FunTestSupport;
import com.telbetix.stubs.argocd.ArgoCdServer;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * KS_205_01 against the Argo CD stand-in, started on the port of ARGOCD_SERVER (set in the pom).
 */
class ArgoCdTest extends FunTestSupport {

    /**
     * The port comes from the ARGOCD_SERVER URI, so server and environment agree; if the variable
     * is unset, URI.create throws during class initialisation and no test runs.
     */
    static final int PORT = URI.create(System.getenv("ARGOCD_SERVER")).getPort();

    /**
     * The Helm values are a YAML string inside the JSON, with one microlistener ml0 for app demo.
     * The resources are two Deployments, api (Synced, Healthy) and ml0 (OutOfSync, Degraded), plus
     * a Service, which the deployment listing must leave out to give its two rows.
     */
    static final String APP = """
            {"metadata": {"name": "shop", "namespace": "argocd"},
             "spec": {"project": "default",
                      "source": {"repoURL": "http://localhost/git/shop.git",
                                 "helm": {"values": "{replicaCount: 2, kokos: {events: {microlisteners: [{name: ml0, id: '1', app: demo}]}}}"}},
                      "destination": {"server": "https://localhost:6443", "namespace": "shop"}},
             "status": {"sync": {"status": "Synced"}, "health": {"status": "Healthy"},
                        "resources": [
                          {"group": "apps", "version": "v1", "kind": "Deployment", "namespace": "shop", "name": "api",
                           "status": "Synced", "health": {"status": "Healthy"}},
                          {"group": "apps", "version": "v1", "kind": "Deployment", "namespace": "shop", "name": "ml0",
                           "status": "OutOfSync", "health": {"status": "Degraded"}},
                          {"version": "v1", "kind": "Service", "namespace": "shop", "name": "api", "status": "Synced"}]}}
            """;

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // Declares app demo, the app that both ml0 in APP and the ADD.ML input refer to.
        configure(folder, "apps:\n  demo: {description: Demo}\n");
    }

    /**
     * Callers own the returned server and must close it; tests pass "secret" for a working login
     * and "another" for a refused one.
     */
    static ArgoCdServer argo(String password) throws Exception {
        ArgoCdServer server = new ArgoCdServer(PORT, "admin", password);
        server.addApplication(APP);
        return server;
    }

    /**
     * path never returns null, so a missing cell or field yields an empty string instead of an
     * exception.
     */
    static String k(JsonNode row, String cell) {
        return row.path("cells").path(cell).path("obj").path("k").asText();
    }

    /**
     * Only an INFO first message counts, so an error answer makes a success assertion fail on null
     * rather than on matching text.
     */
    static String info(JsonNode answer) {
        JsonNode message = answer.path("messages").path(0);
        return "INFO".equals(message.path("gravity").asText()) ? message.path("message").asText() : null;
    }

    @Test
    void applicationsAndTheirDeploymentsAreListed() throws Exception {
        try (ArgoCdServer server = argo("secret")) {
            JsonNode app = send("F(EXB;KS_205_01;GET.APP)").path("rows").path(0);
            assertEquals("shop", k(app, "APP"));
            assertEquals("http://localhost/git/shop.git", k(app, "REPO"));
            assertEquals("shop", k(app, "NAMESPACE"));
            assertEquals("000012", k(app, "SYNC"));

            // The application is named in the third field of parameter 1; only the two Deployments
            // become rows, the Service is skipped.
            JsonNode rows = send("F(EXB;KS_205_01;GET.DEP) 1(;;shop)").path("rows");
            assertEquals(2, rows.size());
            assertEquals("api", k(rows.get(0), "DEPLOY"));
            assertEquals("000012", k(rows.get(0), "STATUS"));
            // Each row carries a ready restart fun, with the deployment's namespace and name in
            // parameter 2.
            assertEquals("F(FBK;KS_205_01;ROL.RES) 1(;;shop) 2(;shop;api)", rows.get(0).path("cells").path("RESTART").path("fun").asText());
            // ml0 is OutOfSync and Degraded in APP, and its row is expected as 000011, against
            // 000012 for the Synced, Healthy api.
            assertEquals("000011", k(rows.get(1), "STATUS"));
            // An unknown application answers an error, not an empty list.
            assertEquals("Failed to get deployments", errorOf(send("F(EXB;KS_205_01;GET.DEP) 1(;;nope)")));
        }
    }

    @Test
    void deploymentIsRestartedAndItsManifestShown() throws Exception {
        try (ArgoCdServer server = argo("secret")) {
            JsonNode manifest = send("F(EXB;KS_205_01;GET.MAN) 1(;;shop) 2(;shop;api)");
            assertEquals("Deployment", manifest.path("kind").asText());
            // Before any restart, the manifest returned has a kind but no spec.
            assertTrue(manifest.path("spec").isMissingNode());

            assertEquals("Rollout restart triggered for api", info(send("F(FBK;KS_205_01;ROL.RES) 1(;;shop) 2(;shop;api)")));
            manifest = send("F(EXB;KS_205_01;GET.MAN) 1(;;shop) 2(;shop;api)");
            // The restart is visible as a restartedAt annotation on the pod template; in the JSON
            // Pointer, ~1 escapes the slash inside the annotation key.
            assertFalse(manifest.at("/spec/template/metadata/annotations/kubectl.kubernetes.io~1restartedAt").asText().isEmpty());

            // Parameter 2 names a deployment that does not exist, so both the restart and the
            // manifest read answer errors.
            assertEquals("Rollout restart failed for nope", errorOf(send("F(FBK;KS_205_01;ROL.RES) 1(;;shop) 2(;;nope)")));
            assertEquals("Failed to get manifest for nope", errorOf(send("F(EXB;KS_205_01;GET.MAN) 1(;;shop) 2(;;nope)")));
        }
    }

    @Test
    void microlistenersAreAddedSyncedAndRemoved() throws Exception {
        try (ArgoCdServer server = argo("secret")) {
            // The image must be mail-listener; the third assertion below swaps it for "other" to
            // get a refusal.
            String add = "F(FBK;KS_205_01;ADD.ML) 1(;;shop) INPUT(NAME(ml1) ID(7) APP(demo) IMAGE(mail-listener) TAG(1.0) "
                    + "VOLUMECLAIM(data) VOLUMEPATH(/data))";
            assertEquals("Microlistener 'ml1' adding process completed.", info(send(add)));
            // Repeating the same add is refused because the name ml1 is taken.
            assertEquals("Microlistener with name 'ml1' already exists.", errorOf(send(add)));
            assertEquals("Invalid docker image.", errorOf(send(add.replace("mail-listener", "other"))));

            JsonNode rows = send("F(EXB;KS_205_01;GET.ML) 1(;;shop)").path("rows");
            assertEquals(2, rows.size());
            // ml0, from the original Helm values, is listed first and the added ml1 second.
            assertEquals("F(FBK;KS_205_01;ROL.RES) 1(;;shop) 2(;shop;ml0)", rows.get(0).path("cells").path("RESTART").path("fun").asText());
            // The LOG fun is URL-encoded; once decoded it holds namespace=\"shop\", with the
            // quotes backslash-escaped.
            assertTrue(URLDecoder.decode(rows.get(0).path("cells").path("LOG").path("fun").asText(), StandardCharsets.UTF_8)
                    .contains("namespace=\\\"shop\\\""));
            assertEquals("ml0", k(rows.get(0), "NAME"));
            // ml0's Deployment is OutOfSync in APP, so its SYNC starts as 000011.
            assertEquals("000011", k(rows.get(0), "SYNC"));
            assertEquals("7", k(rows.get(1), "ID"));
            assertEquals("data", k(rows.get(1), "VOL_CLM"));
            assertEquals("/data", k(rows.get(1), "VOL_PATH"));

            // The changed Helm values leave the application out of sync until it is synced.
            assertEquals("000011", k(send("F(EXB;KS_205_01;GET.APP)").path("rows").path(0), "SYNC"));
            assertEquals("Sync triggered for shop", info(send("F(FBK;KS_205_01;SYNC.APP) 1(;;shop)")));
            assertEquals("000012", k(send("F(EXB;KS_205_01;GET.APP)").path("rows").path(0), "SYNC"));
            // Syncing also moves ml0's row to 000012, so microlistener sync follows the
            // application sync.
            assertEquals("000012", k(send("F(EXB;KS_205_01;GET.ML) 1(;;shop)").path("rows").path(0), "SYNC"));

            // DEL.ML names the microlistener in parameter 2; afterwards only ml0 is left.
            assertEquals("Microlistener 'ml1' removal process completed.", info(send("F(FBK;KS_205_01;DEL.ML) 1(;;shop) 2(;;ml1)")));
            rows = send("F(EXB;KS_205_01;GET.ML) 1(;;shop)").path("rows");
            assertEquals(1, rows.size());
            assertEquals("ml0", k(rows.get(0), "NAME"));
        }
    }

    @Test
    void failedLoginAnswersAnError() throws Exception {
        try (ArgoCdServer server = argo("another")) {
            // The server expects a password the service does not send, so login is refused and the
            // message begins with the HTTP status 401.
            assertTrue(errorOf(send("F(EXB;KS_205_01;GET.APP)")).startsWith("Login to ArgoCD failed: 401"));
        }
    }
}
