package com.pelnevio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a code element as tracing to one or more requirements; the trace-report processors
 * list each marked element with its status and trace targets.
 */
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface Requirement
{
    String status() default "";

    String[] traceTo() default {};
}
