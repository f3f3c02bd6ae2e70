// Stand-in for Timber (timber.log): logging through planted trees.
package timber.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList

/** A logger that hands each call to every planted [Tree]; with no tree planted nothing is logged. */
class Timber private constructor() {

    /** One log destination. Subclasses write the finished message in [log]. */
    abstract class Tree {
        internal val explicitTag = ThreadLocal<String>()

        /** The tag set by [Timber.tag] for the next call on this thread; read once. */
        protected open val tag: String?
            get() = explicitTag.get()?.also { explicitTag.remove() }

        open fun v(message: String?, vararg args: Any?) = prepareLog(Log.VERBOSE, null, message, *args)
        open fun v(t: Throwable?, message: String?, vararg args: Any?) = prepareLog(Log.VERBOSE, t, message, *args)
        open fun d(message: String?, vararg args: Any?) = prepareLog(Log.DEBUG, null, message, *args)
        open fun d(t: Throwable?, message: String?, vararg args: Any?) = prepareLog(Log.DEBUG, t, message, *args)
        open fun i(message: String?, vararg args: Any?) = prepareLog(Log.INFO, null, message, *args)
        open fun i(t: Throwable?, message: String?, vararg args: Any?) = prepareLog(Log.INFO, t, message, *args)
        open fun w(message: String?, vararg args: Any?) = prepareLog(Log.WARN, null, message, *args)
        open fun w(t: Throwable?, message: String?, vararg args: Any?) = prepareLog(Log.WARN, t, message, *args)
        open fun e(message: String?, vararg args: Any?) = prepareLog(Log.ERROR, null, message, *args)
        open fun e(t: Throwable?, message: String?, vararg args: Any?) = prepareLog(Log.ERROR, t, message, *args)

        protected open fun isLoggable(tag: String?, priority: Int): Boolean = true

        /** Formats the message with its arguments and appends the throwable's stack trace. */
        internal open fun prepareLog(priority: Int, t: Throwable?, message: String?, vararg args: Any?) {
            val tag = tag
            if (!isLoggable(tag, priority)) return
            var text = message
            if (text.isNullOrEmpty()) {
                if (t == null) return
                text = stackTrace(t)
            } else {
                if (args.isNotEmpty()) text = text.format(*args)
                if (t != null) text += "\n" + stackTrace(t)
            }
            log(priority, tag, text, t)
        }

        protected abstract fun log(priority: Int, tag: String?, message: String, t: Throwable?)

        private fun stackTrace(t: Throwable): String {
            val writer = StringWriter(256)
            PrintWriter(writer, false).use { t.printStackTrace(it) }
            return writer.toString()
        }
    }

    /** The facade: `Timber.d(...)` and friends go to every planted tree. */
    companion object Forest : Tree() {
        private val trees = CopyOnWriteArrayList<Tree>()

        @JvmStatic
        fun plant(tree: Tree) {
            require(tree !== this) { "Cannot plant Timber into itself." }
            trees.add(tree)
        }

        /** Sets a one-time tag for the next call on this thread. */
        @JvmStatic
        fun tag(tag: String): Tree {
            trees.forEach { it.explicitTag.set(tag) }
            return this
        }

        override fun prepareLog(priority: Int, t: Throwable?, message: String?, vararg args: Any?) {
            trees.forEach { it.prepareLog(priority, t, message, *args) }
        }

        // Every call reaches the trees through prepareLog, never here.
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            throw AssertionError()
        }
    }
}
