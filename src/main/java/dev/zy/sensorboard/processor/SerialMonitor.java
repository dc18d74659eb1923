/*
 * Wraps one jSerialComm port for text commands. The port is assigned with setCom, and
 * initSerialPort must run before any read or write.
 */
package dev.zy.sensorboard.processor;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class is a wrapper for SerialPort class
 */
public class SerialMonitor {
    private SerialPort port;

    public SerialPort getCom() {
        return port;
    }

    public void setCom(SerialPort com) {
        this.port = com;
    }

    // Initialize | disable flow control
    public void initSerialPort() {
        if(port != null && port.isOpen())
            closePort();
        port.openPort();
        port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        port.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 1000, 1000);
    }

    public void closePort() {
        if (port != null) {
            port.removeDataListener();
            port.closePort();
        }
    }

    /**
     * Reads only the bytes already buffered and never waits for more. An empty buffer returns an
     * empty string.
     */
    public String getData() {
        int bytesAvailable = port.bytesAvailable();
        byte[] buffer = new byte[bytesAvailable];
        port.readBytes(buffer, bytesAvailable);
        return new String(buffer);
    }

    public void sendData(String command) throws Exception {
        port.writeBytes(command.getBytes(), command.length());
    }

    /**
     * Lists every serial port the system reports by its system name. It does not need setCom or an
     * open port.
     */
    public List<String> getPortNames() {
        return Arrays.stream(SerialPort.getCommPorts())
                .map(SerialPort::getSystemPortName)
                .collect(Collectors.toList());
    }

    /**
     * Sends the command, then gives the device up to about 100 ms to start replying. Only the
     * bytes present at that moment are returned, so a reply still arriving can be cut short.
     */
    public String writeAndRead(String command) {
        byte[] resultData = null;
        try {
            port.writeBytes(command.getBytes(), command.length());
            int i = 0;
            // Waits while nothing has arrived, at most five 20 ms rounds, then reads whatever is buffered.
            while (port.bytesAvailable() == 0 && i++ < 5) {
                Thread.sleep(20);
            }

            resultData = new byte[port.bytesAvailable()];
            port.readBytes(resultData, resultData.length);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new String(resultData);
    }
}
