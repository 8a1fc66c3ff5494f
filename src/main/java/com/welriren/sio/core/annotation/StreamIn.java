package com.welriren.sio.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc 基础流输入标注
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StreamIn {
    // Runtime retention on types means these values can be read from the pipe class by reflection.
    public enum SInType {
        Kafka, Memory, Custom
    }

    String name();//pipe名称，要求唯一

    SInType type() default SInType.Custom;//kafka输入， 内存输入， 自定义输入

    String ref() default ""; //对应的kafka topic或者来自哪一个上游pipeout

    String configRef() default "";//配置ref对应的config文件，kafka输入有效, 对内置pipe如agg实现有效

    String configPrefix() default "";//读取公共config摸板(ref对应的config)时添加不同的前缀，避免上下游重名

    // Sets how many threads process input; timeWait below is how long each one waits.
    int ThreadCount() default 1;//处理线程

    long timeWait() default 1000L; //处理时线程的等待时间, 过长会导致线程挂起, 过短会导致线程空跑消耗cpu, 默认1S等待

    boolean async() default false; //默认使用同步消息处理
}
