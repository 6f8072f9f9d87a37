/*
 * Reads streams into strings and copies streams into other streams through one reused 64 KiB
 * buffer. getContent either decodes a GrowingByteArrayInputStream's buffered bytes directly or
 * first pumps the input into a fresh growing buffer. pump loops over read and write, optionally
 * updating a StreamProgress, and take and put lend the shared buffer out and back.
 */
package de.evlator.io;

import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil
{
    private final static int BUFFERSIZE = 1024 * 64;

    /**
     * Holds at most one idle buffer; it is null while that buffer is lent out.
     */
    private static byte[] mBuffer;

    public static String getContent(InputStream input) throws IOException
    {
        return getContent(input, Charset.defaultCharset());
    }

    public static String getContent(InputStream input, Charset charset) throws IOException
    {
        return getContent(input, charset, null);
    }

    public static String getContent(InputStream input, StreamProgress progress) throws IOException
    {
        return getContent(input, Charset.defaultCharset(), progress);
    }

    public static String getContent(InputStream input, Charset charset, StreamProgress progress) throws IOException
    {
        String content = null;

        if (input instanceof GrowingByteArrayInputStream)
        {
            final GrowingByteArrayInputStream stream = (GrowingByteArrayInputStream) input;
            content = stream.getString(charset);
            // The stream is emptied, so a second call on it returns an empty string.
            stream.clear();
        }
        else
        {
            GrowingByteArrayOutputStream output = new GrowingByteArrayOutputStream();

            try
            {
                pump(input, output, progress);
                content = output.getString(charset);
            }
            finally
            {
                output.close();
            }
        }

        return content;
    }

    public static int pump(InputStream input, OutputStream output) throws IOException
    {
        int length = 0;

        if (input instanceof GrowingByteArrayInputStream)
        {
            final GrowingByteArrayInputStream stream = (GrowingByteArrayInputStream) input;
            // Writes all buffered bytes in one call and leaves that stream empty.
            length = stream.pump(output);
        }
        else
        {
            byte[] buffer = take();

            try
            {
                // Copying stops when read returns -1 or 0; the returned total is the number of
                // bytes written.
                for (int count = input.read(buffer); count > 0; count = input.read(buffer))
                {
                    output.write(buffer, 0, count);
                    length += count;
                }
            }
            finally
            {
                put(buffer);
            }
        }

        return length;
    }

    public static int pump(InputStream input, OutputStream output, StreamProgress progress) throws IOException
    {
        int length = 0;

        if (progress != null)
        {
            byte[] buffer = take();

            try
            {
                // Abort is checked after each read, so a chunk read after abort was set is dropped
                // unwritten; this path never uses the GrowingByteArrayInputStream shortcut.
                for (int count = input.read(buffer); !progress.abort && (count > 0); count = input.read(buffer))
                {
                    output.write(buffer, 0, count);
                    length           += count;
                    progress.progressed += count;
                }
            }
            finally
            {
                put(buffer);
            }
        }
        else
        {
            length = pump(input, output);
        }

        return length;
    }

    private static synchronized byte[] take()
    {
        byte[] buffer;

        if (mBuffer != null)
        {
            buffer  = mBuffer;
            // Clearing the slot means a concurrent caller gets a fresh array instead of sharing
            // this one.
            mBuffer = null;
        }
        else
        {
            buffer  = new byte[BUFFERSIZE];
        }

        return buffer;
    }

    private static synchronized void put(final byte[] buffer)
    {
        if (mBuffer == null)
        {
            mBuffer = buffer;
        }
        else
        {
            // Only one buffer is kept, so a second returned buffer is left to the garbage
            // collector.
            Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
        }
    }
}
