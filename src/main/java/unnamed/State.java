/*
 * Abstract base for states: subclasses override the empty release, key, focus, visibility and
 * paint hooks, and each instance gets its own Options.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class State
{
    public static AnimationController machine;
    public Options options;
    public static Object context;
    int counter;
    
    public State()
    {
        this.counter = 0;
        this.options = new Options();
    }
    
    public void release()
    {
    }
    
    protected void onKey(final int k)
    {
    }
    
    protected void onKeyReleased(final int k)
    {
    }
    
    protected void onFocusChanged(final boolean gained)
    {
    }
    
    protected void onVisibilityChanged(final boolean visible)
    {
    }
    
    protected void paint(final Graphics g)
    {
    }
    
    /**
     * Does not switch anything itself; it records the target slot on the shared static
     * AnimationController and flags a redraw, and does nothing while no controller is set.
     */
    public static void switchToState(final int n)
    {
    	if (machine != null)
        {
            AnimationController target = machine;
            System.out.println("switchToState...........");
            target.pendingSlot = n;
            target.redrawPending = true;
        }
    }
}
