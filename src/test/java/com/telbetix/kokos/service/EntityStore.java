/*
 * Answers entity slice funs from the static ROWS map. Each method picks the codes a fun asks for,
 * either by its object 1 code, by the IDS list in INPUT or as all held codes, changing ROWS first
 * for insert, update and delete. It then hands the codes to write, which records the fun in FUNS
 * and emits one data row per held code. ROWS and FUNS are static and shared by every instance, so
 * they keep rows and funs from earlier calls until cleared.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service of this program that serves entity slices from the rows it holds by code, answering
 * the funs of a service slice; it keeps every fun received.
 */
public class EntityStore extends KokosService {

    /**
     * Maps each code to its attribute values. LinkedHashMap keeps insertion order, so FND.ALL
     * answers rows in the order they were put.
     */
    static final Map<String, Map<String, String>> ROWS = new LinkedHashMap<>();
    static final List<Fun> FUNS = new ArrayList<>();

    @ServiceMethod("FND.BID")
    public void findById(Fun fun, ExecutionContext context) throws Exception {
        write(fun, List.of(fun.getObj1().getK()));
    }

    @ServiceMethod("FND.MNY")
    public void findMany(Fun fun, ExecutionContext context) throws Exception {
        // IDS(A1;B2) gives the codes A1 and B2, and write skips any code not held in ROWS.
        write(fun, List.of(RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "IDS").split(";")));
    }

    @ServiceMethod("FND.ALL")
    public void findAll(Fun fun, ExecutionContext context) throws Exception {
        write(fun, List.copyOf(ROWS.keySet()));
    }

    @ServiceMethod("INS.NEW")
    public void insert(Fun fun, ExecutionContext context) throws Exception {
        ROWS.put(fun.getObj1().getK(), oavs(fun));
        write(fun, List.of(fun.getObj1().getK()));
    }

    @ServiceMethod("UPD.BID")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        // The code must already be held. For an unknown code, get returns null and putAll throws a
        // NullPointerException.
        ROWS.get(fun.getObj1().getK()).putAll(oavs(fun));
        write(fun, List.of());
    }

    @ServiceMethod("DEL.BID")
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        ROWS.remove(fun.getObj1().getK());
        write(fun, List.of());
    }

    private static Map<String, String> oavs(Fun fun) {
        // Parses the OAV part of INPUT into an attribute-to-value map, used both to insert a new
        // row and to merge into an existing one.
        return RegexManager.parseKeyValueBetweenBrackets(RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), "OAV"));
    }

    /**
     * Keeps the fun and answers the held rows of the codes, with the attributes that P names.
     */
    private void write(Fun fun, List<String> codes) throws Exception {
        FUNS.add(fun);
        // P must be JSON whose ENTITY_OAV_CODES lists attribute names separated by semicolons.
        // That list fixes which cells each row gets and in what order.
        String[] oavs = ObjectMapperWrapper.getMapper().readTree(fun.getP()).path("ENTITY_OAV_CODES").asText().split(";");
        for (String code : codes) {
            Map<String, String> row = ROWS.get(code);
            // A code with no held row produces no output row; the fun is still recorded.
            if (row != null) {
                TelbetixDataRowBuilder builder = TelbetixDataRowBuilder.builder();
                for (String oav : oavs) {
                    // An attribute the row lacks gives a null objK for that cell.
                    builder.cell(oav, TelbetixDataCellBuilder.builder().objK(row.get(oav)).build());
                }
                writeDataRow(builder.build());
            }
        }
    }
}
