package com.pelnevio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a code element as tracing to one or more use cases; the apt trace-report processor
 * lists each marked element with its trace targets.
 */
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface UseCase
{
    String[] traceTo() default {};
}
