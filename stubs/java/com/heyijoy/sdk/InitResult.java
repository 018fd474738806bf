// Stand-in for the HeyiJoy channel SDK (not served here): the result of init, which always succeeds.
package com.heyijoy.sdk;

public class InitResult {
}
