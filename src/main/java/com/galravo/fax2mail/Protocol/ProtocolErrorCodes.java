/*
 * Negative codes for errors raised on the client, kept apart from positive server codes.
 */
package com.galravo.fax2mail.Protocol;

public interface ProtocolErrorCodes {
	public static final int LOCAL_ERROR_CODE_PARSING_ERROR = -1;
	public static final int LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED = -2;
	public static final int LOCAL_CONNECTION_ERROR = -3;
}
