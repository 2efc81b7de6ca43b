/*
 * Builds a multipart/form-data body in memory. getBody writes one part per getParams entry, then
 * one part per getByteData entry, then the closing boundary. All parts are separated by a boundary
 * string fixed when the object is created. getBodyContentType announces the same boundary in the
 * header, so header and body must both read this one field. The parsed result is the
 * NetworkResponse itself, handed unchanged to the listener.
 */
package com.calvivia.messenger.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * multipart/form-data request: the text parts come from getParams() and the file parts from
 * getByteData(); subclasses override both (and getHeaders for authorization).
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * The boundary is "apiclient-" followed by the creation time in milliseconds. It is an
     * instance field so that the header and body of one request always agree.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // text parts
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                textParse(dos, params, getParamsEncoding());
            }

            // file parts
            Map<String, DataPart> data = getByteData();
            if (data != null && data.size() > 0) {
                dataParse(dos, data);
            }

            // close multipart form data after text and file data
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when writing throws an IOException; the stack trace is printed and no body
        // bytes are returned.
        return null;
    }

    /**
     * File parts to send, keyed by part name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returns an empty map, so without an override getBody writes no file parts.
        return new HashMap<>();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The whole NetworkResponse becomes the result; the try only guards header parsing,
            // turning any exception into a ParseError.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    private void textParse(DataOutputStream dataOutputStream, Map<String, String> params, String encoding) throws IOException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            buildTextPart(dataOutputStream, entry.getKey(), entry.getValue(), encoding);
        }
    }

    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    private void buildTextPart(DataOutputStream dataOutputStream, String parameterName, String parameterValue, String encoding) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        // The header line is encoded with the params encoding, so non-ASCII names keep their
        // bytes. The fixed Content-Type line goes through writeBytes, which keeps only the low
        // byte of each char.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd)
                .getBytes(encoding));
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=" + encoding + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        // The value is encoded in the same charset that the Content-Type line names, so the server
        // can decode it.
        dataOutputStream.write(parameterValue.getBytes(encoding));
        dataOutputStream.writeBytes(lineEnd);
    }

    private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile, String inputName) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        // Field and file names here are always encoded as UTF-8, independent of getParamsEncoding.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" +
                inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd).getBytes("UTF-8"));
        dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        dataOutputStream.writeBytes(lineEnd);

        // Content is written raw, with no transfer encoding, and followed by CRLF before the next
        // boundary line.
        dataOutputStream.write(dataFile.getContent());
        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * One file part: its file name, content and MIME type.
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String name, byte[] data) {
            fileName = name;
            content = data;
            // Every DataPart is sent as application/octet-stream, since this constructor takes no
            // type.
            type = "application/octet-stream";
        }

        String getFileName() {
            return fileName;
        }

        byte[] getContent() {
            return content;
        }

        String getType() {
            return type;
        }
    }
}
