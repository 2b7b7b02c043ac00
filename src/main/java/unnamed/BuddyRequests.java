/*
 * Builds presence/buddies requests (get, add, delete) and checks or parses their responses. The
 * parser reads a text body of "group:" blocks that each hold "buddy;ID=" lines.
 */
package unnamed;

public final class BuddyRequests extends PacketBase {

    public static Request requestBuddies (String from){
        Request request = PacketBase.createPacket();

        request.setPath ("presence", "buddies", "get");
        request.setFrom (from);

        return request;
    }

    public static Request requestAddBuddy (String from, Buddy buddy){
        Request request = PacketBase.createPacket();

        request.setPath ("presence", "buddies", "add");
        request.setFrom (from);

        StringBuffer buf = new StringBuffer();

        // For example, group "Friends", id "u1" and label "Ann" give the body
        // "Group:Friends\r\nbuddy;ID=u1:Ann\r\n".
        buf.append ("Group:")
                .append (buddy.group)
                .append ("\r\nbuddy;")
                .append ("ID=")
                .append (buddy.id)
                .append (":")
                .append (buddy.getLabel())
                .append ("\r\n");
        request.setBody(buf.toString());

        return request;
    }

    /**
     * Parses the groups and buddies of a presence/buddies/get response.
     */
    public static SortedItemModel parseBuddies(ServerResponse response){
        PacketBase.checkResponse(response, "presence", "buddies", "get");

        SortedItemModel pables = new SortedItemModel();

        // A status other than 200 returns an empty model.
        if (200 == response.statusCode){
            String b = response.body;
            int nextpos;
            int letterIndex = b.indexOf("group:");

            // Each "group:" marker starts a block that runs to the next marker, or to the end for
            // the last one. The group name is the text up to the line's CRLF, and only buddies
            // before the next marker belong to it.
            while(letterIndex != -1){
                nextpos = b.indexOf("group:", letterIndex + 1);

                int endpos = b.indexOf("\r\n", letterIndex);

                String groupInfo = b.substring(letterIndex + (("group:").length()), endpos);

                int startBuddy = b.indexOf("buddy;", b.indexOf("\r\n", letterIndex));
                while (startBuddy != -1 && (startBuddy < nextpos || nextpos == -1)){
                    int nextBuddy = b.indexOf("buddy;", b.indexOf("\r\n", startBuddy) + 1);

                    // The id runs from "ID=" to the first colon after "buddy;", and the nickname
                    // from that colon to the line end. For example, "buddy;ID=u1:Ann\r\n" gives id
                    // "u1" and nickname "Ann".
                    int sdd = b.indexOf(":", startBuddy);
                    int ssd = b.indexOf("ID=", startBuddy);
                    int lineEnd = b.indexOf("\r\n", sdd);

                    String label = b.substring(ssd + 3, sdd);
                    String nickname = b.substring(sdd + 1, lineEnd);

                    Buddy buddy = new Buddy(label, nickname, groupInfo);

                    // Every parsed buddy is put in its group of the model.
                    pables.putBuddy (buddy, true);

                    startBuddy = nextBuddy;
                }

                letterIndex = nextpos;
            }
        }

        return pables;
    }

    public static void checkAddBuddy(ServerResponse response){
        PacketBase.checkResponse(response, "presence", "buddies", "add");

        // Add and delete require status 204; any other status throws ProtocolException with code
        // 4.
        if (204 != response.statusCode) {
            throw new ProtocolException(response.toString(), 4);
        }
    }

    public static Request requestDeleteBuddy (String jid, Buddy buddy){
        Request request = PacketBase.createPacket();

    request.setPath("presence", "buddies", "delete");

        request.setFrom (jid);
        request.setHeader ("buddy", buddy.id);

        return request;
    }

    public static void checkDeleteBuddy (ServerResponse response){
        PacketBase.checkResponse(response, "presence", "buddies", "delete");

        if (204 != response.statusCode) {
            throw new ProtocolException(response.toString(), 4);
        }
    }

}
