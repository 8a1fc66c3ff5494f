/*
 * Runtime annotation placed on a type to describe a pipe's output: a unique pipe name, its kind
 * (Kafka, memory or custom), the topic or out-queue name it refers to, a buffer queue length, and
 * which shared config and key prefix to read.
 */
package com.welriren.sio.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc 基础流输出标注
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StreamOut {
    public enum SOutType {
        Kafka, Memory, Custom
    }

    String name(); //pipe名称，要求唯一

    SOutType type() default SOutType.Custom;

    String ref() default ""; //对应这里的kafka topic， 生成的pipe的outqueue的名称

    int queueLen() default -1; //消息缓存队列

    String configRef() default "";//配置ref对应的config文件，kafka输入有效, 对内置pipe如agg实现有效

    String configPrefix() default "";//读取公共config摸板(ref对应的config)时添加不同的前缀，避免上下游重名
}
