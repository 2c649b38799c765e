/*
 * Turns a data line into a TelbetixDataCell and renders a cell as one XML Oggetto element; the two
 * public methods share no state.
 */
package com.telbetix.kokos.dsl.scpsch.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class DataConverter {

    public static TelbetixDataCell parseData(String line) {
        // The first seven characters are skipped and bracketed key values follow. Keys match
        // case-insensitively: t, p and k fill the object, d the value, e the fun; other keys are
        // dropped.
        Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(line.substring(7));
        TelbetixDataCell dto = new TelbetixDataCell();
        TelbetixDataObj obj = new TelbetixDataObj();
        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "t" -> obj.setT(value);
                case "p" -> obj.setP(value);
                case "k" -> obj.setK(value);
                case "d" -> dto.setValue(value);
                case "e" -> dto.setFun(value);
                default -> {}
            }
        });
        dto.setObj(obj);
        return dto;
    }

    public static String telbetixObjectToXml(TelbetixDataCell so) {
        StringBuilder xml = new StringBuilder();

        xml.append("<Oggetto");
        xml.append(" Tipo=\"").append(escape(so.getObj().getT())).append("\"");
        xml.append(" Parametro=\"").append(escape(so.getObj().getP())).append("\"");
        xml.append(" Codice=\"").append(escape(so.getObj().getK())).append("\"");
        xml.append(" Testo=\"").append(escape(so.getValue())).append("\"");
        // Exec is written only when a fun is set; the other attributes are always written, empty
        // when null.
        if (so.getFun() != null) {
            xml.append(" Exec=\"").append(escape(so.getFun())).append("\"");
        }
        xml.append(" />");

        return xml.toString();
    }

    private static String escape(String value) {
        // The ampersand is replaced first so the ampersands of the entities added afterwards are
        // not escaped again.
        return value != null ? value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") : "";
    }
}
