// Stand-in for the Velocity API: runs a plugin's tasks off the calling thread, after an optional
// delay.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        void schedule();
    }
}
