/*
 * Holds the settings of one named SQL connection as plain strings, filled through the six-argument
 * constructor or the setters, with no parsing or checking on assignment. isSqlConnectionInfoValid
 * is the only check, and toString gives a form that hides the password.
 */
package com.welbenex.ecs.isamsql;

/**
 * The settings of one named SQL connection (properties sql.&lt;name&gt;.url, .user, .password,
 * .driver, .dataSource, .autocommit, .isolation, .readonly, .useBatchInsert,
 * .useBatchInsert.batchSize), kept as the strings given.
 */
public class SqlConnectionInfo {
    private String name;
    private String user;
    private String password;
    private String driver;
    private String url;
    private String dataSource;
    /**
     * Autocommit, isolation, readonly and the batch insert pair stay strings, so a value such as a
     * non-number batch size is not checked here.
     */
    private String autoCommit;
    private String isolation;
    private String readOnly;
    private String useBatchInsert;
    private String batchInsertSize;

    public SqlConnectionInfo() {
    }

    /**
     * The last five settings are not parameters here and stay null until their setters are called.
     */
    public SqlConnectionInfo(String name, String user, String password, String driver, String url, String dataSource) {
        this.name = name;
        this.user = user;
        this.password = password;
        this.driver = driver;
        this.url = url;
        this.dataSource = dataSource;
    }

    /** A connection can be opened only with a name and a JDBC URL. */
    public boolean isSqlConnectionInfoValid() {
        // Only name and URL are checked; a missing user, password or driver still counts as valid.
        return name != null && !name.isEmpty() && url != null && !url.isEmpty();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getDriver() { return driver; }
    public void setDriver(String driver) { this.driver = driver; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public String getAutoCommit() { return autoCommit; }
    public void setAutoCommit(String autoCommit) { this.autoCommit = autoCommit; }
    public String getIsolation() { return isolation; }
    public void setIsolation(String isolation) { this.isolation = isolation; }
    public String getReadOnly() { return readOnly; }
    public void setReadOnly(String readOnly) { this.readOnly = readOnly; }
    public String getUseBatchInsert() { return useBatchInsert; }
    public void setUseBatchInsert(String useBatchInsert) { this.useBatchInsert = useBatchInsert; }
    public String getBatchInsertSize() { return batchInsertSize; }
    public void setBatchInsertSize(String batchInsertSize) { this.batchInsertSize = batchInsertSize; }

    @Override
    public String toString() {
        // The password prints as four asterisks whenever it is set and as null otherwise, so the
        // string can be logged without the secret; every other field, null ones included, prints
        // as it is.
        return "name=" + name + ", url=" + url + ", user=" + user + ", password=" + (password == null ? null : "****")
                + ", driver=" + driver + ", dataSource=" + dataSource + ", autocommit=" + autoCommit
                + ", isolation=" + isolation + ", readonly=" + readOnly + ", useBatchInsert=" + useBatchInsert
                + ", batchSize=" + batchInsertSize;
    }
}
