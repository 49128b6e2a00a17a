package com.dorbefen.locationmanager.data;

/**
 * Selects log entries: all of them, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrder() {
        return "ASC";
    }
}
