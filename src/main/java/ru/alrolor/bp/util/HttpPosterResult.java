/*
 * Holds the outcome of an HttpPoster call: on success, ResultCode is 0 and Content holds the body;
 * on failure, ResultCode is 10 or 12 and Content is empty.
 */
package ru.alrolor.bp.util;

public class HttpPosterResult {
    public int ResultCode = 0;
    public String Content = "";
}
