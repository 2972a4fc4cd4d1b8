/*
 * Base for payment events that holds a transaction ID and currency code and reports the shared
 * payment type code, leaving subclasses to supply their payment subtype.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public abstract class AbstractPaymentEvent implements IPaymentEvent{
    
    private final String mTransactionID;
    private final String mCurrencyCode;
    
    protected AbstractPaymentEvent(String mTransactionID, String mCurrencyCode) {
        this.mTransactionID = mTransactionID;
        this.mCurrencyCode = mCurrencyCode;
    }

    public String getTransactionID() {
        return mTransactionID;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Subclasses embed this string inside their own toString output.
     */
    @Override
    public String toString() {
        return "AbstractPaymentEvent{" +
                "mTransactionID='" + mTransactionID + '\'' +
                ", mCurrencyCode='" + mCurrencyCode + '\'' +
                '}';
    }

    /**
     * Every payment subclass inherits this type code, so senders tell transactions from items with
     * getPaymentEventType.
     */
    @Override
    public int getEventType() {
        return EVENT_TYPE_PAYMENT;
    }
}
