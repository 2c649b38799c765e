package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * With the SDK class you can send configuration data to the panel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixSetup extends TelbetixSetupBase {

    @JsonProperty(value = "title")
    private String title;

    @JsonProperty(value = "context")
    private String context;

    /**
     * Starts as false rather than null, so NON_NULL still writes it even when never set.
     */
    @JsonProperty(value = "userSetups")
    private Boolean userSetups = false;

    @JsonProperty(value = "mdv")
    private TelbetixSetupMdv mdv;

    /**
     * Stays null until set, so the property is left out of the JSON.
     */
    @JsonProperty(value = "commands")
    private List<TelbetixDataNode> commands;

    @JsonProperty(value = "operations")
    private TelbetixSetupOperation operations;

    /**
     * Returns the title.
     *
     * @return a string representing the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Set the title with a string value.
     *
     * @param title string value to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get dedicated commands list.
     *
     * @return list of TelbetixDataNode objects representing commands list
     * @see com.telbetix.kokos.sdk.model.data.TelbetixDataNode
     */
    public List<TelbetixDataNode> getCommands() {
        return this.commands;
    }

    /**
     * Set the command list.
     *
     * @param commands list of TelbetixDataNode objects to set
     * @see com.telbetix.kokos.sdk.model.data.TelbetixDataNode
     */
    public void setCommands(List<TelbetixDataNode> commands) {
        this.commands = commands;
    }

    /**
     * Get setup operations.
     * 
     * @return the operations object value
     */
    public TelbetixSetupOperation getOperations() {
        return this.operations;
    }

    /**
     * Set the operations object.
     * 
     * @param operations the setup operations to set
     */
    public void setOperations(TelbetixSetupOperation operations) {
        this.operations = operations;
    }

    /**
     * Returns the context.
     *
     * @return a string representing the context
     */
    public String getContext() {
        return this.context;
    }

    /**
     * Set the context with a string value.
     *
     * @param context string value to set the context
     */
    public void setContext(String context) {
        this.context = context;
    }

    /**
     * Flag to notify the intention to use panel user setups.
     *
     * @return the boolean user setups value
     */
    public Boolean getUserSetups() {
        return this.userSetups;
    }

    /**
     * Set the flag to use user setups on panel, setting userSetups flag true will activate the feature,
     * setting false will not have an effect.
     *
     * @param userSetups the boolean status for user setups
     */
    public void setUserSetups(Boolean userSetups) {
        // The flag only goes one way: once true it stays true. Passing false or null leaves the
        // current value unchanged, so this setter can never turn it back off.
        if (userSetups != null && userSetups) {
            this.userSetups = true;
        }
    }

    /**
     * Get mdv parameters, if present.
     * 
     * @return current SetupMdv object
     */
    public TelbetixSetupMdv getMdv() {
        return mdv;
    }

    /**
     * Can be used to configure the mdv structure and context to be used on the Panel when opening a MdV.
     * 
     * @param mdv the mdv structure and context
     */
    public void setMdv(TelbetixSetupMdv mdv) {
        this.mdv = mdv;
    }

}
