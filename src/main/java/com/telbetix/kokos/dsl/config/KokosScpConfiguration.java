/*
 * Holds process-wide settings for the SCP interpreters in a lazily created singleton: the names of
 * three source folders and the variable callback to which both variable managers forward their
 * lookups.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.variable.ITelbetixVariableCallback;

public class KokosScpConfiguration {

	private static KokosScpConfiguration instance = null;

	public static final String SCP_SCH_SOURCE_PATH = "SCP_SCH";
	public static final String SCP_LAY_SOURCE_PATH = "SCP_LAY";
	public static final String SCP_SET_SOURCE_PATH = "SCP_SET";

	/**
	 * This must be set before any manager resolves a variable, because the managers call it
	 * without a null check.
	 */
	private ITelbetixVariableCallback variableCallback;

	private KokosScpConfiguration() {
	}

	public static KokosScpConfiguration getInstance() {
		if (instance == null) {
			instance = new KokosScpConfiguration();
		}
		return instance;
	}
	
	public ITelbetixVariableCallback getVariableCallback() {
		return variableCallback;
	}
	
	public void setVariableCallback(ITelbetixVariableCallback variableCallback) {
		this.variableCallback = variableCallback;
	}
	
	

}
