/*
 * Runs a consumer thread that plays queued audio packets in arrival order. Producers call enqueue,
 * which appends a PacketRecord to a synchronized list and notifies the thread. The run loop blocks
 * in dequeue and hands each packet to device.playAudio through playChunk. The queue list also
 * serves as the wait/notify monitor. stopQueue, flush and skip only set flags that the loop reads,
 * so their effect shows on its next pass.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
 * Queue thread that passes queued audio packets to the audio device
 * for playback.
 */

public class AudioPlayQueue
    extends Thread {

  public List queue = null;
  boolean stopped = false;
  ConfigStore client = null;
  boolean running = false;
  AudioDevice device = null;
  int queueId = 0;
  /**
   * Shared across all instances and incremented per construction, so the first queue gets id 1.
   */
  static int queueCount = 0;

  /**
   * Read at the top of each run pass, where pending packets are cleared; a packet dequeued while
   * it is set is dropped.
   */
  boolean flushRequested = false;

  /**
   * Drops only the next packet that run dequeues, then resets.
   */
  boolean skipNext = false;

  public AudioPlayQueue(AudioDevice device) {
    this.device = device;
    client = this.device.client;
    queue = Collections.synchronizedList(new LinkedList());
    queueId = ++queueCount;
    client.logAt(5, "EVENT, create new audio queue " +
                 ConfigStore.intToString(queueId));
  }

  public void stopQueue() {
    try {
      stopped = true;
      // Wakes a dequeue blocked in wait so it sees stopped and returns null, letting run leave its
      // loop.
      wakeWaiters();
    }
    catch (Throwable t) {}
  }

  public void flush() {
    try {
      flushRequested = true;
      synchronized (queue) {
        queue.notifyAll();
      }
    }
    catch (Throwable t) {}
  }

  public void skip() {
    try {
      skipNext = true;
    }
    catch (Throwable t) {}

  }

  public int getSize() {
    try {
      return queue.size();
    }
    catch (Throwable t) {
      return 1; // we dont know, simulate nonzero queue
    }
  }

  public void wakeWaiters() {
    try {
      if( queue != null ) {
        synchronized (queue) {
          queue.notifyAll();
        }
      }
    }
    catch (Throwable t) {}
  }

  boolean playChunk(PacketRecord d) {
    try {
      if( device == null || stopped ) {
        return false;
      }
      // The slow-send warning is logged only above verbosity 3 and over 800 ms; seconds use
      // integer division, so 1500 ms logs as 1 sec.
      long waitStart = ConfigStore.currentMillis();
      boolean sentgood = device.playAudio(d.data, d.length,
                                      d.flagged, d.enabled, d.label, d.index);
      if( client.verbosity > 3 ) {
        if( ConfigStore.currentMillis() - waitStart > 800 ) {
          client.logAt(4, "WARNING, AudioPlayQueue send took " +
                       client.longToString((ConfigStore.currentMillis() -
                                            waitStart) / 1000) + " sec for " +
                       client.intToString(d.length) + " bytes");
        }
      }
      return sentgood;
    }
    catch (Throwable ex) {
      client.logWarningAt(3, "AudioPlayQueuePlay", ex);
    }
    return false;
  }

  public boolean enqueue(PacketRecord d) {
    if( queue == null ) {
      return false;
    }
    synchronized (queue) {
      queue.add(d);
      queue.notifyAll();
    }
    return true;
  }

  public PacketRecord dequeue() {
    try {
      if( queue == null ) {
        return null;
      }
      PacketRecord d = null;
      synchronized (queue) {
        // The loop re-checks after every wakeup, so a notify with an empty queue waits again, and
        // stopping with an empty queue returns null.
        while (queue != null && queue.isEmpty() && !stopped) {
          queue.wait();
        }
        if( queue != null && !queue.isEmpty() ) {
          d = (PacketRecord) queue.remove(0);
        }
        return d;
      }
    }
    catch (Throwable ex) {
      // Exceptions during shutdown are not logged as warnings.
      if( !client.stopped )
        client.logWarningAt(3, "AudioPlayQueueGetData", ex);
    }
    return null;
  }

  public void run() {
    try {
      client.logAt(5, "EVENT, " + "start audio playback queue");
      ThreadHelper.init();
      this.setName("AudioPlayQueue");
      // set to 3 once the maximum priority has been requested
      int threadPriority = 0;
      client.setPriorityService("playerqueue1");
      running = true;
      while (!stopped) {
        // Progress marker logged by the catch to show the failing step: 17 before flush, 101/102
        // in flush, 18 after dequeue, 104 priority change, 19 playback, 20 pass done.
        int what = 2;
        try {
          what = 17;
          if( flushRequested ) {
            flushRequested = false;
            what = 101;
            if( !queue.isEmpty() ) {
              what = 102;
              synchronized (queue) {
                queue.clear();
              }
            }
            if( stopped ) {
              break;
            }
          }
          PacketRecord d = dequeue();
          what = 18;
          if( skipNext || flushRequested ) {
            skipNext = false;
            d = null;
          }
          if( d != null ) {
            if( stopped ) {
              break;
            }
            // Raises priority once, the first time a packet arrives while session status is 12 to
            // 14; threadPriority 3 blocks repeats.
            if( threadPriority != 3 &&
               device != null &&
                device.session != null && device.session.status >= 12 &&
                device.session.status < 15) {
              threadPriority = 3;
              what = 104;
              client.setPriorityMax("playerqueue2");
            }

            what = 19;
            // The result is ignored, so a failed packet is not retried.
            playChunk(d);
          }
          what = 20;
        }
        catch (Throwable ex) {
          client.logWarningAt(3, "AudioPlayQueuethread " +
                              ConfigStore.intToString(what), ex);
          if( !stopped ) {
            // The short pause keeps a repeating exception from spinning the loop.
            ConfigStore.sleepMillis(20);
          }
        }
      }
      if( !client.stopped ) {
        client.logAt(5, "EVENT, stop audio playback queue " +
                     ConfigStore.intToString(queueId));
      }
      // Sets stopped and wakes any other thread still waiting on the queue.
      stopQueue();
    }
    catch (Throwable t1) {
      ConfigStore.logCrash("FATALCATCH: gh45fff");
    }
    running = false;
  }

} // end of audioplayqueue
