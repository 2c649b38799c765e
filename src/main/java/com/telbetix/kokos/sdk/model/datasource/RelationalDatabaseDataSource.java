package com.telbetix.kokos.sdk.model.datasource;

/**
 * A relational database reached over JDBC. The URI is kept without the "jdbc:" prefix, e.g.
 * postgresql://localhost:5432/test.
 */
public class RelationalDatabaseDataSource extends DataSource {

    private String uri;
    private String username;
    private String password;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
