package com.ixletor.vstb7.process

/**
 * A reusable piece of a [Pipeline]: turns an [Input] into an [Output].
 */
interface Step<Input, Output> {
    fun process(input: Input): Output
}
