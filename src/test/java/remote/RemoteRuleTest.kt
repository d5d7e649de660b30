/*
 * Expects RemoteRule.updateRules to replace the whole rule set, to split k on commas, to drop
 * entries whose k is empty or that aren't objects, and to keep no rules after text that isn't
 * JSON.
 */
package remote

import org.junit.Assert.*
import org.junit.Test

class RemoteRuleTest {
    @Test fun updateRulesReplacesSkippingBadEntries() {
        RemoteRule.updateRules("""{"r1":{"k":"a,b","v":"x"},"r2":{"k":""},"r3":5}""")
        val rule = RemoteRule.getRuleSet()!!.single()
        assertEquals(listOf("r1", listOf("a", "b"), "x"), listOf(rule.getName(), rule.getKeywords(), rule.getValue()))
        RemoteRule.updateRules("""{"r4":{"k":"c"}}""")
        assertEquals(setOf("r4"), RemoteRule.ruleNames)
        RemoteRule.updateRules("not json")
        assertTrue(RemoteRule.copyRules().isEmpty())
    }
}
