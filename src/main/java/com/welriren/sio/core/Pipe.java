/*
 * Describes one stream pipeline: its input source, the processor for each record, its output sink,
 * its keyed state context and two identifying strings.
 */
package com.welriren.sio.core;

import com.welriren.sio.core.context.StreamContext;
import com.welriren.sio.core.pipe.PipeProcessor;
import com.welriren.sio.core.sin.SIn;
import com.welriren.sio.core.sout.SOut;

/**
 * Pipe: SIn -> Pipe.Flow -> SOut
 */
public interface Pipe {

    String name();
    String desc();
    SIn sin(); 
    PipeProcessor processor();
    SOut sout();
    StreamContext context();
    String instanceId();
    String pipeIdf();

}
