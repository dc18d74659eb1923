/*
 * Builds the Swing window that drives one board through whichever Processor was connected last,
 * over serial or HTTP. The connect buttons replace the shared processor field. Every other command
 * goes through onBoard, which reports "Not connected" until a processor exists. Single readings
 * and the PeriodicRecorder both end in addRecord, which queues table rows onto the Swing event
 * thread. The SerialMonitor lives as long as the window, so a serial connect closes its port
 * before reopening it.
 */
package dev.zy.sensorboard.gui;

import com.fazecast.jSerialComm.SerialPort;
import dev.zy.sensorboard.data.Record;
import dev.zy.sensorboard.processor.HTTPProcessor;
import dev.zy.sensorboard.processor.PeriodicRecorder;
import dev.zy.sensorboard.processor.Processor;
import dev.zy.sensorboard.processor.SerialMonitor;
import dev.zy.sensorboard.processor.SerialProcessor;

import javax.swing.*;
import javax.swing.table.DefaultTableModel;
import java.awt.*;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

/**
 * The main window: connects to the board over serial or HTTP, sets its lights and scaling,
 * and reads or records RGB samples into a table.
 */
public class Client extends JPanel {
    /**
     * One monitor serves every serial connection; connectSerial and the Disconnect button close
     * and reopen its port rather than making a new monitor.
     */
    SerialMonitor monitor = new SerialMonitor();
    /**
     * Null until the first connect. It is set even when the board does not answer, so later
     * commands still go to that processor.
     */
    Processor processor;
    /**
     * Replaced on each start, and still points at the last recorder after it stops or finishes.
     */
    PeriodicRecorder recorder;
    JLabel status = new JLabel("Not connected");
    DefaultTableModel records = new DefaultTableModel(new String[]{"Time", "R", "G", "B"}, 0);

    public Client() {
        super(new BorderLayout());
        // Zero rows with one column stacks each added row vertically, however many there are.
        JPanel controls = new JPanel(new GridLayout(0, 1));

        JComboBox<String> ports = new JComboBox<>(monitor.getPortNames().toArray(new String[0]));
        // Editable so that a port missing from the listed names can be typed; Connect reads the
        // editor text, not the selected item.
        ports.setEditable(true);
        controls.add(row(new JLabel("Serial"), ports,
                button("Connect", () -> connectSerial((String) ports.getEditor().getItem())),
                button("Disconnect", monitor::closePort)));
        JTextField address = new JTextField("127.0.0.1:8080", 15);
        controls.add(row(new JLabel("HTTP"), address, button("Connect", () -> connectHTTP(address.getText()))));
        controls.add(row(status));

        controls.add(setting("White level", 0, Processor::setWhite));
        controls.add(setting("UV level", 0, Processor::setUV));
        // Scaling starts at 100, the setting under which the tests expect unscaled readings; 50
        // halves each channel.
        controls.add(setting("Scaling", 100, Processor::setScal));
        controls.add(row(button("Read RGB", this::readRGB)));

        JSpinner hz = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        JSpinner seconds = new JSpinner(new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1));
        controls.add(row(new JLabel("Rate (Hz)"), hz, new JLabel("Duration (s)"), seconds,
                button("Start", () -> startRecording((Integer) hz.getValue(), (Integer) seconds.getValue())),
                button("Stop", this::stopRecording)));

        add(controls, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(records)), BorderLayout.CENTER);
    }

    /**
     * Closing first frees a port left open by an earlier connect. A name that getCommPort rejects
     * only sets the status and leaves the previous processor in place. Otherwise the port is
     * opened and a SerialProcessor wraps the shared monitor.
     */
    void connectSerial(String name) {
        monitor.closePort();
        try {
            monitor.setCom(SerialPort.getCommPort(name));
        } catch (Exception e) {
            status.setText("No such port: " + name);
            return;
        }
        monitor.initSerialPort();
        connect(new SerialProcessor(monitor));
    }

    void connectHTTP(String address) {
        connect(new HTTPProcessor(address));
    }

    /**
     * The status says whether testConnect got an answer, but proc becomes the current processor
     * either way.
     */
    private void connect(Processor proc) {
        processor = proc;
        status.setText(proc.testConnect() ? "Board answered" : "Board did not answer");
    }

    /**
     * The reading is taken on the calling thread, which is the event thread for a button click; a
     * null result sets "No reading".
     */
    void readRGB() {
        onBoard(proc -> {
            Record record = proc.getRGB();
            status.setText(record == null ? "No reading" : "Read at " + record.getDatetime());
            addRecord(record);
        });
    }

    /**
     * Stopping first keeps at most one recorder running. The new recorder gets this panel, so its
     * samples reach addRecord.
     */
    void startRecording(int hz, int seconds) {
        onBoard(proc -> {
            stopRecording();
            recorder = new PeriodicRecorder(proc, hz, seconds, this);
            recorder.start();
        });
    }

    void stopRecording() {
        if (recorder != null)
            recorder.terminate();
    }

    // Called from the recorder's thread too; null readings are skipped.
    public void addRecord(Record record) {
        // DefaultTableModel must be changed on the Swing event thread, so the row is queued there,
        // and rows appear in the order of the calls.
        if (record != null)
            SwingUtilities.invokeLater(() -> records.addRow(
                    new Object[]{record.getDatetime(), record.getR(), record.getG(), record.getB()}));
    }

    private void onBoard(Consumer<Processor> command) {
        if (processor == null)
            status.setText("Not connected");
        else
            command.accept(processor);
    }

    /**
     * Builds a labelled spinner that runs from 0 upward and starts at value. Its Set button passes
     * the current number to command, for example Processor::setScal with 50.
     */
    private JPanel setting(String name, int value, ObjIntConsumer<Processor> command) {
        JSpinner level = new JSpinner(new SpinnerNumberModel(value, 0, Integer.MAX_VALUE, 1));
        return row(new JLabel(name), level,
                button("Set", () -> onBoard(proc -> command.accept(proc, (Integer) level.getValue()))));
    }

    private static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JPanel row(Component... parts) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component part : parts)
            row.add(part);
        return row;
    }

    public static void main(String[] args) {
        // The frame is built on the event thread. Closing it exits the JVM, which also ends a
        // recorder that is still running.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Sensor board");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(new Client());
            frame.pack();
            frame.setVisible(true);
        });
    }
}
