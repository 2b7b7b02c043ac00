/*
 * A background reader that starts itself from its constructor. It reads one ServerResponse at a
 * time from the stream, prints it and passes it to SocketClient.handleResponse. It stops after a
 * response with "connection: close", after terminate, or on any ProtocolException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ReceiveThread extends Thread
{
  private volatile boolean running = true;
  private SocketClient handler;
  private InputStream input;

  public ReceiveThread(SocketClient paramSocketClient, InputStream paramInputStream)
  {
    this.handler = paramSocketClient;
    this.input = paramInputStream;
    start();
  }

  /**
   * Clearing the flag before closing the stream means a ProtocolException raised by the
   * interrupted read makes run return silently. A close failure is ignored.
   */
  public final void terminate()
  {
    this.running = false;
    try {
      this.input.close(); } catch (IOException localIOException) {
    }
  }

  public final void run() {
    while (this.running) {
      try
      {
        ServerResponse localServerResponse = new ServerResponse();
        localServerResponse.readResponse(this.input);
        System.out.println(">>>>>>>>>>>>>>Receiving>>>>>>>>>>>>>>");
        System.out.print(localServerResponse.toString());
        System.out.println("<<<<<<<<<<<<<<Receiving<<<<<<<<<<<<<<");
        this.handler.handleResponse(localServerResponse);
        String str = localServerResponse.getHeader("connection");

        boolean bool = false;
        // The header value is compared in lower case, so "Close" also ends the thread.
        if ((str != null) && (str.toLowerCase().equals("close"))) {
          bool = true;
        }if (bool) {
          return;
        }
      } catch (ProtocolException localProtocolException) {
        if (!this.running) {
          return;
        }
        localProtocolException.printStackTrace();

        switch (localProtocolException.code) {
        // Codes 10 and 20 disconnect the client and pass null to handleResponse before falling
        // through to return. Every other code only ends the thread.
        case 10:
        case 20:
          this.handler.disconnect();
          this.handler.handleResponse(null);
        default:
          return;
        }
      }
    }
  }
}
