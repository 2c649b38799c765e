package com.telbetix.kokos.sdk.tools;

/**
 * The base of the SDK tools, the classes marked {@link com.telbetix.kokos.sdk.tools.annotations.SdkTool}.
 */
public abstract class DataToolManager {
}
