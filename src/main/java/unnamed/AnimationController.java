package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-slot scene manager with single-active-slot and focus/visibility tracking.
 */
public final class AnimationController {

    /**
     * Stays null until assigned from outside; every public method returns early while it is null.
     */
    public State[] slots = null;

    /** Index of the slot that receives input and paint calls. */
    private int activeSlot = -1;

    /** Target slot to transition to on the next paint cycle (-1 = none). */
    public int pendingSlot = -1;

    /** Whether to paint immediately after a slot swap. */
    public boolean redrawPending = false;

    /** Timestamp (ms) of the next scheduled auto-repaint; -1 = inactive. */
    private long deadline = -1L;


    /**
     * Insert a state into the given slot.
     * Replaces any existing state at that slot.
     */
    public final void setSlot(int slot, State state) {
        if (slots == null || state == null) return;
        if (slot < 0 || slot >= slots.length) return;
        // An equal state returns before the release below, so a state is never released while it
        // stays in its slot.
        if (state.equals(slots[slot])) return;

        if (slots[slot] != null) {
            slots[slot].release();
            slots[slot] = null;
        }
        slots[slot] = state;
    }

    /**
     * Press a key on the currently active slot's key counter.
     * Sets bit ({@code key - 16}) and notifies the state.
     */
    public final void pressKey(int key) {
        // Input is dropped while a slot switch is pending, so keys never reach a state that is
        // about to be left.
        if (slots == null || pendingSlot >= 0 || activeSlot < 0) return;
        if (slots[activeSlot] == null) return;
        // Java masks the shift distance to 5 bits, so key 16 sets bit 0, key 47 sets bit 31, and
        // key 48 wraps back to bit 0.
        slots[activeSlot].counter |= 1 << (key - 16);
        slots[activeSlot].onKey(key);
    }

    /**
     * Release a key on the currently active slot's key counter.
     * Clears bit ({@code key - 16}) and notifies the state.
     *
     * @param key the released key (bit index = {@code key - 16})
     */
    public final void releaseKey(int key) {
        if (slots == null || pendingSlot >= 0 || activeSlot < 0) return;
        if (slots[activeSlot] == null) return;
        slots[activeSlot].counter &= ~(1 << (key - 16));
        slots[activeSlot].onKeyReleased(key);
    }

    /**
     * Disarms the repaint deadline and notifies the active slot
     * with {@code onFocusChanged(true)}.
     */
    public final void pause() {
        if (slots == null || pendingSlot >= 0 || activeSlot < 0) return;
        if (slots[activeSlot] == null) return;
        deadline = -1L;
        slots[activeSlot].onFocusChanged(true);
    }

    /**
     * Notifies the active slot with {@code onVisibilityChanged(true)} and,
     * depending on its options, clears its keys and restarts the repaint deadline.
     */
    public final void resume() {
        if (slots == null || pendingSlot >= 0 || activeSlot < 0) return;
        if (slots[activeSlot] == null) return;

        slots[activeSlot].onVisibilityChanged(true);

        if (slots[activeSlot].options.resetKeys) {
            slots[activeSlot].counter = 0;
        }
        if (slots[activeSlot].options.restartOnUpdate) {
            resetDeadline();
        }
    }

    /** Paint-cycle driver.  Handles slot transitions and periodic repaint. */
    public final void paint(Graphics g) {
        if (slots == null) return;

        // ── Slot transition ──
        if (pendingSlot >= 0) {
            // Any running timer belongs to the departing slot, so it is disarmed before the
            // switch.
            deadline = -1L;

            // Deactivate departing slot.
            if (activeSlot >= 0 && slots[activeSlot] != null && slots[activeSlot].options.notifyOnSwitch) {
                slots[activeSlot].onFocusChanged(false);
            }

            // Activate arriving slot.
            if (pendingSlot < slots.length && slots[pendingSlot] != null) {
                activeSlot = pendingSlot;
                if (slots[pendingSlot].options.resetKeys) {
                    slots[pendingSlot].counter = 0;
                }
                if (slots[pendingSlot].options.notifyOnSwitch) {
                    slots[pendingSlot].onVisibilityChanged(false);
                }
                // Without redrawPending the arriving slot gets no paint, and the deadline stays
                // disarmed until resume restarts it.
                if (redrawPending) {
                    slots[pendingSlot].paint(g);
                    resetDeadline();
                }
            }

            pendingSlot = -1;
            // A call that handles a transition never also does the periodic repaint.
            return;
        }

        // ── Periodic repaint ──
        if (activeSlot < 0 || deadline < 0L) return;

        long now = System.currentTimeMillis();
        // Testing the difference against zero, rather than comparing deadline with now, stays
        // correct if the long values wrap.
        if (deadline - now < 0L) {
            if (slots[activeSlot].options.repeat) {
                // Repaint and schedule the next one.
                slots[activeSlot].paint(g);
                resetDeadline();
            } else {
                // Deadline expired and repeating not requested — disarm.
                deadline = -1L;
            }
        }
    }

    /** Compute and set the next auto-repaint deadline based on the active slot's interval. */
    private void resetDeadline() {
        // Needs activeSlot >= 0. For example, now 5000 and interval 40 give a deadline of 5040.
        deadline = System.currentTimeMillis() + slots[activeSlot].options.interval;
    }
}
