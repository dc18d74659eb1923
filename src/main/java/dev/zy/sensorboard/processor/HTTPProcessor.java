/*
 * Drives a device through HTTP GET requests to the host held in ipAdr, as one implementation of
 * Processor. Each setter builds a query URL, sends it through the static get helper, and prints
 * any failure instead of throwing it. getRGB reads the reply's JSON value object into a
 * timestamped Record and returns null on any error. testConnect uses that null as its reachability
 * test. ipAdr is read again on every call, so setIpAdr takes effect on the next request.
 */
package dev.zy.sensorboard.processor;

import dev.zy.sensorboard.data.Record;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class HTTPProcessor implements Processor {
    private String ipAdr;
    public HTTPProcessor(String ipAdr) {
        this.ipAdr = ipAdr;
    }

    public String getIpAdr() {
        return ipAdr;
    }

    public void setIpAdr(String ipAdr) {
        this.ipAdr = ipAdr;
    }

    @Override
    public void setWhite(int lv) {
        // Level 0 is sent as an explicit off state rather than as level=0; the early return skips
        // the level request.
        if(lv == 0) {
            try {
                get("http://" + ipAdr + "/setWhite?state=off");
                return;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        try {
            get("http://" + ipAdr + "/setWhite?level=" + lv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUV(int lv) {
        // Same off-versus-level split as setWhite, on the UV endpoint.
        if(lv == 0) {
            try {
                get("http://" + ipAdr + "/setUV?state=off");
                return;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        try {
            get("http://" + ipAdr + "/setUV?level=" + lv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setScal(int scaling) {
        try {
            get("http://" + ipAdr + "/setScal?scaling=" + scaling);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a body whose value object holds integer R, G and B fields. A missing key, a non-JSON
     * body or a failed request all end in the catch block and return null.
     */
    @Override
    public Record getRGB() {
        try {
            Record ret = new Record();
            String info = get("http://" + ipAdr + "/getRGB");
            JSONObject ob = new JSONObject(info);
            int r = ob.getJSONObject("value").getInt("R");
            int g = ob.getJSONObject("value").getInt("G");
            int b = ob.getJSONObject("value").getInt("B");
            ret.setR(r);
            ret.setG(g);
            ret.setB(b);
            Date date = new Date();
            // The timestamp is local time, day-month-year with milliseconds, for example
            // 05-03-2024 14:07:09.123.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
            ret.setDatetime(formatter.format(date));
            return ret;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean testConnect() {
        return getRGB() != null;
    }

    /**
     * The response lines are joined with no separator, so a JSON body split across lines still
     * parses. HttpURLConnection throws from getInputStream on an error status, and that exception
     * reaches the caller.
     */
    public static String get(String urlToRead) throws Exception {
        StringBuilder result = new StringBuilder();
        URL url = new URL(urlToRead);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString();
    }
}
