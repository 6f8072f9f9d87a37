package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * This class implements an data container that grows as you write into.
 * The growsize can be specified in the costruror.
 * NOTICE: This Class has no internal mechanism to keep it from growing infinitly!
 * This OutputStream is linked with a {@link GrowingByteArrayInputStream}, which
 * acts as a stream reader.
 */
public class GrowingByteArrayOutputStream extends OutputStream
{
	/**
	 * All data lives in the buffer of the linked input stream. This class holds no state of its
	 * own.
	 */
	GrowingByteArrayInputStream aInput;

	/**
	 * Create a GrowingByteArrayOutputStream with default growsize
	 * {@link GrowingByteArrayInputStream#DEFAULT_GROWSIZE}.
	 */
	public GrowingByteArrayOutputStream()
	{
	    this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE, true);
	}

	/**
	 * Create a GrowingByteArrayOutputStream with growsize <code>growsize</code>
	 * @param growsize growsize
	 */
	public GrowingByteArrayOutputStream(int growsize)
	{
	    this(growsize, true);
	}

	/**
	 * Constructur called also from {@link GrowingByteArrayInputStream}.
	 * Automaticly creates a {@link GrowingByteArrayInputStream}, which acts as stream reader.
	 * @param growsize
	 * @param createInputStream wether to create an input stream or not
	 */
    GrowingByteArrayOutputStream(int growsize, boolean createInputStream)
    {
        // When false, the creating GrowingByteArrayInputStream sets aInput itself, giving a linked
        // pair.
        if (createInputStream)
        {
            this.aInput = new GrowingByteArrayInputStream(growsize, false);
            this.aInput.aOutput = this;
        }
    }

    @Override
    public void close() throws IOException
    {
        // This closes the shared buffer, so the reader is closed too. Closing the reader
        // afterwards throws, as a repeated close does.
        this.aInput.close();
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        // Bytes go straight into the reader's buffer and can be read at once. No flush is needed.
        this.aInput.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        this.aInput.write(buffer);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        this.aInput.write(buf, off, len);
    }

    /**
     * Getter for {@link GrowingByteArrayInputStream} which acts as a reader for
     * {@link this}.
     *
     * @return the {@link GrowingByteArrayInputStream} which acts as a reader for
     * {@link this}.
     */
    public GrowingByteArrayInputStream getInputStream()
    {
        return this.aInput;
    }

    /**
     * Discards all data.
     */
    public void clear()
    {
        this.aInput.clear();
    }

    /**
     * This method returns a new byte array containing all available data.
     *
     * @return byte array containing the data
     */
    public byte[] getBytes()
    {
        return this.aInput.getBytes();
    }

    /**
     * Returns the internal buffer without any copy action. These Buffer
     * may be bigger than the returned data.
     *
     * @return the internal buffer containing the data
     */
    public byte[] getBytesNoCopy()
    {
        return this.aInput.getBytesNoCopy();
    }

    /**
     * Returns the current content as string interpreting it with the system default charset.
     * @return the current content as string
     */
    public String getString()
    {
        return this.aInput.getString();
    }

    /**
     * Returns the current content as string interpreting it with the charset <code>charset</code>
     * @param charset charset to be used
     * @return the current content as string
     */
    public String getString(Charset charset)
    {
        return this.aInput.getString(charset);
    }
}
