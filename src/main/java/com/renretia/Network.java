package com.renretia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Sends the requests to the game server.
 */
public class Network {

    /**
     * Posts the pairs form-encoded (UTF-8) to the server address and returns the reply body.
     * Blocks, so it must run on a worker thread. A transport failure throws APIException.
     */
    public static String request(ArrayList<RequestElement> parameters) throws APIException {
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            for (RequestElement element : parameters) {
                // A null value is sent as an empty one.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(element.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(element.getValue() == null ? "" : element.getValue(), "UTF-8"));
            }
            byte[] out = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(Language.get(R.string.server_address)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(out.length);
            OutputStream os = connection.getOutputStream();
            os.write(out);
            os.close();

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) reply.write(buffer, 0, n);
            is.close();
            return reply.toString("UTF-8");
        } catch (IOException e) {
            throw new APIException(Language.get(R.string.network_connection_error) + " (" + e.getMessage() + ")");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
