/*
 * Runtime annotation placed on a type that gives it a pipeline name through its single required
 * value element.
 */
package com.welriren.sio.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc pipe标准
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StreamPipe {
    String value(); //pipeline的名称
}
