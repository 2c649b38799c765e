/*
 * Serves app bar and side bar props from a JSON file chosen by the user's app, the component and
 * the device. It reads that file through another fun, which returns its content Base64-encoded in
 * a table. Both service methods delegate to handleComponentProps, which decodes and parses the
 * file into a TelbetixDataTable. It then writes the table's columns and rows, plus its setup for
 * the side bar only. Any failure while loading or parsing is logged and reported as one error
 * message, and no table data is written.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsService(
        name = "KS_203_08",
        description = "Exposes FUNs to retrieve WebupJS UI components' props"
)
public class KS_203_08 extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(KS_203_08.class.getName());

    // Fun related constants
    private static final String DAM_FUN_TEMPLATE = "F(EXB;JA_00_05;GET.B64) 1(J1;PATHFILE;public/%s/%s%s.json)";
    /**
     * Name of the cell, in the first row returned by the file-reading fun, that holds the Base64
     * file content.
     */
    private static final String BASE64_COLUMN = "B64C05";
    /**
     * Compared case-insensitively. Any other device code, null included, selects the mobile file.
     */
    private static final String WEB_DEVICE = "W";
    private static final String WEB_SUFFIX = "Web";
    private static final String MOBILE_SUFFIX = "Mobile";

    // Components related constants
    private static final String APP_BAR_COMPONENT = "appBar";
    private static final String SIDE_BAR_COMPONENT = "sideBar";

    /**
     * A single mapper is shared by all instances. Jackson mappers can be reused across threads
     * once they are configured.
     */
    private static final ObjectMapper MAPPER = createObjectMapper();

    /**
     * Retrieves AppBar props
     *
     * @param fun parent fun
     * @param executionContext kokos's execution context
     */
    @DocsServiceMethod(component = "EXB", function = "GET.BAR", description = "Retrieves AppBar props.")
    @ServiceMethod("GET.BAR")
    public void getAppBarProps(Fun fun, ExecutionContext executionContext) throws Exception {
        handleComponentProps(APP_BAR_COMPONENT, fun, executionContext);
    }

    /**
     * Retrieves SideBar props
     *
     * @param fun parent fun
     * @param executionContext kokos's execution context
     */
    @DocsServiceMethod(component = "EXB", function = "GET.DRW", description = " Retrieves SideBar props.")
    @ServiceMethod("GET.DRW")
    public void getDrawerProps(Fun fun, ExecutionContext executionContext) throws Exception {
        handleComponentProps(SIDE_BAR_COMPONENT, fun, executionContext);
    }

    /**
     * Handles the retrieval and processing of component properties
     *
     * @param component component name (appBar or sideBar)
     * @param fun parent fun
     * @param executionContext kokos's execution context
     */
    private void handleComponentProps(String component, Fun fun, ExecutionContext executionContext) throws Exception {
        String device = fun.getFunSS().getDevice();
        String app = executionContext.getUser().getApp();
        // Stays null when loading fails, so the check below skips writing anything beyond the
        // error message.
        TelbetixDataTable dataTable = null;
        try {
            dataTable = loadStaticComponentProps(component, executionContext, device);
        } catch (Exception exception) {
            // Rebuilds the same path as DAM_FUN_TEMPLATE. For example, app "A1", component
            // "sideBar" and device "w" give public/A1/sideBarWeb.json.
            String pathString = String.format("J1;PATHFILE;public/%s/%s%s.json", app, component, getDeviceSuffix(device));
            LOGGER.error("KS_203_08 exception:", exception);
            writeMessage("Unable to retrieve " + pathString, TelbetixMessage.TelbetixMessageGravity.ERROR, TelbetixMessage.TelbetixMessageMode.HH);
        }
        if (dataTable != null) {
            // Only the side bar response includes the table's setup.
            writeComponentData(dataTable, component.equals(SIDE_BAR_COMPONENT));
        }
    }

    /**
     * Writes component data
     *
     * @param dataTable component data table
     * @param includeSetup include setup in response
     */
    private void writeComponentData(TelbetixDataTable dataTable, boolean includeSetup) throws Exception {
        // Columns go out before the rows, then the setup last, when it is requested.
        writeDataColumns(dataTable.getColumns());
        for (TelbetixDataRow row : dataTable.getRows()) {
            writeDataRow(row);
        }
        if (includeSetup) {
            writeSetup(dataTable.getSetup());
        }
    }

    /**
     * Writes a message with specified parameters
     */
    private void writeMessage(String message, TelbetixMessage.TelbetixMessageGravity gravity, TelbetixMessage.TelbetixMessageMode mode) throws Exception {
        // Wraps the text, gravity and mode in a TelbetixMessage and hands it to the inherited
        // single-argument writeMessage.
        TelbetixMessage telbetixMessage = new TelbetixMessage();
        telbetixMessage.setMessage(message);
        telbetixMessage.setGravity(gravity);
        telbetixMessage.setMode(mode);
        writeMessage(telbetixMessage);
    }

    /**
     * Loads and processes component props from DAM
     */
    private TelbetixDataTable loadStaticComponentProps(String component, ExecutionContext executionContext, String device) throws Exception {
        // For app "A1", component "appBar" and device "M", this yields F(EXB;JA_00_05;GET.B64)
        // 1(J1;PATHFILE;public/A1/appBarMobile.json).
        String funString = String.format(DAM_FUN_TEMPLATE, executionContext.getUser().getApp(), component, getDeviceSuffix(device));
        TelbetixDataTable dt = executionContext.executeFun(Fun.fromString(funString), TelbetixDataTable.class);
        // An empty result throws a bare exception, which handleComponentProps catches and turns
        // into the "Unable to retrieve" message.
        if (dt.getRows().isEmpty()) {
            throw new Exception();
        }

        // Only the first row's Base64 cell is read, and any further rows are ignored.
        String base64Value = dt.getRows().getFirst()
                .getCells().get(BASE64_COLUMN).getValue();

        // Invalid Base64 throws IllegalArgumentException, which reaches the same catch in
        // handleComponentProps.
        byte[] decodedBytes = Base64.getDecoder().decode(base64Value);
        // Decodes the bytes with the platform default charset.
        String json = new String(decodedBytes);
        return MAPPER.readValue(json, TelbetixDataTable.class);
    }

    private String getDeviceSuffix(String device) {
        return WEB_DEVICE.equalsIgnoreCase(device) ? WEB_SUFFIX : MOBILE_SUFFIX;
    }

    /**
     * Runs once, when the class is initialised, to configure the shared mapper.
     */
    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Any property in the JSON that TelbetixDataTable does not map makes parsing fail. That
        // failure then surfaces as the "Unable to retrieve" message.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        return mapper;
    }
}
