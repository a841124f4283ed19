package unnamed

import android.content.res.Resources

abstract class Cpu {
    companion object {
        // Converts a dp value to pixels using the system display density
        @JvmStatic
        fun Int.toPx(): Int {
            val r = Resources.getSystem()
            // The density factor is applied and the result is truncated. For example, 10 dp at
            // density 2.75 gives 27.5, which becomes 27 px.
            val px = this * r.getDisplayMetrics().density
            return px.toInt()
        }
    }
}
