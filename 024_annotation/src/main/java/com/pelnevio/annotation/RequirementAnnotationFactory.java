/*
 * Plugs the trace-report processor into apt. It advertises the Requirement and UseCase annotation
 * names and, on each request, hands back either a do-nothing processor or a new
 * RequirementAnnotationProcessor bound to the supplied environment.
 */
package com.pelnevio.annotation;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Factory that supplies the apt processor building the XML trace report
 * for Requirement and UseCase annotations.
 */
public class RequirementAnnotationFactory implements AnnotationProcessorFactory
{

    /**
     * Read-only view built from the processor's constants, so callers cannot change the supported
     * set.
     */
    private static final Collection<String> SUPPORTED_ANNOTATIONS =
      Collections.unmodifiableCollection(
          Arrays.asList(
              RequirementAnnotationProcessor.REQ_ANNOTATION,
              RequirementAnnotationProcessor.UC_ANNOTATION
                       )
                                        );

  public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> declarations,
                                             AnnotationProcessorEnvironment env)
  {
    AnnotationProcessor result = null;
    // With no matching declarations, apt gets the do-nothing processor, so no report is written.
    if (declarations.isEmpty())
    {
      result = AnnotationProcessors.NO_OP;
    }
    else
    {
      result = new RequirementAnnotationProcessor(env);
    }
    return result;
  }

  public Collection<String> supportedAnnotationTypes()
  {
    return SUPPORTED_ANNOTATIONS;
  }

  public Collection<String> supportedOptions()
  {
    // The processor reads its settings from system properties, so no apt options are declared.
    return Collections.emptyList();
  }
}
