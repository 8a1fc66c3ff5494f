/*
 * Runs one pipe on threads started in the constructor, and all of them share this instance. Each
 * thread loops forever: it polls a batch, runs every record through the processor with lazy access
 * to keyed state, merges non-empty results into that state, and appends them to the output. It
 * then flushes and, for synchronous inputs, commits.
 */
package com.welriren.sio.core;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.context.StreamContext;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.pipe.PipeProcessor;
import com.welriren.sio.core.sin.SIn;
import com.welriren.sio.core.sout.SOut;
import com.welriren.sio.metrics.SIOMetrics;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PipeWorker implements Runnable {

    protected final Logger logger = LogManager.getLogger(getClass());

    private SIOMetrics metrics;
    private Pipe pipe;
    private PipeProcessor processor;
    private StreamContext context;
    private SIn sIn;
    private SOut sOut;

    /**
     * Read once from the input, this flag is passed to every flush. It also decides whether the
     * input is committed after each loop pass.
     */
    private boolean syncFlag = true;

    public PipeWorker(SIOMetrics metrics,Pipe pipe){
        this.metrics = metrics;
        this.pipe = pipe;
        processor = pipe.processor();
        context = pipe.context();
        sIn = pipe.sin();
        sOut = pipe.sout();
        syncFlag = sIn.sync();
        context.putPipe(pipe);
        
        sIn.beforeRun();

        // At least one thread starts even if the input asks for zero or fewer. With threadCount 4,
        // the threads are named [RTPipe]:<name>:0 through [RTPipe]:<name>:3.
        for(int i = 0;i < Math.max(1,sIn.threadCount());i++){
            new Thread(this,"[RTPipe]:"+pipe.name()+":"+i).start();
        }
        logger.info("started Pipe Worker for: {}",pipe.name());
    }
    
    @Override
    public void run() {
        // Binds the pipe to this thread so that code reached through PipeContext.pipe() can find
        // it.
        PipeContext.pipeTL.set(pipe);
        sIn.initialize();

        try{
            // Only an exception escaping process() ends this loop, after which the input is torn
            // down for this thread.
            while(true)
                process();
        }catch(Exception e){
            logger.warn("error while process pipe exec, ex: {}",e);
        }finally{
            sIn.destory();
        }
    }

    private void process(){
        List<StreamData> srcs = null;

        try {
            srcs = sIn.poll(processor::mapping);
        } catch(InterruptedException e){
            Thread.currentThread().interrupt();
        }catch (Exception e) {
            logger.warn("error while PipeWorker.process, poll data, ex: {}",e);
            // After a failed poll, srcs stays null and the 100 ms pause keeps a failing source
            // from spinning. The commit below still runs for sync inputs.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
        }

        if(!CommonUtil.isEmpty(srcs)){
            srcs.forEach(this::process);
            sOut.flush(syncFlag);
        }

        // Runs on every pass, including passes that polled no data.
        if(syncFlag)
            sIn.commit();
    }

    private void process(StreamData rtData){
        // Counted before the null check, so null entries in a batch still count as input.
        metrics.count(SIOMetrics.CountType.sin,sIn.name(), sIn.desc(),pipe.pipeIdf(),pipe.name());
        if(rtData == null)
            return;

        metrics.touch();

        String key = rtData.key();
        long tid = rtData.tid();
        long timestamp = rtData.timestamp();

        if(CommonUtil.isEmpty(key)){
            logger.warn("StreamData key is null:{}",rtData);
            return;
        }

        try {
            // The latest value and the context for this key and tid are fetched only if the
            // processor calls the suppliers.
            rtData = processor.process(() -> context.latest(key,tid), () -> context.context(key,tid),rtData,timestamp);
            if(!CommonUtil.isEmpty(rtData))
                context.merge(key,context.latest(key,-1L), rtData);
        } catch(Exception e) {
            // An interrupt returns early, which skips both the done metric and the output.
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
                return;
            }

            logger.warn("error while process data with flow, data: {}, pipe: {}, ex: {}",rtData,pipe, e);
            
            metrics.count(SIOMetrics.CountType.err,"err",pipe.name()+":err",pipe.pipeIdf(),pipe.name());
            rtData = null;
        }
        
        if(!CommonUtil.isEmpty(key)){
            metrics.done(pipe.name(),key);
        }
        
        // output
        if(!CommonUtil.isEmpty(rtData)){
            sOut.append(rtData);
            metrics.count(SIOMetrics.CountType.sout,sOut.name(), sOut.desc(),pipe.pipeIdf(),pipe.name());
        }
    }
    

}
