package com.telbetix.kokos.service;

import com.telbetix.kokos.dsl.scpset.ScpSetInterpreter;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

/**
 * The KS_196_12 class extends the KokosService and provides functionality to execute a SCP script.
 * It allows for the execution of a SCP file, with an optional delay parameter.
 *
 * <p>The {@link #workScript(Fun, ExecutionContext)} method is the main entry point for this service.
 * It takes a {@link Fun} object and an {@link ExecutionContext} object as parameters.
 *
 * <p>This service processes the provided Fun object and ExecutionContext to build a {@link TelbetixDataStructure},
 * which is then written out as a table or a tree.
 */
public class KS_196_12 extends KokosService {
	@ServiceMethod("WRK.SCP")
	public void workScript(Fun fun, ExecutionContext executionContext) throws Exception {
		Map<String, String> values = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
	    int delay = Integer.parseInt(values.getOrDefault("Delay", "0"));
	    Thread.sleep(delay * 1000L);
		TelbetixDataStructure sds = ScpSetInterpreter.buildTelbetixDataStructure(fun, executionContext);

		if (sds instanceof TelbetixDataTable) {
			writeDataColumns(((TelbetixDataTable) sds).getColumns());
			for (TelbetixDataRow row : ((TelbetixDataTable) sds).getRows()) {
				this.writeDataRow(row);
			}

		} else if (sds instanceof TelbetixDataTree) {
			for (TelbetixDataNode node : ((TelbetixDataTree) sds).getChildren()) {
				this.writeDataNode(node, false);
			}
		} else {
			throw new Exception(
					"Prototypes with TelbetixDataStructure " + fun.getComponent() + " not implemented yet");
		}
	}
}
