package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * thread to pass data to the javascript layer
 */
public class JsSenderThread extends Thread
{
    /**
     * Shared between producers and the sender thread. enqueue and dequeue also lock on this list,
     * because wait and notifyAll need that monitor.
     */
    public List messageQueue = null;
    boolean stopRequested = false;
    ConfigStore owner = null;
    CallEventHandler handler = null;


    /**
     * constructor. keeps the handle to the parent
     * @param owner the main object instance
     */
    public JsSenderThread(ConfigStore owner)
    {
        this.owner = owner;
        messageQueue = Collections.synchronizedList( new LinkedList() );
    }


    /**
     * request that the thread stops. it will notice after sleeping some
     */
    public void requestStop()
    {
        try
        {
            // Only sets the flag. A thread blocked in dequeue keeps waiting until the next
            // enqueue, and tests the flag after that.
            stopRequested = true;
        }
        catch (Throwable e) {}
    }


    /**
     * send the data to client side script and exit. caller checks for return code
     * @ret results code, false=failure
     */
    boolean sendToJs(String data)
    {
        try
        {
           if (data == null) return false;
           // Failures are logged here and turned into false, so the run loop keeps going after a
           // bad message.
           owner.callJsInterface(data);
           return true;
        }
        catch (Throwable t)
        {
            owner.logException(2, "jssenderSend", t);
            return false;
        }
    }


    /**
     * add data to the queue for it to be sent asynchronously
     * @param data the string to add to the queue to process
     * @return result, false=failed
     */
    public boolean enqueue(String data)
    {
        // A null message is refused, so only real text reaches the queue.
        if (messageQueue == null || data == null) return false;
        synchronized(messageQueue)
        {
            messageQueue.add(data);
            // Wakes a sender blocked in dequeue's wait.
            messageQueue.notifyAll();          // to indicate that data has been added
        }
        return true;
    }


    /**
     * return the first item from the queue. waits until an item is available.
     */
    public String dequeue()
    {
        try
        {
            if (messageQueue == null) return "";

            String ret = "";
            synchronized(messageQueue)
            {
                // Loops because a woken thread must re-check the list before it removes anything.
                while (messageQueue != null && messageQueue.isEmpty() == true)
                {
                    messageQueue.wait();
                }
                if (messageQueue != null && messageQueue.isEmpty() == false)
                {
                    ret = (String)messageQueue.remove(0);
                }
            }
            if (ret == null) ret = "";
            return ret;
        }
        catch (Throwable e)
        {
            if (owner.stopped == false) owner.logWarningAt(3, "JSSenderGetData", e);
            // null on failure. The run loop treats null and "" alike and sends nothing.
            return null;
        }
    }


    public void run()
    {
        int step = 0;
        try
        {
            owner.logAt(5, "EVENT, start jssender thread");

            ThreadHelper.init();

            setName("jssender");

            owner.setPriorityService("jssender");
            while (stopRequested == false)
            {
                try
                {
                    step = 17;
                    // Blocks until a message is queued.
                    String data = dequeue();
                    step = 18;
                    if (data != null && data.length() > 0)
                    {
                        step = 19;
                        sendToJs(data);
                    }
                    else
                    {
                        // Nothing to send: a short pause, skipped once a stop was asked for.
                        if (stopRequested == false) owner.sleepJittered(10);
                    }
                    step = 20;
                }
                catch (Throwable tn)
                {
                    // step tells where it failed: 17 dequeue, 18 check, 19 send. The 100 ms pause
                    // stops a repeating error from spinning the loop.
                    owner.logWarningAt(3, "jssenderthread " + owner.intToString(step), tn);
                    if (stopRequested == false) owner.sleepMillis(100);
                }
            }
            requestStop();
        }
        catch (Throwable te)
        {
            owner.logCrash("FATALCATCH: yf5455wevt23");
        }
    }
}
