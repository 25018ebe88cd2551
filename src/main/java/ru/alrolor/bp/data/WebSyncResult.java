/*
 * Outcome of a web call: status code, server message, new-data flag.
 */
package ru.alrolor.bp.data;

public class WebSyncResult {

    public int status = 0;
    public String message = "";
    public boolean newData = false;
}
