/*
 * Builds schede from .sch scripts and layouts from .lay files written under lib in a temporary
 * folder, then checks the JSON the services return. setUp writes every file first and only then
 * calls configureEntities, which also maps the alias *SCO to KS_203_01 so funs can name it. The
 * entity rows of the support class give the names used in title substitution. MAIN covers
 * sections, components, dynamisms, conditions, includes, popups and a named sub-scheda; RULES
 * covers nesting and error cases; FORM and TABS cover layout sections, fields and tabs.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.EntityTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SchedeAndLayoutsTest extends EntityTestSupport {

    @TempDir
    static Path folder;

    @BeforeAll
    static void setUp() throws Exception {
        // In MAIN, section A holds an EXB with its setup, fun and click dynamism. Section B holds
        // a tree built from two IF blocks and an include, then an EXD sub-scheda DETAIL; the popup
        // becomes a button, and the DETAIL block has its own title.
        write("SCP_SCH/MAIN.sch", """
                ::S.EXD.LAY Title="Customer card"
                ::G.SEZ Pos="A"
                ::G.SUB.EXB
                ::G.SET.EXB Columns="NAME" Height="10"
                ::D.FUN.STD F(EXB;KS_191_06;DBG.INF)
                ::G.DIN. When="Click" Where="B,C" Exec="F(EXB;X;Y)" Sch.Var="V1(one)"
                ::G.SEZ Pos="B"
                ::G.SUB.TRE
                ::D.OGG T(CN) P(CLI) K(001) D(First) IT(J1) IK(ICO)
                ::I.IF.OPE F1(a) F2(a) OP(=)
                ::D.OGG K(yes)
                ::I.IF.ELS
                ::D.OGG K(no)
                ::I.IF.END
                ::I.IF.OPE F1(a) F2(b) OP(=)
                ::D.OGG K(yes2)
                ::I.IF.ELS
                ::D.OGG K(no2)
                ::I.IF.END
                ::I.INC.MBR Mem(PART) Fil(SCP_SCH)
                ::G.SUB.EXD
                ::D.SCH Nam(DETAIL)
                ::I.POP.INI
                ::I.POP Tip="CN" Par="CLI" Cod="001" Des="Edit" Icon="pencil" Exe="F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN) 4(;;DETAIL)"
                ::I.POP.END
                ::I.SCH Nam(DETAIL)
                ::S.EXD.LAY Title="Detail"
                ::I.SCH.END
                """);
        // I.INC.MBR in MAIN pulls this member in, adding the node included after the IF results.
        write("SCP_SCH/PART.sch", "::D.OGG K(included)\n");
        // The script for type CN. &OA.NAME is replaced by the NAME of the instance when that
        // instance exists.
        write("SCP_SCH/CN.sch", "::S.EXD.LAY Title=\"Customer &OA.NAME\"\n");
        // Gives the title for an instance whose type has no script of its own, as type XX in the
        // test.
        write("SCP_SCH/OG_ISTA.sch", "::S.EXD.LAY Title=\"Generic\"\n");
        // RULES holds nested IFs, an unknown operator ?, a plain line and an unknown ::G statement
        // inside the tree, and two popup blocks of which only the last is kept. It also has a
        // D.FUN.OAV shorthand and a sub-scheda BAD with an unknown D.FUN suffix.
        write("SCP_SCH/RULES.sch", """
                ::G.SEZ Pos="R"
                ::G.SUB.TRE
                ::I.IF.OPE F1(x) F2(x) OP(=)
                a plain line
                ::D.OGG K(1)
                ::I.IF.OPE F1(a) F2(b) OP(<>)
                ::D.OGG K(2)
                ::I.IF.END
                ::I.IF.OPE F1(a) F2(a) OP(<>)
                ::D.OGG K(no)
                ::I.IF.ELS
                ::D.OGG K(3)
                ::I.IF.END
                ::I.IF.END
                ::I.IF.OPE F1(a) F2(a) OP(?)
                ::D.OGG K(dropped)
                ::I.IF.END
                ::G.XYZ unknown statements are skipped
                ::D.OGG K(4)
                ::G.SUB.EXB
                ::D.FUN.OAV OAVCom="EXB" OAVTip="CN" OAVPar="CLI" OAVCod="NAME" OAVInp="K(1)"
                ::I.POP.INI
                ::I.POP Des="Old"
                ::I.POP.END
                ::I.POP.INI
                ::I.POP Des="New"
                ::I.POP.END
                ::I.SCH Nam(BAD)
                ::G.SEZ Pos="A"
                ::G.SUB.EXB
                ::D.FUN.XYZ F(EXB;X;Y)
                ::I.SCH.END
                """);
        // Section A1 nests inside A, so CITY lands in A's child section, while B is A's sibling.
        write("SCP_LAY/FORM.lay", """
                ::Sez Pos="A" Dim="50%"
                ::Fld Nam="NAME" Txt="Name" Ogg="CNCLI" Cmp="INP" Luv="30" Vte="001"
                ::Sez Pos="A1"
                ::Fld Nam="CITY" Txt="City"
                ::Sez Pos="B"
                ::Fld Nam="NOTE"
                """);
        // Each Fmt starts a tab holding the sections after it, so the two Fmt lines give one tab
        // section with two tabs.
        write("SCP_LAY/TABS.lay", """
                ::Fmt Nam="T1" Txt="First" TabIcon="home"
                ::Sez Pos="A"
                ::Fld Nam="X"
                ::Fmt Nam="T2" Txt="Second"
                ::Sez Pos="A"
                ::Fld Nam="Y"
                """);
        // The files must exist before configuration, and the alias lets funs name *SCO in place of
        // KS_203_01.
        configureEntities(folder, "    registry:\n      aliases: {\"*SCO\": KS_203_01}\n");
    }

    @AfterAll
    static void tearDown() throws Exception {
        dropEntities();
    }

    private static void write(String path, String text) throws Exception {
        // Resolves under folder/lib and creates missing parent folders.
        Path file = folder.resolve("lib").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void schedaIsBuiltFromItsScript() throws Exception {
        JsonNode sch = send("F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN)");
        assertEquals("TelbetixSch", sch.path("type").asText());
        assertEquals("Customer card", sch.path("title").asText());
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN)", sch.path("info").asText());
        JsonNode exb = sch.path("sections").path("A").path("components").path(0);
        assertEquals("EXB", exb.path("type").asText());
        // G.SET.EXB attributes become the EXB options, with Height kept as the text 10.
        assertEquals("10", exb.path("options").path("EXB").path(0).path("Height").asText());
        assertEquals("F(EXB;KS_191_06;DBG.INF)", exb.path("fun").asText());
        JsonNode din = exb.path("dynamisms").path(0);
        // When=Click becomes event click, Where splits on the comma into targets B and C, and
        // Sch.Var V1(one) becomes a variable of type sch.
        assertEquals("click", din.path("event").asText());
        assertEquals("[\"B\",\"C\"]", din.path("targets").toString());
        assertEquals("{\"name\":\"V1\",\"value\":\"one\",\"type\":\"sch\"}", din.path("variables").path(0).toString());
        JsonNode nodes = sch.path("sections").path("B").path("components").path(0).path("data").path("children");
        // D.OGG maps T, P and K to obj, D to value, and IT and IK to the icon joined as IT;;IK.
        assertEquals("{\"obj\":{\"t\":\"CN\",\"p\":\"CLI\",\"k\":\"001\"},\"value\":\"First\",\"icon\":\"J1;;ICO\"}", nodes.path(0).toString());
        // In the first IF, a=a keeps yes and skips the ELS branch. In the second, a=b skips yes2
        // and keeps no2, and the include adds included last.
        assertEquals("[001, yes, no2, included]", nodes.findValuesAsText("k").toString());
        // The EXD sub-scheda's fun is built from the current script MAIN and the D.SCH name
        // DETAIL.
        assertEquals("F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN) 4(;;DETAIL)",
                sch.path("sections").path("B").path("components").path(1).path("fun").asText());
        assertEquals("{\"obj\":{\"t\":\"CN\",\"p\":\"CLI\",\"k\":\"001\"},\"value\":\"Edit\",\"fun\":\"F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN) 4(;;DETAIL)\",\"icon\":\"pencil\"}",
                sch.path("buttons").path(0).toString());

        // 4(;;DETAIL) selects the I.SCH block named DETAIL inside MAIN.
        assertEquals("Detail", send("F(EXD;*SCO;) 2(MB;SCP_SCH;MAIN) 4(;;DETAIL)").path("title").asText());
        // With object 1 instead of 2, the script is chosen by the instance type, here CN.sch
        // filled with the NAME of A1 or B2. An unknown code 999 leaves the placeholder as written.
        assertEquals("Customer Anna", send("F(EXD;*SCO;) 1(CN;CLI;A1)").path("title").asText());
        assertEquals("Customer Bruno", send("F(EXD;*SCO;) 1(CN;CLI;B2)").path("title").asText());
        assertEquals("Customer &OA.NAME", send("F(EXD;*SCO;) 1(CN;CLI;999)").path("title").asText());
        assertEquals("Generic", send("F(EXD;*SCO;) 1(XX;;1)").path("title").asText());
        // A missing script gives a read error that names the file.
        assertEquals("Error while trying to read NOPE.sch", errorOf(send("F(EXD;*SCO;) 2(MB;SCP_SCH;NOPE)")));
    }

    @Test
    void statementsKeepTheirRules() throws Exception {
        JsonNode sch = send("F(EXD;*SCO;) 2(MB;SCP_SCH;RULES)");
        JsonNode components = sch.path("sections").path("R").path("components");
        // Traced through RULES: x=x is true, so its body runs and the plain line is skipped. a<>b
        // is true, giving 2; a<>a is false, so ELS gives 3. The block with operator ? adds
        // nothing, and G.XYZ is skipped, so 4 follows.
        assertEquals("[1, 2, 3, 4]", components.path(0).path("data").path("children").findValuesAsText("k").toString());
        // D.FUN.OAV becomes a B£SER_09 GET.OAV fun: OAVCom gives the component, OAVTip and OAVPar
        // give object 1, OAVCod goes into P(OAV(...)) and OAVInp into INPUT.
        assertEquals("F(EXB;B£SER_09;GET.OAV) 1(CN;CLI;) P(OAV(NAME)) INPUT(K(1))", components.path(1).path("fun").asText());
        // Of the two popup blocks, only the button of the last one is kept.
        assertEquals("[New]", sch.path("buttons").findValuesAsText("value").toString());
        // BAD is parsed only when 4(;;BAD) asks for it, so its error did not stop the RULES answer
        // above.
        assertEquals("Unrecognized suffix for ::D.FUN command", errorOf(send("F(EXD;*SCO;) 2(MB;SCP_SCH;RULES) 4(;;BAD)")));
    }

    @Test
    void layoutIsBuiltFromItsFile() throws Exception {
        JsonNode layout = send("F(EXD;KS_203_03;LAY) 2(;;FORM)");
        assertEquals("TelbetixLayout", layout.path("type").asText());
        assertEquals(true, layout.path("horizontal").asBoolean());
        JsonNode a = layout.path("sections").path(0);
        assertEquals("50%", a.path("dim").asText());
        assertEquals(false, a.path("horizontal").asBoolean());
        // Ogg CNCLI splits into t CN and p CLI, Vte gives k 001, Cmp gives the shape and Luv 30
        // the absoluteLength.
        assertEquals("{\"obj\":{\"t\":\"CN\",\"p\":\"CLI\",\"k\":\"001\"},\"shape\":\"INP\",\"id\":\"NAME\",\"title\":\"Name\",\"layoutAttributes\":[],\"absoluteLength\":30}",
                a.path("content").path(0).toString());
        assertEquals("City", a.path("sections").path(0).path("content").path(0).path("title").asText());
        assertEquals("NOTE", layout.path("sections").path(1).path("content").path(0).path("id").asText());

        JsonNode tabs = send("F(EXD;KS_203_03;LAY) 2(;;TABS)").path("sections").path(0);
        assertEquals("tab", tabs.path("sectionsType").asText());
        assertEquals("[First, Second]", tabs.path("sections").findValuesAsText("title").toString());
        assertEquals("home", tabs.path("sections").path(0).path("icon").asText());
        assertEquals("Y", tabs.path("sections").path(1).path("sections").path(0).path("content").path(0).path("id").asText());

        // MAT.POS turns the fields into columns plus one row. The column keeps t and p and the
        // cell adds k, a field without Ogg gets empty objects, and CITY from nested section A1 is
        // not among the columns.
        JsonNode matrix = send("F(EXB;KS_203_03;MAT.POS) 2(;;FORM)");
        assertEquals("[{\"name\":\"NAME\",\"title\":\"Name\",\"obj\":{\"t\":\"CN\",\"p\":\"CLI\",\"k\":\"\"}},"
                + "{\"name\":\"NOTE\",\"title\":\"NOTE\",\"obj\":{\"t\":\"\",\"p\":\"\",\"k\":\"\"}}]", matrix.path("columns").toString());
        assertEquals("[{\"cells\":{\"NAME\":{\"obj\":{\"t\":\"CN\",\"p\":\"CLI\",\"k\":\"001\"},\"shape\":\"INP\"},"
                + "\"NOTE\":{\"obj\":{\"t\":\"\",\"p\":\"\",\"k\":\"\"}}}}]", matrix.path("rows").toString());

        // The *EXIT method answers with a feedback holding exactly one message.
        JsonNode exit = send("F(EXD;KS_203_03;*EXIT)");
        assertEquals("TelbetixFeedback", exit.path("type").asText());
        assertEquals(1, exit.path("messages").size());
        assertEquals("Layout NOPE not found", errorOf(send("F(EXD;KS_203_03;LAY) 2(;;NOPE)")));
    }
}
