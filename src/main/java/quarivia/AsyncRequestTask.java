/*
 * Runs one background job on its own thread, which the constructor starts once the fields are set.
 * run checks the cancel flag once, then acts on the task type: a country refresh, a contact lookup
 * whose answer is reported and merged into the shared contact list, an HTTP request whose answer
 * is reported along with its request, or passing the request to onLicenseLoaded. Results go to the
 * shared ConfigStore, not back to the caller.
 */
package quarivia;

public class AsyncRequestTask extends Thread {
    public static final int TYPE_SEND_COMMAND = 1;
    public static final int TYPE_SEND_MESSAGE = 2;
    public static final int TYPE_REFRESH = 3;
    public static final int TYPE_HTTP_API = 4;
    public static final int TYPE_CONTACT_LOOKUP = 5;
    ConfigStore phone = null;
    boolean cancelled = false;
    boolean running = false;
    int taskType = TYPE_SEND_COMMAND;
    String request = "";
    String extra = "";

    /**
     * Starts the thread, so every constructor must assign request and extra before calling this,
     * because run reads them on the new thread.
     */
    void setup(ConfigStore phone, int taskType) {
        setName("MAsyncTask");
        this.phone = phone;
        this.taskType = taskType;
        this.start();
    }

    public AsyncRequestTask(ConfigStore phone, int taskType) {
        setup(phone, taskType);
    }

    public AsyncRequestTask(ConfigStore phone, int taskType, String request) {
        this.request = request;
        setup(phone, taskType);
    }

    public AsyncRequestTask(ConfigStore phone, int taskType, String request, String extra) {
        this.request = request;
        this.extra = extra;
        setup(phone, taskType);
    }

    /**
     * Setting the flag before run reaches its check skips the whole switch; once the switch has
     * begun, the flag does not stop the work.
     */
    public void cancel() {
        try {
            cancelled = true;
            execute();
        } catch (Throwable ignored) {
        }
    }

    public void execute() {
    }

    public void run() {
        try {
            try {
                running = true;
                phone.setPriorityMin("MAsyncTask");
                ThreadHelper.init();
                String answer = "";
                phone.logAt(5, "EVENT,async task start " + ConfigStore.intToString(taskType));
                if (!cancelled) {
                    switch (taskType) {
                    // Nothing is done for this type beyond the start log and the closing cancel.
                    case TYPE_SEND_COMMAND:
                        break;
                    case TYPE_REFRESH:
                        phone.getCountry(false);
                        break;
                    case TYPE_CONTACT_LOOKUP:
                        answer = phone.serverApiRequest(request);
                        // An empty answer becomes noneexists, so the merge below sees a list that
                        // names no real contact and may add every raw contact.
                        if (answer.length() < 1) {
                            answer = "noneexists";
                        }
                        phone.sendApiNotification("SERVERCONTACTS:" + answer);
                        handleContactListAnswer(answer);
                        // Trimmed to 100 characters for the log only, after the full answer was
                        // sent and merged.
                        if (answer.length() > 100) {
                            answer = answer.substring(0, 100);
                        }
                        phone.logAt(5, "EVENT,api req answer is " + answer);
                        break;
                    case TYPE_HTTP_API:
                        answer = phone.httpRequest(request, extra);
                        if (answer.length() < 1) {
                            answer = "ERROR: no answers";
                        }
                        phone.sendApiNotification("ANSWER,RESULT:" + answer + ", REQUEST:" + request);
                        // As in the lookup case, the full answer has already been reported; only
                        // the logged copy is cut to 100 characters.
                        if (answer.length() > 100) {
                            answer = answer.substring(0, 100);
                        }
                        phone.logAt(5, "EVENT,http async api req answer is " + answer);
                        break;
                    case TYPE_SEND_MESSAGE:
                        phone.onLicenseLoaded(request);
                        break;
                    }
                } // cancelled
                cancel();
                running = false;
            } catch (Throwable e) {
                phone.logException(2, "MAsyncTask", e);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds to contactList each entry of contactsRaw that the server answer does not name, skipping
     * empty entries and entries already listed, then may request a contact sync. For element carol
     * and answer alice:1, apilist is ,alice:1:, which holds no ,carol: so carol is appended,
     * turning an empty list into ,carol,.
     */
    void handleContactListAnswer(String contacts) {
        try {
            String apilist = "," + contacts + ":,";
            String remaining = "," + phone.contactsRaw + ",";
            String element = "";
            // The loop is capped at 5000 entries and ends once fewer than two characters remain to
            // scan.
            for (int i = 0; i < 5000; i++) {
                element = phone.getUntil(remaining, ",", false);
                remaining = phone.getAfter(remaining, ",", false);
                if (element.length() > 0) {
                    if (apilist.indexOf("," + element + ":") < 0) {
                        if (phone.contactList.indexOf("," + element + ",") < 0) {
                            // An empty list is seeded with a comma so that every entry sits
                            // between commas, which the indexOf check above depends on.
                            if (phone.contactList.length() < 1) {
                                phone.contactList = ",";
                            }
                            phone.contactList = phone.contactList + element + ",";
                        }
                    }
                }
                if (remaining.length() < 2) {
                    break;
                }
            }
        } catch (Throwable e) {
            phone.logWarningAt(3, "HandleContactlistExistAnswera", e);
        }
        // A separate try lets the sync dispatch run even if the merge failed. It needs sync
        // enabled, a snapshot longer than one character and a connection.
        try {
            if (phone.contactSyncEnabled) {
                if (phone.contactSnapshot.length() > 1) {
                    if (phone.connection != null) {
                        phone.connection.dispatch(CallEventHandler.CMD_CONTACT_SYNC, null, -1, "", "");
                    }
                }
            }
        } catch (Throwable e) {
            phone.logWarningAt(3, "HandleContactlistExistAnswerb", e);
        }
    }
}
