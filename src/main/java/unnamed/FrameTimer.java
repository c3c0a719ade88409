package unnamed;

/**
 * Calculates frame rate statistics over a given interval.
 * This is a simple FPS (frames per second) counter.
 */
public final class FrameTimer {
    // Interval in milliseconds after which the frame rate statistics are reset and recalculated
    private int intervalMillis = 1000; // 1 second

    // Amount of frames rendered since the timer start / last reset
    private int frameCount;

    // Time in milliseconds of the timer start / last reset
    private long startTime;

    // Time in milliseconds at which the last frame was rendered
    private long lastTime;

    // Time in milliseconds it took to render the previous frame
    public int deltaMillis;
    public FrameTimer()
    {
    	this.reset();
    }


    /**
     * Resets the timer and all statistics.
     */
    public final void reset() {
        this.frameCount = 0;
        startTime = (lastTime = System.currentTimeMillis());
        deltaMillis = 0;
    }

    /**
     * Indicates to the timer that another frame has been drawn.
     */
    public final void tick() {
        long time = System.currentTimeMillis();

        deltaMillis = (int)(time - lastTime);
        lastTime = time;

        frameCount += 1;
        if(time - startTime > intervalMillis) {
            frameCount = 0;
            startTime = time;
        }
    }
}
