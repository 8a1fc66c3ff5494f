package com.welriren.sio.util;

import java.lang.annotation.Annotation;

import org.springframework.core.annotation.AnnotationUtils;

public final class AnnotationUtil {

	/**
	 * The annotation on the class or a superclass, so proxied beans resolve too.
	 */
	public static <A extends Annotation> A getAnnotation(Class<?> type, Class<A> annotationType) {
		return AnnotationUtils.findAnnotation(type, annotationType);
	}
}
