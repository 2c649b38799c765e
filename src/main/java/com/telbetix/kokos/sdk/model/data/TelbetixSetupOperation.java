package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The operations a panel may run on the data it shows.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetupOperation extends DynamicAttributeMap {
}
