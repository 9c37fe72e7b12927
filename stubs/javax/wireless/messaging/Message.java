// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 lacks: only what
// Director uses.
package javax.wireless.messaging;

/**
 * Empty, unlike JSR 120's Message with its address and timestamp methods.
 */
public interface Message {
}
