/*
 * Bridges an RPG program call to HTTP. execute reads the function and method codes from £K11DI
 * and, for SND, sends REQ to sendRequest and FIL to sendFil. sendRequest parses a LOA38 script
 * and, when it has an active gateway, posts a JSON K11PayloadDTO there and copies the returned
 * Contenuto text back. sendFil finds a script through K11Utils, builds a K11PayloadRequest with
 * generateRequestBody and maps the returned table row into output fields. Both paths merge the
 * $K11SK and $K11EK name/value arrays and Base64-encode the £K11I_PL payload, and execute turns
 * every failure into the £K11O_35 and £K11O_36 flags.
 */
package com.telbetix.kokos.program;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.dsl.scpset.ScpLoa38Interpreter;
import com.telbetix.kokos.dsl.scpset.model.ScpLoa38;
import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.K11Utils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;
import com.telbetix.rpgparser.interpreter.ArrayValue;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.StringType;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(copy = "£K11", description = "Webservice integrations", changed = false)
public class Bua3K11G extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3K11G.class.getName());
    /**
     * Codes compared against trimmed input: SND is the only accepted function, and REQ and FIL are
     * the accepted methods.
     */
    private static final String SND = "SND";
    private static final String REQ = "REQ";
    private static final String FIL = "FIL";

    /**
     * Any exception thrown inside the try, including one for an unknown code, is caught here, so
     * the caller learns of it only through the two error indicators; the parameter map is returned
     * in every case.
     */
    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        RpgProgramHelper programHelper = getRpgProgramHelper("B£K11G");
        RpgProgramHelper.ProgramEntry programEntry = programHelper.newProgramEntryByParams(params);
        try {
            // Trimming lets a padded value such as "SND  " match, but the comparison is
            // case-sensitive, so "snd" is rejected.
            String function = programEntry.getFieldValue("£K11DI", "£K11I_FU").asString().getValue().trim();
            if (!function.equals(SND)) {
                throw new Exception("Function not implemented");
            }
            String method = programEntry.getFieldValue("£K11DI", "£K11I_ME").asString().getValue().trim();
            if (REQ.equals(method)) {
                sendRequest(programEntry, context);
            } else if (FIL.equals(method)) {
                sendFil(programEntry, context);
            } else {
                throw new Exception("Method not implemented");
            }
        } catch (Exception e) {
            // Both error indicators are set to TRUE; on success neither indicator is written by
            // this method.
            LOGGER.error("£K11 error", e);
            programEntry.setFieldValue("£K11DO", "£K11O_35", BooleanValue.Companion.getTRUE());
            programEntry.setFieldValue("£K11DO", "£K11O_36", BooleanValue.Companion.getTRUE());
        }

        return programEntry.getParams();
    }

    /**
     * Requires the script file to exist and sends the request with the script's K11Config. It
     * expects the response body to deserialize into a TelbetixDataTable whose first row carries
     * the CODE, SMUPCODE, RSPTXT and RSPHDR cells, and also ERRVL on errors. It returns normally
     * only for a 2xx CODE; every other outcome throws.
     */
    private void sendFil(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        String idSub = programEntry.getFieldValue("£K11DI", "£K11I_SB").asString().getValue().trim();
        // £K11I_SB is split at its last dot: the text before it names the section whose script is
        // resolved, and the text after it is the configuration id. For "A.B.C" the section is
        // "A.B" and the config is "C"; a value with no dot makes substring(0, -1) throw, which
        // execute turns into the error flags.
        String idSez = idSub.substring(0, idSub.lastIndexOf("."));
        File loa38File = K11Utils.getLoa38Script(idSez, context);
        if (loa38File.exists()) {
            K11Config k11config = K11Utils.getK11ConfigFromScript(loa38File);
            K11PayloadRequest dto = generateRequestBody(k11config.getId(), idSub.substring(idSub.lastIndexOf(".") + 1), programEntry, context);
            HttpResponse<byte[]> response = K11Utils.sendK11Request(k11config, dto);
            TelbetixDataTable tableResponse = ObjectMapperWrapper.getReader()
                    .readValue(response.body(), TelbetixDataTable.class);
            String responseCode = tableResponse.getRows().getFirst().getCells().get("CODE").getValue();
            String telbetixStatus = tableResponse.getRows().getFirst().getCells().get("SMUPCODE").getValue();
            String body = tableResponse.getRows().getFirst().getCells().get("RSPTXT").getValue();
            String headers = tableResponse.getRows().getFirst().getCells().get("RSPHDR").getValue();
            // Code and status are written before the success check, so they reach the caller even
            // when the request fails.
            programEntry.setFieldValue("£K11DO", "£K11O_RC", new StringValue(responseCode, false));
            programEntry.setFieldValue("£K11DO", "£K11O_ST", new StringValue(telbetixStatus, false));
            // A null body or null headers leave £K11SO or £K11HO untouched.
            if (body != null) {
                programEntry.setValue("£K11SO", new StringValue(body, true));
            }
            if(headers != null){
                programEntry.setValue("£K11HO", new StringValue(headers, true));
            }
            // CODE must parse as an integer, or NumberFormatException is thrown. Codes 200 through
            // 299 count as success: "204" returns here, while "302" falls through.
            if (Integer.parseInt(responseCode) >= 200 && Integer.parseInt(responseCode) < 300) {
                return;
            }
            // With no response text, the ERRVL cell fills £K11SO so the caller still gets an error
            // description alongside the flags.
            if (body == null) {
                programEntry.setValue("£K11SO", new StringValue(tableResponse.getRows().getFirst().getCells().get("ERRVL").getValue(), true));
            }
            // This message is only logged; execute does not copy it into any output field.
            throw new Exception("Error during http request: " + responseCode);
        } else {
            throw new Exception("loa38 file not found");
        }
    }

    /**
     * When the parsed script has no gateway, or its gateway is inactive, nothing is sent and no
     * output is written. The method then returns normally, so execute reports no error.
     */
    private void sendRequest(RpgProgramHelper.ProgramEntry programEntry, ExecutionContext context) throws Exception {
        String sub = programEntry.getFieldValue("£K11DI", "£K11I_SB").asString().getValue().trim();
        // The script name uses the text before the first dot, while the method uses the text after
        // the last dot: for "ABC.X.GET" the script is LOA38_ABC and the method is GET. Without a
        // dot, indexOf returns -1 and substring throws.
        String scpLoa38Name = "LOA38_" + sub.substring(0, sub.indexOf("."));
        ScpLoa38Interpreter interpreter = new ScpLoa38Interpreter();
        ScpLoa38 loa38 = interpreter.parse(scpLoa38Name,context);
        String method = sub.substring(sub.lastIndexOf(".") + 1);
        // The trimmed input is encoded through String.getBytes(), which uses the platform default
        // charset; "AB" becomes "QUI=".
        String payload = Base64.getEncoder()
                .encodeToString(programEntry.getFieldValue("£K11DI", "£K11I_PL").asString().getValue().trim().getBytes());
        // The MD5 text is read from the output structure £K11DO, not the input one, and is
        // forwarded as it is.
        String md5 = programEntry.getFieldValue("£K11DO", "£K11O_M5").asString().getValue().trim();
        ArrayValue $K11SKVariableArray = programEntry.getValue("$K11SK").asArray();
        ArrayValue $K11EKVariableArray = programEntry.getValue("$K11EK").asArray();

        if (loa38.getGateway() != null && loa38.getGateway().isActive()) {
            LinkedHashMap<String, String> $K11SKVariables = getK11SKVariablesFromArrayOfDS($K11SKVariableArray);
            LinkedHashMap<String, String> k11EKVariables = getK11EKVariablesFromArrayOfDS($K11EKVariableArray);
            // SK entries come first; putAll overwrites an SK value when an EK entry has the same
            // name, and the SK position in the order is kept.
            $K11SKVariables.putAll(k11EKVariables);
            K11PayloadDTO dto = new K11PayloadDTO();

            dto.setSub(sub);
            dto.setMethod(method);
            dto.setMsgout($K11SKVariables);
            dto.setPayload(payload);
            dto.setMd5(md5);

            // The address must be an absolute URI with a scheme, because toURL() below throws
            // otherwise.
            URI uri = new URI(loa38.getGateway().getAddress());
            // HTTPS addresses request HTTP/2 and any other scheme HTTP/1.1. The body is the DTO
            // serialized by Jackson under its @JsonProperty names.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .header("Content-Type", "application/json")
                    .header("Accept", "*/*")
                    .version(uri.toURL().getProtocol().equals("https") ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(new ObjectMapper().writeValueAsBytes(dto)))
                    .build();
            // A new HttpClient is created for each call; send blocks until the whole response body
            // has been read as a String.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

            int code = response.statusCode();
            // Any status outside 200–299 throws, with the raw body appended to the message.
            if (code < 200 || code >= 300) {
                throw new Exception("Error during http request" + response.body());
            } else {
                LOGGER.debug("Gateway response: " + response.body());
                try {
                    // The body must be JSON with an object UiTelbetix holding a string Contenuto. Any
                    // other shape is reported as "Malformed gateway response".
                    JSONObject responseJson = new JSONObject(response.body());
                    String contenuto = responseJson.getJSONObject("UiTelbetix").getString("Contenuto");
                    // These assignments run only after both lookups above succeeded, so on a bad
                    // response shape neither £K11GO nor £K11SO is changed.
                    programEntry.setValue("£K11GO", new StringValue("", false));
                    programEntry.setValue("£K11SO", new StringValue(contenuto, false));
                } catch (Exception e) {
                    LOGGER.error("Exception parsing gateway response" + e);
                    throw new Exception("Malformed gateway response");
                }
            }
        }
    }

    /**
     * Turns an RPG array of fixed-layout entries into an ordered name-to-value map. Each element
     * is read as a 1050-character structure: a 50-character name at the start, followed by a
     * 1000-character value, both trimmed.
     */
    private LinkedHashMap<String, String> getK11SKVariablesFromArrayOfDS(ArrayValue value) {
        LinkedHashMap<String, String> variables = new LinkedHashMap<>();
        FieldDefinition fd1 = new FieldDefinition("£K11S_NM", new StringType(50, false),
                0,
                50,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null);
        FieldDefinition fd2 = new FieldDefinition("£K11S_VA", new StringType(1000, false),
                50,
                1000,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null);

        // Array indexes are 1-based, so i runs from 1 through arrayLength(). Reading stops at the
        // first entry whose name is blank, and entries after it are ignored even if they are
        // filled.
        for (int i = 1; i < value.arrayLength() + 1; i++) {
            DataStructValue ds = new DataStructValue(value.getElement(i).asString().getValue(), 1050);
            String name = ds.get(fd1).asString().getValue().trim();
            String variableValue = ds.get(fd2).asString().getValue().trim();
            if (name.isEmpty()) {
                break;
            }
            // A repeated name replaces the earlier value but keeps its first position in the
            // LinkedHashMap.
            variables.put(name, variableValue);
        }

        return variables;
    }


    /**
     * Same scheme as the SK parser, but the elements are 5050 characters and their value part is
     * 5000 characters, so EK entries can carry longer values.
     */
    private LinkedHashMap<String, String> getK11EKVariablesFromArrayOfDS(ArrayValue value) {
        LinkedHashMap<String, String> variables = new LinkedHashMap<>();
        FieldDefinition fd1 = new FieldDefinition("£K11E_NM", new StringType(50, false),
                0,
                50,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null);
        FieldDefinition fd2 = new FieldDefinition("£K11E_VA", new StringType(5000, false),
                50,
                5000,
                null,
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null);

        for (int i = 1; i < value.arrayLength() + 1; i++) {
            DataStructValue ds = new DataStructValue(value.getElement(i).asString().getValue(), 5050);
            String name = ds.get(fd1).asString().getValue().trim();
            String variableValue = ds.get(fd2).asString().getValue().trim();
            if (name.isEmpty()) {
                break;
            }
            variables.put(name, variableValue);
        }

        return variables;
    }

    /**
     * Request body for the gateway call. Jackson serializes the private fields through their
     * annotations, giving the JSON keys sub, msgout, method, PAYLOAD and MD5. The fields start as
     * empty strings and an empty map, so a field that is never set serializes as an empty value.
     */
    private class K11PayloadDTO {

        @JsonProperty("sub")
        private String sub = "";
        @JsonProperty("msgout")
        private Map<String, String> msgout = new HashMap<>();

        @JsonProperty("method")
        private String method = "";
        @JsonProperty("PAYLOAD")
        private String payload = "";
        @JsonProperty("MD5")
        private String md5 = "";

        public K11PayloadDTO() {
        }

        public void setSub(String sub) {
            this.sub = sub;
        }

        public void setMsgout(Map<String, String> msgout) {
            this.msgout = msgout;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

    }

    /**
     * Builds the body that sendFil sends: the section id from the script config, the config id
     * from the text of £K11I_SB after its last dot, the context converted to a DTO, the Base64
     * payload and the merged variables.
     */
    private K11PayloadRequest generateRequestBody(String id, String idConfig,
                                                  RpgProgramHelper.ProgramEntry programEntry,
                                                  ExecutionContext context) {
        K11PayloadRequest request = new K11PayloadRequest();
        request.setSectionId(id);
        request.setConfigId(idConfig);
        request.setContext(ExecutionContextMapper.toDTO(context));
        String payload = Base64.getEncoder()
                .encodeToString(programEntry.getFieldValue("£K11DI", "£K11I_PL").asString().getValue().trim().getBytes());
        request.setPayload(payload);
        ArrayValue $K11SKVariableArray = programEntry.getValue("$K11SK").asArray();
        ArrayValue $K11EKVariableArray = programEntry.getValue("$K11EK").asArray();
        LinkedHashMap<String, String> $K11SKVariables = getK11SKVariablesFromArrayOfDS($K11SKVariableArray);
        LinkedHashMap<String, String> k11EKVariables = getK11EKVariablesFromArrayOfDS($K11EKVariableArray);
        // As in sendRequest, an EK value overrides the SK value with the same name.
        $K11SKVariables.putAll(k11EKVariables);
        request.setVariables($K11SKVariables);
        return request;
    }

}
