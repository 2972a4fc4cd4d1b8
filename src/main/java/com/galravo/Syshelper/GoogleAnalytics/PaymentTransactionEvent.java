/*
 * Payment event for a whole transaction, adding affiliation, revenue, tax and shipping to the base
 * transaction ID and currency code.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public class PaymentTransactionEvent extends AbstractPaymentEvent {
    
    private final String mAffiliation;
    private final Double mRevenue;
    private final Double mTax;
    private final Double mShipping;
    
    /**
     * The primitive doubles are boxed into the Double fields, so the getters never return null for
     * amounts built here; note currencyCode is the last argument here, unlike in
     * PaymentTransactionItem.
     */
    public PaymentTransactionEvent(String transactionID, String affiliation, double revenue, double tax, double shipping, String currencyCode) {
        super(transactionID, currencyCode);
        mAffiliation = affiliation;
        mRevenue = revenue;
        mTax = tax;
        mShipping = shipping;
    }
    
    public String getAffiliation() {
        return mAffiliation;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public Double getTax() {
        return mTax;
    }

    public Double getShipping() {
        return mShipping;
    }

    /**
     * Wraps the base class string, so output reads
     * PaymentTransactionEvent{AbstractPaymentEvent{...} mAffiliation=...}.
     */
    @Override
    public String toString() {
        return "PaymentTransactionEvent{" +
                super.toString() +
                " mAffiliation='" + mAffiliation + '\'' +
                ", mRevenue=" + mRevenue +
                ", mTax=" + mTax +
                ", mShipping=" + mShipping +
                '}';
    }

    /**
     * Subtype 0 marks this as the transaction record.
     */
    @Override
    public int getPaymentEventType() {
        return PAYMENT_EVENT_TYPE_TRANSACTION;
    }
}
