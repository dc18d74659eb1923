/*
 * Drives a device over a SerialMonitor with newline-terminated text commands, as one
 * implementation of Processor. Each command is followed by a 100 ms pause and a read. The setters
 * read only to discard the acknowledgement, so it cannot mix into a later getRGB reply. getRGB
 * parses a comma-separated reply into a timestamped Record and returns null on any failure, and
 * testConnect relies on that null.
 */
package dev.zy.sensorboard.processor;

import dev.zy.sensorboard.data.Record;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SerialProcessor implements Processor {
    SerialMonitor com;

    public SerialProcessor(SerialMonitor com) {
        this.com = com;
    }

    @Override
    public void setWhite(int lv) {
        // Level 0 sends an explicit OFF command instead of LEVEL 0.
        if(lv == 0) {
            try {
                com.sendData("SET WHITE OFF\n");
                Thread.sleep(100);
                com.getData(); // Clean return value buffer
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            com.sendData("SET WHITE LEVEL " + lv +"\n");
            Thread.sleep(100);
            com.getData(); // Clean return value buffer
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUV(int lv) {
        if(lv == 0) {
            try {
                com.sendData("SET UV OFF\n");
                Thread.sleep(100);
                com.getData(); // Clean return value buffer
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            com.sendData("SET UV LEVEL " + lv +"\n");
            Thread.sleep(100);
            com.getData(); // Clean return value buffer
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setScal(int scaling) {
        try {
            com.sendData("SET SCAL " + scaling +"\n");
            Thread.sleep(100);
            com.getData(); // Clean return value buffer
        }  catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Record getRGB() {
        try {
            Record ret = new Record();
            com.sendData("GET RGB\n");

            // With some spare time to deliver the result
            Thread.sleep(100);

            String info = com.getData().trim();
            if(info == null || info.equals(""))
                return null;

            // Cut the left and right spare characters
            info = info.substring(1, info.length() - 1);
            String[] values = info.split(",");
            ret.setR(Integer.parseInt(values[0]));
            ret.setG(Integer.parseInt(values[1]));
            ret.setB(Integer.parseInt(values[2]));
            Date date = new Date();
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
}
