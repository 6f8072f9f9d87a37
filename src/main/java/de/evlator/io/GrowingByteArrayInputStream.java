package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * This class implements an data container that grows as you write into.
 * The growsize can be specified in the costruror.
 * NOTICE: This Class has no internal mechanism to keep it from growing
 * infinitly!
 */
public class GrowingByteArrayInputStream extends InputStream
{
	final static int DEFAULT_GROWSIZE = 32 * 1024;

	private final static String EMPTY_STRING = "";

    /**
     * Unread data always sits in aBuffer from aOffset to aOffset+aLength. Writes append at
     * aOffset+aLength, and reads advance aOffset.
     */
    private byte[] aBuffer;
    private int    aGrowSize;
    private int    aOffset;
    private int    aLength;
    private boolean aClosed;

    GrowingByteArrayOutputStream aOutput;

    {
        aBuffer = Helper.EMPTY_BYTE_ARRAY;
    }

    /**
     * When createOutputStream is false, the caller must link aOutput itself, as
     * GrowingByteArrayOutputStream does.
     */
    GrowingByteArrayInputStream(int growsize, boolean createOutputStream)
    {
        if (createOutputStream)
        {
            this.aOutput = new GrowingByteArrayOutputStream(growsize, false);
            this.aOutput.aInput = this;
        }

        aGrowSize = growsize;
    }

    /**
     * Create a GrowingByteArrayInputStream with default growsize {@link #DEFAULT_GROWSIZE}.
     * A {@link GrowingByteArrayOutputStream} is bound to this input stream. Use
     * {@link #getOutputStream()} to access it.
     */
    public GrowingByteArrayInputStream()
    {
        this(DEFAULT_GROWSIZE, true);
    }

    /**
     * Create a GrowingByteArrayInputStream with growsize <code>growsize<code>.
     * A {@link GrowingByteArrayOutputStream} is bound to this input stream. Use
     * {@link #getOutputStream()} to access it.
     * @param growsize
     */
    public GrowingByteArrayInputStream(int growsize)
    {
        this(growsize, true);
    }

    /**
     * Returns the GrowingByteArrayOutputStream bound to this GrowingByteArrayInputStream.
     * @see {@link #GrowingByteArrayInputStream()}
     * @see {@link #GrowingByteArrayInputStream(int)}
     * @return the GrowingByteArrayOutputStream bound to this GrowingByteArrayInputStream.
     */
    public OutputStream getOutputStream()
    {
        return this.aOutput;
    }

    @Override
    synchronized public void close() throws IOException
    {
        // Closing a second time throws. After close the buffer is released.
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            aClosed = true;
            aBuffer = null;
            aLength = 0;
        }
    }

    @Override
    synchronized public int available() throws IOException
    {
        // All buffered bytes can be read without blocking, so available is the full unread length.
        return aLength;
    }

    @Override
    synchronized public int read() throws IOException
    {
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            // -1 means only that nothing is buffered now. A later write through the bound output
            // makes data readable again.
            if (aLength == 0)
            {
                return -1;
            }
            else
            {
                aLength--;
                return aBuffer[aOffset++] & 0xFF;
            }
        }
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return this.read(b, 0, b.length);
    }

    @Override
    synchronized public int read(byte[] b, int off, int len) throws IOException
    {
        if (aClosed)
        {
            throw new IOException();
        }
        else
        {
            // Returns 0 when len is 0, else -1 when nothing is buffered. Otherwise it returns at most len bytes.
            final int copy = Math.min(aLength, len);
            if (copy > 0)
            {
                System.arraycopy(aBuffer, this.aOffset, b, off, copy);
                aLength -= copy;
                aOffset += copy;
                return copy;
            }
            else return len == 0 ? 0 : -1;
        }
    }

    void write(byte[] src) throws IOException
    {
        this.write(src, 0, src.length);
    }

    synchronized void write(byte[] src, int off, int len) throws IOException
    {
        ensure(len);
        System.arraycopy(src, off, aBuffer, aOffset + aLength, len);
        aLength += len;
    }

    synchronized void write(int b) throws IOException
    {
        ensure(1);
        aBuffer[aOffset + aLength++] = (byte) b;
    }

    /**
     * Three cases. If the tail has room, nothing changes. If moving unread data to the front frees
     * enough room, it is moved there. Otherwise the buffer grows by whole multiples of aGrowSize.
     */
    private void ensure(int minimum)
    {
        if (aBuffer.length - (aOffset + aLength) >= minimum)
        {
            // everything fine
        }
        else
        {
            if (aBuffer.length - aLength >= minimum)
            {
                if (aOffset < aBuffer.length)
                {
                    // just move the buffer
                    System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
                }

                aOffset = 0;
            }
            else
            {
                // This is a ceiling division. With a grow size of 32768 and a minimum of 40000,
                // growsizes is 2, so 65536 bytes are added before Helper.idealByteArraySize is
                // applied.
                int growsizes = (minimum / aGrowSize) + ((minimum % aGrowSize != 0) ? 1 : 0);

                // enlarge buffer, don't forget to preserve the current buffer
                byte[] enlarged = new byte[Helper.idealByteArraySize(aBuffer.length + (growsizes * aGrowSize))];
                System.arraycopy(aBuffer, aOffset, enlarged, 0, aLength);

                aBuffer = enlarged;
                aOffset = 0;
            }
        }
    }

    /**
     *  This method returns a new byte array containing all available data.
     * @return byte array containing the data
     */
    public byte[] getBytes()
    {
        if (aLength > 0)
        {
            byte[] result = new byte[aLength];

            // The second copy covers data that runs past the buffer end and wraps to index 0. For
            // contiguous data its length is 0.
            System.arraycopy(aBuffer, aOffset, result, 0, Math.min(aBuffer.length - aOffset, aLength));

            System.arraycopy(aBuffer,
                             0,
                             result,
                             Math.min(aBuffer.length - aOffset, aLength),
                             aLength -
                             Math.min(aBuffer.length - aOffset, aLength));

            return result;
        }
        else return Helper.EMPTY_BYTE_ARRAY;
    }

    @Override
    public String toString()
    {
        return getClass().getName() +
               "[size="+ (aBuffer != null ? aBuffer.length : 0) +" growsize="+ aGrowSize +
               " offset="+ aOffset +" length="+ aLength +" closed="+ aClosed +"]";
    }

    /**
     * Discards all data.
     */
    public void clear()
    {
        // Does nothing on a closed stream, so close stays final.
        if (!aClosed)
        {
            aBuffer = Helper.EMPTY_BYTE_ARRAY;
            aOffset = 0;
            aLength = 0;
        }
    }

    /**
     * Returns the internal buffer without any copy action. These Buffer
     * may be bigger than the returned data.
     *
     * @return the internal buffer containing the data
     */
    public byte[] getBytesNoCopy()
    {
        if (aLength > 0)
        {
            // After align the data starts at index 0 and ends at available(). The array is the
            // live buffer, so later writes may change or replace it.
            align();
            return aBuffer;
        }
        else return Helper.EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns the current content as string interpreting it with the system default charset.
     * @return the current content as string
     */
    public String getString()
    {
        return this.getString(Charset.defaultCharset());
    }

    /**
     * Returns the current content as string interpreting it with the charset <code>charset</code>
     * @param charset charset to be used
     * @return the current content as string
     */
    public String getString(Charset charset)
    {
        if (aLength > 0)
        {
            // Decodes in place unless the data runs past the buffer end.
            if ((aOffset + aLength) > aBuffer.length) align();
            return charset.decode(ByteBuffer.wrap(aBuffer, aOffset, aLength)).toString();
        }
        else return EMPTY_STRING;
    }

    /**
     * Moves unread data so it starts at index 0. For a full buffer it rotates one byte at a time,
     * in whichever direction needs fewer steps.
     */
    private void align()
    {
        if (this.aOffset != 0)
        {
            if ((aOffset + aLength) > aBuffer.length)
            {
                if (aBuffer.length == aLength)
                {
                    final int last = aLength - 1;

                    if (aBuffer.length / 2 > aOffset)
                    {
                        for (; aOffset-- != 0;)
                        {
                            final byte d = aBuffer[0];
                            System.arraycopy(aBuffer, 1, aBuffer, 0, last);
                            aBuffer[last] = d;
                        }
                    }
                    else
                    {
                        for (; aOffset++ != aLength;)
                        {
                            final byte d = aBuffer[last];
                            System.arraycopy(aBuffer, 0, aBuffer, 1, last);
                            aBuffer[0] = d;
                        }
                    }
                }
            }
            else System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);

            aOffset = 0;
        }
    }

    /**
     * Dumps the content to the stream <code>stream</code>, aka the content will be
     * flushed to OutputStream <code>stream</code>
     * @param stream stream
     * @return count of bytes moved to <code>stream</code>
     * @throws IOException
     */
    public int pump(OutputStream stream) throws IOException
    {
        // Hands over everything buffered and empties the stream. The buffer array is kept for
        // reuse.
        final int length = aLength;
        if (length > 0)
        {
            stream.write(aBuffer, aOffset, length);

            aLength  = 0;
            aOffset  = 0;
        }

        return length;
    }
}
