/*
 * Public settings holder whose constructor fills defaults: interval 10, no repeat, and switch
 * notification, restart on update and key reset all enabled.
 */
package unnamed;

public final class Options
{
    public long interval;
    public boolean repeat;
    public boolean notifyOnSwitch;
    public boolean restartOnUpdate;
    public boolean resetKeys;
    
    public Options()
    {
        this.interval = 10L;
        this.repeat = false;
        this.notifyOnSwitch = true;
        this.restartOnUpdate = true;
        this.resetKeys = true;
    }
}
