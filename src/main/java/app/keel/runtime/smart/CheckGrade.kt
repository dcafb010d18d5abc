package app.keel.runtime.smart

/**
 * Градация скилл-чека.
 */
enum class CheckGrade { FAIL, SUCCESS, CRIT_SUCCESS, CRIT_FAIL }
