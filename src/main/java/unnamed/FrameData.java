/*
 * Holds frame count, frame size, origin and Cell frames, with no logic.
 */
package unnamed;

public final class FrameData {
    int frameCount;
    int frameWidth;
    int frameHeight;
    int originX;
    int originY;
    Cell[] frames;
}
