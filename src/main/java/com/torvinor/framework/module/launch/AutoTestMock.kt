package com.torvinor.framework.module.launch

/**
 * The automated-test settings the game hands to setGlobalAutoTest: modules whose calls run for
 * real, and canned responses by invoke name.
 */
class AutoTestMock(
    val ignoreModule: ArrayList<String>? = null,
    val mockFunctions: List<MockFunction?>? = null
) {
    class MockFunction(val method: String? = null, val response: String? = null)
}
