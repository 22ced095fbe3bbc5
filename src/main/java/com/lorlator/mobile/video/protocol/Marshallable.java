package com.lorlator.mobile.video.protocol;

import java.nio.ByteBuffer;

/**
 * A message of the media protocol that writes itself into a buffer and reads itself back.
 */
public interface Marshallable {
    ByteBuffer marshall(ByteBuffer bb);

    void unmarshall(ByteBuffer bb);

    int size();
}
