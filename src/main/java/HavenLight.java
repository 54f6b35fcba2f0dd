import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas and runs its main loop on a thread of its own.
public final class HavenLight extends MIDlet implements Runnable {

    protected final void startApp() {
        if (MainCanvas.instance == null) {
            DrawUtil.midlet = this;
            MainCanvas.pendingText = new StringBuffer(this.getAppProperty("MIDlet-Name")).append('\n').append(this.getAppProperty("MIDlet-Version")).append('\n').append(this.getAppProperty("MIDlet-Vendor")).toString();
            new MainCanvas();
            new Thread(this).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        MainCanvas.quitting = true;
    }

    public final void run() {
        MainCanvas.instance.runLoop();
        this.notifyDestroyed();
    }
}
