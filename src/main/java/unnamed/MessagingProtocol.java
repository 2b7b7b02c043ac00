/*
 * Builds the requests of the messaging service and parses its replies. Sends go to a user or to a
 * network's "/System" address, and cover text, status, connect and disconnect, contact import,
 * calls and group selection. Replies are read from "undelivered-to" lists, from single or
 * multipart incoming messages and from system notices. classifyMessage is the step that decides
 * which parser suits a "get" or "send" reply. The only shared state is the constant import command
 * word.
 */
package unnamed;

import java.util.Vector;

public final class MessagingProtocol extends PacketBase
{
  /**
   * First word of every import command body built by createImportRequest.
   */
  private static String syncBlCommand = "syncbl";

  /**
   * The message's sender field is used as the recipient address, which is how createImportRequest
   * targets a system address.
   */
  public static Request createMessageRequest(Tuple local, ChatMessage cm) {
    return buildSendRequest(local, cm.sender, cm.body);
  }

  /**
   * The recipient is lowercased, so "Net/System" is sent as "net/system". A null recipient throws.
   */
  private static Request buildSendRequest(Tuple local, String to, String bodyText) {
    Request r = createPacket();
    r.setPath("messaging", "send");
    r.setFrom(local.extra);
    r.setHeader("to", to.toLowerCase());
    r.setBody(bodyText);
    return r;
  }

  /**
   * Only status 204 is accepted, and any other status throws ProtocolException code 4. The header
   * is split on commas, so "a,b" yields buddies "a" and "b". A missing header gives an empty list,
   * and a trailing comma adds one buddy with an empty id.
   */
  public static SortedItemModel parseUndeliveredResponse(ServerResponse resp) {
    checkResponse(resp, "messaging", "send");

    SortedItemModel list = new SortedItemModel();
    if (204 == resp.statusCode) {
      String uto = resp.getHeader("undelivered-to");
      if (uto != null) {
        int beg = 0;
        while (true)
        {
          int delim;
          if ((delim = uto.indexOf(",", beg)) == -1) {
            break;
          }
          list.putBuddy(new Buddy(uto.substring(beg, delim)));
          beg = delim + 1;
        }
        list.putBuddy(new Buddy(uto.substring(beg)));
      }
      return list;
    }
    throw new ProtocolException(resp.toString(), 4);
  }

  public static Request createGetRequest(String localDomain)
  {
    Request r = createPacket();
    r.setPath("messaging", "get");
    r.setFrom(localDomain);
    return r;
  }

  /**
   * A missing content-type is treated as text. Only an explicit non-"text/" type, or a system
   * Connected/Disconnected notice, is rejected.
   */
  public static boolean isIncomingMessage(ServerResponse resp) {
    if ((!"messaging".equals(resp.getServiceName())) || (!"get".equals(resp.getLastSegment())))
    {
      return false;
    }

    String from = resp.getHeader("from");
    String payload = resp.body;
    if ((from != null) && (from.toLowerCase().endsWith("/system")) && (payload != null) && ((payload.equals("Connected")) || (payload.equals("Disconnected"))))
    {
      return false;
    }

    String contentType = resp.getHeader("content-type");
    if ((contentType != null) && (!contentType.toLowerCase().startsWith("text/")))
    {
      return false;
    }

    return true;
  }

  /**
   * 204 means no messages and gives an empty vector. A "from" header marks a single message whose
   * body is the whole response body. Otherwise the body is split into parts at the boundary taken
   * from content-type.
   */
  public static Vector parseMessages(ServerResponse resp) {
    checkResponse(resp, "messaging", "get");

    Vector msgs = new Vector();
    if (204 == resp.statusCode) {
      return msgs;
    }
    String from = resp.getHeader("from");
    String body;
    String stamp;
    if (from != null) {
      stamp = resp.getHeader("time-stamp");
      body = resp.body;
      msgs.addElement(new ChatMessage(from, body, stamp));
    } else {
      String contentType = resp.getHeader("content-type");
      if (contentType == null) {
        throw new ProtocolException("Content type can not be NULL!", 4);
      }

      int boundaryIndex = contentType.indexOf("boundary=");
      if (boundaryIndex == -1) {
        throw new ProtocolException("Multipart message not well formatted", 4);
      }
      // The boundary is everything after "boundary=", 9 characters, to the end of the header, with
      // no trimming of quotes or parameters.
      String boundary = contentType.substring(boundaryIndex + 9);
      if (boundary.length() == 0) {
        throw new ProtocolException("Multipart message not well formatted", 4);
      }

      int lastChar = 0;
      body = resp.body;
      if (body == null) {
        throw new ProtocolException("Multipart message not well formatted", 4);
      }
      // Each part needs a "From:" line, a "time-stamp:" field before the first blank line and that
      // blank line. For example, with boundary XY and body "XY\r\nFrom: a\r\ntime-stamp:
      // 1\r\n\r\nhi", sender is " a", stamp is " 1" and payload is "hi". Sender and stamp are not
      // trimmed.
      while (lastChar != -1) {
        int fromIndex = body.indexOf("From:", lastChar);
        if (fromIndex == -1) {
          throw new ProtocolException("Multipart message not well formatted", 4);
        }
        int fromEnd = body.indexOf("\r\n", fromIndex);
        if (fromEnd == -1) {
          throw new ProtocolException("Multipart message not well formatted", 4);
        }
        from = body.substring(fromIndex + 5, fromEnd);

        int separator = body.indexOf("\r\n\r\n", fromIndex);
        int stampIndex = body.indexOf("time-stamp:", lastChar);
        if ((separator == -1) || (stampIndex == -1) || (stampIndex + 11 > separator)) {
          throw new ProtocolException("Multipart message not well formatted", 4);
        }
        stamp = body.substring(stampIndex + 11, separator);

        String payload = null;
        // The next boundary is searched past the current one. The payload stops two characters
        // before it, dropping the CRLF that precedes it. With no further boundary the payload runs
        // to the end and lastChar becomes -1, ending the loop.
        if ((lastChar = body.indexOf(boundary, lastChar + boundary.length())) != -1) {
          // Guards against a boundary that starts inside the header block, which would give a
          // negative-length payload.
          if (lastChar - 2 < separator + 4) {
            throw new ProtocolException("Multipart message not well formatted", 4);
          }
          payload = body.substring(separator + 4, lastChar - 2);
        } else {
          payload = body.substring(separator + 4);
        }
        msgs.addElement(new ChatMessage(from, payload, stamp));
      }
    }
    return msgs;
  }

  /**
   * Same path and headers as buildSendRequest, but on a Request made directly by its constructor
   * instead of createPacket.
   */
  private static Request buildRawSendRequest(Tuple local, String to, String bodyText)
  {
    Request pr = new Request();
    pr.setPath("messaging", "send");
    pr.setFrom(local.extra);
    pr.setHeader("to", to.toLowerCase());
    pr.setBody(bodyText);
    return pr;
  }

  /**
   * Networks "a" and "b" give the recipient "a/System,b/System", lowercased on build, with body
   * "status". An empty vector throws IllegalArgumentException.
   */
  public static Request createStatusRequest(Tuple local, Vector domains) {
    if (domains.size() == 0) {
      throw new IllegalArgumentException("Domain list cannot be empty!");
    }

    StringBuffer dnames = new StringBuffer(((Network)domains.elementAt(0)).name + "/System");
    for (int i = 1; i < domains.size(); ++i) {
      dnames.append("," + ((Network)domains.elementAt(i)).name + "/System");
    }
    Request r = buildRawSendRequest(local, dnames.toString(), "status");

    return r;
  }

  /**
   * Returns 0 for unrelated or unrecognised messages and 1 for domain connect notices. It returns
   * 2 for a numeric status such as "200 ok" and 3 for any send reply. The values 4, 5, 6 and 7
   * stand for new mail, call status, hangup or reject, and incoming call, and 8 for an unknown user.
   */
  public static int classifyMessage(Tuple localUser, ServerResponse resp)
  {
    if (!"messaging".equals(resp.getServiceName())) {
      return 0;
    }

    if ("get".equals(resp.getLastSegment())) {
      String fromUser = resp.getHeader("from");
      if ((fromUser == null) || (!fromUser.toLowerCase().endsWith("/system"))) {
        return 0;
      }

      String bodyText = resp.body;
      if (bodyText == null) {
        return 0;
      }

      // Tests run in a fixed order. "New mail: " is matched case-sensitively, while the later
      // prefixes are compared in lower case.
      if ((bodyText.equals("Connected")) || (bodyText.equals("Disconnected")))
      {
        return 1;
      }if (bodyText.startsWith("New mail: ")) {
        return 4;
      }if (bodyText.toLowerCase().startsWith("call status:")) {
        return 5;
      }
      if ((bodyText.toLowerCase().startsWith("call-hangup status:")) || (bodyText.toLowerCase().startsWith("call-reject status:")))
      {
        return 6;
      }if (bodyText.toLowerCase().startsWith("call incoming:")) {
        return 7;
      }if (bodyText.toLowerCase().startsWith("unknown user:")) {
        return 8;
      }
      // Fallback for other system bodies: a numeric first word, as in "200 ok", gives 2. A
      // non-numeric first word gives 0, and a body with no space also falls through to 0.
      int blank;
      if ((blank = bodyText.indexOf(32)) != -1) {
        String status = bodyText.substring(0, blank);
        try
        {
          Integer.parseInt(status);
          return 2;
        } catch (NumberFormatException e) {
          return 0;
        }

      }

    }
    else if ("send".equals(resp.getLastSegment())) {
      // Every "send" reply counts as 3, whatever its headers or body.
      return 3;
    }
    return 0;
  }

  public static void applyForeignDomainStatus(ServerResponse resp, Network foreignDomain) {
    String fromUser = resp.getHeader("from");
    if (fromUser == null) {
      throw new ProtocolException("From field can't be NULL!", 4);
    }

    // The "from" header must contain "/system" in any case, or substring throws on the -1 index.
    foreignDomain.setName(fromUser.substring(0, fromUser.toLowerCase().indexOf("/system")));

    String payload = resp.body;
    if ("Connected".equals(payload))
      foreignDomain.enabled = true;
    else if ("Disconnected".equals(payload))
      foreignDomain.enabled = false;
    else
      throw new ProtocolException("Unknown foreign domain status message" + payload, 4);
  }

  public static Request createConnectRequest(Tuple local, String foreignDomain)
  {
    Request r = buildRawSendRequest(local, foreignDomain + "/System", "connect");
    return r;
  }

  public static Request createDisconnectRequest(Tuple local, String foreignDomain) {
    // Built through createPacket like ordinary sends, while connect uses the direct-construction
    // path.
    Request r = buildSendRequest(local, foreignDomain + "/System", "disconnect");
    return r;
  }

  /**
   * The parsed list is discarded. The only effect is the exception thrown for a non-204 reply.
   */
  public static void checkSendResponse(ServerResponse resp) {
    parseUndeliveredResponse(resp);
  }

  /**
   * With suppressNotifications set, both strings null and maxCount 5, the body is "syncbl -s -f -n
   * -c5". With fileUrl "u" and userList "a" it is "syncbl -fu a -n", because the URL is joined to
   * "-f" without a space. A maxCount of 0 or below omits "-c".
   */
  public static Request createImportRequest(Tuple local, String foreignDomain, String fileUrl, String userList, boolean suppressNotifications, int maxCount)
  {
    StringBuffer buf = new StringBuffer(syncBlCommand);
    if (suppressNotifications) {
      buf.append(" -s");
    }
    if (fileUrl != null) {
      buf.append(" -f" + fileUrl);
      if (userList != null)
        buf.append(" " + userList);
    }
    else if (userList != null)
      buf.append(" " + userList);
    else if (userList == null) {
      buf.append(" -f");
    }
    buf.append(" -n");

    if (maxCount > 0) {
      buf.append(" -c" + maxCount);
    }

    Request r = createMessageRequest(local, new ChatMessage((foreignDomain + "/system").toLowerCase(), buf.toString(), null));

    return r;
  }

  /**
   * A non-204 reply throws rather than returning false.
   */
  public static boolean isSendSuccessful(ServerResponse resp) {
    SortedItemModel list = parseUndeliveredResponse(resp);
    return list.getBuddyCount() == 0;
  }

  /**
   * removedDomain gets the "from" header up to "/system". message always gets the body after its
   * first space, whatever the status. A status of 200 returns the last word as a count, so "200
   * imported 12" returns 12. 202 returns -2, and any other or non-numeric status returns -1.
   */
  public static int parseImportResponse(ServerResponse resp, StringBuffer message, StringBuffer removedDomain)
  {
    String from = resp.getHeader("from");
    if (from == null) {
      throw new ProtocolException("From field can't be NULL!", 4);
    }
    removedDomain.append(from.substring(0, from.toLowerCase().indexOf("/system")));

    String body = resp.body;
    int blank;
    if ((blank = body.indexOf(32)) == -1) {
      throw new ProtocolException("Import BL response not well formatted", 4);
    }

    int status = -1;
    try {
      status = Integer.parseInt(body.substring(0, blank));
    }
    catch (NumberFormatException localNumberFormatException) {
    }
    message.append(body.substring(blank + 1));
    switch (status) {
    case 200:
      if ((blank = body.lastIndexOf(32)) == -1) {
        throw new ProtocolException("Import BL response not well formatted", 4);
      }

      int n = 0;
      try {
        n = Integer.parseInt(body.substring(blank + 1));
        return n;
      } catch (NumberFormatException e) {
        throw new ProtocolException("Import BL response not well formatted", 4);
      }
    case 202:
      return -2;
    }
    return -1;
  }

  public static Request createConnectAllRequest(Tuple local, Vector domains) {
    if (domains.size() == 0) {
      throw new IllegalArgumentException("Domain list can't be empty!");
    }

    StringBuffer dnames = new StringBuffer(((Network)domains.elementAt(0)).name + "/System");
    for (int i = 1; i < domains.size(); ++i) {
      dnames.append("," + ((Network)domains.elementAt(i)).name + "/System");
    }
    Request r = buildRawSendRequest(local, dnames.toString(), "connect");
    return r;
  }

  /**
   * Unlike parseUndeliveredResponse, this checks neither service nor status. Any reply other than
   * 204 gives an empty vector. Ids are lowercased and become one Network each, in the model's
   * order.
   */
  public static Vector parseUndeliveredDomains(ServerResponse resp)
  {
    SortedItemModel list = new SortedItemModel();
    if (204 == resp.statusCode) {
      String uto = resp.getHeader("undelivered-to");
      if (uto != null) {
        int beg = 0;
        while (true)
        {
          int delim;
          if ((delim = uto.indexOf(",", beg)) == -1) {
            break;
          }
          list.putBuddy(new Buddy(uto.substring(beg, delim).toLowerCase()));

          beg = delim + 1;
        }
        list.putBuddy(new Buddy(uto.substring(beg).toLowerCase()));
      }
    }
    Vector domains = new Vector();
    int i = 0; for (int count = list.getBuddyCount(); i < count; ++i) {
      domains.addElement(new Network(list.buddyAt(i).id));
    }
    return domains;
  }

  /**
   * Ids carrying the server prefix in any case lose it. With server "net" and contacts "NET/alice"
   * and "bob", the body is "call alice,bob" sent to "net/System".
   */
  public static Request createCallRequest(Tuple local, String serverName, Vector contacts) {
    String callWith = "";
    int i = 0; for (int size = contacts.size(); i < size; ++i) {
      String userId = ((Buddy)contacts.elementAt(i)).id;

      if (userId.toLowerCase().startsWith(serverName.toLowerCase() + "/"))
        userId = userId.substring(serverName.length() + 1);
      if (i > 0)
        callWith = callWith + ",";
      callWith = callWith + userId;
    }
    Request r = buildSendRequest(local, serverName + "/System", "call " + callWith);

    return r;
  }

  public static void checkCallResponse(ServerResponse resp) {
    parseUndeliveredResponse(resp);
  }

  /**
   * remoteNetwork gets the "from" text before the first '/', only when that '/' is past position
   * 0. A null body or a "CALL STATUS: 200 OK" prefix in any case returns false. Otherwise it
   * returns true. For "call status: 486 busy here", extraResult gets "busy here", the text after
   * the code.
   */
  public static boolean parseCallStatus(ServerResponse resp, StringBuffer extraResult, StringBuffer remoteNetwork)
  {
    int found;
    if (remoteNetwork != null) {
      String fromval = resp.getHeader("from");
      if ((found = fromval.indexOf('/', 0)) > 0) {
        remoteNetwork.append(fromval.substring(0, found));
      }
    }
    String statusStr;
    if ((statusStr = resp.body) == null)
      return false;
    int found1;
    if (statusStr.toUpperCase().startsWith("CALL STATUS: 200 OK"))
    {
      return false;
    }if (((found = statusStr.indexOf(':')) > 0) && ((found1 = (statusStr = statusStr.substring(found + 1).trim()).indexOf(' ')) > 0)) {
      extraResult.append(statusStr.substring(found1 + 1).trim());
    }
    return true;
  }

  public static Request createCallAnswerRequest(Tuple local, String serverName, boolean accept)
  {
    String callAnswer = accept ? "ACCEPT" : "REJECT";
    // accept true sends "CALL-ACCEPT", false sends "CALL-REJECT".
    Request r = buildSendRequest(local, serverName + "/System", "CALL-" + callAnswer);

    return r;
  }

  public static void checkAnswerResponse(ServerResponse resp)
  {
    parseUndeliveredResponse(resp);
  }

  /**
   * The prefix "CALL INCOMING: " is checked in any case, including its trailing space. "Call
   * incoming: bob" returns "bob", the trimmed text after the first colon.
   */
  public static String parseIncomingCall(ServerResponse resp, StringBuffer remoteNetwork)
  {
    int found;
    if (remoteNetwork != null) {
      String fromval = resp.getHeader("from");
      if ((found = fromval.indexOf('/', 0)) > 0)
        remoteNetwork.append(fromval.substring(0, found));
    }
    String statusStr;
    if ((statusStr = resp.body) == null)
      return null;
    if (!statusStr.toUpperCase().startsWith("CALL INCOMING: "))
    {
      return null;
    }if ((found = statusStr.indexOf(':')) > 0) {
      return statusStr.substring(found + 1).trim();
    }
    return null;
  }

  public static Request createUseGroupRequest(Tuple local, String remoteNetwork, String contactGroup)
  {
    Request r = buildRawSendRequest(local, remoteNetwork + "/system", "usegroup " + contactGroup);

    return r;
  }

  /**
   * "unknown user: x" returns "x". Bodies without that prefix, in any case, return null.
   */
  public static String parseUnknownUser(ServerResponse resp, StringBuffer remoteNetwork) {
    int found;
    if (remoteNetwork != null) {
      String fromval = resp.getHeader("from");
      if ((found = fromval.indexOf('/', 0)) > 0)
        remoteNetwork.append(fromval.substring(0, found));
    }
    String statusStr = resp.body;
    if (statusStr == null)
      return null;
    if (!statusStr.toLowerCase().startsWith("unknown user:"))
    {
      return null;
    }if ((found = statusStr.indexOf(':')) > 0) {
      return statusStr.substring(found + 1).trim();
    }
    return null;
  }
}
