/*
 * Checked exception whose four constructors each pass their message and cause unchanged to
 * Exception; NetSettings.XDeSerialize throws it when handed the wrong XML element.
 */
package com.galravo.Network;

public class ConnectionException extends Exception
{
	public ConnectionException()
	{
		super();
	}

	public ConnectionException(String msg)
	{
		super(msg);
	}

	public ConnectionException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}

	public ConnectionException(Throwable throwable)
	{
		super(throwable);
	}

}
