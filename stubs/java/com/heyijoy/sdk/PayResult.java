// Stand-in for the HeyiJoy channel SDK (not served here): the result of a pay call, with the order
// it was for and whether it was paid.
package com.heyijoy.sdk;

public class PayResult {
    final String order;
    final boolean paid;

    public PayResult(String order, boolean paid) {
        this.order = order;
        this.paid = paid;
    }
}
