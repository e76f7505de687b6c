package com.renlalio.eji.tre;

import java.nio.ByteBuffer;

/**
 * Callback interface receiving raw event buffers
 */
public interface TreEventCallback
{
    public void eventCallback( ByteBuffer eventBuffer ) throws Exception;
}
