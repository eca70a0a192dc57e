package com.ixletor.vstb7.process

/**
 * Class that allows you to create an execution pipeline based
 * on reusable [SuspendableStep]s.
 *
 * This class allows you to create pipes using linear functional pseudo
 * composition. Meaning that the process works as a pipe on which the output
 * of one step is connected to the input of the next step.
 *
 * The result is a pipe system that wraps up your execution in a single custom
 * scope which you have full control of. There is not concept of consuming
 * because the whole pipe is but an unit, so consuming the result is a outer
 * concern which only the pipe director (creator) should control.
 *
 * Remember that, given the pseudo scope where this is called, [SuspendablePipeline] steps
 * are just methods and no more than that, the implementation of any of such steps
 * should not expect anything ahead. A step just processes whatever input it has in a
 * implementation given scope and that is it.
 *
 * @param [Input] the type of the object that the pipeline will receive when executed.
 * @param [Output] the type of the object that the pipeline will return as an execution result.
 */
class SuspendablePipeline <Input, Output> internal constructor(private val stepBlock: suspend (Input) -> Output) {

    /**
     * Utility constructor
     *
     * @param [step] a reusable piece.
     */
    constructor(step: SuspendableStep<Input, Output>) : this(step::process)

    /**
     * Add a pseudo-step by using a lambda block.
     *
     * This step executes its block as soon as the previous step puts something
     * as output.
     *
     * @param [nextStep] the block that will be executed once the piped value
     * is available.
     *
     * @return a new [SuspendablePipeline] that routes from this [SuspendablePipeline]'s
     * first [Input] to the new pseudo [SuspendableStep]'s [Output].
     */
    fun <NextOutput> pipe(nextStep: suspend (Output) -> NextOutput): SuspendablePipeline<Input, NextOutput> {
        // Each call wraps the current suspending block in a new step, leaving this pipeline
        // unchanged so it can be reused as a common prefix.
        val step: SuspendableStep<Input, NextOutput> = object : SuspendableStep<Input, NextOutput> {
            override suspend fun process(input: Input): NextOutput {
                // Both blocks run in the same coroutine, one after the other; an exception or
                // cancellation in an earlier step stops the later ones.
                return nextStep.invoke(stepBlock.invoke(input))
            }
        }

        // Built through the SuspendableStep constructor; this class offers no companion factory,
        // so a lambda can only start a pipeline inside this module.
        return SuspendablePipeline(step)
    }

    /**
     * Add a reusable step to the current pipeline.
     *
     * This step will execute its code as soon as the previous step puts something
     * as output.
     *
     * @param [nextStep] the block that will be executed once the piped value
     * is available.
     *
     * @return a new [SuspendablePipeline] that routes from this [SuspendablePipeline]'s
     * first [Input] to the new [SuspendableStep]'s [Output].
     */
    fun <NextOutput> pipe(nextStep: SuspendableStep<Output, NextOutput>): SuspendablePipeline<Input, NextOutput> {
        // Reuses the lambda overload so both ways of adding a step compose in the same way.
        return pipe(nextStep::process)
    }

    /**
     * Executes the current pipeline with a single value.
     *
     * The current implementation does not use any interception mechanism, and
     * every time you call [await] it creates a new operation that is dispatched
     * immediately.
     *
     * [SuspendablePipeline] normally won't interact with the thread it runs over unless
     * the steps themselves use that information, or really. They may interact
     * with the arbitrary code of a generic thread and use thread confinement mechanisms
     * that may be required in their context.
     *
     * @param [input] the value to be processed by the first step. The pipeline must flow.
     *
     * @return the final output of the pipeline.
     */
    suspend fun await(input: Input): Output {
        // Suspends in the caller's coroutine context; this class never switches dispatcher, so any
        // thread change comes from the steps.
        return stepBlock.invoke(input)
    }
}
