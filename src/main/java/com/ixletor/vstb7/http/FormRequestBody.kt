package com.ixletor.vstb7.http

/**
 * Request body for html form encoded fields
 *
 * For a given form field [name = value], whether the value is already encoded
 * can be checked by calling [isFormFieldEncoded] with the same index
 */
interface FormRequestBody {
    /**
     * Return the no. of (form field, value) pairs that are contained by this body
     */
    val count: Int

    /**
     * Returns a form field [Pair] with <Key, Value> at a given index
     *
     * @return String [Pair] of "key, value"
     */
    fun formFieldEntryAt(index: Int): Pair<String, String>

    /**
     * Returns true if the value that corresponding to the index is encoded, false otherwise
     *
     * @param index the index of key-value data in the form field body
     * @return Boolean value to indicate if the value at the given index has been encoded or not
     *
     * @see formFieldEntryAt
     */
    fun isFormFieldEncoded(index: Int):Boolean
}
