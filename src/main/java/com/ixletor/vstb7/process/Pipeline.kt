package com.ixletor.vstb7.process

/**
 * Class that allows you to create an execution pipeline based
 * on reusable [Step]s.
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
 * @param [Input] the type of the object that the pipeline will receive when executed.
 * @param [Output] the type of the object that the pipeline will return as an execution result.
 */
class Pipeline<Input, Output> internal constructor(private val stepBlock: (Input) -> Output) {

    /**
     * Utility constructor
     *
     * @param [step] a reusable piece.
     */
    constructor(step: Step<Input, Output>) : this(step::process)

    /**
     * Add a pseudo-step by using a lambda block.
     *
     * This step executes its block as soon as the previous step puts something
     * as output.
     *
     * @param [nextStep] the block that will be executed once the piped value
     * is available.
     *
     * @return a new [Pipeline] that routes from this [Pipeline]'s
     * first [Input] to the new pseudo [Step]'s [Output].
     */
    fun <NextOutput> pipe(nextStep: (Output) -> NextOutput): Pipeline<Input, NextOutput> {
        // Each call wraps the current block in a new step, so this pipeline stays unchanged and
        // can be shared as the prefix of several longer pipelines.
        val step: Step<Input, NextOutput> = object : Step<Input, NextOutput> {
            override fun process(input: Input): NextOutput {
                // The earlier steps run first and their result feeds nextStep; if an earlier step
                // throws, nextStep never runs.
                return nextStep.invoke(stepBlock.invoke(input))
            }
        }

        return Pipeline(step)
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
     * @return a new [Pipeline] that routes from this [Pipeline]'s
     * first [Input] to the new [Step]'s [Output].
     */
    fun <NextOutput> pipe(nextStep: Step<Output, NextOutput>): Pipeline<Input, NextOutput> {
        // Reuses the lambda overload so both ways of adding a step compose in the same way.
        return pipe(nextStep::process)
    }

    /**
     * Executes the current pipeline with a single value.
     *
     * The current implementation does not use any interception mechanism, and
     * every time you call [execute] it creates a new operation that is dispatched
     * immediately.
     *
     * [Pipeline] normally won't interact with the thread it runs over unless
     * the steps themselves use that information, or really. They may interact
     * with the arbitrary code of a generic thread and use thread confinement mechanisms
     * that may be required in their context.
     *
     * @param [input] the value to be processed by the first step. The pipeline must flow.
     *
     * @return the final output of the pipeline.
     */
    fun execute(input: Input): Output {
        // Runs every step again on the calling thread for each call; no result is kept between
        // calls.
        return stepBlock.invoke(input)
    }

    companion object {

        /**
         * Placeholder for an empty [Pipeline]; not implemented.
         */
        val EMPTY: Pipeline<*, *> = throw NotImplementedError("")

        /**
         * The lambda constructor is internal, so outside this module this factory is the way to
         * start a pipeline from a plain lambda.
         */
        fun <Input, Output> create(nextStep: (Input) -> Output): Pipeline<Input, Output> {
            return Pipeline(nextStep)
        }

        /**
         * Same result as the public Step constructor.
         */
        fun <Input, Output> create(nextStep: Step<Input, Output>): Pipeline<Input, Output> {
            return Pipeline(nextStep)
        }
    }
}
