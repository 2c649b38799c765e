// Stand-in for the RPG interpreter's program: it reads the declarations of a free-form RPGLE
// source to know the program's parameters, and runs no RPG statement.
package com.telbetix.rpgparser.interpreter;

import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RPG program known by its declarations: data structures ({@code dcl-ds NAME; subfields;
 * end-ds;}) and the entry parameter list ({@code dcl-pi *n; NAME TYPE; end-pi;}), where a type is
 * {@code char(n)}, {@code varchar(n)}, {@code ind}, {@code int(n)}, {@code packed(n:d)},
 * {@code zoned(n:d)} or {@code likeds(DS)}, with {@code dim(n)} for an array. Of the rest it keeps
 * the copy directives ({@code /copy FILE,MEMBER} or {@code /include}) and the procedures
 * ({@code dcl-proc NAME; ... end-proc;}) in its compilation unit, and skips every other statement.
 * Called, it gives back its parameters as they were passed, completed with blanks.
 */
public class RpgProgram implements Program {

    public static final Companion Companion = new Companion();

    private static final Pattern SIZED = Pattern.compile("(char|varchar|int|packed|zoned|likeds|dim)\\(([^)]*)\\)");

    private final String name;
    private final LinkedHashMap<String, Type> parameters = new LinkedHashMap<>();
    private CompilationUnit cu;

    private RpgProgram(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LinkedHashMap<String, Type> getParameters() {
        return parameters;
    }

    public CompilationUnit getCu() {
        return cu;
    }

    /**
     * The parameters at their blank values, overwritten by those given.
     */
    public LinkedHashMap<String, Value> completeParams(Map<String, Value> given) {
        LinkedHashMap<String, Value> params = new LinkedHashMap<>();
        parameters.forEach((param, type) -> params.put(param, given.containsKey(param) ? given.get(param) : type.blank()));
        return params;
    }

    @Override
    public LinkedHashMap<String, Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> params) {
        return completeParams(params);
    }

    public static final class Companion {

        private Companion() {
        }

        public RpgProgram fromInputStream(InputStream inputStream, String name, SourceProgram sourceProgram) throws IOException {
            RpgProgram program = new RpgProgram(name);
            Map<String, DataStructureType> structures = new HashMap<>();
            DataStructureType structure = null;
            boolean inParameters = false;
            LinkedHashMap<String, List<String>> copies = new LinkedHashMap<>();
            Map<String, RpgFunction> functions = new HashMap<>();
            String procedure = null;
            LinkedHashMap<String, List<String>> procedureCopies = null;
            // A directive ends with its line rather than with a semicolon.
            String source = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)//.*$", "").replaceAll("(?m)^\\s*\\*\\*.*$", "")
                    .replaceAll("(?im)^\\s*(/(copy|include)\\s+\\S+).*$", "$1;");
            for (String statement : source.split(";")) {
                String[] words = statement.trim().split("\\s+", 2);
                String keyword = words[0].toLowerCase(Locale.ROOT);
                String rest = words.length > 1 ? words[1].trim() : "";
                if (procedure != null && !List.of("/copy", "/include", "end-proc").contains(keyword)) {
                    continue;
                }
                switch (keyword) {
                    case "" -> {
                    }
                    case "/copy", "/include" -> {
                        String member = rest.substring(rest.lastIndexOf(',') + 1);
                        copies.computeIfAbsent(member, m -> new ArrayList<>()).add(statement.trim());
                        if (procedure != null) {
                            procedureCopies.computeIfAbsent(member, m -> new ArrayList<>()).add(statement.trim());
                        }
                    }
                    case "dcl-proc" -> {
                        procedure = rest.split("\\s+")[0];
                        procedureCopies = new LinkedHashMap<>();
                    }
                    case "end-proc" -> {
                        functions.put(procedure, new RpgFunction(new CompilationUnit(procedureCopies, Map.of())));
                        procedure = null;
                    }
                    case "dcl-ds" -> {
                        structure = new DataStructureType();
                        structures.put(rest.split("\\s+")[0], structure);
                    }
                    case "end-ds" -> structure = null;
                    case "dcl-pi" -> inParameters = true;
                    case "end-pi" -> inParameters = false;
                    case "dcl-s" -> {
                    }
                    default -> {
                        if (structure != null) {
                            structure.addField(words[0], type(rest, structures));
                        } else if (inParameters) {
                            program.parameters.put(words[0], type(rest, structures));
                        }
                    }
                }
            }
            program.cu = new CompilationUnit(copies, functions);
            return program;
        }

        private static Type type(String declaration, Map<String, DataStructureType> structures) {
            String text = declaration.toLowerCase(Locale.ROOT);
            Type type = text.startsWith("ind") ? new BooleanType() : null;
            int dim = 0;
            Matcher matcher = SIZED.matcher(declaration);
            while (matcher.find()) {
                String[] size = matcher.group(2).split(":");
                switch (matcher.group(1).toLowerCase(Locale.ROOT)) {
                    case "char" -> type = new StringType(Integer.parseInt(size[0].trim()), false);
                    case "varchar" -> type = new StringType(Integer.parseInt(size[0].trim()), true);
                    case "int" -> type = new NumberType(Integer.parseInt(size[0].trim()), 0, true);
                    case "packed", "zoned" -> type = new NumberType(Integer.parseInt(size[0].trim()),
                            size.length > 1 ? Integer.parseInt(size[1].trim()) : 0, false);
                    case "likeds" -> type = structures.get(size[0].trim());
                    default -> dim = Integer.parseInt(size[0].trim());
                }
            }
            if (type == null) {
                throw new IllegalArgumentException("Declaration not understood: " + declaration);
            }
            return dim > 0 ? new ArrayType(type, dim) : type;
        }
    }
}
