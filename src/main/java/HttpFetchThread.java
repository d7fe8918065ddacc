/*
 * Performs one HTTP GET or POST on its own thread and hands the result to its owning GameCanvas.
 * run opens the connection, applies the headers, sends postBody if present and reads the whole
 * response into a byte array. It then calls owner.onFetchComplete with a progress or status code
 * and the data. At several points it checks that owner.fetchThread is still this thread; once the
 * owner points elsewhere, reading stops and the callback is skipped. owner.busy is set for the
 * duration of run, and closeConnection releases the streams and the connection at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class HttpFetchThread extends Thread
{
  GameCanvas owner;
  String url;
  String headers;
  volatile byte[] postBody;
  /**
   * Parsed from the Content-Length response header; stays -1 when the header is absent or cannot
   * be parsed.
   */
  volatile int contentLength = -1;
  /**
   * Bytes read so far; set to -1 when run fails.
   */
  volatile int bytesReceived;

  volatile HttpConnection connection;
  volatile InputStream inputStream;
  volatile OutputStream outputStream;

  public void run()
  {
    // Progress code passed to onFetchComplete: -9 before connecting, -11 once the method is set,
    // -13 while posting, -12 while reading a 200 response, and the HTTP status after a full read.
    // A failure keeps the last value set, so the callback learns which stage failed.
    int progress = -9;
    byte[] data = null;

    try
    {
      owner.busy = true;

      if (owner.fetchThread != this)
      {
        throw new Exception();
      }

      try
      {
        // A POST reads and writes, a GET only reads; the final true asks for timeout exceptions.
        connection = (HttpConnection)Connector.open(url, postBody != null ? Connector.READ_WRITE : Connector.READ, true);
      }
      catch (Exception e)
      {
        GameCanvas.loadPending = true;
        owner.fetchThread = null;
      }

      int readCount;

      connection.setRequestMethod(postBody != null ? "POST" : "GET");
      progress = -11;

      // headers are "name:value" lines separated by '\n'
      if (headers != null)
      {
        int colon;
        int lineEnd;

        // Each pass takes the name up to the colon and the trimmed value up to the next newline.
        // For "A: 1\nB:2", A is set to "1" (colon 1, lineEnd 4), then B to "2" (lineStart 5,
        // lineEnd set to the length 8). Names are not trimmed, and parsing ends when no colon
        // remains.
        for (int lineStart = 0; lineStart < headers.length() && (colon = headers.indexOf(':', lineStart)) >= 0; lineStart = lineEnd + 1)
        {
          lineEnd = headers.indexOf('\n', colon);

          if (lineEnd < 0)
          {
            lineEnd = headers.length();
          }

          connection.setRequestProperty(headers.substring(lineStart, colon), headers.substring(colon + 1, lineEnd).trim());
        }
      }

      if (postBody != null)
      {
        if (owner.fetchThread != this)
        {
          throw new Exception();
        }

        progress = -13;
        connection.setRequestProperty("Content-Length", Integer.toString(postBody.length));
        outputStream = connection.openOutputStream();
        outputStream.write(postBody);
        postBody = null;
      }

      int statusCode = connection.getResponseCode();
      // A 200 response reports -12 while reading; any other status is reported as it is.
      progress = statusCode == 200 ? -12 : statusCode;
      inputStream = connection.openInputStream();
      contentLength = -1;

      String contentLengthHeader = connection.getHeaderField("Content-Length");

      try
      {
        if (contentLengthHeader != null)
        {
          contentLength = Integer.parseInt(contentLengthHeader.trim());
        }
      }
      catch (Throwable t) {}

      if (owner.fetchThread != this)
      {
        throw new Exception();
      }

      // With a known length the body is read in chunks of at most 512 bytes, pausing 25 ms between
      // reads and resetting GameCanvas.idleTicks. A Content-Length of 1200 takes reads of 512,
      // 512 and 176. If the stream ends early, the array is cut down to the bytes received.
      if (contentLength > 0)
      {
        data = new byte[contentLength];

        while (owner.fetchThread == this && bytesReceived < contentLength)
        {
          int remaining = Math.min(512, contentLength - bytesReceived);

          if ((readCount = inputStream.read(data, bytesReceived, remaining)) == -1)
          {
            byte[] trimmed = new byte[bytesReceived];
            System.arraycopy(data, 0, trimmed, 0, bytesReceived);
            data = trimmed;
            break;
          }

          bytesReceived += readCount;
          GameCanvas.idleTicks = 0;

          try
          {
            Thread.sleep(25L);
          }
          catch (InterruptedException e) {}
        }
      }
      else
      {
        // Without a usable length, the body is read one byte at a time until end of stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        int readByte;

        while (owner.fetchThread == this && (readByte = inputStream.read()) != -1)
        {
          buffer.write(readByte);
          bytesReceived = buffer.size();
        }

        data = buffer.toByteArray();
      }

      progress = statusCode;
    }
    catch (Throwable t)
    {
      // bytesReceived set to -1 marks failure; progress and data keep their last values for the
      // callback.
      bytesReceived = -1;
    }

    try
    {
      // The callback runs only if this thread is still the owner's current fetch, and exceptions
      // from it are swallowed, so cleanup always runs.
      if (owner.fetchThread == this)
      {
        owner.onFetchComplete(progress, data);
      }
    }
    catch (Throwable t) {}

    closeConnection();
    owner.busy = false;
  }

  /**
   * Each close sits in its own try so that one failure does not stop the others, and each field is
   * nulled so that a second call does nothing.
   */
  synchronized final void closeConnection()
  {
    try
    {
      if (outputStream != null)
      {
        outputStream.close();
        outputStream = null;
      }
    }
    catch (Throwable t) {}

    try
    {
      if (inputStream != null)
      {
        inputStream.close();
        inputStream = null;
      }
    }
    catch (Throwable t) {}

    try
    {
      if (connection == null)
      {
        return;
      }

      connection.close();
      connection = null;
    }
    catch (Throwable t) {}
  }
}
