/*
 * Bundles a PostRef together with a ReferenceLabel into one value.
 */
package art.lazying.weblog

data class PostOption(val ref: PostRef, val label: ReferenceLabel)
