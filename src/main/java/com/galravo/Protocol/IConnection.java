package com.galravo.Protocol;

/**
 * A set of events to determine success of asynchronous transaction execution (See {@link AbstractTransaction#fireConnectionStateChanged(int, IConnection)})
 *
 * @param <T> is an instance of the {@link AbstractTransaction} to get the {@link AbstractTransaction#composeLocalError(int, String)} or {@link AbstractTransaction#getResponseError()}
 */
public interface IConnection<E extends BaseResponseError, T extends AbstractTransaction<E>> {
    /**
     * <p>Event described a {@link AbstractTransaction} initialization success</p>
     * <p>usually used to initialize the progress indicator</p>
     */
    void onConnectionStart(T transaction);

    /**
     * <p>Event described a finish of data exchanging (sending and receiving self) without errors.</p>
     * <p>usually used to hide the progress indicator</p>
     */
    void onConnectionEnd(T transaction);

    /**
     * <p>Event described a {@link AbstractTransaction} error</p>
     * <p>usually used to show the error details instead of progress indicator.</p>
     */
    void onConnectionError(T transaction, E responseError, Exception e);

    /**
     * <p>Event described an aborting of the transaction</p>
     * <p>usually used to hide the progress indicator</p>
     */
    void onConnectionAborted(T transaction);
}
