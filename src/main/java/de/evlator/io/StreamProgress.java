/*
 * Holds a running byte count and an abort flag for a copy loop; StreamUtil.pump adds each copied
 * chunk to progressed and stops once abort is set, while length stays -1 until a caller sets it.
 */
package de.evlator.io;

public class StreamProgress
{
    long    progressed = 0;
    private long    length     = -1;
    boolean abort      = false;

    public long getProgressed()
    {
        return this.progressed;
    }

    public long getLength()
    {
        return this.length;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public boolean isEnd()
    {
        return this.length <= this.progressed;
    }

    public boolean isAborted()
    {
        return this.abort;
    }

    public void abort()
    {
        this.abort = true;
    }
}
