/*
 * Exception signalling that node start was cancelled, carrying a fixed message.
 */
package protocol.sarmad.android

class NodeStartAbortedException : Exception("Node start cancelled")
