package dev.zy.sensorboard.data;

/**
 * One RGB reading from the board, with the local time it was taken.
 */
public class Record {
    private int R;
    private int G;
    private int B;
    private String datetime;

    public int getR() {
        return R;
    }

    public void setR(int r) {
        R = r;
    }

    public int getG() {
        return G;
    }

    public void setG(int g) {
        G = g;
    }

    public int getB() {
        return B;
    }

    public void setB(int b) {
        B = b;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
