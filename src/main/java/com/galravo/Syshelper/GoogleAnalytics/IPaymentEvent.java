/*
 * Payment events add a subtype code: 0 for a transaction, 1 for an item.
 */
package com.galravo.Syshelper.GoogleAnalytics;

public interface IPaymentEvent extends IEvent{
    
    int PAYMENT_EVENT_TYPE_TRANSACTION = 0;
    int PAYMENT_EVENT_TYPE_ITEM = PAYMENT_EVENT_TYPE_TRANSACTION + 1;
    
    int getPaymentEventType();
}
