package de.evlator.httpx.dns;

public final class R
{
    private R()
    {
    }
}
