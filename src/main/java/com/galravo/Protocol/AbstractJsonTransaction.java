/*
 * Turns a transaction into a JSON exchange over the HTTP wrapper. Before sending, the subclass's
 * composeRequest result becomes a UTF-8 POST body; a null request becomes a GET with no body.
 * Afterwards the response bytes are decoded, parsed into the type given by the token and passed
 * with the wrapper to the two-argument onProcessResponse. A true result there fires the end event,
 * or the aborted event when the abort flag is set.
 */
package com.galravo.Protocol;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

@SuppressWarnings("ALL")
public abstract class AbstractJsonTransaction<E extends BaseResponseError, REQ extends IRequestContainer, RESP extends IResponseContainer> extends AbstractTransaction<E> {

    /**
     * Reset to null each time the request is prepared, and stays null when the token is null.
     */
    protected RESP mResponse = null;

    /**
     * Raw token. When it is null no parsing is attempted and subclasses receive a null response.
     */
    private final TypeToken mResponseTypeToken;

    public RESP getResponse() {
        return mResponse;
    }
    
    public AbstractJsonTransaction(IConnection connection, TypeToken responseTypeToken) {
        super(connection);
        mResponseTypeToken = responseTypeToken;
    }

    public AbstractJsonTransaction(String serviceName, IConnection connection, TypeToken responseTypeToken) {
        super(serviceName, connection);
        mResponseTypeToken = responseTypeToken;
    }

    public AbstractJsonTransaction(String serviceName, String commandName, IConnection connection, TypeToken responseTypeToken) {
        super(serviceName, commandName, connection);
        mResponseTypeToken = responseTypeToken;
    }

    public abstract REQ composeRequest();

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conMan) {
        // This does not call the base prepareHeadersAndData, so the common X- headers and the
        // error reset done there are not applied on this path. Only the subclass headers are.
        onPrepareHeaders(conMan);
        this.mResponse = null;

        if (!this.isToProcessRawOutputStream()) {
            conMan.setRequestProperty("Content-Type", "application/json");

            REQ request = composeRequest();
            if (request == null) {
                conMan.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;
            } else {
                conMan.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.POST;
                //Create POST body with communication data contained in JSON string
                try {
                    // Only fields marked with Gson's Expose annotation are written. This builder
                    // is separate from getGsonBuilder, so overriding that method changes parsing
                    // only.
                    String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(request);
                    // The limit counts UTF-16 chars (1,048,576), not bytes. Longer bodies log only
                    // their length.
                    if(json.length() <= 1024 * 1024) { //1MB
                        VayoLog.log(Level.INFO, "Sending request body for [" + this.getClass().getSimpleName() + "]\t" + json, getLogTag());
                    } else {
                        VayoLog.log(Level.INFO, "Sending a long"  + "[" + json.length() + "] + request body for [" + this.getClass().getSimpleName() + "]\t", getLogTag());
                    }
                    conMan.setOutputBuffer(json.getBytes("UTF-8"));
                } catch (Exception e) {
                    VayoLog.log(Level.SEVERE, "Unable to serialize common body", getLogTag());
                }
            }
        }
    }

    protected GsonBuilder getGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    @Override
    public boolean onProcessResponse(HttpUrlConnectionWrapper conMan) throws ProtocolException {
        try {
            String json = new String(conMan.getInputBuffer(), "UTF-8");
            if(json.length() <= 1024 * 1024) { //1MB
                VayoLog.log(Level.INFO, "Received response for [" + this.getClass().getSimpleName() + "]\t" + json, getLogTag());
            } else {
                VayoLog.log(Level.INFO, "Received a long "  + "[" + json.length() + "]" + " response for [" + this.getClass().getSimpleName() + "]\t" , getLogTag());
            }
            if (mResponseTypeToken != null) {
                this.mResponse = getGsonBuilder().create().fromJson(json, mResponseTypeToken.getType());
            }
        } catch (Exception e) {
            // Any decode or parse exception becomes a ProtocolException before the subclass sees
            // the response.
            throw new ProtocolException("Unable to parse response (If empty response expected [mResponseTypeToken] must be null)", e);
        }

        try {
            boolean result = this.onProcessResponse(conMan, this.mResponse);
            // A false result fires no event here, so notifying the listener is left to the
            // subclass.
            if (result) {
                if (this.abortConnection) {
                    this.fireConnectionStateChanged(CONNECTION_ABORTED, iConnection);
                } else {
                    this.fireConnectionStateChanged(CONNECTION_END, iConnection);
                }
            }
            return result;
        } catch (Exception e) {
            throw new ProtocolException("General error: failed to process response [See the exception stack]", e);
        }
    }

    /**
     * Override this method if needs to process the response
     * @return true if response was processed without errors
     */
    public abstract boolean onProcessResponse(HttpUrlConnectionWrapper conMan, RESP response) throws ProtocolException;

    protected String getLogTag() {
        return "AbstractJsonTransaction";
    }

}
