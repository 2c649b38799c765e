/*
 * Serves development views of MB members: LET returns the text of a member's source file, and
 * EDT.LNK returns a node linking to the folder that holds it. Both map obj1's P folder to a file
 * extension and refuse unsupported folders. They also refuse names that normalize outside the
 * folder, then look the file up in the app's libraries, with a .yaml fallback for ENTITIES. Links
 * start from the URL of the default_development_environment data source, a lookup KS_191_05B
 * shares.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.util.ExtensionDictionary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;

@DocsService(name = "KS_191_05", description = "MB entity development")
public class KS_191_05 extends KokosService {

    /**
     * Key of the web-service data source whose URL is the base of every development link built
     * here and in KS_191_05B.
     */
    public static final String DATASOURCE_ID = "default_development_environment";
    /**
     * INPUT key that, set to yes in any letter case, makes EDT.LNK link the folder one level above
     * the member's folder.
     */
    private static final String ROOT_PARMS = "ROOT";

    @ServiceMethod("LET")
    @DocsServiceMethod(
            component = "CDE",
            function = "LET",
            description = "Return the content of MB instance",
            obj1 = @DocsServiceParam(param = "MB;[P1];[K1]")
    )
    public void readSourceFileContent(Fun fun, ExecutionContext context) throws Exception {
        // A null extension means the folder has no known source type, so the member is refused
        // before any path is built.
        String ext = ExtensionDictionary.getExtensionByFolder(fun.getObj1().getP());
        if (ext == null){
            throw new Exception("MB;" + fun.getObj1().getP() + ";" + fun.getObj1().getK() +" not supported!");
        }
        Path filePath = Paths.get(fun.getObj1().getP(),fun.getObj1().getK() + ext);
        // A K such as "../x" that would climb out of P is reported as not found, the same way as a
        // missing file.
        if (!isInsideFolder(filePath, fun.getObj1().getP())) {
            throw new Exception("File " + filePath + " not found");
        }
        Path path = SourceManager.findFilePath(context.getApp().getLibraries(), filePath);
        // Only ENTITIES gets a second lookup with .yaml when the folder's own extension finds no
        // file. For other folders the not-found exception below applies.
        if(fun.getObj1().getP().equals("ENTITIES") && path == null){
            filePath = Paths.get(fun.getObj1().getP(),fun.getObj1().getK() + ".yaml");
            path = SourceManager.findFilePath(context.getApp().getLibraries(), filePath);
        }
        if(path != null){
            StringBuilder content = new StringBuilder();
            // Every line, the last one included, gets a trailing newline, so a non-empty file
            // yields a value ending in "\n".
            Files.readAllLines(path).forEach(line -> content.append(line).append("\n"));
            writeDataNode(TelbetixDataNodeBuilder.builder().value(content.toString()).build(), false);
        } else {
            throw new Exception("File " + filePath + " not found");
        }
    }

    @ServiceMethod("EDT.LNK")
    @DocsServiceMethod(
            component = "TRE",
            function = "EDT.LNK",
            description = "Return the link of development environment of MB instance",
            obj1 = @DocsServiceParam(param = "MB;[P1];[K1]"),
            input = @DocsServiceParam(param = ROOT_PARMS+"(Yes)", optional = true, description = "Return the root folder instead specified member folder")
    )
    public void sourceFileLink(Fun fun, ExecutionContext context) throws Exception {
        // Case-insensitive keys let root(yes) and ROOT(YES) both select the higher folder.
        TreeMap<String, String> args = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        args.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
        String ext = ExtensionDictionary.getExtensionByFolder(fun.getObj1().getP());
        if (ext == null){
            throw new Exception("MB;" + fun.getObj1().getP() + ";" + fun.getObj1().getK() +" not supported!");
        }
        Path filePath = Paths.get(fun.getObj1().getP(),fun.getObj1().getK() + ext);
        if (!isInsideFolder(filePath, fun.getObj1().getP())) {
            throw new Exception("File " + filePath + " not found");
        }
        // This is the same .yaml fallback as in LET, but the lookup result is thrown away and the
        // search is repeated below with the chosen path.
        if(fun.getObj1().getP().equals("ENTITIES") && SourceManager.findFilePath(context.getApp().getLibraries(), filePath) == null){
            filePath = Paths.get(fun.getObj1().getP(),fun.getObj1().getK() + ".yaml");
        }
        // ROOT(yes) links the grandparent of the file, otherwise the file's own folder. A file
        // found in no library gives no path, reported as not found below.
        Path found = SourceManager.findFilePath(context.getApp().getLibraries(), filePath);
        // For a file found at lib/ENTITIES/ORDER.yaml, the link folder is lib/ENTITIES, or lib
        // with ROOT(yes).
        Path path = found == null ? null : args.containsKey(ROOT_PARMS) && args.get(ROOT_PARMS).equalsIgnoreCase("yes") ? found.getParent().getParent() : found.getParent();
        // The base URL is fetched before the null check, so a badly defined data source throws its
        // own exception even when the file does not exist.
        String url = developmentEnvironmentUrl(context) + "?folder=" + path;
        if(path != null){
            writeDataNode(TelbetixDataNodeBuilder.builder().obj("J1", "URL", url).value("OPEN DEVELOPMENT ENVIRONMENT").build(), false);
        } else {
            throw new Exception("File " + filePath + " not found");
        }


    }

    /**
     * The URL of the development environment data source, also used by KS_191_05B.
     */
    static String developmentEnvironmentUrl(ExecutionContext context) throws Exception {
        // A missing entry is replaced by a new WebServiceDataSource so the chain has an object to
        // call. A null URL from either case then raises the exception below.
        String baseUrl = context.getApp().getDataSources().getOrDefault(DATASOURCE_ID, new WebServiceDataSource()).asWebServiceDataSource().getUrl();
        if(baseUrl == null){
            throw new Exception("Datasource " + DATASOURCE_ID + " not defined correctly");
        }
        return baseUrl;
    }

    /**
     * True only for a path strictly below the folder after normalization. For ENTITIES,
     * ENTITIES/A.yaml passes, while ENTITIES/../A.yaml and ENTITIES itself fail.
     */
    private static boolean isInsideFolder(Path filePath, String folder) {
        Path base = Paths.get(folder).normalize();
        Path normalized = filePath.normalize();
        return normalized.startsWith(base) && !normalized.equals(base);
    }
}
