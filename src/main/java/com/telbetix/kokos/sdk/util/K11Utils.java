package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The K11 side of a loa38 script, SCP_SET/LOA38_&lt;section&gt;.set in the app libraries: its line
 * {@code ::K11 Id(<section id>) Url(<endpoint>)} and the requests sent to that endpoint.
 */
public class K11Utils {

    private static final String K11_STMT = "::K11";

    /**
     * The section code of a fun: the code of its first object.
     */
    public static String getLoad38Code(Fun fun) {
        return fun.getObj1().getK();
    }

    /**
     * The configuration id of a fun: the code of its second object.
     */
    public static String getLoad38ConfigId(Fun fun) {
        return fun.getObj2().getK();
    }

    /**
     * The loa38 script of the section in the first library that holds it; when none does, or the
     * name leaves SCP_SET, the relative path SCP_SET/LOA38_&lt;section&gt;.set.
     */
    public static File getLoa38Script(String sectionCode, ExecutionContext context) {
        Path folder = Paths.get("SCP_SET");
        Path script = folder.resolve("LOA38_" + sectionCode + ".set").normalize();
        Path found = script.startsWith(folder) ? SourceManager.findFilePath(context.getApp().getLibraries(), script) : null;
        return found != null ? found.toFile() : folder.resolve("LOA38_" + sectionCode + ".set").toFile();
    }

    /**
     * The configuration of the script's first ::K11 line.
     */
    public static K11Config getK11ConfigFromScript(File script) throws Exception {
        for (String line : Files.readAllLines(script.toPath())) {
            if (line.trim().startsWith(K11_STMT + " ")) {
                Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(line.trim().substring(K11_STMT.length()));
                return new K11Config(attributes.get("Id"), attributes.get("Url"));
            }
        }
        throw new Exception("No " + K11_STMT + " line in " + script.getName());
    }

    /**
     * Posts the request as JSON to the configuration's endpoint.
     */
    public static HttpResponse<byte[]> sendK11Request(K11Config config, K11PayloadRequest request) throws Exception {
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(config.getUrl()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(ObjectMapperWrapper.getWriter().writeValueAsBytes(request)))
                .build();
        return HttpClient.newHttpClient().send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
    }
}
