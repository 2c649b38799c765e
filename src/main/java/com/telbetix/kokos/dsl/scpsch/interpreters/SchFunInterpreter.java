/*
 * Fills the fun of the component currently being built from a D-prefixed FUN statement, choosing
 * the handling by the three-letter suffix. STD stores the text after the header as it is. UCF
 * wraps the text together with the component's first option map and the schema title. OAV does not
 * touch the component: it builds an equivalent STD line and queues it on the context through
 * addNewLines. Any other suffix raises an exception.
 */
package com.telbetix.kokos.dsl.scpsch.interpreters;

import com.telbetix.kokos.dsl.scpsch.model.InterpretationContext;
import com.telbetix.kokos.dsl.scpsch.model.SchStatementInterpreter;
import com.telbetix.kokos.sdk.model.data.SchSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SchFunInterpreter extends SchStatementInterpreter {
    private final String STATEMENT = "::D.FUN.";

    public SchFunInterpreter() {
        handledPrefixes.add(Prefix.D);
        handledCommands.add(Command.FUN);
    }

    @Override
    public void interpret(String line, InterpretationContext context) throws Exception {
        Suffix suffix = getSuffix(line);
        switch (suffix) {
            case STD -> handleStdSuffix(line, context);
            case OAV -> handleOavSuffix(line, context);
            case UCF -> handleUcfSuffix(line, context);
            default -> throw new Exception("Unrecognized suffix for ::D.FUN command");
        }
    }

    // Skips the statement, the three-letter suffix and the following space
    private String extractFun(String line) {
        // For "::D.FUN.STD F(X;Y;Z)" the start is 0 + 8 + 4 = 12, so the result is "F(X;Y;Z)".
        // Text before the statement header is skipped as well.
        return line.substring(
                line.indexOf(STATEMENT) + STATEMENT.length() + 4
        );
    }

    private void handleUcfSuffix(String line, InterpretationContext context) {
        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        String ucfFun = extractFun(line);
        // Takes the first option map stored for the component's own type. Each entry becomes
        // "key(value)", and the entries are joined by single spaces.
        Map<String, String> options = sections.get(sectionName).getComponents().get(subId).getOptions().get(sections.get(sectionName).getComponents().get(subId).getType()).getFirst();
        String keyValueOptions = options.entrySet()
                .stream()
                .map(entry -> entry.getKey() + "(" + entry.getValue() + ")")
                .collect(Collectors.joining(" "));
        // Pulls out the text between "MB;" and the next ";". For "F(EXD;*SCO;) 2(MB;SCP_SCH;X)"
        // this gives "SCP_SCH". If there is no such match, replaceAll returns the whole fun
        // unchanged.
        String uirFMb = ucfFun.replaceAll(".*MB;([^;]+);.*", "$1");
        String fun =  String.format("F(EXD;LOSUIR_SE;UIC.UCF) INPUT(%s UirFun(%s) UirFMb(%s) UirNMb(%s) )", keyValueOptions, ucfFun, uirFMb, context.getTelbetixSch().getTitle());

        sections.get(sectionName)
                .getComponents()
                .get(subId)
                .setFun(fun);

    }


    private void handleOavSuffix(String line, InterpretationContext context) {
        List<String> expandedLines = new ArrayList<>();


        // All five attributes must be present, in this exact order, separated only by whitespace.
        // Each needs a non-empty quoted value. Otherwise find fails and the line is rejected.
        String pattern = "OAVCom=\"([^\"]+)\"\\s+OAVTip=\"([^\"]+)\"\\s+OAVPar=\"([^\"]+)\"\\s+OAVCod=\"([^\"]+)\"\\s+OAVInp=\"([^\"]+)\"";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(line);

        if (matcher.find()) {
            String oavCom = matcher.group(1);
            String oavTip = matcher.group(2);
            String oavPar = matcher.group(3);
            String oavCod = matcher.group(4);
            String oavInp = matcher.group(5);

            // For OAVCom="C" OAVTip="T" OAVPar="P" OAVCod="K" OAVInp="I" the result is
            // "::D.FUN.STD F(C;B£SER_09;GET.OAV) 1(T;P;) P(OAV(K)) INPUT(I)".
            String stdLine = String.format("::D.FUN.STD F(%s;B£SER_09;GET.OAV) 1(%s;%s;) P(OAV(%s)) INPUT(%s)", oavCom, oavTip, oavPar, oavCod, oavInp);
            expandedLines.add(stdLine);

            context.addNewLines(expandedLines);
        } else {
            throw new IllegalArgumentException("The macro line is not in the expected format: " + line);
        }
    }




    private void handleStdSuffix(String line, InterpretationContext context) {
        Map<String, SchSection> sections = context.getSectionsMap();
        String sectionName = context.getCurrentSectionName();
        int subId = context.getCurrentSubId();

        String fun = extractFun(line);

        sections.get(sectionName)
                .getComponents()
                .get(subId)
                .setFun(fun);
    }
}
