/*
 * Holds a running amount and a separate count and stores both through save and load as two
 * big-endian ints, 8 bytes. In infinite mode getValue reports 9999 while add and subtract keep
 * changing the stored amount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScoreCounter {
    /**
     * Public and changed in this class only by reset and load; add and subtract touch amount
     * instead.
     */
    public int count;
    private int amount;
    private boolean infinite;

    public ScoreCounter() {
        this.reset();
    }

    public final void setInfinite(boolean enabled) {
        // Switching mode in either direction also zeroes count and amount through reset.
        this.infinite = enabled;
        this.reset();
    }

    public final void reset() {
        this.count = 0;
        this.amount = 0;
    }

    public final void add(int value) {
        this.amount += value;
    }

    public final void subtract(int value) {
        this.amount -= value;
    }

    public final int getValue() {
        if (this.infinite) {
            return 9999;
        }
        return this.amount;
    }

    public final void load(byte[] data) {
        // Reads in the order save writes; a short or failed read is swallowed, keeping any value
        // read before the failure.
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.count = dataInputStream.readInt();
            this.amount = dataInputStream.readInt();
            byteArrayInputStream.close();
        } catch (Exception exception) {
            // empty catch block
        }
        Runtime.getRuntime().gc();
    }

    public final byte[] save() {
        // Stays null, and is returned as null, if writing fails.
        byte[] data = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.count);
            dataOutputStream.writeInt(this.amount);
            data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            // empty catch block
        }
        Runtime.getRuntime().gc();
        return data;
    }
}
