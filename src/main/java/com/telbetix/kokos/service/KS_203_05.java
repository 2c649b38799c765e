/*
 * Lets each user save, list and delete named setups for a structure and context. The structure and
 * context are read from the Str and Con keys of the P parameter, and setups are kept per user and
 * app. LIS.SET writes a three-entry menu and then loads the matching saved setups into a
 * TelbetixSetup. The menu's save-as entry opens a dialog, where *INIT with AziExe "01" draws a
 * user/name form and *UPDATE with AziExe "01" checks it and stores the CurrentSetup passed in P.
 * EDT.SET shows the saved setups as a grid, and each row's delete icon calls DEL.SET with that
 * row's Str, Con and Name.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.dao.ComponentSetupDao;
import com.telbetix.kokos.model.ComponentSetupDto;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixActionBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.UpdatePayloadUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KS_203_05 extends KokosService {
    /**
     * Keys read from the key([value]) pairs in the P parameter; DEL.SET's P is built with the same
     * keys, so changing them changes both ends.
     */
    private static final String STRUCTURE = "Str";
    private static final String CONTEXT = "Con";
    private static final String NAME = "Name";

    /**
     * Grid column names; each value is used both when a column is declared and when a row cell is
     * filled, so the two must stay identical.
     */
    private enum Columns {
        OP("OP"),
        STRUCTURE("STR"),
        CONTEXT("CON"),
        NAME("NAME"),
        USER("USER");

        private final String value;

        Columns(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private List<TelbetixDataNode> getButtons(Fun fun) {
        List<TelbetixDataNode> buttons = new LinkedList<>();

        // Placeholder entry with empty object, icon and fun; unlike the other two it is not forced
        // to be a leaf.
        TelbetixDataNode init = new TelbetixDataNode();
        init.setValue("-");
        init.setObj(new TelbetixDataObj("", "", ""));
        init.setIcon("");
        init.setFun("");
        init.setForcedLeaf(false);

        TelbetixDataNode edit = new TelbetixDataNode();
        edit.setValue("Gestione");
        edit.setObj(new TelbetixDataObj("J1", "MNU", "GES"));
        edit.setIcon("J1;KEY;*F17");
        edit.setFun(Fun.builder()
            .withComponent("EXD")
            .withService("*SCO")
            .withObj2(FunObject.builder().type("MB").parameter("SCP_SCH").code("KS_203_05"))
            .withObj4(FunObject.builder().type("").parameter("").code("EDIT"))
            .withINPUT(fun.getP() + " CurrentSetup([*CurrentSetup])")
            .toString());
        edit.setForcedLeaf(true);

        TelbetixDataNode save = new TelbetixDataNode();
        save.setValue("Salva con nome...");
        save.setObj(new TelbetixDataObj("J1", "MNU", "GES"));
        save.setIcon("VO;COD_VER;000020");
        save.setFun(Fun.builder()
            .withComponent("EXD")
            .withService("*SCO")
            .withObj2(FunObject.builder().type("MB").parameter("SCP_SCH").code("KS_203_05"))
            .withObj4(FunObject.builder().type("").parameter("").code("SAVE"))
            .withINPUT(fun.getP() + " CurrentSetup([*CurrentSetup])")
            .withG("NFIR")
            .toString());
        save.setForcedLeaf(true);

        buttons.add(init);
        buttons.add(edit);
        buttons.add(save);

        return buttons;
    }

    /**
     * USER column used by both the create form and its error redraw, so the input panel and the
     * validation panel share one definition.
     */
    private TelbetixDataColumn buildUserColumn() {
        return TelbetixDataColumnBuilder.builder()
            .obj(new TelbetixDataObj("CN", "COL", ""))
            .name(Columns.USER.getValue())
            .title("Utente")
            .visible(true)
            .build();
    }

    private TelbetixDataColumn buildNameColumn() {
        return TelbetixDataColumnBuilder.builder()
            .obj(new TelbetixDataObj("", "", ""))
            .name(Columns.NAME.getValue())
            .title("Nome")
            .visible(true)
            .build();
    }

    /**
     * Maps a structure to the component code its setups are stored under; for example "GRA_SCH"
     * gives "EXD", and any unlisted structure gives null. The argument must be non-null, because a
     * switch on a null String throws NullPointerException.
     */
    private String getComponentFromStructure(String structure) {
        switch (structure) {
            case ("GRA_MAT"):
                return "EXB";
            case ("GRA_SCH"):
                return "EXD";
            default:
                return null;
        }
    }

    /**
     * Buttons are written before the setup data. The setups are filtered by Str and Con from P and
     * by the logged-in user and app.
     */
    @ServiceMethod("LIS.SET")
    public void list(Fun fun, ExecutionContext context) throws Exception {
        writeButtons(getButtons(fun));

        ComponentSetupDao dao = new ComponentSetupDao();
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();

        List<ComponentSetupDto> dtos = dao.list(str, con, user, app);

        TelbetixSetup setup = new TelbetixSetup();
        // Each saved setup is passed to the same component code derived from str. The loop body
        // runs only when setups exist, so with none an empty TelbetixSetup is written and the
        // structure mapping is never called.
        for (ComponentSetupDto dto : dtos) {
            setup.setComponentSetup(getComponentFromStructure(str), dto.getSetup());
        }
        writeSetup(setup);
    }

    /**
     * Declares every column first and then writes one row per saved setup. The columns are the
     * fixed OP, STR, CON and NAME columns plus one column per setup key.
     */
    @ServiceMethod("EDT.SET")
    public void edit(Fun fun, ExecutionContext context) throws Exception {
        ComponentSetupDao dao = new ComponentSetupDao();
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();

        List<ComponentSetupDto> dtos = dao.list(str, con, user, app);

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .obj(new TelbetixDataObj("VO", "COD_VER", ""))
            .name(Columns.OP.getValue())
            .title("Op.")
            .visible(true)
            .build());

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .obj(new TelbetixDataObj("", "", ""))
            .name(Columns.STRUCTURE.getValue())
            .title("Structure")
            .visible(true)
            .build());

        writeDataColumn(TelbetixDataColumnBuilder.builder()
            .obj(new TelbetixDataObj("", "", ""))
            .name(Columns.CONTEXT.getValue())
            .title("Context")
            .visible(true)
            .build());

        writeDataColumn(buildNameColumn());

        // Union of keys over all setups, so a key present in only one setup still gets a column.
        // HashSet order is unspecified, but the same set is iterated for columns and for cells, so
        // they line up.
        Set<String> keys = new HashSet<>();
        for (ComponentSetupDto dto : dtos)
            keys.addAll(dto.getSetup().keySet());

        for (String key : keys) {
            // Skips NAME case-insensitively, because create stores "Name" inside each setup and it
            // already has its fixed NAME column.
            if (!key.equalsIgnoreCase(Columns.NAME.getValue())) {
                writeDataColumn(TelbetixDataColumnBuilder.builder()
                    .obj(new TelbetixDataObj("", "", ""))
                    .name(key)
                    .title(key)
                    .visible(true)
                    .build());
            }
        }

        for (ComponentSetupDto dto : dtos) {
            TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();

            // Delete icon cell; its fun calls DEL.SET with P of the form Str([STR]) Con([CON])
            // Name([NAME]), naming this grid's columns in brackets, and NOTIFY *SUB.
            row.cell(
                Columns.OP.getValue(),
                TelbetixDataCellBuilder.builder()
                    .obj(new TelbetixDataObj("VO", "COD_VER", "000114"))
                    .icon("VO;COD_VER;000114")
                    .fun(Fun.builder()
                        .withComponent("FBK")
                        .withService("KS_203_05")
                        .withFunction("DEL.SET")
                        .withP(String.format("%s([%s]) %s([%s]) %s([%s])", STRUCTURE, Columns.STRUCTURE.getValue(), CONTEXT, Columns.CONTEXT.getValue(), NAME, Columns.NAME.getValue()))
                        .withNOTIFY("*SUB")
                        .toString())
                    .shape("ITX")
                    .editable(false)
                    .value("000114")
                    .build());

            row.cell(
                Columns.STRUCTURE.getValue(),
                TelbetixDataCellBuilder
                    .builder()
                    .shape("ITX")
                    .editable(false)
                    .value(dto.getStructure())
                    .build());

            row.cell(
                Columns.CONTEXT.getValue(),
                TelbetixDataCellBuilder
                    .builder()
                    .shape("ITX")
                    .editable(false)
                    .value(dto.getContext())
                    .build());

            row.cell(
                Columns.NAME.getValue(),
                TelbetixDataCellBuilder
                    .builder()
                    .shape("ITX")
                    .editable(false)
                    .value(dto.getName())
                    .build());

            // Fills one cell per dynamic column; a setup lacking that key gets "" so every row has
            // a cell for every column.
            for (String key : keys) {
                if (!key.equalsIgnoreCase(Columns.NAME.getValue())) {
                    row.cell(
                            key,
                            TelbetixDataCellBuilder
                                .builder()
                                .shape("ITX")
                                .editable(false)
                                .value(dto.getSetup().get(key) != null ? dto.getSetup().get(key) : "")
                                .build());
                }
            }

            writeDataRow(row.build());
        }
    }

    /**
     * One-row editable form: USER prefilled with the caller's username and NAME empty, read back
     * by create through the INPUT payload.
     */
    private void buildCreateInputPanel(String username) throws Exception {
        writeDataColumn(buildUserColumn());
        writeDataColumn(buildNameColumn());

        writeDataRow(TelbetixDataRowBuilder
            .builder()
            .cell(
                Columns.USER.getValue(),
                TelbetixDataCellBuilder
                    .builder()
                    .shape("ITX")
                    .editable(true)
                    .value(username)
                    .build())
            .cell(
                Columns.NAME.getValue(),
                TelbetixDataCellBuilder
                    .builder()
                    .shape("ITX")
                    .editable(true)
                    .value("")
                    .build())
            .build());
    }

    /**
     * Only AziExe "01" draws the create form; "02" and any other value write nothing. A missing
     * AziExe key makes the switch throw NullPointerException.
     */
    @ServiceMethod("*INIT")
    public void init(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String aziExe = p.get("AziExe");

        switch (aziExe) {
            case "01":
                buildCreateInputPanel(context.getUser().getUsername());
                break;
            case "02":
                break;
        }
    }

    @ServiceMethod("*SETUP")
    public void setup(Fun fun, ExecutionContext context) {
    }

    /**
     * Reads a field from the INPUT update payload, with the after value winning over the before
     * value and the fallback used only if both are absent. For example, with before USER=ABC and
     * no after USER, it returns "ABC". The payload is parsed twice, once for each map.
     */
    private String getAfterOrBeforeElseFallback(Fun fun, String key, String fallback) {
        Map<String, String> before = UpdatePayloadUtils.parseUpdateString(fun.getINPUT()).getBefore();
        Map<String, String> after = UpdatePayloadUtils.parseUpdateString(fun.getINPUT()).getAfter();
        String beforeValue = before.get(key);
        String afterValue = after.get(key);

        if (afterValue != null) {
            return afterValue;
        }

        if (beforeValue != null) {
            return beforeValue;
        }

        return fallback;
    }

    /**
     * Saves a new setup from the create form. If user or name is empty, it redraws the form with
     * an error on each empty field and returns without saving.
     */
    private void create(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());

        final String structure = p.get(STRUCTURE);
        final String context_ = p.get(CONTEXT);
        final String app = context.getUser().getApp();
        // Semicolons are stripped from both values, and the owner is taken from the form rather
        // than from the login, so it may name another user.
        final String user = getAfterOrBeforeElseFallback(fun, Columns.USER.getValue(), "").replace(";", "");
        final String name = getAfterOrBeforeElseFallback(fun, Columns.NAME.getValue(), "").replace(";", "");

        if (user.isEmpty() || name.isEmpty()) {
            // Each cell gets its own data map, and only the empty field's map holds the error
            // message; the other map stays empty so no error shows on it.
            Map<String, Object> userData = new LinkedHashMap<>();
            if (user.isEmpty()) {
                userData.put("error", "Il campo deve essere compilato");
            }
            Map<String, Object> nameData = new LinkedHashMap<>();
            if (name.isEmpty()) {
                nameData.put("error", "Il campo deve essere compilato");
            }

            writeDataColumn(buildUserColumn());
            writeDataColumn(buildNameColumn());

            writeDataRow(TelbetixDataRowBuilder
                .builder()
                .cell(
                    Columns.USER.getValue(),
                    TelbetixDataCellBuilder
                        .builder()
                        .shape("ITX")
                        .editable(true)
                        .data(userData)
                        .value(user)
                        .build())
                .cell(
                    Columns.NAME.getValue(),
                    TelbetixDataCellBuilder
                        .builder()
                        .shape("ITX")
                        .editable(true)
                        .data(nameData)
                        .value(name)
                        .build())
                .build());

            // Returning here keeps invalid input from reaching the DAO and keeps the dialog open
            // with the redrawn form.
            return;
        }

        // CurrentSetup from P is itself parsed as key([value]) pairs. The name is added under
        // "Name" so the stored setup carries it, which is why EDT.SET filters that key.
        Map<String, String> currentSetup = RegexManager.parseKeyValueBetweenBrackets(p.get("CurrentSetup"));
        currentSetup.put("Name", name);

        ComponentSetupDao dao = new ComponentSetupDao();
        ComponentSetupDto dto = new ComponentSetupDto();
        dto.setStructure(structure);
        dto.setContext(context_);
        dto.setUser(user);
        dto.setApp(app);
        dto.setName(name);
        dto.setSetup(currentSetup);
        // The message and the CLOSE action are written only after the save call returns; if save
        // throws, neither is sent.
        dao.save(dto);

        writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN).message(String.format("Setup \"%s\" creato", name)).build());
        writeAction(TelbetixActionBuilder.builder().exec("CLOSE").build());
    }

    /**
     * Dispatches on AziExe like init: "01" runs create, and "02" or any other value does nothing.
     * A missing AziExe makes the switch throw NullPointerException.
     */
    @ServiceMethod("*UPDATE")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String aziExe = p.get("AziExe");

        switch (aziExe) {
            case "01":
                create(fun, context);
                break;
            case "02":
                break;
        }
    }

    @ServiceMethod("*EXIT")
    public void exit(Fun fun, ExecutionContext context) {
    }

    /**
     * Deletes by Str, Con and Name from P, with the user taken from the login rather than the row,
     * so only the caller's own setups can match.
     */
    @ServiceMethod("DEL.SET")
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        ComponentSetupDao dao = new ComponentSetupDao();

        Map<String, String> p = RegexManager.parseKeyValueBetweenBrackets(fun.getP());
        String str = p.get(STRUCTURE);
        String con = p.get(CONTEXT);
        String user = context.getUser().getUsername();
        String app = context.getUser().getApp();
        String name = p.get(NAME);

        dao.delete(str, con, user, name, app);

        writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN).message(String.format("Setup \"%s\" cancellato", name)).build());
    }
}
