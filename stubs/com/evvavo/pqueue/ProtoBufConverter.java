/*
 * Stand-in for ProtoBufConverter of the separate pqueue library, which no registry serves. It holds
 * only what this library calls: an entity is written as the bytes of the protobuf message built from
 * it, and read back with the default instance's parser.
 */
package com.evvavo.pqueue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public abstract class ProtoBufConverter<E, P extends MessageLite> {

	private P defaultInstance;

	public ProtoBufConverter(P defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	public abstract P buildProtoBuf(E entity);

	public abstract E parseFromProtoBuf(P protoBuf);

	public byte[] toBytes(E entity) {
		return buildProtoBuf(entity).toByteArray();
	}

	@SuppressWarnings("unchecked")
	public E parse(byte[] bytes) {
		try {
			return parseFromProtoBuf((P) defaultInstance.getParserForType().parseFrom(bytes));
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalArgumentException("bytes are not a valid message", e);
		}
	}
}
