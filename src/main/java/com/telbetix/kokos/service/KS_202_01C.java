/*
 * Lists the actions of one entity as tree nodes: the entity named by obj1's type, parameter and
 * code is loaded through an EntityManager, and each of its actions becomes one node.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityAction;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.rpgle.caller.KokosService;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

/**
 * For a generic entity gets the list of actions.
 *
 */
public class KS_202_01C extends KokosService {

	/**
	 * Each node carries the entity as its object and the action's exec string as the function to
	 * run, with description and icon, in the order of the actions map's keys.
	 */
	@ServiceMethod("")
	@DocsServiceMethod(component = "TRE", function = "", description = "Returns the list of Entity actions", obj1 = @DocsServiceParam(param = "[T1];[P1];[K1]", description = "The entity t,p,k"))
	public void getActions(Fun fun, ExecutionContext executionContext) throws Exception {
		String type = fun.getObj1().getT();
		String parameter = fun.getObj1().getP();
		String code = fun.getObj1().getK();
		// The manager is closed by try-with-resources even if the lookup throws.
		try (EntityManager em = new EntityManager(executionContext, type, parameter)) {
			Entity entity = em.findById(new EntityContext(), code);
			for (String actionKey : entity.getActions().keySet()) {
				EntityAction action = entity.getActions().get(actionKey);
			    writeDataNode(TelbetixDataNodeBuilder.builder()
						.obj(type, parameter, code)
						.fun(action.getExec())
			    		.value(action.getDescription())
			    		.icon(action.getI())
			    		.build(), false);
			}
		}
	}

	/**
	 * Gives the same node list as the default function.
	 */
	@ServiceMethod("FUN.SWI")
	public void funSwi(Fun fun, ExecutionContext executionContext) throws Exception {
		getActions(fun, executionContext);
	}

	@ServiceMethod("FUN.SWF")
	public void funSwf(Fun fun, ExecutionContext executionContext) throws Exception {
	}

	@ServiceMethod("FUN.SWK")
	public void funSwk(Fun fun, ExecutionContext executionContext) throws Exception {
	}

}
