/*
 * Sends blocking HTTP GET and POST requests through HttpURLConnection and returns the response
 * body, read as UTF-8 text, in an HttpPosterResult. Failures are never thrown: a malformed URL
 * sets ResultCode 12, any other I/O error sets 10, and Content then stays empty. The connection is
 * disconnected in every case. On Android these calls cannot run on the main thread, which rejects
 * network access.
 */
package ru.alrolor.bp.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpPoster {
    public static HttpPosterResult get(String _url) {

        HttpPosterResult result = new HttpPosterResult();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(_url);
            connection = (HttpURLConnection) url.openConnection();
            // The status code is not checked, but for 4xx and 5xx responses getInputStream throws
            // an IOException, so those responses end up as ResultCode 10.
            connection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Every line gets "\n" appended, so a non-empty body always ends with a newline and CR
            // LF line endings become LF.
            while((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();

            result.Content = sb.toString();
        } catch (MalformedURLException e1) {
            result.ResultCode = 12;
        } catch (IOException e) {
            result.ResultCode = 10;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }

    public static HttpPosterResult post(String _url, String jsonString) {

        HttpPosterResult result = new HttpPosterResult();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(_url);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setUseCaches(false); // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            // jsonString is written as the body exactly as given, labelled as JSON.
            connection.setRequestProperty("content-type", "application/json");

            DataOutputStream dost = new DataOutputStream(connection.getOutputStream());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dost, "UTF-8"));

            writer.write(jsonString);
            writer.close();

            dost.close();

            // As in get, an error status makes getInputStream throw, which gives ResultCode 10.
            connection.getResponseCode();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            reader.close();

            result.Content = sb.toString();
        } catch (MalformedURLException e1) {
            result.ResultCode = 12;
        } catch (IOException e) {
            result.ResultCode = 10;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return result;
    }
}
