/*
 * Builds a data structure from a script for the WRK.SCP function and streams it to the service
 * output. A table is written as its column list followed by each of its rows, and a tree as each
 * of its top-level child nodes. Any other structure type raises an exception that names the
 * component.
 */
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

public class KS_196_06 extends KokosService {
	
	@ServiceMethod("WRK.SCP")
	public void workScript(Fun fun, ExecutionContext executionContext) throws Exception {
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
			// A null result from the interpreter also ends up here, because instanceof is false
			// for null.
			throw new Exception(
					"Prototypes with TelbetixDataStructure " + fun.getComponent() + " not implemented yet");
		}
	}
}
