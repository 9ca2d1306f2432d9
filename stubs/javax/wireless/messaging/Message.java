/*
 * Stand-in for the phone's WMA API (JSR-120), which no registry serves: only what SMSSender calls.
 * The phone supplies it, so it is kept out of the suite's jar.
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}
