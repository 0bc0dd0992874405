package eu.zalsato.app

// Categories of API failures.
enum class ApiErrorKind { NETWORK, SERVER, PARSE }
