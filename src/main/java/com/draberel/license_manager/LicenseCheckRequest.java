/*
 * Checks a serial key over HTTP by sending the product id, the key and the app id as query
 * parameters, then maps the reply body to a LicenseManager.CheckStatus. licenseCheck opens the
 * connection and reads the body through getStringFromInputStream. Any IOException or unexpected
 * reply gives UNKNOWN.
 */
package com.draberel.license_manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LicenseCheckRequest {
    public static LicenseManager.CheckStatus licenseCheck(String appId, String serialKey) {
        String str = String.format("%s?product_id=%s&serial_key=%s&unique1=%s", Config.API_URL, Config.PRODUCT_ID, serialKey, appId);
        try {
            URL url = new URL(str);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            // getInputStream throws IOException on HTTP error responses, which ends in UNKNOWN
            // below.
            InputStream inputStream = urlConnection.getInputStream();

            String res = getStringFromInputStream(inputStream);
            if (res == null) {
                return LicenseManager.CheckStatus.UNKNOWN;
            }
            int validInt;
            // Only an exact body of "true" or "false" counts. For example, "true " with a trailing
            // space, or "TRUE", maps to -1 and then to UNKNOWN.
            switch (res) {
                case "true":
                    validInt = 0;
                    break;
                case "false":
                    validInt = 1;
                    break;
                default:
                    validInt = -1;
            }

            switch (validInt) {
                case 0:
                    return LicenseManager.CheckStatus.VALID;
                case 1:
                    return LicenseManager.CheckStatus.NOT_VALID;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return LicenseManager.CheckStatus.UNKNOWN;
    }

    /**
     * Joins all lines with "\n" between them and drops the line terminators; after a read error it
     * returns whatever was read so far. A newline is added only once the builder is non-empty, so
     * leading empty lines vanish: the lines "" and "true" give "true".
     */
    private static String getStringFromInputStream(InputStream is) {
        if (is == null) {
            return null;
        }
        BufferedReader br = null;
        String line;
        StringBuilder sb = new StringBuilder();

        try {
            br = new BufferedReader(new InputStreamReader(is));

            while ((line = br.readLine()) != null) {
                if (sb.toString().length() != 0) sb.append("\n");
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
