package gallazo.divergence;

import twitter4j.Status;
import twitter4j.User;

/**
 * One History row: the event code (see MainDrawerFragment's stream listener), the status it
 * concerns (null for follow and block events) and the user who acted.
 */
public class HistoryItem {
    private int action;
    private Status status;
    private User user;

    public HistoryItem(int action, Status status, User user) {
        this.action = action;
        this.status = status;
        this.user = user;
    }

    public int getAction() {
        return action;
    }

    public Status getStatus() {
        return status;
    }

    public User getUser() {
        return user;
    }
}
