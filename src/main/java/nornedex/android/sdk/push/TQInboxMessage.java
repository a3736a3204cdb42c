/*
 * Holds one inbox message exactly as passed to its constructor: every field is set once through
 * private setters and afterwards only read through getters. The custom sent status is kept as one
 * comma-separated string and turned into a list on demand, and the membership check builds on that
 * list.
 */
package nornedex.android.sdk.push;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TQInboxMessage {
    private String mId;
    private String mAlert;
    private String mContent;
    private TQInbox.TQInboxMessageType mType;
    private TQInbox.TQInboxMessageStatus mStatus;
    /**
     * Boxed, so it can hold null as well as true or false; the constructor stores whatever it is
     * given.
     */
    private Boolean mComplete;
    private String mTimestamp;
    private String mScheduled;
    /**
     * Comma-separated custom statuses, parsed by getCustomSentStatusList; may be null or empty.
     */
    private String mCustomSentStatus;
    private String mCustomAction;

    public String getId() { return mId;}
    public String getAlert() {
        return mAlert;
    }
    public String getContent() {
        return mContent;
    }
    public TQInbox.TQInboxMessageType getType() {return mType;}
    public TQInbox.TQInboxMessageStatus getStatus() {return mStatus;}
    public Boolean getComplete() {return mComplete;}
    public String getTimestamp() {return mTimestamp;}
    public String getScheduled() {return mScheduled;}
    public String getCustomSentStatus() {return mCustomSentStatus;}
    public String getCustomAction() {return mCustomAction;}

    private void setId(String id) {this.mId = id;}
    private void setAlert(String alert) {
        this.mAlert = alert;
    }
    private void setContent(String content) {
        this.mContent = content;
    }
    private void setType(TQInbox.TQInboxMessageType type) {this.mType = type;}
    private void setStatus(TQInbox.TQInboxMessageStatus status) {this.mStatus = status;}
    private void setComplete(Boolean complete) {this.mComplete = complete;}
    private void setTimestamp(String timestamp) {this.mTimestamp = timestamp;}
    private void setScheduled(String scheduled) {this.mScheduled = scheduled;}
    private void setCustomSentStatus(String status) {this.mCustomSentStatus = status;}
    private void setCustomAction(String action) {this.mCustomAction = action;}

    /**
     * Takes every field as given, with no checks or defaults, so any of them may be null.
     */
    public TQInboxMessage(String id, String alert, String content, TQInbox.TQInboxMessageType type,
                          TQInbox.TQInboxMessageStatus status, Boolean complete, String timestamp, String scheduled
                            , String customSentStatus, String customAction) {
        setId(id);
        setAlert(alert);
        setContent(content);
        setType(type);
        setStatus(status);
        setComplete(complete);
        setTimestamp(timestamp);
        setScheduled(scheduled);
        setCustomSentStatus(customSentStatus);
        setCustomAction(customAction);
    }

    public List<String> getCustomSentStatusList() {
        // A fresh list is returned on every call, so callers may change it without touching the
        // stored string; a null or empty status gives an empty list.
        List<String> statusList = new ArrayList<String>();
        if (this.mCustomSentStatus != null && !this.mCustomSentStatus.isEmpty()) {
            statusList = new ArrayList<String>(Arrays.asList(this.mCustomSentStatus.split(",")));
            // String.split already drops trailing empty pieces, and this removes the first
            // remaining empty entry, so ",a,b" gives [a, b].
            statusList.remove("");
        }

        return statusList;
    }

    /**
     * Looks for an exact entry of the list, so "read" does not match a stored "unread".
     * Null or empty stored status always gives false.
     */
    public boolean isCustomStatusSent(String status) {
        boolean wasSent = false;
        if (this.mCustomSentStatus != null && !this.mCustomSentStatus.isEmpty())
            wasSent = (getCustomSentStatusList().contains(status));

        return wasSent;
    }

}
