/*
 * A thread whose run calls its one Task's invoke and discards the returned value.
 */
package threads;

import functions.Task;

public final class TaskThread extends Thread {
    public final Task task;

    public TaskThread(Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.invoke();
    }
}
