/*
 * Two-argument callback whose accept may throw SException, unlike BiConsumer.
 */
package com.lanbelor.hl7.v3.handler.mpi.fq;

import com.lanbelor.exception.SException;

@FunctionalInterface
public interface CheckedBiConsumer<T,B>
{
    void accept(T t, B b) throws SException;
}
