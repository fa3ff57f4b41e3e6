/*
 * When run, schedules a MaxSpeedRunnable built around this task on the owner activity's handler,
 * 100 milliseconds later.
 */
package app.device;

public class ActivityRefreshTask implements Runnable {

    public final EngineeringMenuCallback owner;

    public ActivityRefreshTask(EngineeringMenuCallback owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.handler.postDelayed(new MaxSpeedRunnable(this), 100);
    }
}
