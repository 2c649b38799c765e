package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of a scheda section: its type (EXB, TRE..), its setups by type, the fun that fills
 * it or the data it holds, and its dynamisms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchComponent extends TelbetixSetupBase {

    private String type;
    private String fun;
    private TelbetixDataStructure data;
    private List<ComponentDynamism> dynamisms = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFun() {
        return fun;
    }

    public void setFun(String fun) {
        this.fun = fun;
    }

    public TelbetixDataStructure getData() {
        return data;
    }

    public void setData(TelbetixDataStructure data) {
        this.data = data;
    }

    public List<ComponentDynamism> getDynamisms() {
        return dynamisms;
    }

    public void setDynamisms(List<ComponentDynamism> dynamisms) {
        this.dynamisms = dynamisms;
    }
}
