/*
 * Returns one row of debug data about the current session: user name, session id, the user's app,
 * and a development environment link. Four columns are declared from the name constants, and the
 * single row fills each cell under the same constant. The link joins the URL of the
 * default_development_environment data source with a workspace folder derived from the user name.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.datasource.WebServiceDataSource;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

@DocsService(name = "KS_191_06", description = "Debug information service")
public class KS_191_06 extends KokosService {

    /**
     * These column names serve both for declaring the columns and as cell keys in the row, so each
     * column and its cell always line up.
     */
    private static final String SESSION_ID = "SESSION_ID";
    private static final String USER = "USER";
    private static final String ENV = "ENV";
    private static final String DEVENV_URL = "DEVENV_URL";
    /**
     * Same id as KS_191_05.DATASOURCE_ID, held here as its own copy, so changing one does not
     * change the other.
     */
    private static final String DATASOURCE_ID = "default_development_environment";


    @DocsServiceMethod(
            component = "EXB",
            function = "DBG.MAT",
            description = "Return of all debug information"
    )
    @ServiceMethod("DBG.INF")
    public void execute(Fun fun, ExecutionContext context) throws Exception {
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name(USER)
                        .title("User")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name(SESSION_ID)
                        .title("Session Id")
                        .build()
        );
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name(ENV)
                        .title("Environment")
                        .build()
        );
        // Only this column carries an object type, marking its cells as URLs, while the other
        // three hold plain text.
        writeDataColumn(
                TelbetixDataColumnBuilder.builder()
                        .name(DEVENV_URL)
                        .obj("J1", "URL")
                        .title("Development Environment Url")
                        .build()
        );

        // The folder is fixed per user. For user u1 the link is the data source URL followed by
        // "?folder=/home/kokos/users-workspace/u1/libs".
        writeDataRow(
                TelbetixDataRowBuilder.builder()
                        .cell(USER, TelbetixDataCellBuilder.builder().obj("", "", context.getUser().getUsername()).build())
                        .cell(SESSION_ID, TelbetixDataCellBuilder.builder().obj("", "", context.getUser().getSessionId()).build())
                        .cell(ENV, TelbetixDataCellBuilder.builder().obj("", "", context.getUser().getApp()).build())
                        .cell(DEVENV_URL, TelbetixDataCellBuilder.builder().obj("J1", "URL", context.getApp().getDataSources().getOrDefault(DATASOURCE_ID, new WebServiceDataSource()).asWebServiceDataSource().getUrl() + "?folder=/home/kokos/users-workspace/" + context.getUser().getUsername() + "/libs").build())
                        .build()
        );

    }

}
