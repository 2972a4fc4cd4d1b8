/*
 * Retrieves the service agreement text with a GET to mobileapp/getagreement.asp, with the provider
 * profile name sent as "pvd". The state chosen by retrieveAgreement or agree decides how the reply
 * is handled. Only GET_AGREEMENT is parsed: a reply in the AGREE state makes onProcessResponse
 * throw a ProtocolException.
 */
package com.galravo.fax2mail.Protocol;

import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.Protocol.ProtocolException;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class AgreementTransaction extends AbstractTransaction {
	public enum State {
		GET_AGREEMENT, AGREE
	}

	private State mState;

	/**
	 * Stays empty until a reply is decoded.
	 */
	private String mAgreementText;

	public AgreementTransaction(final IConnection iConnection) {
		super("mobileapp", "getagreement.asp", iConnection);
		mState = State.GET_AGREEMENT;
		mAgreementText = "";
	}

	public State getState() {
		return mState;
	}

	public String getAgreementText() {
		return mAgreementText;
	}

	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper conMang) throws ProtocolException {
		switch(mState) {
		case GET_AGREEMENT:
			try {
				// Decodes as UTF-8. If that throws, the bytes are decoded with the platform
				// default charset instead.
				mAgreementText = new String(conMang.getInputBuffer(), "UTF-8");
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, "Unable to parse a text as utf-8");
				mAgreementText = new String(conMang.getInputBuffer());
			}
			// Returning true makes the base class fire END, or ABORTED if the abort flag is set.
			return true;
		default:
			throw new ProtocolException("State: " + mState + " is not yet supported");
		}
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper conMan) {

	}

	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper conMang) {
		conMang.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;
		conMang.setQueryProperty("pvd", NetSettings.profile.name);
	}
	
	/**
	 * The state is set before connect so the reply is handled for this request type.
	 */
	public void retrieveAgreement() {
		mState = State.GET_AGREEMENT;
		super.connect(true);
	}

	public void agree() {
		mState = State.AGREE;
		super.connect(true);
	}
	
	
}
