package com.ixletor.vstb7.process

/**
 * Interface that proposes the contract for steppable
 * elements when the intention is to work in a suspendable
 * scope.
 * It purpose is to allows an implementation of an abstraction
 * of a setup in which focus goes on the individual behaviour
 * of a component, with no strings attached to an actual system.
 *
 * Implementations can be used as bare bone steps, or as observers/mediators
 * that relay an action response to a system.
 *
 * @param [Input] a type that represents the arguments of the step.
 * @param [Output] a type that represents the execution result of the step.
 */
interface SuspendableStep <Input, Output> {

    /**
     * Main method in charge of executing whatever the step is supposed to do
     * and at the same time, being intercepted by a [SuspendablePipeline].
     *
     * @param [input] the value to be processed within the step.
     *
     * @return the result of the step execution.
     */
    suspend fun process(input: Input): Output
}
