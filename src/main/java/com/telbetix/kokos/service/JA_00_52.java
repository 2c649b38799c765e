/*
 * Handles the SND.PAY service method. It reads a section code and a config id from the fun, loads
 * the matching loa38 script from the execution context, turns it into a K11 configuration, and
 * sends a request built from the fun's INPUT. A successful reply is read as a data table, and its
 * columns and first row are written back with an info message. Any other status writes only an
 * info message carrying the code. A missing script raises an exception before anything is sent.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.k11.K11Config;
import com.telbetix.kokos.sdk.model.k11.K11PayloadRequest;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.K11Utils;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;

@DocsService(name = "JA_00_52", description = "K11")
public class JA_00_52 extends KokosService {

    @ServiceMethod("SND.PAY")
    public void sendPayload(Fun fun, ExecutionContext context) throws Exception {

        // Both ids come from the fun through K11Utils: idSez chooses the script file, and idConfig
        // goes into the request body unchanged.
        String idSez = K11Utils.getLoad38Code(fun);
        String idConfig = K11Utils.getLoad38ConfigId(fun);

        File loa38File = K11Utils.getLoa38Script(idSez, context);

        // When the script file is absent no request is built or sent, and control goes straight to
        // the exception in the else branch.
        if (loa38File.exists()) {
            K11Config k11config = K11Utils.getK11ConfigFromScript(loa38File);

            // The section id sent is the one read from the script's K11Config, not the idSez taken
            // from the fun.
            K11PayloadRequest dto = generateRequestBody(k11config.getId(), idConfig, fun, context);

            HttpResponse<byte[]> response = K11Utils.sendK11Request(k11config, dto);

            int code = response.statusCode();

            // Any 2xx status counts as success, and its body must deserialize to a TelbetixDataTable.
            if (code >= 200 && code < 300) {
                TelbetixDataTable table = ObjectMapperWrapper.getReader().readValue(response.body(), TelbetixDataTable.class);

                // The columns are written even when the table has no rows, so an empty reply still
                // yields a header with no data.
                writeDataColumns(table.getColumns());

                // Only the first row of the returned table is written, if any. Any further rows are
                // dropped.
                if (!table.getRows().isEmpty()) {
                    writeDataRow(table.getRows().getFirst());
                }

                writeMessage(
                        TelbetixMessageBuilder.builder()
                                .message("Payload Sended")
                                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                                .build()
                );
            } else {
                // A non-2xx status is reported with INFO gravity, not as an error, and nothing is
                // thrown, so the service call itself completes normally.
                writeMessage(
                        TelbetixMessageBuilder.builder()
                                .message("Call successful; delegate return an error: " + code)
                                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                                .build()
                );
            }

        } else {
            throw new Exception("loa38 file not found");
        }

    }

    /**
     * Builds the request body from the section and config ids, the execution context mapped to a
     * DTO, the PAYLOAD value found in INPUT, and the nested key-value pairs of MSGOUT when INPUT
     * has one.
     */
    private K11PayloadRequest generateRequestBody(String id, String idConfig, Fun fun, ExecutionContext context) {
        K11PayloadRequest request = new K11PayloadRequest();

        request.setSectionId(id);
        request.setConfigId(idConfig);
        request.setContext(ExecutionContextMapper.toDTO(context));

        String input = fun.getINPUT();

        String payload = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(input, "PAYLOAD");

        request.setPayload(payload);

        String msgout = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(input, "MSGOUT");

        // Without a MSGOUT entry setVariables is never called, so the request keeps whatever
        // variables a new K11PayloadRequest starts with.
        if (msgout != null) {
            Map<String, String> variables = RegexManager.parseKeyValueBetweenBrackets(msgout);
            request.setVariables(variables);
        }

        return request;
    }

}
