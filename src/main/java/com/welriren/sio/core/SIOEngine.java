/*
 * Collects processors, field handlers, record handlers and state contexts from Spring and groups
 * each by its @StreamPipe name. When the owning application context finishes refreshing, init
 * turns each named processor into a Pipe. For each one it reads the input and output definitions
 * from the processor class's annotations, attaches that pipe's handlers and context, builds the
 * input and output through the injected builders, and starts a PipeWorker. The built pipes are
 * kept in a list so they can be looked up.
 */
package com.welriren.sio.core;

import com.welriren.base.util.CommonUtil;
import com.welriren.base.util.HashUtil;
import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.annotation.StreamOut;
import com.welriren.sio.core.annotation.StreamPipe;
import com.welriren.sio.core.context.StreamContext;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.pipe.FieldHandler;
import com.welriren.sio.core.pipe.PipeProcessor;
import com.welriren.sio.core.pipe.RecordHandler;
import com.welriren.sio.core.sin.SIn;
import com.welriren.sio.core.sin.SInBuilder;
import com.welriren.sio.core.sout.SOut;
import com.welriren.sio.core.sout.SOutBuilder;
import com.welriren.sio.metrics.SIOMetrics;
import com.welriren.sio.util.AnnotationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * SIO, execution SourceIn -> Flow -> Sink stream
 */
@Component
public final class SIOEngine implements ApplicationContextAware,ApplicationListener<ContextRefreshedEvent> {
    
    protected final Logger logger = LogManager.getLogger(getClass());

    private Map<String,PipeProcessor> pipeProcessorMap = new HashMap<>();
    private Map<String,List<FieldHandler>> fieldHandlerMap = new HashMap<>(); 
    private Map<String,List<RecordHandler>> recordHandlerMap = new HashMap<>(); 
    private Map<String,StreamContext> rtContextMap = new HashMap<>();
    
    private List<Pipe> pipes = new ArrayList<>();

    @Autowired
    private SInBuilder sinBuilder;

    @Autowired
    private SOutBuilder soutBuilder;

    @Autowired
    private SIOMetrics sioMetrics;

    @Autowired(required = false)
    public void setRTFlows(List<PipeProcessor> rtFlows){
        if(!CommonUtil.isEmpty(rtFlows)){
            rtFlows.forEach(flow -> {
                String pipeName = pipeName(flow);
                if(!CommonUtil.isEmpty(pipeName))
                    pipeProcessorMap.put(pipeName, flow);
            });
        }
    }

    /**
     * Several field handlers may share a pipe name; they are gathered into one list in the order
     * Spring supplies them.
     */
    @Autowired(required = false)
    public void setFieldHandlers(List<FieldHandler> fieldHandlers){
        if(!CommonUtil.isEmpty(fieldHandlers)){
            fieldHandlers.forEach(fh -> {
                String pipeName = pipeName(fh);
                if(!CommonUtil.isEmpty(pipeName))
                    fieldHandlerMap.computeIfAbsent(pipeName, k -> new ArrayList<>()).add(fh);
            });
        }
    }

    /**
     * Grouped the same way as field handlers, but init requires at least one per pipe.
     */
    @Autowired(required = false)
    public void setRecordHandlers(List<RecordHandler> recordHandlers){
        if(!CommonUtil.isEmpty(recordHandlers)){
            recordHandlers.forEach(rh -> {
                String pipeName = pipeName(rh);
                if(!CommonUtil.isEmpty(pipeName))
                    recordHandlerMap.computeIfAbsent(pipeName, k -> new ArrayList<>()).add(rh);
            });
        }
    }

    @Autowired(required = false)
    public void setRTContexts(List<StreamContext> contexts){
        if(!CommonUtil.isEmpty(contexts)){
            contexts.forEach(context -> {
                String pipeName = pipeName(context);
                if(!CommonUtil.isEmpty(pipeName)){
                    // Only one context per pipe is kept: the later bean wins, after a warning.
                    if(rtContextMap.containsKey(pipeName))
                        logger.warn("duplicate context for pipe: {}, exists: {}, duplicate: {}, replaced.",pipeName,rtContextMap.get(pipeName),context);

                    rtContextMap.put(pipeName,context);
                }
            });
        }
    }

    public void init(){
        // A single map shared by every input and output built in this call, and handed to both
        // builders.
        Map<String,MemQueue<StreamData>> memQueueMap = new HashMap<>();
        
        // Pipes with no context bean of the same name get StreamContext.emptyContext().
        pipeProcessorMap.forEach((pipeName,flow) -> {
            // context
            StreamContext context = rtContextMap.getOrDefault(pipeName, StreamContext.emptyContext());
            // in
            StreamIn in = AnnotationUtil.getAnnotation(flow.getClass(), StreamIn.class);
            if(in == null)
                throw new RuntimeException("Flow must define the corresponding RTSource: "+flow);
            
            // out
            StreamOut out = AnnotationUtil.getAnnotation(flow.getClass(), StreamOut.class);
            
            // field handler
            List<FieldHandler> fieldHandlers = fieldHandlerMap.get(pipeName);
            // Field handlers are optional; without them, the processor's setter is not called.
            if(!CommonUtil.isEmpty(fieldHandlers))
                flow.setFieldHandlers(fieldHandlers);

            // record handler
            List<RecordHandler> handlers = recordHandlerMap.get(pipeName);
            if(CommonUtil.isEmpty(handlers))
                throw new RuntimeException("flow must have at least one record handler, "+flow);
         
            flow.setRecordHandlers(handlers);

            // build sin,sout 
            SIn sin = this.sinBuilder.build(in,memQueueMap);
            // out is null when the class has no @StreamOut, and it is passed to the builder as is.
            SOut sout = this.soutBuilder.build(out,memQueueMap);

            Pipe pipe = new Pipe(){

                @Override
                public String name() {
                    return pipeName;
                }

                @Override
                public String desc() {
                    return flow.desc();
                }
                
                @Override
                public SIn sin() {
                    return sin;
                }

                @Override
                public PipeProcessor processor() {
                    return flow;
                }

                @Override
                public SOut sout() {
                    return sout;
                }

                @Override
                public StreamContext context() {
                    return context;
                }

                // Computed once, when the pipe is built, as the MD5 of the name plus the input and
                // output descriptions. The methods it calls return the captured locals, which are
                // already set at this point.
                private String pipeIdf = HashUtil.hashByMD5(name()+sin().desc()+sout().desc());
                @Override
                public String pipeIdf(){
                    return pipeIdf;
                }

                // Uses the same concatenation as pipeIdf, so the two strings are equal for a given
                // pipe.
                private String instanceId = HashUtil.hashByMD5(name()+sin().desc()+sout().desc());
                @Override
                public String instanceId(){
                    return instanceId;
                }
                
            };

            // The worker starts its own threads in its constructor, so no reference to it is kept.
            pipes.add(pipe);
            new PipeWorker(sioMetrics,pipe);
        });
    }
    
    private String pipeName(Object target){
        // Returns the annotation's value, or null with a warning; every setter treats null as a
        // signal to skip the bean.
        StreamPipe rtPipe = AnnotationUtil.getAnnotation(target.getClass(), StreamPipe.class);
        if(rtPipe != null)
            return rtPipe.value();

        logger.warn("pipe component class [{}] without RTPipe annotation def, ignore.",target.getClass().getName());
        return null;
    }

    /**
     * Returns the live list, so callers also see pipes that init adds later.
     */
    public List<Pipe> listPipes(){
        return pipes;
    }
    
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from other contexts, such as a child context, are ignored, so init runs
        // only for refreshes of the context that holds this bean.
        if(event.getApplicationContext() == this.applicationContext)
            init();
    }

    /**
     * Set by Spring through setApplicationContext before any refresh event arrives.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
