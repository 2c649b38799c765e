/*
 * Exposes Argo CD operations as service methods, each bound to a code through @ServiceMethod, so
 * that a client can list applications, their deployments and their microlisteners, restart or sync
 * them, and add or delete microlisteners. Every remote call first logs in through getAuthToken for
 * a fresh bearer token, then opens its own HttpClient for one request. Listing methods declare
 * their columns first and then write one row per item found. Rows carry buttons whose fun strings
 * call ROL.RES and DEL.ML back on this class, passing the application as object 1 and the target
 * as object 2. The microlistener methods read the Helm values text stored on the Application,
 * change the list under kokos.events.microlisteners, write the values back as YAML and PUT the
 * whole Application.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static: connection settings read once from the environment when the class loads,
 * plus two shared mappers, so instances hold nothing between calls.
 */
public class KS_205_01 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_205_01.class);

    /**
     * Only an unset variable falls back to the built-in address; a variable set to an empty string
     * is kept as it is.
     */
    private static final String ARGOCD_SERVER = System.getenv("ARGOCD_SERVER") == null
        ? "http://commons-argocd-server/argocd"
        : System.getenv("ARGOCD_SERVER");
    /**
     * As with the server, the fallback user name applies only when the variable is unset.
     */
    private static final String ARGOCD_USERNAME = System.getenv("ARGOCD_USERNAME") == null
        ? "admin"
        : System.getenv("ARGOCD_USERNAME");
    /**
     * Unlike the server and user name, this has no fallback and is passed to the session login as
     * read.
     */
    private static final String ARGOCD_PASSWORD = System.getenv("ARGOCD_PASSWORD");

    /**
     * Base of the log links; LOG_URL_TEMPLATE puts the Explore path after it.
     */
    private static final String GRAFANA_URL = System.getenv("GRAFANA_URL") == null
        ? "http://localhost/grafana"
        : System.getenv("GRAFANA_URL");

    /**
     * The first %s takes GRAFANA_URL and the second takes the URL-encoded panes JSON built from
     * PANES_TEMPLATE.
     */
    private static final String LOG_URL_TEMPLATE = "%s/explore?schemaVersion=1&panes=%s&orgId=1";
    /**
     * Grafana Explore pane state with one Loki range query over the last hour, newest first; the
     * first %s fills the deployment label and the second fills the namespace label.
     */
    private static final String PANES_TEMPLATE = "{\"fsn\":{\"datasource\":\"loki\",\"queries\":[{\"refId\":\"A\",\"expr\":\"{deployment=\\\"%s\\\", namespace=\\\"%s\\\"} |= ``\",\"queryType\":\"range\",\"datasource\":{\"type\":\"loki\",\"uid\":\"loki\"},\"editorMode\":\"builder\",\"direction\":\"backward\"}],\"range\":{\"from\":\"now-1h\",\"to\":\"now\"}}}";

    /**
     * ADD.ML maps the IMAGE input value mail-listener to this repository.
     */
    private static final String MAIL_LISTENER_IMAGE = "registry.example/kokos-mail-listener";
    /**
     * ADD.ML maps the IMAGE input value kepware-listener to this repository.
     */
    private static final String KEPWARE_LISTENER_IMAGE = "registry.example/kokos-kepware-listener";

    /**
     * JSON mapper for Argo CD request and response bodies; also turns microlistener maps into tree
     * nodes.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * YAML mapper for the Helm values text, which Argo CD stores as a single string field.
     */
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    /**
     * Object 1's K names the application. Columns are declared before any HTTP call, so they are
     * already written when a failed call throws.
     */
    @ServiceMethod("GET.DEP")
    public void getDeployments(Fun fun, ExecutionContext context) throws Exception {
        // Declare the columns
        writeDataColumn(
            TelbetixDataColumnBuilder.builder()
                .name("RESTART")
                .title("Restart")
                .obj(new TelbetixDataObj("J4", "BTN", ""))
                .visible(true)
                .build()
        );
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("LOG").title("Logs").obj(new TelbetixDataObj("J4", "BTN", "")).visible(true).build()
        );
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("DEPLOY").title("Deployment").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NS").title("Namespace").visible(true).build());
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("STATUS").title("Status").obj(new TelbetixDataObj("J4", "ICO", "")).visible(true).build()
        );

        // Retrieve deployments
        String appName = fun.getObj1().getK();
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName) + "/resource-tree"))
            .header("Authorization", "Bearer " + getAuthToken())
            .GET()
            .build();

        // Send request and write found deployments
        try (HttpClient client = HttpClient.newHttpClient()) {
            // The call blocks until the whole body arrives as a string.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 aborts with an exception and writes no rows.
            if (response.statusCode() != 200) {
                throw new Exception("Failed to get deployments");
            }
            JsonNode root = mapper.readTree(response.body());
            // Walks the flat node list of the resource tree, which can hold pods, services and
            // other kinds alongside deployments.
            for (JsonNode item : root.get("nodes")) {
                // Only Deployment nodes become rows; every other kind is skipped.
                if ("Deployment".equals(item.get("kind").asText())) {
                    String name = item.get("name").asText();
                    String namespace = item.get("namespace").asText();

                    // path avoids a null when health is absent, and asText then yields Unknown for
                    // the missing node.
                    String status = item.path("health").path("status").asText("Unknown");
                    // Only Healthy maps to 000012; every other state, Unknown included, maps to
                    // 000011.
                    String statusCode = Objects.equals(status, "Healthy") ? "000012" : "000011";

                    // Generate the Explore URL
                    String panesJson = String.format(PANES_TEMPLATE, name, namespace);
                    // The whole JSON goes into one query parameter. For deployment api in
                    // namespace prod, the Loki expression becomes {deployment="api",
                    // namespace="prod"} |= `` before encoding.
                    String panesEncoded = URLEncoder.encode(panesJson, StandardCharsets.UTF_8);
                    // The Restart button in this row calls ROL.RES with the application as object
                    // 1 and the deployment as object 2, its namespace as P, the order rolloutRestart
                    // reads them.
                    String grafanaLogUrl = String.format(LOG_URL_TEMPLATE, GRAFANA_URL, panesEncoded);

                    // Create the row
                    writeDataRow(
                        TelbetixDataRowBuilder.builder()
                            .cell(
                                "RESTART",
                                TelbetixDataCellBuilder.builder()
                                    .obj(new TelbetixDataObj("J4", "BTN", "I(VO;COD_VER;000005)"))
                                    .value("")
                                    .icon("VO;COD_VER;000010")
                                    .fun("F(FBK;KS_205_01;ROL.RES) 1(;;" + appName + ") 2(;" + namespace + ";" + name + ")")
                                    .build()
                            )
                            .cell(
                                "LOG",
                                TelbetixDataCellBuilder.builder()
                                    .obj(new TelbetixDataObj("J4", "BTN", "I(VO;COD_VER;000040)"))
                                    .value("")
                                    .icon("VO;COD_VER;000040")
                                    .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", grafanaLogUrl))
                                    .build()
                            )
                            .cell("DEPLOY", TelbetixDataCellBuilder.builder().objK(name).build())
                            .cell("NS", TelbetixDataCellBuilder.builder().objK(namespace).build())
                            .cell("STATUS", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG", statusCode).shape("ICO").build())
                            .build()
                    );
                }
            }
        }
    }

    /**
     * Asks Argo CD to run its restart resource action on a single deployment of the application
     * named by object 1.
     */
    @ServiceMethod("ROL.RES")
    public void rolloutRestart(Fun fun, ExecutionContext context) throws Exception {
        // The action name is sent as a JSON string literal, quotes included, not as an object.
        String body = "\"restart\"";
        // The target is always an apps/v1 Deployment, named by object 2 in the namespace of its P
        // (default when empty), both encoded as query values.
        String query = String.format(
            "?kind=Deployment&version=v1&group=apps&namespace=%s&resourceName=%s",
            URLEncoder.encode(deploymentNamespace(fun), StandardCharsets.UTF_8),
            URLEncoder.encode(fun.getObj2().getK(), StandardCharsets.UTF_8)
        );
        String appName = fun.getObj1().getK();

        // The query built above follows the actions path, so the application goes in the path and
        // the deployment in the query.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName) + "/resource/actions" + query))
            .header("Authorization", "Bearer " + getAuthToken())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success. Any other status writes an ERROR message instead of
            // throwing, so the caller gets no exception.
            if (response.statusCode() == 200) {
                writeMessage(
                    TelbetixMessageBuilder.builder()
                        .message("Rollout restart triggered for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build()
                );
            } else {
                writeMessage(
                    TelbetixMessageBuilder.builder()
                        .message("Rollout restart failed for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build()
                );
            }
        }
    }

    /**
     * Fetches the live manifest of the deployment named by object 2, using the same kind, group
     * and namespace query as ROL.RES but a GET on the resource path.
     */
    @ServiceMethod("GET.MAN")
    public void getManifest(Fun fun, ExecutionContext context) throws Exception {
        String query = String.format(
            "?kind=Deployment&version=v1&group=apps&namespace=%s&resourceName=%s",
            URLEncoder.encode(deploymentNamespace(fun), StandardCharsets.UTF_8),
            URLEncoder.encode(fun.getObj2().getK(), StandardCharsets.UTF_8)
        );
        String appName = fun.getObj1().getK();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName) + "/resource" + query))
            .header("Authorization", "Bearer " + getAuthToken())
            .header("Content-Type", "application/json")
            .GET()
            .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Writes the status and the full body to standard output on every call, whatever the
            // result.
            System.out.println(response.statusCode() + " - " + response.body());
            if (response.statusCode() == 200) {
                // Only a successful body is parsed. A missing manifest field yields an empty string.
                JsonNode root = mapper.readTree(response.body());
                String manifest = root.path("manifest").asText();
                // The manifest is written as raw data rather than as table columns and rows.
                writeRawData(manifest);
            } else {
                writeMessage(
                    TelbetixMessageBuilder.builder()
                        .message("Failed to get manifest for " + fun.getObj2().getK())
                        .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                        .mode(TelbetixMessage.TelbetixMessageMode.TN)
                        .build()
                );
            }
        }
    }

    /**
     * Lists the microlisteners kept in the application's Helm values, with sync and health taken
     * from the live Deployment of the same name.
     */
    @ServiceMethod("GET.ML")
    public void getMicroListeners(Fun fun, ExecutionContext context) throws Exception {
        String appName = fun.getObj1().getK();
        // The application is fetched before any column is declared, so a failed fetch writes
        // nothing.
        JsonNode app = getApplication(appName);

        writeDataColumn(
            TelbetixDataColumnBuilder.builder()
                .name("RESTART")
                .title("Restart")
                .obj(new TelbetixDataObj("J4", "BTN", ""))
                .visible(true)
                .build()
        );
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("DEL").title("Delete").obj(new TelbetixDataObj("J4", "BTN", "")).visible(true).build()
        );
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("LOG").title("Logs").obj(new TelbetixDataObj("J4", "BTN", "")).visible(true).build()
        );
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("ID").title("ID").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NAME").title("Name").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("APP").title("App").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("VOL_CLM").title("Volume Claim").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("VOL_PATH").title("Volume Path").visible(true).build());
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("SYNC").title("Sync").obj(new TelbetixDataObj("J4", "ICO", "")).visible(true).build()
        );
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("HEALTH").title("Health").obj(new TelbetixDataObj("J4", "ICO", "")).visible(true).build()
        );

        // Log links and restarts use the Application's destination namespace for every row.
        String namespace = app.at("/spec/destination/namespace").asText();
        // Built from the values text, not from the cluster; a listener declared there but not yet
        // deployed still gets a row.
        List<Map<String, Object>> microlisteners = getMicroListeners(app);
        for (Map<String, Object> ml : microlisteners) {
            // Both icons stay 000011 unless a matching Deployment is found in the status below.
            String sync = "000011";
            String health = "000011";
            String mlName = (String) ml.get("name");
            // When status.resources is absent, at returns a missing node and the loop runs zero
            // times.
            for (JsonNode res : app.at("/status/resources")) {
                // The match needs both the Deployment kind and the same name; if several entries
                // match, the last one wins.
                if ("Deployment".equals(res.get("kind").asText()) && Objects.equals(res.get("name").asText(), mlName)) {
                    // Synced maps to 000012 and any other sync state to 000011.
                    sync = Objects.equals(res.get("status").asText(), "Synced") ? "000012" : "000011";
                    // Healthy maps to 000012; any other state, or a missing health node, maps to
                    // 000011.
                    health = Objects.equals(res.at("/health/status").asText(), "Healthy") ? "000012" : "000011";
                }
            }

            // Both stay empty when the listener has no volume data of the expected shape.
            String claimName = "";
            String mountPath = "";
            Object volsObj = ml.get("extraVolumes");
            // Only the first extraVolumes entry is read, and only when it is a map; a claim is
            // taken only from a persistentVolumeClaim map holding a String claimName.
            if (volsObj instanceof List<?> vols && !vols.isEmpty() && vols.get(0) instanceof Map<?, ?> vol) {
                Object pvcObj = vol.get("persistentVolumeClaim");
                if (pvcObj instanceof Map<?, ?> pvc) {
                    Object claim = pvc.get("claimName");
                    if (claim instanceof String claimString) claimName = claimString;
                }
            }
            // The mount path is read from the first extraVolumeMounts entry, separately from the
            // volume, so the two columns are not paired by name.
            Object mountsObj = ml.get("extraVolumeMounts");
            if (mountsObj instanceof List<?> mounts && !mounts.isEmpty() && mounts.get(0) instanceof Map<?, ?> mount) {
                Object path = mount.get("mountPath");
                if (path instanceof String pathString) mountPath = pathString;
            }

            // Generate the Explore URL
            String panesJson = String.format(PANES_TEMPLATE, mlName, namespace);
            // Same log link as in GET.DEP, keyed by the listener name and the application's
            // namespace.
            String panesEncoded = URLEncoder.encode(panesJson, StandardCharsets.UTF_8);
            String grafanaLogUrl = String.format(LOG_URL_TEMPLATE, GRAFANA_URL, panesEncoded);

            // The restart button passes the namespace as object 2's P, so ROL.RES targets the
            // right namespace. The delete button leaves P empty, since DEL.ML uses only the K.
            writeDataRow(
                TelbetixDataRowBuilder.builder()
                    .cell(
                        "RESTART",
                        TelbetixDataCellBuilder.builder()
                            .obj(new TelbetixDataObj("J4", "BTN", "I(VO;COD_VER;000005)"))
                            .value("")
                            .icon("VO;COD_VER;000010")
                            .fun("F(FBK;KS_205_01;ROL.RES) 1(;;" + appName + ") 2(;" + namespace + ";" + mlName + ")")
                            .build()
                    )
                    .cell(
                        "DEL",
                        TelbetixDataCellBuilder.builder()
                            .obj(new TelbetixDataObj("J4", "BTN", "I(VO;COD_VER;000114)"))
                            .value("")
                            .icon("VO;COD_VER;000114")
                            .fun("F(FBK;KS_205_01;DEL.ML) 1(;;" + appName + ") 2(;;" + mlName + ")")
                            .build()
                    )
                    .cell(
                        "LOG",
                        TelbetixDataCellBuilder.builder()
                            .obj(new TelbetixDataObj("J4", "BTN", "I(VO;COD_VER;000040)"))
                            .value("")
                            .icon("VO;COD_VER;000040")
                            .fun(String.format("F(OPN;PATH;) 1(J1;URL;%s)", grafanaLogUrl))
                            .build()
                    )
                    .cell("ID", TelbetixDataCellBuilder.builder().objK((String) ml.get("id")).build())
                    .cell("NAME", TelbetixDataCellBuilder.builder().objK(mlName).build())
                    .cell("APP", TelbetixDataCellBuilder.builder().objK((String) ml.getOrDefault("app", "")).build())
                    .cell("VOL_CLM", TelbetixDataCellBuilder.builder().objK(claimName).build())
                    .cell("VOL_PATH", TelbetixDataCellBuilder.builder().objK(mountPath).build())
                    .cell("SYNC", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG", sync).shape("ICO").build())
                    .cell("HEALTH", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG", health).shape("ICO").build())
                    .build()
            );
        }

        // The message comes after the columns, which are written even when the list is empty.
        if (microlisteners.isEmpty()) {
            writeMessage(
                TelbetixMessageBuilder.builder()
                    .message("No microlisteners configured")
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .build()
            );
        }
    }

    /**
     * Appends a microlistener to the application's Helm values and PUTs the whole Application back
     * to Argo CD.
     */
    @ServiceMethod("ADD.ML")
    public void addMicroListener(Fun fun, ExecutionContext context) throws Exception {
        String appName = fun.getObj1().getK();

        // INPUT holds bracketed key-value pairs; keys not given read back as null.
        Map<String, String> inputParams = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        String mlName = inputParams.get("NAME");
        String mlId = inputParams.get("ID");
        String mlApp = inputParams.get("APP");
        String mlImage = inputParams.get("IMAGE");
        String mlImageTag = inputParams.get("TAG");
        String mlVolumeClaim = inputParams.get("VOLUMECLAIM");
        String mlVolumePath = inputParams.get("VOLUMEPATH");

        // Only the two known image names are accepted. Anything else throws before the application
        // is fetched, so nothing is changed.
        switch (mlImage) {
            case "mail-listener":
                mlImage = MAIL_LISTENER_IMAGE;
                break;
            case "kepware-listener":
                mlImage = KEPWARE_LISTENER_IMAGE;
                break;
            default:
                throw new IllegalArgumentException("Invalid docker image.");
        }

        // A missing or empty TAG is rejected before any remote call.
        if (mlImageTag == null || mlImageTag.isEmpty()) {
            throw new IllegalArgumentException("Image tag is required");
        }

        // Fetched only after the input checks pass.
        JsonNode app = getApplication(appName);

        String valuesYaml = app.at("/spec/source/helm/values").asText();
        // An empty values string starts a new empty mapping, so the kokos.events path can be
        // created below.
        JsonNode valuesNode = valuesYaml.isEmpty() ? yamlMapper.createObjectNode() : yamlMapper.readTree(valuesYaml);
        // Parses the same values text again into a separate list; that list later replaces the
        // node under kokos.events.
        List<Map<String, Object>> microlisteners = getMicroListeners(app);

        // Names must be unique: a listener that already has this name aborts the call before any
        // update.
        for (Map<String, Object> ml : microlisteners) {
            if (mlName.equals(ml.get("name"))) {
                throw new IllegalArgumentException("Microlistener with name '" + mlName + "' already exists.");
            }
        }

        // The HashMap copy makes the entry mutable for the volume keys added below. Map.of rejects
        // null values, so NAME, ID and APP must all be given. replicaCount is always 1.
        Map<String, Object> newMl = new HashMap<>(
            Map.of(
                "name",
                mlName,
                "id",
                mlId,
                "app",
                mlApp,
                "replicaCount",
                1,
                "image",
                Map.of("name", mlImage, "tag", mlImageTag)
            )
        );

        // Volumes are added only when both claim and path are non-empty; either one alone is
        // dropped without notice.
        if (mlVolumeClaim != null && !mlVolumeClaim.isEmpty() && mlVolumePath != null && !mlVolumePath.isEmpty()) {
            // The volume takes the listener's name, and the mount below uses the same name to
            // point at it.
            newMl.put(
                "extraVolumes",
                List.of(Map.of("name", mlName, "persistentVolumeClaim", Map.of("claimName", mlVolumeClaim)))
            );
            newMl.put("extraVolumeMounts", List.of(Map.of("mountPath", mlVolumePath, "name", mlName)));
        }

        // The new entry goes last, after all the existing ones.
        microlisteners.add(newMl);

        // The cast needs the values to be a YAML mapping at the top level.
        ObjectNode root = (ObjectNode) valuesNode;
        // with returns the existing child object, or creates and attaches an empty one when it is
        // missing.
        ObjectNode kokosNode = root.with("kokos");
        ObjectNode eventsNode = kokosNode.with("events");
        // Replaces the whole list; other keys in the values are left as parsed.
        eventsNode.set("microlisteners", mapper.valueToTree(microlisteners));

        // The values are written back from the tree, so the layout and any YAML comments of the
        // stored text are not kept.
        String newValuesYaml = yamlMapper.writeValueAsString(valuesNode);
        ((ObjectNode) app.at("/spec/source/helm")).put("values", newValuesYaml);

        // PUTs the Application as fetched, with only the values string changed.
        updateApplication(appName, app);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("Microlistener '" + mlName + "' adding process completed.")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build()
        );
    }

    /**
     * Removes a microlistener by name from the Helm values and PUTs the Application back.
     */
    @ServiceMethod("DEL.ML")
    public void removeMicroListener(Fun fun, ExecutionContext context) throws Exception {
        String appName = fun.getObj1().getK();
        // Object 2's K is the listener name, as set by the delete button of GET.ML.
        String mlName = fun.getObj2().getK();

        JsonNode app = getApplication(appName);
        String valuesYaml = app.at("/spec/source/helm/values").asText();
        // Same parsing as ADD.ML: empty values start as an empty mapping.
        JsonNode valuesNode = valuesYaml.isEmpty() ? yamlMapper.createObjectNode() : yamlMapper.readTree(valuesYaml);

        ObjectNode root = (ObjectNode) valuesNode;
        ObjectNode kokosNode = root.with("kokos");
        ObjectNode eventsNode = kokosNode.with("events");
        // The list is parsed separately from valuesNode; its edited form is set back below.
        List<Map<String, Object>> microlisteners = getMicroListeners(app);
        // remove the microlistener with the given name
        microlisteners.removeIf(m -> mlName.equals(m.get("name")));

        // Runs even if no entry matched, so an unknown name still rewrites the values and PUTs the
        // Application; with no list before, an empty one is created.
        eventsNode.set("microlisteners", mapper.valueToTree(microlisteners));

        String newValuesYaml = yamlMapper.writeValueAsString(valuesNode);
        ((ObjectNode) app.at("/spec/source/helm")).put("values", newValuesYaml);

        // The success message follows only if the PUT did not throw.
        updateApplication(appName, app);
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("Microlistener '" + mlName + "' removal process completed.")
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build()
        );
    }

    /**
     * Lists every application Argo CD returns, one row each.
     */
    @ServiceMethod("GET.APP")
    public void getApplications(Fun fun, ExecutionContext context) throws Exception {
        // Declare columns
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("SYNC").title("Sync").obj(new TelbetixDataObj("J4", "ICO", "")).visible(true).build()
        );
        writeDataColumn(
            TelbetixDataColumnBuilder.builder().name("HEALTH").title("Health").obj(new TelbetixDataObj("J4", "ICO", "")).visible(true).build()
        );
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("APP").title("Application").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("PROJECT").title("Project").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("REPO").title("Repository").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("TARGET").title("Target").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("CLUSTER").title("Cluster").visible(true).build());
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("NAMESPACE").title("Namespace").visible(true).build());

        // With no method set, the builder sends a GET.
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications"))
            .header("Authorization", "Bearer " + getAuthToken())
            .build();

        // Send request and write found applications
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-200 status skips all rows and throws after the columns were already written.
            if (resp.statusCode() == 200) {
                JsonNode root = mapper.readTree(resp.body());

                // Each entry of items is one Application object.
                for (JsonNode app : root.get("items")) {
                    String appName = app.get("metadata").get("name").asText();
                    // at yields a missing node for absent paths, and asText turns those into empty
                    // strings.
                    String project = app.at("/spec/project").asText();
                    String repo = app.at("/spec/source/repoURL").asText();
                    String target = app.at("/spec/destination/name").asText();
                    String cluster = app.at("/spec/destination/server").asText();
                    String namespace = app.at("/spec/destination/namespace").asText();
                    // Absent sync or health states read as Unknown, which map to 000011 below.
                    String sync = app.at("/status/sync/status").asText("Unknown");
                    String health = app.at("/status/health/status").asText("Unknown");

                    // Synced gives 000012, Healthy gives 000012, and any other value gives 000011.
                    String syncCode = Objects.equals(sync, "Synced") ? "000012" : "000011";
                    String healthCode = Objects.equals(health, "Healthy") ? "000012" : "000011";

                    writeDataRow(
                        TelbetixDataRowBuilder.builder()
                            .cell("SYNC", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG", syncCode).shape("ICO").build())
                            .cell("HEALTH", TelbetixDataCellBuilder.builder().obj("VO", "COD_AGG", healthCode).shape("ICO").build())
                            .cell("APP", TelbetixDataCellBuilder.builder().objK(appName).build())
                            .cell("PROJECT", TelbetixDataCellBuilder.builder().objK(project).build())
                            .cell("REPO", TelbetixDataCellBuilder.builder().objK(repo).build())
                            .cell("TARGET", TelbetixDataCellBuilder.builder().objK(target).build())
                            .cell("CLUSTER", TelbetixDataCellBuilder.builder().objK(cluster).build())
                            .cell("NAMESPACE", TelbetixDataCellBuilder.builder().objK(namespace).build())
                            .build()
                    );
                }
            } else {
                throw new Exception("Failed to get applications");
            }
        }
    }

    /**
     * Starts a sync of the application named by object 1 and returns without waiting for it to
     * finish.
     */
    @ServiceMethod("SYNC.APP")
    public void syncApplication(Fun fun, ExecutionContext context) throws Exception {
        // The name is path-encoded below, so spaces and slashes stay inside one path segment.
        String appName = fun.getObj1().getK();

        // Trigger sync
        String syncPayload =
            """
            {
               "prune": true,
               "dryRun": false,
               "strategy": {
                 "hook": {
                    "force": false
                 }
               }
             }
            """;

        // With prune set to true in the payload, resources that are no longer in the source are
        // deleted during the sync.
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName) + "/sync"))
            .header("Authorization", "Bearer " + getAuthToken())
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(syncPayload))
            .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status of 300 or above throws with the response body; every lower status counts
            // as success.
            if (resp.statusCode() >= 300) {
                throw new RuntimeException("Sync failed: " + resp.body());
            }
        }
        // Written only after the request succeeds.
        writeMessage(
            TelbetixMessageBuilder.builder()
                .message("Sync triggered for " + appName)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .mode(TelbetixMessage.TelbetixMessageMode.TN)
                .build()
        );
    }

    /**
     * The namespace of the deployment that object 2 names: its P, default when empty.
     */
    private static String deploymentNamespace(Fun fun) {
        // A blank P, whitespace included, maps to default. For example, P "" gives default and P
        // "prod" gives prod.
        return fun.getObj2().getP().isBlank() ? "default" : fun.getObj2().getP();
    }

    private static String encodePathSegment(String segment) {
        // URLEncoder uses form encoding and turns spaces into plus signs, which a path does not
        // read as spaces. For example, "my app" becomes my+app and then my%20app. A slash becomes
        // %2F, so the name stays one segment.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns the full Application object as a tree; any status other than 200 throws with the
     * response body.
     */
    private static JsonNode getApplication(String appName) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName)))
            .header("Authorization", "Bearer " + getAuthToken())
            .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                throw new Exception("Failed to fetch app: " + appName + ". " + resp.body());
            }
            return mapper.readTree(resp.body());
        }
    }

    /**
     * Sends the whole Application back with PUT; any status of 300 or above throws with the
     * response body.
     */
    private static void updateApplication(String appName, JsonNode app) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/applications/" + encodePathSegment(appName)))
            .header("Authorization", "Bearer " + getAuthToken())
            .header("Content-Type", "application/json")
            .PUT(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(app)))
            .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 300) {
                throw new Exception("Failed to update app: " + resp.body());
            }
        }
    }

    private List<Map<String, Object>> getMicroListeners(JsonNode app) throws Exception {
        // Extract the current Helm values from the app manifest
        String valuesYaml = app.at("/spec/source/helm/values").asText();
        // Empty values give an empty object, so the lookup below finds nothing.
        JsonNode valuesNode = valuesYaml.isEmpty() ? mapper.createObjectNode() : yamlMapper.readTree(valuesYaml);

        // A missing kokos or events key yields a missing node, and has returns false on it.
        JsonNode valuesEvents = valuesNode.at("/kokos/events");
        List<Map<String, Object>> microlisteners = new ArrayList<>();

        // With no list present, the empty ArrayList is returned, so callers can always add to or
        // remove from the result.
        if (valuesEvents.has("microlisteners")) {
            // Raw List.class conversion: each YAML mapping entry becomes a Map with String keys.
            microlisteners = mapper.convertValue(valuesEvents.get("microlisteners"), List.class);
        }
        return microlisteners;
    }

    /**
     * Logs in with the configured credentials and returns the session token. Nothing is cached, so
     * every request in this class makes its own login call first.
     */
    public static String getAuthToken() throws Exception {
        // Build the JSON body with proper escaping of the credentials
        String body = mapper.writeValueAsString(
            mapper.createObjectNode()
                .put("username", String.valueOf(ARGOCD_USERNAME))
                .put("password", String.valueOf(ARGOCD_PASSWORD))
        );

        // No Authorization header here, since this call is what obtains the token.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ARGOCD_SERVER + "/api/v1/session"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build();

        try (HttpClient client = HttpClient.newHttpClient()) {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // A failed login throws with the status and body, which aborts the caller before its
            // own request is sent.
            if (response.statusCode() != 200) {
                throw new Exception("Login to ArgoCD failed: " + response.statusCode() + " - " + response.body());
            }

            // Parse the JSON response to extract the token
            JsonNode root = mapper.readTree(response.body());
            // The token field of the session response becomes the bearer value that callers put in
            // their Authorization header.
            return root.get("token").asText();
        }
    }
}
