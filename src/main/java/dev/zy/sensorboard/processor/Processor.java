/*
 * Commands a device's white and UV levels and its scaling, and reads RGB samples.
 */
package dev.zy.sensorboard.processor;

import dev.zy.sensorboard.data.Record;

public interface Processor {
    void setWhite(int lv);
    void setUV(int lv);
    void setScal(int scaling);
    Record getRGB();

    boolean testConnect();
}
