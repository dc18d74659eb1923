/*
 * Tests Client end to end against a Python board process started once for the class from
 * stubs/board.py. That process is given a free local HTTP port and a temporary path, which the
 * tests open as a serial port. Each test makes a fresh Client, drives it through its
 * package-private methods and fields, and checks the status label or the table rows. Rows are
 * counted through rows(), which first drains the Swing event queue. After each test, any recorder
 * is stopped and the serial port is closed so that the next test can reopen the device.
 */
package dev.zy.sensorboard.gui;

import com.fazecast.jSerialComm.SerialPort;
import dev.zy.sensorboard.data.Record;
import dev.zy.sensorboard.processor.Processor;
import dev.zy.sensorboard.processor.SerialMonitor;
import dev.zy.sensorboard.processor.SerialProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import static org.junit.jupiter.api.Assertions.*;

/** Runs each job against stubs/board.py, the stand-in for the board. */
class ClientTest {
    static Process board;
    static String tty;
    static String address;
    Client client = new Client();

    @BeforeAll
    static void startBoard() throws Exception {
        tty = Files.createTempDirectory("board") + "/tty";
        address = "127.0.0.1:" + freePort();
        board = new ProcessBuilder("python3", "stubs/board.py", address.split(":")[1], tty)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line, so no test connects before the board is
        // listening.
        new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
    }

    @AfterAll
    static void stopBoard() {
        board.destroy();
    }

    @AfterEach
    void closeSerial() {
        // Stops any recorder and releases the device; without this, the next test's connectSerial
        // could find the port still held.
        client.stopRecording();
        client.monitor.closePort();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is released on return. The tests use
        // such a port both for the board and as an address where nothing answers.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    int rows() throws Exception {
        // addRecord queues rows with invokeLater. An empty invokeAndWait runs only after every
        // earlier queued task, so the count includes them.
        SwingUtilities.invokeAndWait(() -> { });
        return client.records.getRowCount();
    }

    @Test
    void connectsOverEachLink() throws Exception {
        client.connectSerial(tty);
        assertEquals("Board answered", client.status.getText());
        client.connectHTTP(address);
        assertEquals("Board answered", client.status.getText());
        // A freshly freed port has no listener, so the connection test fails.
        client.connectHTTP("127.0.0.1:" + freePort());
        assertEquals("Board did not answer", client.status.getText());
        // /dev/null opens as a port but never replies, which gives the same status as a board that
        // is not there.
        client.connectSerial("/dev/null");
        assertEquals("Board did not answer", client.status.getText());
        client.connectSerial(tty + "-missing");
        assertEquals("No such port: " + tty + "-missing", client.status.getText());
    }

    @Test
    void readingFollowsWhiteUVAndScaling() throws Exception {
        client.connectHTTP(address);
        // Kept because connectSerial replaces client.processor; the loop then runs the same checks
        // over HTTP and over serial.
        Processor http = client.processor;
        client.connectSerial(tty);
        for (Processor proc : new Processor[]{http, client.processor}) {
            proc.setScal(100);
            proc.setUV(0);
            proc.setWhite(0);
            Record dark = proc.getRGB();
            assertArrayEquals(new int[]{0, 0, 0}, new int[]{dark.getR(), dark.getG(), dark.getB()});
            proc.setWhite(100);
            Record white = proc.getRGB();
            assertTrue(white.getR() > white.getG() && white.getG() > white.getB() && white.getB() > 0);
            proc.setScal(50);
            Record half = proc.getRGB();
            // Scaling 50 halves each channel with integer division: for example, R of 201 at
            // scaling 100 becomes 100.
            assertArrayEquals(new int[]{white.getR() / 2, white.getG() / 2, white.getB() / 2},
                    new int[]{half.getR(), half.getG(), half.getB()});
            proc.setWhite(0);
            proc.setUV(100);
            Record uv = proc.getRGB();
            assertTrue(uv.getB() > uv.getR());
        }
    }

    @Test
    void readRGBAddsATimedRow() throws Exception {
        client.readRGB();
        assertEquals("Not connected", client.status.getText());
        client.connectSerial(tty);
        long before = System.currentTimeMillis();
        client.readRGB();
        assertEquals(1, rows());
        String time = (String) client.records.getValueAt(0, 0);
        // The time string must parse with this day-first pattern and fall between the moments
        // before and after the read.
        long taken = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS").parse(time).getTime();
        assertTrue(taken >= before && taken <= System.currentTimeMillis(), time);

        // A board that does not answer gives no reading and no row.
        client.connectHTTP("127.0.0.1:" + freePort());
        client.readRGB();
        assertEquals("No reading", client.status.getText());
        assertEquals(1, rows());
    }

    @Test
    void recordingGivesRateTimesDurationRowsAndStops() throws Exception {
        client.connectSerial(tty);
        client.startRecording(2, 1);
        client.recorder.join(5000);
        // 2 Hz for 1 s gives 2 rows. join waits up to 5 s for the recorder to finish on its own.
        assertEquals(2, rows());
        // Above 10 Hz the serial gap is cut to nothing, and every sample is still taken.
        client.startRecording(11, 1);
        client.recorder.join(5000);
        assertEquals(2 + 11, rows());

        client.connectHTTP(address);
        // A full run of 10 s at 10 Hz would give 100 rows. Stopping after 300 ms must end the
        // thread within 1 s and add fewer than 10 rows to the 13 already there.
        client.startRecording(10, 10);
        Thread.sleep(300);
        client.stopRecording();
        client.recorder.join(1000);
        assertFalse(client.recorder.isAlive());
        assertTrue(rows() < 13 + 10, "rows: " + rows());
    }

    @Test
    void writeAndReadReturnsTheReply() throws Exception {
        SerialMonitor monitor = client.monitor;
        // Opens the device directly on the client's monitor, bypassing connectSerial, so that
        // closeSerial still closes it.
        monitor.setCom(SerialPort.getCommPort(tty));
        monitor.initSerialPort();
        // The raw reply must be three comma-separated integers in brackets, followed by a newline.
        assertTrue(monitor.writeAndRead("GET RGB\n").matches("\\[\\d+,\\d+,\\d+]\n"));
        assertNotNull(new SerialProcessor(monitor).getRGB());
    }
}
