/*
 * Expands an I-prefixed INC.MBR statement by reading a member file and queuing its lines on the
 * context. The Mem attribute names the file, which is searched for under SCP_SCH as "<Mem>.sch"
 * across the execution app's libraries. The file's lines are queued unchanged.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SchIncInterpreter extends SchStatementInterpreter {

    public SchIncInterpreter() {
        handledPrefixes.add(Prefix.I);
        handledCommands.add(Command.INC);
        handledSuffixes.add(Suffix.MBR);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        // Only the MBR suffix is handled. Any other suffix leaves the context untouched.
        Suffix suffix = getSuffix(line);
        switch (suffix) {
            case MBR -> context.addNewLines(
                    loadSchLines(line, context.getExecutionApp())
            );
        }
    }

    private List<String> loadSchLines(String line, App env) throws Exception {
        // Skips "::I.INC.MBR". Attributes are split on the space after each ")", keys are
        // lowercased, and only Mem is used.
        String attributes = line.substring(11);
        String[] tmp = attributes.split("(?<=\\)) ");
        String mem = "";

        for (String att:tmp) {
            att = att.trim();
            String key = att.substring(0,att.indexOf("(")).toLowerCase().trim();
            // For "Mem(ABC)" the key is "mem" and the value is substring(4, 7), which is "ABC".
            // The value ends at the first ")" in the attribute.
            String value = att.substring(key.length() + 1,att.indexOf(")")).trim();

            switch(key) {
                case "mem" -> mem = value;
            }
        }
        Path schPath = SourceManager.findFilePath(env.getLibraries(), Paths.get("SCP_SCH", mem + ".sch"));

        List<String> sch = new ArrayList<>();

        // When no library holds the file, the empty list is returned, so the include adds nothing
        // and raises no error.
        if(schPath != null) {
            sch = Files.readAllLines(schPath);
        }

        return sch;
    }
}
