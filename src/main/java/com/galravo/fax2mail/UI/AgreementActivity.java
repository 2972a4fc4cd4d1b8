/*
 * Declares the intent extra keys EXTRA_LINK and EXTRA_AGREE.
 */
package com.galravo.fax2mail.UI;

public class AgreementActivity extends DecoratorActivity {
    public static final String EXTRA_LINK = "EXTRA_LINK";
    public static final String EXTRA_AGREE = "EXTRA_AGREE";
}
