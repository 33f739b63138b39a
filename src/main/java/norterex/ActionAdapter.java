package norterex;

class ActionAdapter extends Task {
    final TaskRunner task;

    ActionAdapter(final TaskRunner task) {
        this.task = task;
    }

    @Override
    protected void run() {
        this.task.run();
    }
}
