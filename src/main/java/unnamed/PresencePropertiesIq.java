/*
 * Builds and checks presence-properties packets. Each builder starts from
 * PacketBase.createPacket() with a three-part presence/properties/<method> path. Each check
 * verifies that path through PacketBase.checkResponse() and then the status. parsePresence() turns
 * a get response body into a SortedItemModel holding one Buddy per presentity entry, each with a
 * Vector of ProfileField. Set, delete and the subscription methods expect 204. Get accepts 200
 * with a body, or 204 for an empty model. Any other status raises ProtocolException code 4.
 */
package unnamed;

import java.util.Vector;

final public class PresencePropertiesIq extends PacketBase
{
    // -- Public Interface

    public static Request buildGetProperties(String presentity, String user, String properties)
    {
        Request req = PacketBase.createPacket();
        req.setPath("presence", "properties", "get");
        req.setFrom(presentity);

        if(user != null)
            req.setHeader("to", user);

        if(properties != null)
            req.setHeader("properties", properties);

        return req;
    }

    /**
     * Returns true only when the service, method and last path segment are exactly presence,
     * properties and get.
     */
    public static boolean isGetPropertiesRequest(ServerResponse resp)
    {
        if("presence".equals(resp.getServiceName()))
            if("properties".equals(resp.getMethodName()))
                if("get".equals(resp.getLastSegment()))
                    return true;

        return false;
    }
 
    public static SortedItemModel parsePresence(ServerResponse resp)
    {
        PacketBase.checkResponse(resp, "presence", "properties", "get");

        if(204 == resp.statusCode)
            return new SortedItemModel();

        if(200 != resp.statusCode)
            throw new ProtocolException(resp.toString(), 4);


        // The body is a run of entries. Each starts with a Presentity: or presentity: line giving
        // the url, followed by CRLF-separated property lines of the form
        // name[;value-type=..][;status=..][;encoding=..]:value.
        String data = resp.body;
        int index = -1;
        int upperIndex = data.indexOf("Presentity:");
        int lowerIndex;

        // the first entry starts at whichever spelling occurs first
        if((lowerIndex = data.indexOf("presentity:")) != -1 && lowerIndex < upperIndex)
            index = lowerIndex;
        else if(upperIndex != -1 && upperIndex < lowerIndex)
            index = upperIndex;
        else if(upperIndex == -1 && lowerIndex != -1)
            index = lowerIndex;
        else if(lowerIndex == -1 && upperIndex != -1)
            index = upperIndex;
        else if(upperIndex == -1 && lowerIndex == -1)
            index = -1;
        
        SortedItemModel buddyModel=new SortedItemModel();
        while(true)
        {
            // The url runs from just after the 11-character tag to the end of its line, and both
            // spellings have the same length. For example, "Presentity:alice\r\n" gives url
            // "alice".
            String url = data.substring(index + "presentity:".length(), data.indexOf("\r\n", index));

            Vector properties = new Vector();
            // Skips the CRLF so property parsing starts on the first property line of the entry.
            int startIndex = data.indexOf("\r\n", index) + 2;

            // locate the start of the next entry, if any
            int nextUpperIndex = data.indexOf("Presentity:", index + 1);
            int nextLowerIndex = data.indexOf("presentity:", index + 1);
            int secondIndex = -1;
            // Takes the nearer of the two spellings, or the only one found; -1 marks this entry as
            // the last.
            if(nextLowerIndex != -1 && nextLowerIndex < nextUpperIndex)
                secondIndex = nextLowerIndex;
            else if(nextUpperIndex != -1 && nextUpperIndex < nextLowerIndex)
                secondIndex = nextUpperIndex;
            else if(nextUpperIndex == -1 && nextLowerIndex != -1)
                secondIndex = nextLowerIndex;
            else if(nextLowerIndex == -1 && nextUpperIndex != -1)
                secondIndex = nextUpperIndex;
            else if(nextUpperIndex == -1 && nextLowerIndex == -1)
                secondIndex = -1;

            do
            {
                ProfileField prop = new ProfileField();

                String name = null;
                String value = null;

                // The first colon after the line start ends the name part. An attribute counts
                // only if it appears before that colon, because indexOf may find one on a later
                // line.
                int colon = data.indexOf(":", startIndex);
                int endIndex = colon;

                int varIndex;
                // Example: for the line "mood;value-type=text:happy", the search finds
                // value-type=, and endVarIndex becomes the colon, so valueType is "text". The
                // preceding ';' moves endIndex back, giving the name "mood".
                if((varIndex = data.indexOf("value-type=", startIndex)) != -1 && varIndex < colon)
                {
                    int endVarIndex = data.indexOf(";", varIndex);
                    if(data.indexOf(":", varIndex) < endVarIndex || endVarIndex == -1)
                        endVarIndex = data.indexOf(":", varIndex);

                    prop.valueType = data.substring(varIndex + "value-type=".length(), endVarIndex);

                    if(varIndex < endIndex)
                    {
                        if(data.charAt(varIndex - 1) == ';')
                            endIndex = varIndex - 1;
                        else
                            endIndex = varIndex;
                    }
                }

                // Same scan for status=. Each attribute only moves endIndex earlier, so with
                // several attributes the name ends before the first one.
                if((varIndex = data.indexOf("status=", startIndex)) != -1 && varIndex < colon)
                {
                    int endVarIndex = data.indexOf(";", varIndex);
                    if(data.indexOf(":", varIndex) < endVarIndex || endVarIndex == -1)
                        endVarIndex = data.indexOf(":", varIndex);

                    prop.status = data.substring(varIndex + "status=".length(), endVarIndex);

                    if(varIndex < endIndex)
                    {
                        if(data.charAt(varIndex - 1) == ';')
                            endIndex = varIndex - 1;
                        else
                            endIndex = varIndex;
                    }
                }

                if((varIndex = data.indexOf("encoding=", startIndex)) != -1 && varIndex < colon)
                {
                    int endVarIndex = data.indexOf(";", varIndex);
                    if(data.indexOf(":", varIndex) < endVarIndex || endVarIndex == -1)
                        endVarIndex = data.indexOf(":", varIndex);

                    prop.encoding = data.substring(varIndex + "encoding=".length(), endVarIndex);

                    if(varIndex < endIndex)
                    {
                        if(data.charAt(varIndex - 1) == ';')
                            endIndex = varIndex - 1;
                        else
                            endIndex = varIndex;
                    }
                }


                name = data.substring(startIndex, endIndex);
                
                int nextIndex = -1;
                // The value runs from after the colon to the end of the line, or to the end of the
                // body when no CRLF follows.
                if((nextIndex = data.indexOf("\r\n", startIndex)) != -1)
                {
                    value = data.substring(colon + 1, nextIndex);
                }
                else
                {
                    value = data.substring(colon + 1);
                }
                
                prop.value = value;
                prop.name = name;

                properties.addElement(prop);

                // startIndex now sits on the CRLF that ends this line, until the +2 below moves it
                // to the next line.
                startIndex = nextIndex;

                // The inner loop stops in three cases: the next line would start at or past the
                // next entry's tag; there is no next entry and no further CRLF; or the CRLF was
                // the last thing in the body.
                if(secondIndex != -1 && startIndex + 2 >= secondIndex)
                    break;
                else if(secondIndex == -1 && startIndex == -1)
                    break;

                startIndex += 2;
                if(startIndex == data.length())
                    break;
            }
            while(true);
            
            // One Buddy is added per entry, and the outer loop ends after the entry with no
            // successor.
            buddyModel.putBuddy(new Buddy(url, properties));
            if(secondIndex == -1)
                break;
            index = secondIndex;
        }

        return buddyModel;
    }

    public static Request buildSetProperties(String user, Vector props)
    {
        Request req = PacketBase.createPacket();
        req.setPath("presence", "properties", "set");
        req.setFrom(user);

        // Each property becomes one line. For example, name "mood", valueType "text", pending
        // false and value "happy" give "mood;Value-Type=text;Require-Subscription=NO:happy\r\n".
        StringBuffer sb = new StringBuffer();
        for(int c = 0; c < props.size(); c++)
        {
            ProfileField prop = (ProfileField)props.elementAt(c);
            sb.append(prop.name);

            if(prop.valueType != null)
                sb.append(";Value-Type=" + prop.valueType);

            if(prop.pending)
                sb.append(";Require-Subscription=YES");
            else
                sb.append(";Require-Subscription=NO");

            sb.append(":" + prop.value + "\r\n");
        }

        req.setBody(sb.toString());

        return req;
    }

    public static void checkSetPropertiesResponse(ServerResponse response)
    {
        PacketBase.checkResponse(response, "presence", "properties", "set");

        if(204 != response.statusCode)
            throw new ProtocolException(response.toString(), 4);
    }

    public static Request buildDeleteProperties(String user, Vector props)
    {
        Request req = PacketBase.createPacket();
        req.setPath("presence", "properties", "delete");
        req.setFrom(user);

        // Names are joined with commas and no trailing comma, so [a, b] gives "a,b"; an empty
        // Vector still sets the header, with an empty value.
        StringBuffer sb = new StringBuffer();
        for(int c = 0; c < props.size(); c++)
        {
            sb.append(((ProfileField)props.elementAt(c)).name);
            if(c + 1 < props.size())
                sb.append(",");
        }

        req.setHeader("properties", sb.toString());

        return req;
    }

    public static void checkDeletePropertiesResponse(ServerResponse response)
    {
        PacketBase.checkResponse(response, "presence", "properties", "delete");

        if(204 != response.statusCode)
            throw new ProtocolException(response.toString(), 4);
    }

    public static Request buildSubscribe(String presentity, String user, Vector props)
    {
        return buildSubscription(presentity, user, props, "subscribe");
    }

    public static Request buildUnsubscribe(String presentity, String user, Vector props)
    {
        return buildSubscription(presentity, user, props, "unsubscribe");
    }

    public static Request buildSubscribed(String presentity, String user, Vector props)
    {
        return buildSubscription(presentity, user, props, "subscribed");
    }

    /**
     * The method name becomes the third path segment, so the three public builders differ only in
     * that segment.
     */
    private static Request buildSubscription(String presentity, String user, Vector props, String method)
    {
        Request req = PacketBase.createPacket();
        req.setPath("presence", "properties", method);
        req.setFrom(presentity);
        req.setHeader("to", user);

        // The properties header is left out for a null or empty Vector, unlike
        // buildDeleteProperties(), which always sets it.
        if(props != null && props.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(int c = 0; c < props.size(); c++)
            {
                sb.append(((ProfileField)props.elementAt(c)).name);
                if(c + 1 < props.size())
                    sb.append(",");
            }

            req.setHeader("properties", sb.toString());
        }

        return req;
    }

    public static void checkSubscribeResponse(ServerResponse resp)
    {
        checkSubscriptionResponse(resp, "subscribe");
    }

    public static void checkUnsubscribeResponse(ServerResponse resp)
    {
        checkSubscriptionResponse(resp, "unsubscribe");
    }

    public static void checkSubscribedResponse(ServerResponse resp)
    {
        checkSubscriptionResponse(resp, "subscribed");
    }

    /**
     * All three subscription replies must be 204; anything else, including 200, raises code 4.
     */
    private static void checkSubscriptionResponse(ServerResponse response, String method)
    {
        PacketBase.checkResponse(response, "presence", "properties", method);

        if(204 != response.statusCode)
            throw new ProtocolException(response.toString(), 4);
    }
}
