/*
 * Checked exception with the four standard Exception constructors, each forwarding its message and
 * cause unchanged to the superclass and adding no state of its own.
 */
package com.galravo.Network;

public class HttpWrapperException extends Exception
{
    public HttpWrapperException()
    {
        super();
    }

    public HttpWrapperException(String msg)
    {
        super(msg);
    }

    public HttpWrapperException(String msg, Throwable throwable)
    {
        super(msg, throwable);
    }

    public HttpWrapperException(Throwable throwable)
    {
        super(throwable);
    }
}
