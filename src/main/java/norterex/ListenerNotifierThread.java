/*
 * Worker thread whose work() runs FileMonitor2.runListenerLoop, delivering backend change batches
 * to listeners.
 */
package norterex;

class ListenerNotifierThread extends WorkerThread {
  final FileMonitor2 monitor;

  ListenerNotifierThread(FileMonitor2 monitor, String name) {
    super(name);
    this.monitor = monitor;
  }

  @Override
  protected void work() {
    monitor.runListenerLoop();
  }
}
