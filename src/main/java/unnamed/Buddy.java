/*
 * Holds one contact: id, nickname, group, status, an unread counter and subscribed chat messages.
 * setStatus maps a status word to a code and keeps the previous code, so isAvailable and
 * wasAvailable together reveal a change between updates. equals and hashCode both use the id
 * ignoring case. compareRank orders contacts by group, then status tier, then label.
 */
package unnamed;

import java.util.Vector;

public final class Buddy implements Rankable {
    public static String DEFAULT_GROUP = "unknown";
    public String id;
    public String nickname;
    public String group = "";
    /**
     * A new buddy's status text starts as DEFAULT_GROUP's value, and its code starts at 5, which
     * setStatus uses for an unknown status.
     */
    public String statusText = DEFAULT_GROUP;
    public int statusCode = 5;
    public int previousStatusCode = 5;
    public Vector properties = new Vector();
    private Vector subscribers = new Vector();
    private int unreadCount = 0;
    public int networkType = 4;

    public Buddy(String id){
        this.id = id;
        networkType = Network.getNetworkType(id);
        group = "Not in List!";
    }

    public Buddy(String id, Vector properties){
        this.id = id;
        networkType = Network.getNetworkType(id);
        this.properties = properties;
    }

    public Buddy(String id, String nickname, String group){
        this.id = id;
        networkType = Network.getNetworkType(id);
        this.nickname = nickname;
        this.group = group;
    }

    /**
     * The network is the id's part before the first '/', upper-cased; for example, "xmpp/u1" gives
     * "XMPP". An id without '/' gives "WMP".
     */
    public final String network(){
        int pos = id.indexOf('/');

        if (pos != -1) {
            return id.substring(0, pos).toUpperCase();
        }

        return "WMP";
    }

    public final String getLabel(){
        if (null == nickname) return id;

        return nickname;
    }

    /**
     * Matching ignores case but statusText keeps the original text; for example, "Busy" sets code
     * 1. An empty status leaves the code unchanged.
     */
    public final void setStatus(String status){
        previousStatusCode = statusCode;
        statusText = status;

        status = status.toLowerCase();

        if ("online".equals(status))
            statusCode = 4;
        else if ("busy".equals(status)) {
            statusCode = 1;
        }
        else if ("away".equals(status)) {
            statusCode = 0;
        }
        else if ("not available".equals(status)){
            statusCode = 2;
        }
        else if ("offline".equals(status)) {
            statusCode = 3;
        }
        else if (status.length() == 0) {
        }
        else {
            statusCode = 5; //unknown
        }
    }

    public final boolean isAvailable(){
        if (statusCode == 4/*ONLINE*/
                || statusCode == 0/*ONLINE_AWAY*/
                || statusCode == 1/*ONLINE_BUSY*/
                || statusCode == 2 /*ONLINE_NOT_AVAILABLE*/) {
            return true;
        }

        return false;
    }

    public final boolean wasAvailable(){
        return previousStatusCode == 4/*ONLINE*/
                || previousStatusCode == 0/*ONLINE_AWAY*/
                || previousStatusCode == 1/*ONLINE_BUSY*/
                || previousStatusCode == 2 /*ONLINE_NOT_AVAILABLE*/;
    }

    public final int hashCode(){
        // Matches equals, which ignores case.
        return id.toLowerCase().hashCode();
    }

    public final boolean equals(Object obj){
        if (obj instanceof Buddy){
            return ((Buddy) obj).id.toLowerCase().equals(id.toLowerCase());
        }

        return false;
    }

    public final String toString(){
        return id + " " + nickname + " " + group + " " + statusText;
    }

    public final void addSubscriber(ChatMessage chatMessage){
        subscribers.addElement(chatMessage);
    }

    /**
     * Returns a new array, so later subscribers do not show up in it.
     */
    public final ChatMessage[] getSubscribers(){
        ChatMessage[] ret = new ChatMessage[subscribers.size()];

        subscribers.copyInto(ret);

        return ret;
    }

    /**
     * Unlike isAvailable, this checks the text, so only an "online" status counts here, not away
     * or busy.
     */
    public final boolean isOnline(){
        return statusText.toLowerCase().equals("online");
    }

    public final boolean hasUnread(){
        if (unreadCount > 0)
            return true;

        return false;
    }

    public final void incrementUnread(){
        unreadCount ++;
    }

    public final int consumeUnread(){
        int ret = unreadCount;

        unreadCount = 0;

        return ret;
    }

    public final int compareRank (Rankable who) {
        int k;
        if (who instanceof Buddy2){
            // Against a group entry, the buddy's group is compared to the group name, first
            // ignoring case and then exactly. A full tie returns 1, so the buddy sorts after its
            // own group entry.
            k = group.toLowerCase().compareTo (((Buddy2) who).name.toLowerCase());

            if (k == 0){
                k = group.compareTo (((Buddy2) who).name);

                if (0 == k)
                    return 1;
            }
        }
        else {
            // Against another buddy, the order is group ignoring case, then group exactly, then
            // status tier, then label ignoring case. For example, "work" vs "Work" is settled by
            // the exact compare.
            String whoGroup = (((Buddy)who).group).toLowerCase();
            k = group.toLowerCase().compareTo(whoGroup);

            if (0 == k){
                k = group.compareTo (((Buddy)who).group);

                if (0 != k) {
                    return k;
                }

                k = statusRank (((Buddy)who).statusCode);

                if (0 == k){
                    k = getLabel().toLowerCase().compareTo (who.getLabel().toLowerCase());
                }
            }

        }

        return k;
    }

    /**
     * 0 if they are the same
     * -1 if this is greater than given parameter
     * 1 if this is less than given parameter
     */
    private int statusRank(int value){
        // The tiers run ONLINE first, then away, busy and not available as one tier, then OFFLINE,
        // then unknown. For example, this buddy busy (1) against ONLINE (4) gives 1, so it sorts
        // later. A statusCode outside the listed cases gives 0.
        switch (statusCode) {
            case 0/*ONLINE_AWAY*/:
            case 1/*ONLINE_BUSY*/:
            case 2/*ONLINE_NOT_AVAILABLE*/:
                switch (value) {
                    case 0/*ONLINE_AWAY*/:
                    case 1/*ONLINE_BUSY*/:
                    case 2/*ONLINE_NOT_AVAILABLE*/:
                        return 0;

                    case 4/*ONLINE*/:
                        return 1;
                }

                return -1;

            case 3/*OFFLINE*/:
                switch (value) {
                    case 0/*ONLINE_AWAY*/:
                    case 1/*ONLINE_BUSY*/:
                    case 2/*ONLINE_NOT_AVAILABLE*/:
                    case 4/*ONLINE*/:
                        return 1;

                    case 3/*OFFLINE*/:
                        return 0;
                }

                return -1;

            case 4/*ONLINE*/:
                if (value == 4/*ONLINE*/)
                    return 0;

                return -1;

            case 5: //unknown
                if (value == 5)  //unknown
                    return 0;

                return 1;
        }

        return 0;
    }

    public final boolean isPhoneNumber(){
        // True when the part of the id after '/' starts with a digit or '+', for example "+123".
        if (network().equals("SKYPE")) {
            String tmp = id;

            tmp = tmp.substring (tmp.indexOf("/") + 1);

            char first = tmp.charAt(0);

            if (Character.isDigit(first) || tmp.startsWith("+"))
                return true;
        }

        return false;
    }

}
