package unnamed;

import java.util.Vector;

/**
 * Static builders and parsers for the authentication and storage requests. Every builder starts
 * from createPacket, so each request carries a fresh packet-id.
 */
public final class IqSender extends PacketBase
{

	/**
	 * Builds a LOGIN request.
	 * 
	 * @param credentials the user credentials
	 * @param userAgent the user agent, may be null
	 * @param productType the product type
	 * @return the login request
	 */
	public static Request buildLoginPacket(final Tuple credentials, final String userAgent, final String productType)
	{
		final Request login = IqSender.createPacket();
		login.setPath("authentication", "login");

		login.setHeader("user", credentials.label);
		if (userAgent != null)
		{
			login.setHeader("user-agent", userAgent);
		}
		// Login type RSA or LDAP, in any case, switches to the ldapauthentication path and
		// encrypts the secret. credentials.detail must not be null. parseLoginResponse repeats
		// this test, so the two must stay in step.
		if ("RSA".equals(credentials.detail.toUpperCase()) ||
		"LDAP".equals(credentials.detail.toUpperCase()))
		{
			// Replaces the path set above.
			login.setPath("ldapauthentication", "login");
			login.setHeader("client-channel", RsaStringEncryptor.encrypt(credentials.value));
			login.setHeader("authenticate", "RSA");
		}
		else
		{
			login.setHeader("client-channel", credentials.value);
			login.setHeader("authenticate", "PLAIN");
		}
		login.setHeader("session-type", "VARIABLE");
		login.setHeader("product-type", productType);

		return login;
	}

	/**
	 * Parse the response to a LOGIN request and set the session parameters.
	 * On a 204 response the cookie is stored in the credentials.extra field
	 * and the user id (or the login name) is appended to the buffer.
	 * 
	 * @param credentials The user credentials that were submitted
	 * @param response The server response
	 * @param id Receives the user id
	 * @return True if the subscription state is "free", false otherwise.
	 * @throws ProtocolException For 401 and 402 responses and unexpected
	 *             responses.
	 */
	public static boolean parseLoginResponse(final Tuple credentials, final ServerResponse response, final StringBuffer id)
	{
		// Must match the test in buildLoginPacket, or the path check throws ProtocolException code
		// 4 for a valid reply.
		if ("RSA".equals(credentials.detail.toUpperCase()) ||
		"LDAP".equals(credentials.detail.toUpperCase()))
		{
			IqSender.checkResponse(response, "ldapauthentication", "login");
		}
		else
		{
			IqSender.checkResponse(response, "authentication", "login");
		}
		boolean noStats = false;

		// checkResponse has already thrown for 400, 500, 501 and 503, so only the other codes
		// reach this point.
		if (204 == response.statusCode)
		{
			// The cookie goes into credentials.extra, and the later builders send it with
			// setCookie. A 204 without a cookie throws IllegalArgumentException, not
			// ProtocolException.
			final String cookie = response.getHeader("set-cookie");
			if (cookie == null)
			{
				throw new IllegalArgumentException("Cookie can not be NULL!");
			}

			credentials.extra = cookie;

			// Without a user-id header the login name is used instead.
			final String userId = response.getHeader("user-id");
			if (userId != null)
			{
				id.append(userId);
			}
			else
			{
				id.append(credentials.label);
			}

			final String subState = response.getHeader("subscription-state");
			// Compared case-insensitively. A missing header gives false.
			if ((subState != null) && subState.toLowerCase().equals("free"))
			{
				noStats = true;
			}

			return noStats;
		}

		// 401 and 402 both map to ProtocolException code 1. Any other remaining status, such as
		// 200, gives code 4.
		if ((401 == response.statusCode) || (402 == response.statusCode))
		{
			throw new ProtocolException(response.statusText, 1);
		}

		// Unexpected response
		throw new ProtocolException(response.toString(), 4);
	}

	public static Request buildLogoutPacket(final String cookie)
	{
		final Request logoutRequest = IqSender.createPacket();
		logoutRequest.setCookie(cookie);
		logoutRequest.setPath("authentication", "logout");

		return logoutRequest;
	}

	public static boolean isConflictResponse(final ServerResponse response)
	{
		if (409 == response.statusCode)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checking if the response is a 204 response providing an error if that is
	 * not the case
	 */
	public static void checkLogoutResponse(final ServerResponse response)
	{
		IqSender.checkResponse(response, "authentication", "logout");

		// Only 204 is accepted here. A 401 or 402 becomes code 4, not code 1.
		if (204 != response.statusCode)
		{
			// Unexpected response
			throw new ProtocolException(response.toString(), 4);
		}
	}

	public static Request buildResumePacket(final Tuple credentials)
	{
		final Request resumeReq = IqSender.createPacket();
		resumeReq.setCookie(credentials.extra);
		resumeReq.setPath("authentication", "resume");

		return resumeReq;
	}

	public static void checkResumeResponse(final ServerResponse response)
	{
		IqSender.checkResponse(response, "authentication", "resume");
		// Any other status that passed checkStatusCode, such as 200 or 409, returns normally.
		if ((401 == response.statusCode) || (402 == response.statusCode))
		{
			throw new ProtocolException(response.statusText, 1);
		}
	}

	/**
	 * Build a registration request
	 * 
	 * @param pairs the different name/value pairs
	 * @param credentials The user credentials
	 * @return the request, or null if pairs is null
	 */
	public static Request buildRegisterSetPacket(final Vector pairs, final Tuple credentials)
	{
		// A null vector gives no request. An empty vector gives a request with an empty body.
		if (pairs == null)
		{
			return null;
		}

		final Request rs = IqSender.createPacket();
		rs.setPath("authentication", "register", "set");
		// Without credentials the request has no cookie.
		if (credentials != null)
		{
			rs.setCookie(credentials.extra);
		}

		final StringBuffer smb = new StringBuffer();
		final int nb = pairs.size();
		for (int i = 0; i < nb; i++)
		{
			final String[] item = (String[]) pairs.elementAt(i);
			// Elements must be String[], and those that are not exactly two long are skipped. Each
			// pair becomes one line, so {"a","b"} gives "a=b\r\n".
			if (item.length == 2)
			{
				smb.append(item[0]);
				smb.append("=");
				smb.append(item[1]);
				smb.append("\r\n");
			}
		}

		rs.setBody(smb.toString());

		return rs;
	}

	/**
	 * Building a register packet for registering a new user.
	 * 
	 * @param credentials Tuple containing session information
	 * @param username Name of the user
	 * @param password User's password
	 * @param domain User's domain
	 * @return The newly formed request packet
	 */
	public static Request buildRegisterUserPacket(final Tuple credentials, final String username, final String password, final String domain)
	{
		final Request rur = IqSender.createPacket();
		rur.setPath("storage", "domains", "register_user");
		rur.setCookie(credentials.extra);

		// The body is a single line. For example, username "bob", password "pw" and domain "ABC"
		// give "domain;username=bob;password=pw:abc\r\n". domain must not be null.
		final StringBuffer smb = new StringBuffer("domain");

		smb.append(";");
		smb.append("username");
		smb.append("=");
		smb.append(username);
		smb.append(";");
		smb.append("password");
		smb.append("=");
		smb.append(password);
		smb.append(":");
		smb.append(domain.toLowerCase());
		smb.append("\r\n");

		rur.setBody(smb.toString());

		return rur;
	}

	/**
	 * Converts response data into a vector.
	 * 
	 * @param presenceData Response from the server.
	 * @return vector containing massaged data
	 */
	public static Vector parseKeyValues(final ServerResponse presenceData)
	{
		// The body is read as CRLF-separated lines, and each line adds two elements. The first is
		// the text after the first ':' in lower case. The second is Boolean true when the text
		// between '=' and ':' equals "yes" in any case. For example, "x=YES:Foo" adds "foo" and
		// TRUE. A line without ':' adds "" and FALSE.
		final Vector result = new Vector();
		final String body = presenceData.body;

		final int bodyLength = body.length();
		int lastProcessed = 0;
		// Stops when fewer than three characters remain, so a trailing "\r\n" yields no extra
		// entry.
		while (lastProcessed < bodyLength - 2)
		{
			// build response property
			int nextBreak = body.indexOf('\r', lastProcessed + 1);
			String property;
			if (nextBreak > 0)
			{
				property = body.substring(lastProcessed, nextBreak);
				// Skipping two characters assumes every '\r' is followed by '\n'.
				lastProcessed = nextBreak + 2;
			}
			else
			{

				property = body.substring(lastProcessed);
				lastProcessed = bodyLength;
			}

			// split into key/value pairs
			String key = "", value = "";
			nextBreak = property.indexOf(':');
			if (nextBreak > 0)
			{
				final int keyStartPoint = property.indexOf('=');
				if (keyStartPoint > 0)
				{
					key = property.substring(keyStartPoint + 1, nextBreak);
				}
				value = property.substring(nextBreak + 1);
			}

			// add key/value pairs to result vector
			result.addElement(value.toLowerCase());
			if (key.toLowerCase().equals("yes"))
			{
				result.addElement(new Boolean(true));
			}
			else
			{
				result.addElement(new Boolean(false));
			}

		}

		return result;
	}

	/**
	 * Build a request that gets a list of the networks the user is
	 * subscribed to.
	 * 
	 * @param credentials the session Credentials (including the cookie)
	 * @return the request
	 */
	public static Request buildListDomainsPacket(final Tuple credentials)
	{
		final Request listDomains = IqSender.createPacket();
		listDomains.setCookie(credentials.extra);

		listDomains.setPath("storage", "domains", "list");

		return listDomains;
	}

	/**
	 * Parsing response of domain listing.
	 * 
	 * @param response response from server
	 * @return list of networks
	 */
	public static Vector parseDomainList(final ServerResponse response)
	{
		// check whether not 200
		if (200 != response.statusCode)
		{
			// Any status other than 200 gives null and no exception, because this method does not
			// call checkResponse.
			return null;
		}

		final Vector bl = new Vector();

		final String body = response.body;
		final int bodyLength = body.length();

		int startPoint = 0;

		// Lines are split the same way as in parseKeyValues.
		while (startPoint < (bodyLength - 2))
		{
			String item;
			final int eolPoint = body.indexOf('\r', startPoint + 1);
			if (eolPoint > 0)
			{
				item = body.substring(startPoint, eolPoint);
				startPoint = eolPoint + 2;
			}
			else
			{
				item = body.substring(startPoint, bodyLength - 1);
				startPoint = bodyLength;
			}

			String network = "";
			String label = "";
			final int delimiterPosition = item.indexOf(':');
			if (delimiterPosition > 0)
			{
				final int clearingPoint = item.indexOf('=');
				if (clearingPoint > 0)
				{
					network = item.substring(clearingPoint + 1, delimiterPosition);
				}
				label = item.substring(delimiterPosition + 1);
			}

			if ((network == null) || (network.length() == 0))
			{
				network = label;
			}

			// The label falls back to the text between '=' and ':'. Only the label names the
			// Network.
			if ((label == null) || (label.length() == 0))
			{
				label = network;
			}

			final Network networkBuddy = new Network(label);
			// Keeps the result ordered by name, ignoring case.
			IqSender.insertSorted(bl, networkBuddy);
		}

		return bl;
	}

	/**
	 * Inserting the network alphabetically in the buddy list
	 * 
	 * @param networks the network list
	 * @param network the network
	 */
	private static void insertSorted(final Vector networks, final Network network)
	{
		if (networks.size() == 0)
		{
			networks.addElement(network);
			return;
		}

		final int nb = networks.size();
		for (int i = 0; i < nb; i++)
		{
			final Network current = (Network) networks.elementAt(i);
			// The new entry goes before the first name that is equal or greater. Duplicates
			// therefore end up ahead of existing equal names.
			if (current.name.toLowerCase().compareTo(network.name.toLowerCase()) >= 0)
			{
				networks.insertElementAt(network, i);
				return;
			}
		}
		networks.addElement(network);
	}

	/**
	 * Build an unregister packet for a user given his credentials. If the
	 * domain passed is null, a request removing the registration is built
	 * instead.
	 * 
	 * @param domain The domain that the user must leave.
	 * @param credentials The credentials of the user to unregister
	 * @return The formatted Request object
	 */
	public static Request buildUnregisterPacket(final String domain, final Tuple credentials)
	{
		Request ur;
		// A domain gives the body "domain:abc\r\n" in lower case. A null domain gives a
		// register/remove request with no body. Both branches need credentials that are not null.
		if (domain != null)
		{
			ur = IqSender.createPacket();
			ur.setPath("storage", "domains", "unregister_user");
			ur.setCookie(credentials.extra);

			final StringBuffer smb = new StringBuffer("domain");
			smb.append(":");
			smb.append(domain.toLowerCase());
			smb.append("\r\n");

			ur.setBody(smb.toString());
		}
		else
		{
			ur = IqSender.createPacket();

			ur.setPath("authentication", "register", "remove");
			ur.setCookie(credentials.extra);
		}

		return ur;
	}

	/**
	 * Build a request for setting the credentials of the user.
	 * 
	 * @param username The name of the user
	 * @param password The password of the user
	 * @param credentials The user credentials
	 * @return the request if credentials are not null, null otherwise
	 */
	public static Request buildSetCredentialsPacket(final String username, final String password, final Tuple credentials)
	{
		if (credentials == null)
		{
			return null;
		}

		final Request rs = IqSender.createPacket();
		// Same path as buildRegisterSetPacket. The body is the two lines "username=U\r\n" and
		// "password=P\r\n".
		rs.setPath("authentication", "register", "set");
		rs.setCookie(credentials.extra);

		final StringBuffer smb = new StringBuffer();
		smb.append("username");
		smb.append("=");
		smb.append(username);
		smb.append("\r\n");
		smb.append("password");
		smb.append("=");
		smb.append(password);
		smb.append("\r\n");

		rs.setBody(smb.toString());

		return rs;
	}

	/**
	 * Build a packet that informs the server that a user has been registered
	 * 
	 * @param domains The names of the domains the user has been registered to
	 * @param credentials The credentials of the user
	 * @return A formatted Request object
	 */
	public static Request buildUserRegisteredPacket(final Vector domains, final Tuple credentials)
	{
		if (credentials == null)
		{
			return null;
		}

		final Request ur = IqSender.createPacket();
		ur.setPath("storage", "domains", "user_registered");
		ur.setCookie(credentials.extra);

		final StringBuffer smb = new StringBuffer();
		// domains must not be null and must hold Network items. Each item adds "domain:name\r\n"
		// with the name in lower case.
		for (int i = 0; i < domains.size(); i++)
		{
			smb.append("domain");
			smb.append(":");
			smb.append(((Network) domains.elementAt(i)).name.toLowerCase());
			smb.append("\r\n");
		}

		ur.setBody(smb.toString());

		return ur;
	}

	/**
	 * Parsing the response from the server.
	 * 
	 * @param response The response that was sent from the server
	 * @return The list of domains the user belongs to
	 * @throws ProtocolException The exception that occured, if one did
	 */
	public static Vector parseUserRegisteredResponse(final ServerResponse response)
	{
		// Throws on error statuses or an unexpected path before any parsing.
		IqSender.checkResponse(response, "storage", "domains", "user_registered");
		final Vector bl = new Vector();

		final String body = response.body;
		final int bodyLength = body.length();

		int startPoint = 0;

		while (startPoint < (bodyLength - 2))
		{
			String item;
			final int eolPoint = body.indexOf('\r', startPoint + 1);
			if (eolPoint > 0)
			{
				item = body.substring(startPoint, eolPoint);
				startPoint = eolPoint + 2;
			}
			else
			{
				item = body.substring(startPoint, bodyLength - 1);
				startPoint = bodyLength;
			}

			// Get the prefix
			String prefix = null;
			// The search for ';' starts at index 7. prefix stays null when there is no ';', and
			// becomes "" when there is no '='. For example, in "domain=ab;sec=YES:Foo" the ';' is
			// at 9 and prefix is "ab".
			final int delimiterPosition = item.indexOf(';', 7);
			if (delimiterPosition > 0)
			{
				prefix = "";
				int clearingPoint = item.indexOf('=');
				if (clearingPoint > 0)
				{
					prefix = item.substring(clearingPoint + 1, delimiterPosition);
				}
			}

			// get the name of the network
			String network = "";
			String label = "";
			// With no ';' the index is -1, so the search starts from 0. In the example the colon
			// is at 17, the '=' at 13, network is "YES" and label is "Foo".
			final int colonPosition = item.indexOf(':', delimiterPosition + 1);
			if (colonPosition > 0)
			{
				final int clearingPoint = item.indexOf('=', delimiterPosition + 1);
				if (clearingPoint > 0)
				{
					network = item.substring(clearingPoint + 1, colonPosition);
				}
				label = item.substring(colonPosition + 1);
			}

			final Network networkItem = new Network(label);
			networkItem.prefix = prefix;
			// secure is true only when that text is "yes" in any case.
			networkItem.secure = network.toLowerCase().equals("yes");
			bl.addElement(networkItem);
		}

		return bl;
	}
}
