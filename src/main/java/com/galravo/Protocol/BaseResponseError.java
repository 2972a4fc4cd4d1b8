/*
 * Holds an integer error code and turns codes into short text labels.
 */
package com.galravo.Protocol;

public class BaseResponseError implements IResponseErrorErrorCodes {


    /**
     * This default is always replaced, because the only constructor sets the code.
     */
    protected int errorCode = UNDEFINED_ERROR;

    /**
     *
     * @param errorCode integer error code
     */
    public BaseResponseError(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * <p>Converts integer {@link BaseResponseError#errorCode} to string.
     * @param lErrorCode integer error code
     * @return User friendly error text.
     */
    public String errorCodeToString(int lErrorCode) {

        // Converts the argument, not the stored code. Negative codes are local; zero and positive
        // codes are server codes. For example, -4 gives "(LOCAL) CONNECTION ERROR" and 500 gives
        // "(SERVER) UNDEFINED ERROR".
        String prefix = lErrorCode < 0 ? "(LOCAL) " : "(SERVER) ";

        switch (lErrorCode) {
            case LOCAL_ERROR_CODE_PARSING_ERROR: {
                return prefix + "PARSING DATA OBJECT ERROR";
            }
            case LOCAL_CONNECTION_ERROR: {
                return prefix + "CONNECTION ERROR";
            }
            case LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED: {
                return prefix + "MAX RETRANSMIT TIMES EXCEEDED";
            }

            case LOCAL_SERVER_RETURNED_NULL_ERROR_OBJECT: {
                return prefix + "SERVER RETURNED NULL ERROR OBJECT";
            }

            // Codes -1, -6 and -7 also land here and give "(LOCAL) UNDEFINED ERROR".
            default: {
                return prefix + "UNDEFINED ERROR";
            }
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

}
