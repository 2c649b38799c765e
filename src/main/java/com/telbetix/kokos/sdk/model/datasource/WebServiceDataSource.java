package com.telbetix.kokos.sdk.model.datasource;

public class WebServiceDataSource extends DataSource {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
