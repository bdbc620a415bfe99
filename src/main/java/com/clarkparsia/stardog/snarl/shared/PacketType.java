/*
 * Int codes for a packet's type, numbered 0 to 28 with no gaps or repeats. ERROR is 0, the type
 * LocalPacket gives error packets. PacketTransformer.canTransform receives these values.
 */
package com.clarkparsia.stardog.snarl.shared;

/**
 * Describes the different possible packet types a SNARL.Packet can represent
 *
 *
 */
public interface PacketType {
	int ERROR = 0;
	int VERSION = 1;
	int CONNECTION_CONTEXT = 2;
	int QUERY_REQUEST = 3;
	int ASK_RESULT = 4;
	int SELECT_RESULT = 5;
	int TUPLES = 6;
	int GRAPH_RESULT = 7;
	int DICTIONARY = 8;
	int COMPRESSED_TUPLES = 9;
	int COMPRESSED_GRAPH_RESULT = 10;
	int BEGIN_TX = 11;
	int ROLLBACK_TX = 12;
	int COMMIT_TX = 13;
	int LONG = 14;
    int SIZE = 15;
    int AUTH_REQUEST = 16;
    int ADD = 17;
    int REMOVE = 18;
    int REMOVE_ALL = 19;
    int REMOVE_CONTEXT = 20;
    int BOOL = 21;
	int STRING = 22;
	int INTEGER = 23;
	int EXPLAIN_QUERY = 24;
	int GRAPH = 25;
	int COMPRESSED_GRAPH = 26;
	int EXPLAIN_INFERENCE = 27;
    int IS_CONSISTENT = 28;
}
