package unnamed;

/**
 * Helper class that stores common business logic used by different types of
 * packets.
 */
public class PacketBase
{
    /**
     * Shared by all packets. Ids start at "1" and rise by one per packet. After Integer.MAX_VALUE
     * the counter wraps to negative numbers.
     */
    private static int counter = 0;

    /**
     * Gets the next counter.
     * 
     * @return The next packet id that can be added to the send queue.
     */
    public static String nextPacketId()
    {
        counter++;
        return String.valueOf(counter);
    }

    /**
     * Creates a new empty packet.
     * 
     * @return A new empty packet that is ready for sending and that has a
     *         unique packet identifier.
     */
    public static Request createPacket()
    {
        Request request = new Request();
        request.setHeader("packet-id", nextPacketId());
        return request;
    }

    /**
     * Check that response is of the expected format.
     * 
     * @param response The response that is to be analyzed
     * @param serviceName The service that is expected as response
     * @param methodName The method name that is expected
     * @param lastSegment The last segment in the path that was expected
     * @exception ProtocolException Will be thrown when the response deviates
     *                from the default expectations.
     */
    public static void checkResponse(final ServerResponse response, final String serviceName, final String methodName, final String lastSegment)
    {
        // Status is checked before the path, so error replies raise their specific codes instead
        // of code 4.
        checkStatusCode(response);

        if (!serviceName.equals(response.getServiceName()) || !methodName.equals(response.getMethodName()) || !lastSegment.equals(response.getLastSegment()))
        {
            // Unexpected response
            throw new ProtocolException(response.toString(), 4);
        }
    }

    /**
     * Check that response is of the expected format.
     * 
     * @param response The response that is to be analyzed
     * @param serviceName The service that is expected as response
     * @param lastSegment The last segment in the path that was expected
     * @exception ProtocolException Will be thrown when the response deviates
     *                from the default expectations.
     */
    public static void checkResponse(final ServerResponse response, final String serviceName, final String lastSegment)
    {
        checkStatusCode(response);

        if (!serviceName.equals(response.getServiceName()) || !lastSegment.equals(response.getLastSegment()))
        {
            // Unexpected response
            throw new ProtocolException(response.toString(), 4);
        }
    }

    /**
     * Check that the status of the request was successful.
     * 
     * @param response The response that is to be analyzed
     * @exception ProtocolException Will be thrown when the response indicates
     *                that some kind of error occured.
     */
    public static void checkStatusCode(final ServerResponse response)
    {
        // 400 maps to code 2, or to the cookie form of ProtocolException when the status text is
        // "invalid cookie" in any case. 500 maps to 7, 501 to 5 and 503 to 8. Every other status,
        // including 401, 402 and 409, is left for the caller.
        switch (response.statusCode)
        {
        case 400:
            if ("Invalid cookie".toLowerCase().equals(response.statusText.toLowerCase()))
            {
                throw new ProtocolException(response.getCookie(), response.statusText);
            }

            throw new ProtocolException(response.statusText, 2);
        case 500:
            throw new ProtocolException(response.statusText, 7);
        case 501:
            throw new ProtocolException(response.statusText, 5);
        case 503:
            throw new ProtocolException(response.statusText, 8);
        default:
            return;
        }
    }
}
