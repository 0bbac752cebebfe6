/*
 * Pairs a User with a Config in one data value, compared by both.
 */
package art.lazying.weblog

data class VerifiedOrigin(val user: User, val config: Config)
