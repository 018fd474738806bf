// Stand-in for the HeyiJoy channel SDK (not served here): the result of a pay call. The bridge reads
// nothing from it, so it holds nothing.
package com.heyijoy.sdk;

public class PayResult {
}
