/*
 * Declares an empty class with no fields, methods or constructors.
 */
package kernal;

public class BleAgentAssistant {
}
