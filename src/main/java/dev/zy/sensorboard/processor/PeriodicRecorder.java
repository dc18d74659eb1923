/*
 * A thread that samples a Processor's RGB reading at a fixed rate for a fixed duration and hands
 * each Record to a Client. terminate stops it before the next sample; otherwise it ends after time
 * × hertz readings.
 */
package dev.zy.sensorboard.processor;

import dev.zy.sensorboard.gui.Client;

public class PeriodicRecorder extends Thread {
    private Processor proc;
    private int gap;
    private int samples;
    private volatile boolean running;
    private Client client;

    public PeriodicRecorder(Processor proc, int hertz, int time, Client client) {
        this.proc = proc;
        // For example, 4 Hz gives 1000 / 4 = 250 ms between samples, and 10 s at 4 Hz gives 40
        // samples. The gap counts only the sleep, not the time the read takes.
        this.gap = (int) ((1.0 / hertz) * 1000);
        this.samples = time * hertz;
        running = true;
        this.client = client;

        // Compensate for serial response delay, down to no gap at all above 10 Hz
        if(proc.getClass().equals(SerialProcessor.class))
            gap = Math.max(gap - 100, 0);
    }

    public Processor getProc() {
        return proc;
    }

    public void setProc(Processor proc) {
        this.proc = proc;
    }

    public void run() {
        running = true;
        for(int i = 0; i < samples; i++) {
            if(!running)
                return;
            // A failed read yields null, and that null is still passed to the client.
            client.addRecord(proc.getRGB());
            try {
                sleep(gap);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void terminate() {
        running = false;
    }
}
