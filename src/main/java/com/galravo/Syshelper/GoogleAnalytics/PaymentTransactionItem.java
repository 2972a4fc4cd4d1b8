/*
 * Payment event for one line item of a transaction, adding name, SKU, category, price and quantity
 * to the transaction ID and currency code it shares with its transaction.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public class PaymentTransactionItem extends AbstractPaymentEvent {

    private final String mName;
    private final String mSKU;
    private final String mCategory;
    private final Double mPrice;
    private final Long mQuantity;
    
    /**
     * Currency code comes second here, and price and quantity are primitives boxed into Double and
     * Long, so those getters never return null for items built by this constructor.
     */
    public PaymentTransactionItem(String transactionID, String currencyCode, String name, String SKU, String category, double price, long quantity) {
        super(transactionID, currencyCode);
        this.mName = name;
        this.mSKU = SKU;
        this.mCategory = category;
        this.mPrice = price;
        this.mQuantity = quantity;
    }

    public String getName() {
        return mName;
    }

    public String getSKU() {
        return mSKU;
    }

    public String getCategory() {
        return mCategory;
    }

    public Double getPrice() {
        return mPrice;
    }

    public Long getQuantity() {
        return mQuantity;
    }

    @Override
    public String toString() {
        return "PaymentTransactionItem{" +
                super.toString() +
                " mName='" + mName + '\'' +
                ", mSKU='" + mSKU + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mPrice=" + mPrice +
                ", mQuantity=" + mQuantity +
                '}';
    }

    /**
     * Subtype 1 marks this as an item rather than the transaction itself.
     */
    @Override
    public int getPaymentEventType() {
        return PAYMENT_EVENT_TYPE_ITEM;
    }
}
