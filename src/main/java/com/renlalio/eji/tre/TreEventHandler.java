package com.renlalio.eji.tre;

import java.util.List;

/**
 * Callback interface for handling named events
 */
public interface TreEventHandler
{
    public void handleEvent( String eventName, List eventData ) throws Exception;
}
