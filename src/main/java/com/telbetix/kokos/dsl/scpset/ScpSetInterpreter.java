package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.config.KokosScpConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Builds the prototype data of a script, SCP_SET/&lt;K of the fun's first object&gt;.set in the app
 * libraries, as the fun's component shows it. EXB gives a table of its
 * {@code ::D.COL Cod(<name>) Txt(<title>)} columns and {@code ::D.ROW <name>(<value>) ..} rows, TRE
 * a tree of its {@code ::D.OGG T(..) P(..) K(..) D(<text>) E(<fun>)} nodes; any other component
 * gives null. Other lines, such as the ::FUN lines KS_191_04 runs, are skipped.
 */
public class ScpSetInterpreter {

    private static final String COLUMN_STMT = "::D.COL";
    private static final String ROW_STMT = "::D.ROW";
    private static final String NODE_STMT = "::D.OGG";

    public static TelbetixDataStructure buildTelbetixDataStructure(Fun fun, ExecutionContext context) throws Exception {
        String scriptName = fun.getObj1().getK();
        Path folder = Paths.get(KokosScpConfiguration.SCP_SET_SOURCE_PATH);
        // Normalizing and then checking the prefix keeps the path inside SCP_SET.
        Path script = folder.resolve(scriptName + ".set").normalize();
        Path filePath = script.startsWith(folder) ? SourceManager.findFilePath(context.getApp().getLibraries(), script) : null;
        if (filePath == null) {
            throw new Exception("Script " + scriptName + " not found");
        }
        List<String> lines = Files.readAllLines(filePath).stream().map(String::trim).toList();

        switch (fun.getComponent()) {
            case "EXB" -> {
                TelbetixDataTable table = new TelbetixDataTable();
                for (String line : lines) {
                    if (line.startsWith(COLUMN_STMT + " ")) {
                        Map<String, String> attributes = attributes(line, COLUMN_STMT);
                        table.getColumns().add(TelbetixDataColumnBuilder.builder()
                                .name(attributes.get("Cod")).title(attributes.get("Txt")).build());
                    } else if (line.startsWith(ROW_STMT + " ")) {
                        TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
                        attributes(line, ROW_STMT).forEach((name, value) -> row.cell(name, TelbetixDataCellBuilder.builder().objK(value).build()));
                        table.getRows().add(row.build());
                    }
                }
                return table;
            }
            case "TRE" -> {
                TelbetixDataTree tree = new TelbetixDataTree();
                for (String line : lines) {
                    if (line.startsWith(NODE_STMT + " ")) {
                        Map<String, String> attributes = attributes(line, NODE_STMT);
                        tree.getChildren().add(TelbetixDataNodeBuilder.builder()
                                .obj(attributes.getOrDefault("T", ""), attributes.getOrDefault("P", ""), attributes.getOrDefault("K", ""))
                                .value(attributes.get("D")).fun(attributes.get("E")).build());
                    }
                }
                return tree;
            }
            default -> {
                return null;
            }
        }
    }

    private static Map<String, String> attributes(String line, String statement) {
        return RegexManager.parseKeyValueBetweenBrackets(line.substring(statement.length()));
    }
}
