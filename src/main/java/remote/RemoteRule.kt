/*
 * Keeps named rules parsed from a server JSON string in one process-wide concurrent set. Each rule
 * holds comma-split keywords and a value. updateRules clears and refills the set, and getRuleSet,
 * copyRules and ruleNames return copies of it. Most accessors check CrashShield.isReported first
 * and return null, or return early, once it is true for the instance or the class. A Throwable
 * caught inside them is passed to CrashShield.report.
 */
package remote

import androidx.annotation.RestrictTo
import app.crash.CrashShield
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class RemoteRule private constructor(
    private val name: String,
    private val keywords: List<String>,
    private val value: String
) {
    fun getKeywords(): List<String>? {
        if (CrashShield.isReported(this)) {
            return null
        }
        return try {
            // A new list is returned, so callers cannot change the rule's own keywords.
            ArrayList(keywords)
        } catch (th: Throwable) {
            CrashShield.report(th, this)
            null
        }
    }

    fun getName(): String? {
        if (CrashShield.isReported(this)) {
            return null
        }
        return try {
            name
        } catch (th: Throwable) {
            CrashShield.report(th, this)
            null
        }
    }

    fun getValue(): String? {
        if (CrashShield.isReported(this)) {
            return null
        }
        return try {
            value
        } catch (th: Throwable) {
            CrashShield.report(th, this)
            null
        }
    }

    companion object {
        /**
         * CopyOnWriteArraySet lets readers iterate while updateRules clears and refills the set.
         * RemoteRule does not override equals, so membership is by identity.
         */
        private val cachedRules: MutableSet<RemoteRule> = CopyOnWriteArraySet()

        /**
         * This is null once the class is reported. The !! in updateRules then throws, and its
         * outer catch reports that.
         */
        private val rules: MutableSet<RemoteRule>?
            private get() {
                if (CrashShield.isReported(RemoteRule::class.java)) {
                    return null
                }
                return try {
                    cachedRules
                } catch (th: Throwable) {
                    CrashShield.report(th, RemoteRule::class.java)
                    null
                }
            }

        @JvmStatic
        fun getRuleSet(): Set<RemoteRule>? {
            if (CrashShield.isReported(RemoteRule::class.java)) {
                return null
            }
            return try {
                HashSet(
                    rules
                )
            } catch (th: Throwable) {
                CrashShield.report(th, RemoteRule::class.java)
                null
            }
        }

        /**
         * For example, {"a":{"k":"x,y","v":"1"}} gives a rule named a with keywords [x, y] and
         * value "1". Entries that are not objects, or whose k is missing or empty, are skipped. A
         * missing v becomes an empty string.
         */
        private fun parseRules(rules: JSONObject) {
            val keys: Iterator<String> = rules.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val rule: JSONObject = rules.optJSONObject(key) ?: continue
                // The split does no trimming, so "x, y" gives "x" and " y".
                val keywords = rule.optString("k")
                val value = rule.optString("v")
                if (keywords.isEmpty()) {
                    continue
                }
                this.rules!!.add(RemoteRule(key, keywords.split(","), value))
            }
        }

        /**
         * The set may contain null, because getName returns null for a reported rule.
         */
        val ruleNames: Set<String?>
            get() {
                val names = HashSet<String?>()
                val ruleSet = rules!!
                for (rule in ruleSet) {
                    names.add(rule.getName())
                }
                return names
            }

        fun copyRules(): Set<RemoteRule> {
            // This returns a copy, so later calls to updateRules do not change it.
            return HashSet(
                rules
            )
        }

        @JvmStatic
        fun updateRules(rulesFromServer: String) {
            if (CrashShield.isReported(RemoteRule::class.java)) {
                return
            }
            try {
                // A JSONException from a malformed string is dropped without a report. Any other
                // Throwable reaches the outer catch.
                try {
                    // The set is cleared before parsing. Invalid JSON therefore leaves it empty,
                    // and readers can see a partly filled set while parsing runs.
                    rules!!.clear()

                    parseRules(JSONObject(rulesFromServer))
                } catch (je: JSONException) {
                    //Do nothing
                }
            } catch (th: Throwable) {
                CrashShield.report(th, RemoteRule::class.java)
            }
        }
    }
}
