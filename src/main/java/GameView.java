import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by an outer loop through its lifecycle, update, paint and key calls.
 */
public interface GameView {
    public void start();

    public void stop();

    public void update();

    /**
     * Tells the caller the view is running, from start until stop.
     */
    public boolean isActive();

    public void paint(Graphics g);

    public void onKeyPressed(int keyCode);

    public void onKeyReleased(int keyCode);
}
