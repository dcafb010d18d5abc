/*
 * Five facet identifiers, listed as an enum with no behaviour of its own.
 */
package app.keel.runtime.smart

enum class Facet { STR, MND, AGI, RES, TLK }
