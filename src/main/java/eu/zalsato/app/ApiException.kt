/*
 * Pairs an error message with its ApiErrorKind failure category.
 */
package eu.zalsato.app

class ApiException(val kind: ApiErrorKind, message: String) : Exception(message)
