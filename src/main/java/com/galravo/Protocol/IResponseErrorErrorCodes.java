package com.galravo.Protocol;

/**
 * Error identifiers, converted to text by
 * {@link BaseResponseError#errorCodeToString(int)}.
 */
public interface IResponseErrorErrorCodes {

    //----Universal Errors----//
    int UNDEFINED_ERROR = -1;

    //----Local Errors----//
    int LOCAL_ERROR_CODE_PARSING_ERROR = -2;

    int LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED = -3;

    int LOCAL_CONNECTION_ERROR = -4;

    int LOCAL_SERVER_RETURNED_NULL_ERROR_OBJECT = -5;

    /**
     * Codes -6 and -7 have no text of their own and are shown as UNDEFINED ERROR.
     */
    int LOCAL_PROTOCOL_EXCEPTION = -6;

    int LOCAL_OTP_INVALID_CONFIRMATION_CODE = -7;

}
