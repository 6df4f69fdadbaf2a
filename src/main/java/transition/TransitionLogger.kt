package transition

/** The logger that the transition module writes through. */
interface TransitionLogger {
    fun debug(message: String)
    fun info(message: String)
    fun error(message: String)
}
